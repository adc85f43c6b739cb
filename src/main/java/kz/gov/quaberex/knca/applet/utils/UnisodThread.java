/*
 * Builds a SOAP upload request from an XML template and sends it, meant to run on its own thread.
 * run calls uploadXML, which copies the template event by event and inserts the Base64 form of the
 * data and the PKCS#7 string into the matching elements. It then wraps the result in a SOAP
 * message, optionally writes a copy to the user's home directory, and posts it to the applet's
 * configured URL. Whatever the outcome, run reports to the page through javaScriptCall
 * "uploadResult", passing the response text or the error message together with pkcs7.
 */
package kz.gov.quaberex.knca.applet.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.stream.StreamSource;

import kz.gov.quaberex.kalkan.util.encoders.Base64;
import kz.gov.quaberex.knca.applet.AppletIiscon;

public class UnisodThread implements Runnable {

	private String pkcs7;
	private String xml;
	private byte[] data;

	private AppletIiscon linkToMainApplet;

	/**
	 * Stores the references as given. xml must be non-null, and data must be non-null if the
	 * template contains a binary element.
	 */
	public UnisodThread(AppletIiscon ma, String xml, byte[] data, String pkcs7) {
		this.linkToMainApplet = ma;
		this.xml = xml;
		this.pkcs7 = pkcs7;
		this.data = data;
	}

	@Override
	public void run() {
		String ret;
		try {

			// Any exception's message becomes the result so that the page is always notified. The
			// result is null when the exception has no message.
			ret = uploadXML();
		} catch (Exception e) {
			e.printStackTrace();
			ret = e.getMessage();
		}

		// Reached on every path, including when no response came back, in which case ret is null.
		linkToMainApplet.javaScriptCall("uploadResult", new String[] { ret, pkcs7 });
	}

	/**
	 * Copies every event from the template unchanged. Right after a start element whose name, in
	 * "{namespace}local" form, matches ignoring case, it inserts characters. Those characters
	 * become the element's first text, and any text already inside the element follows them.
	 */
	private String uploadXML() throws XMLStreamException, UnsupportedEncodingException, SOAPException, IOException {

		String ret = null;

		ByteArrayOutputStream xmlOut = new ByteArrayOutputStream();

		XMLInputFactory inFactory = XMLInputFactory.newInstance();
		// the XML comes from the page, so no DTDs or external entities are resolved
		inFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		inFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

		XMLEventReader reader = inFactory.createXMLEventReader(new ByteArrayInputStream(xml.getBytes("UTF-8")));

		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		XMLEventWriter writer = factory.createXMLEventWriter(xmlOut, "UTF-8");

		XMLEventFactory eventFactory = XMLEventFactory.newInstance();

		while (reader.hasNext()) {

			XMLEvent event = reader.nextEvent();
			writer.add(event);
			if (event.getEventType() == XMLStreamConstants.START_ELEMENT) {
				if (event.asStartElement().getName().toString().equalsIgnoreCase("{http://schemas.letograf.kz/iiscon/docs/v1}binary")) {
					// Base64 output uses only ASCII characters, so decoding it as ASCII loses
					// nothing.
					writer.add(eventFactory.createCharacters(new String(Base64.encode(data), "ASCII")));
				}
				if (event.asStartElement().getName().toString().equalsIgnoreCase("{http://schemas.letograf.kz/iiscon/docs/v1}signature")) {
					writer.add(eventFactory.createCharacters(pkcs7));
				}
			}
		}

		// Closing flushes the writer, so xmlOut holds the whole document before it is turned into
		// the SOAP part.
		writer.close();

		ByteArrayInputStream bais = new ByteArrayInputStream(xmlOut.toByteArray());

		MessageFactory messageFactory = MessageFactory.newInstance();
		SOAPMessage message = messageFactory.createMessage();

		MimeHeaders headers = message.getMimeHeaders();
		headers.addHeader("SOAPAction", "urn:uploadScan");

		message.getSOAPPart().setContent(new StreamSource(bais));
		final SOAPMessage sm = message;
		// When enabled, a copy of the request overwrites soapout.xml in the user's home directory.
		// Failures of this copy are ignored and do not stop the upload.
		if (linkToMainApplet.isWritesoap()) {
			try {
				AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
					@Override
					public Void run() throws Exception {
						try (FileOutputStream soapOut = new FileOutputStream(System.getProperty("user.home") + "/soapout.xml")) {
							sm.writeTo(soapOut);
						}
						return null;
					}
				});
			} catch (PrivilegedActionException e) {
			}
		}

		SOAPMessage result = null;
		try {
			// A failed send is only printed. result stays null, so the method returns null instead
			// of throwing.
			result = doPrivilegedSendSOAPMsg(message, linkToMainApplet.getUrlUnisod());
			
		} catch (PrivilegedActionException e) {
			e.printStackTrace();
		}

		if (result != null) {
			ByteArrayOutputStream resultOut = new ByteArrayOutputStream();

			result.writeTo(resultOut);
			// Serialises the whole response envelope and decodes it as UTF-8 to form the text
			// handed to the page.
			ret = new String(resultOut.toByteArray(), "UTF-8");
		}
		return ret;
	}

	/**
	 * Blocks until the endpoint answers. The connection is opened for this one call and closed
	 * after a successful response.
	 */
	@SuppressWarnings("serial")
	private static SOAPMessage doPrivilegedSendSOAPMsg(final SOAPMessage msg, final String url)
		throws PrivilegedActionException {
		
		return AccessController.doPrivileged(new PrivilegedExceptionAction<SOAPMessage>() {
			
			public SOAPMessage run() throws SOAPException {
				
				SOAPConnectionFactory scf = SOAPConnectionFactory.newInstance();
				SOAPConnection sc = scf.createConnection();
				SOAPMessage result = sc.call(msg, url);
				sc.close();
				
				return result;
				
			} 
		});
	}

}
