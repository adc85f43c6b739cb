/*
 * Stand-in for the provider utility library's XML signing: enveloped XMLDSig signatures on
 * javax.xml.crypto. RSA keys sign with RSA-SHA256 through the JDK's XMLSignatureFactory. The JDK
 * knows no GOST URIs, so a GOST stand-in key gets the same structure built here (canonicalised with
 * javax.xml.crypto's TransformService) under the GOST R 34.10/34.11-2012 URIs of RFC 9231's
 * cpxmlsec namespace, which name BouncyCastle's algorithms that the stand-in runs on.
 */
package kz.gov.quaberex.provider.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.model.SigningEntity;

/**
 * Parses the XML, appends an enveloped XMLDSig signature to its root element and serializes the
 * result again, turning any failure into SIGNING_ERROR. When Algorithms gives no signature URI for
 * the key, the JDK's XMLSignatureFactory signs with RSA-SHA256 and a SHA-256 digest, and the
 * whitespace the JDK puts into the Base64 values of SignatureValue and X509Certificate is stripped
 * afterwards. Otherwise signByHand builds the same elements itself. It digests the inclusively
 * canonicalised document before the signature element is attached, then signs the exclusively
 * canonicalised SignedInfo.
 */
public class XMLUtil {

    private static final String DS = XMLSignature.XMLNS;

    /** Signs xml with an enveloped signature appended to its root element; gives the signed text. */
    public static String createXmlSignature(SigningEntity entity, String xml, Provider provider) throws ProviderUtilException {
        try {
            Document doc = parse(xml);
            X509Certificate cert = entity.getCertificateChain().get(0);
            Algorithms alg = Algorithms.of(entity.getKey());
            if (alg.xmlSignatureUri == null) {
                signWithFactory(doc, entity, cert, provider);
            } else {
                signByHand(doc, entity, cert, alg, provider);
            }
            return serialize(doc);
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.SIGNING_ERROR, "XML signing failed: " + e.getMessage(), e);
        }
    }

    private static void signWithFactory(Document doc, SigningEntity entity, X509Certificate cert, Provider provider) throws Exception {
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        List<Transform> transforms = List.of(
                f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                f.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
        Reference ref = f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null);
        SignedInfo si = f.newSignedInfo(
                f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                f.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
        KeyInfoFactory kif = f.getKeyInfoFactory();
        KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert))));
        DOMSignContext ctx = new DOMSignContext(entity.getKey(), doc.getDocumentElement());
        ctx.setDefaultNamespacePrefix("ds");
        if (provider != null) {
            ctx.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", provider);
        }
        f.newXMLSignature(si, ki).sign(ctx);
        // the JDK breaks Base64 lines with "&#13;"; these values are outside SignedInfo
        for (String name : new String[] {"SignatureValue", "X509Certificate"}) {
            NodeList nodes = doc.getElementsByTagNameNS(DS, name);
            for (int i = 0; i < nodes.getLength(); i++) {
                nodes.item(i).setTextContent(nodes.item(i).getTextContent().replaceAll("\\s", ""));
            }
        }
    }

    /** The same structure for algorithms the JDK does not know: exclusive c14n of SignedInfo. */
    private static void signByHand(Document doc, SigningEntity entity, X509Certificate cert, Algorithms alg,
            Provider provider) throws Exception {
        MessageDigest md = Algorithms.digest(alg.digestName, provider);
        byte[] digest = md.digest(canonicalize(CanonicalizationMethod.INCLUSIVE, serialize(doc)));

        Element sig = doc.createElementNS(DS, "ds:Signature");
        sig.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ds", DS);
        Element si = child(sig, "SignedInfo");
        si.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ds", DS);
        child(si, "CanonicalizationMethod").setAttribute("Algorithm", CanonicalizationMethod.EXCLUSIVE);
        child(si, "SignatureMethod").setAttribute("Algorithm", alg.xmlSignatureUri);
        Element ref = child(si, "Reference");
        ref.setAttribute("URI", "");
        Element transforms = child(ref, "Transforms");
        child(transforms, "Transform").setAttribute("Algorithm", Transform.ENVELOPED);
        child(transforms, "Transform").setAttribute("Algorithm", CanonicalizationMethod.INCLUSIVE);
        child(ref, "DigestMethod").setAttribute("Algorithm", alg.xmlDigestUri);
        child(ref, "DigestValue").setTextContent(Base64.getEncoder().encodeToString(digest));

        Signature s = Algorithms.signature(alg.signatureName, provider);
        s.initSign(entity.getKey());
        s.update(canonicalize(CanonicalizationMethod.EXCLUSIVE, serialize(si)));
        child(sig, "SignatureValue").setTextContent(Base64.getEncoder().encodeToString(s.sign()));
        Element x509 = child(child(child(sig, "KeyInfo"), "X509Data"), "X509Certificate");
        x509.setTextContent(Base64.getEncoder().encodeToString(cert.getEncoded()));
        doc.getDocumentElement().appendChild(sig);
    }

    private static Element child(Element parent, String name) {
        Element e = parent.getOwnerDocument().createElementNS(DS, "ds:" + name);
        parent.appendChild(e);
        return e;
    }

    private static byte[] canonicalize(String method, String text) throws Exception {
        TransformService ts = TransformService.getInstance(method, "DOM");
        ts.init((TransformParameterSpec) null);
        InputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        OctetStreamData out = (OctetStreamData) ts.transform(new OctetStreamData(in), null);
        return out.getOctetStream().readAllBytes();
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static String serialize(Node node) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        if (!(node instanceof Document)) {
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        }
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(node), new StreamResult(w));
        return w.toString();
    }
}
