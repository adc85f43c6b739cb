/*
 * Integration tests for the applet module's signXml, driven through a Swing dialog. For each call
 * the test types a password, asks for the keys, then signs or cancels, and reads errorCode and
 * result from the answer. Setup writes a PKCS#12 file with an auth key and a sign key, and a JKS
 * file with only the sign key, all self-signed under one password. The host starts without the
 * layer service but with a tokens directory, where a test later adds a reader. Signed XML is
 * checked as an enveloped signature with javax.xml.crypto.
 */
package kz.gov.quaberex.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import kz.gov.quaberex.osgi.layer.host.Host;

/** A11: signXml through the SignerDialog. */
class SignXmlIT {

    /**
     * Its a element holds text, which assertSignedBy checks after signing.
     */
    static final String XML = "<doc><a>text</a></doc>";
    private static final String PASS = "secret1";

    private static Host host;
    private static File dir;
    private static X509Certificate authCert;
    private static X509Certificate signCert;
    private static File p12;
    private static File jks;

    @BeforeAll
    static void start() throws Exception {
        dir = HostSupport.tempDir("sign");
        // The tokens directory is not created here; cancelWrongPasswordEmptyStorageAndBadXml adds
        // a reader to it later.
        host = HostSupport.start(false, new File(dir, "tokens"));
        KeyPair auth = Pki.rsa();
        KeyPair sign = Pki.rsa();
        // auth has digitalSignature with keyEncipherment and the clientAuth purpose, while sign
        // has digitalSignature with nonRepudiation and no extended key usage.
        authCert = Pki.cert("CN=Auth User", auth.getPublic(), null, auth.getPrivate(),
                KeyUsage.digitalSignature | KeyUsage.keyEncipherment, false, KeyPurposeId.id_kp_clientAuth);
        // a legal entity's quoted name, with a comma in the quotes
        signCert = Pki.cert("CN=Sign User,O=ТОО \\\"Ромашка\\, Плюс\\\"", sign.getPublic(), null, sign.getPrivate(),
                KeyUsage.digitalSignature | KeyUsage.nonRepudiation, false);
        KeyStore both = KeyStore.getInstance("PKCS12", "BC");
        both.load(null, null);
        both.setKeyEntry("auth", auth.getPrivate(), PASS.toCharArray(), new Certificate[] {authCert});
        both.setKeyEntry("sign", sign.getPrivate(), PASS.toCharArray(), new Certificate[] {signCert});
        p12 = store(both, "both.p12");
        KeyStore signOnly = KeyStore.getInstance("JKS");
        signOnly.load(null, null);
        signOnly.setKeyEntry("sign", sign.getPrivate(), PASS.toCharArray(), new Certificate[] {signCert});
        jks = store(signOnly, "sign.jks");
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    private static File store(KeyStore keyStore, String name) throws Exception {
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, PASS.toCharArray());
        }
        return file;
    }

    private static CompletableFuture<JSONObject> signXml(String storage, String container, String keyType, String xml) {
        // Arguments go as a positional array: storage, container, keyType, then xml.
        return Ui.async(() -> HostSupport.applet(host, "signXml", storage, container, keyType, xml));
    }

    /** Types the password into the showing dialog, asks for the keys and gives the keys listed. */
    private static List<String> loadKeys(JDialog dialog, String password) throws Exception {
        Ui.onEdt(() -> Ui.all(dialog, JPasswordField.class).get(0).setText(password));
        Ui.click(Ui.button(dialog, "Показать ключи"));
        List<String> keys = new ArrayList<>();
        // The keys are taken from the first combo box, each through toString.
        Ui.onEdt(() -> {
            JComboBox<?> box = Ui.all(dialog, JComboBox.class).get(0);
            for (int i = 0; i < box.getItemCount(); i++) {
                keys.add(box.getItemAt(i).toString());
            }
        });
        return keys;
    }

    /** Signs in a dialog that lists one key, checks what it shows and gives the signed XML. */
    private static String signWithOnlyKey(String storage, File file, String keyType, String subject) throws Exception {
        CompletableFuture<JSONObject> pending = signXml(storage, file.getPath(), keyType, XML);
        JDialog dialog = Ui.dialog();
        String texts = Ui.texts(dialog);
        // The dialog names the storage type, JKS or PKCS#12, and shows the file path.
        assertTrue(texts.contains("Файл " + (storage.equals("JKS") ? "JKS" : "PKCS#12")) && texts.contains(file.getPath()), texts);
        assertEquals(XML, Ui.all(dialog, JTextArea.class).get(0).getText());
        List<String> keys = loadKeys(dialog, PASS);
        assertEquals(1, keys.size(), keys.toString());
        assertTrue(keys.get(0).startsWith(subject), keys.toString());
        Ui.click(Ui.button(dialog, "Подписать"));
        JSONObject answer = Ui.answer(pending);
        // errorCode NONE marks success, and the signed XML is in result.
        assertEquals("NONE", answer.getString("errorCode"), answer.toString());
        return answer.getString("result");
    }

    /** An enveloped signature on the document's root that javax.xml.crypto validates with the certificate's key. */
    static void assertSignedBy(String xml, X509Certificate cert) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        Node signature = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        // The Signature must be a direct child of the root, so the signature is enveloped.
        assertEquals(doc.getDocumentElement(), signature.getParentNode());
        assertEquals("text", doc.getElementsByTagName("a").item(0).getTextContent());
        // The certificate's public key is passed directly, so any KeyInfo in the signature is not
        // used.
        DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(), signature);
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
    }

    @Test
    void signsWithTheKeyOfTheRequestedType() throws Exception {
        // AUTH lists only the auth key of the two-key file, and ALL lists the single key of the
        // JKS file.
        assertSignedBy(signWithOnlyKey("PKCS12", p12, "AUTH", "Auth User"), authCert);
        assertSignedBy(signWithOnlyKey("JKS", jks, "ALL", "Sign User"), signCert);
    }

    @Test
    void cancelWrongPasswordEmptyStorageAndBadXml() throws Exception {
        CompletableFuture<JSONObject> pending = signXml("PKCS12", p12.getPath(), "ALL", XML);
        JDialog dialog = Ui.dialog();
        assertEquals(2, loadKeys(dialog, PASS).size());
        Ui.click(Ui.button(dialog, "Отмена"));
        assertEquals("SIGN_CANCEL", Ui.answer(pending).getString("errorCode"));

        // a file store reports no retries; a token does, and they go to getTryCount
        pending = signXml("PKCS12", p12.getPath(), "ALL", XML);
        // A wrong password ends the request right after the keys are asked for, and the answer has
        // no secondResult.
        loadKeys(Ui.dialog(), "wrong");
        JSONObject answer = Ui.answer(pending);
        assertEquals("SIGN_WRONG_PASSWORD", answer.getString("errorCode"));
        assertFalse(answer.has("secondResult"));
        // The reader folder holds a type file and a PIN file, and the host then treats it as a
        // token reader named Reader 1.
        File reader = new File(dir, "tokens/Reader 1");
        reader.mkdirs();
        Files.writeString(new File(reader, "type").toPath(), "KAZTOKEN");
        Files.writeString(new File(reader, "pin").toPath(), "123456");
        pending = signXml("KAZTOKEN", "Reader 1", "ALL", XML);
        // The wrong PIN is refused the same way, and getTryCount then reports 9.
        loadKeys(Ui.dialog(), "000000");
        answer = Ui.answer(pending);
        assertEquals("SIGN_WRONG_PASSWORD", answer.getString("errorCode"));
        assertFalse(answer.has("secondResult"));
        assertEquals(9, HostSupport.applet(host, "getTryCount").getInt("result"));

        // a key without a certificate, as a new key file holds it, and a store with no key of the type
        KeyStore noCert = KeyStore.getInstance("PKCS12", "KALKAN");
        noCert.load(null, null);
        // This store comes from a provider named by string, and its one key has a chain holding a
        // single null.
        noCert.setKeyEntry("new", Pki.rsa().getPrivate(), PASS.toCharArray(), new Certificate[] {null});
        // Both cases end in SIGN_EMPTY_STORAGE after the keys are asked for: a key with no
        // certificate, and a JKS store with no AUTH key.
        for (String[] request : new String[][] {{"PKCS12", store(noCert, "new.p12").getPath(), "ALL"}, {"JKS", jks.getPath(), "AUTH"}}) {
            pending = signXml(request[0], request[1], request[2], XML);
            loadKeys(Ui.dialog(), PASS);
            assertEquals("SIGN_EMPTY_STORAGE", Ui.answer(pending).getString("errorCode"));
        }

        // A missing file gives SIGN_COMMON rather than a password or storage code.
        pending = signXml("PKCS12", new File(dir, "missing.p12").getPath(), "ALL", XML);
        loadKeys(Ui.dialog(), PASS);
        assertEquals("SIGN_COMMON", Ui.answer(pending).getString("errorCode"));

        // Malformed XML and non-XML text are answered without a dialog, so the answer is read at
        // once.
        assertEquals("XML_PARSE_EXCEPTION", Ui.answer(signXml("PKCS12", p12.getPath(), "ALL", "<doc><a></doc>")).getString("errorCode"));
        assertEquals("BAD_XML_FORMAT", Ui.answer(signXml("PKCS12", p12.getPath(), "ALL", "text")).getString("errorCode"));
    }
}
