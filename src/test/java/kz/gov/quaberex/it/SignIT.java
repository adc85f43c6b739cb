/*
 * Integration tests for the basics module's sign method. Each test sends a JSON request as a
 * CompletableFuture, drives the JavaFX storage stage (file path and password) and then the key
 * list stage, and checks the answer with BouncyCastle, javax.xml.crypto or java.security. A
 * one-time setup builds two CAs, a one-key signer file and a six-key file whose keys differ in
 * issuer, validity, key usage and extended key usage. It also points the security.ocsp.revoked and
 * security.ca.dir properties at a revoked-serial list and a CA directory. All tests share one
 * host, so the recent path that one request saves shows up in the next.
 */
package kz.gov.quaberex.it;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import kz.gov.quaberex.osgi.layer.host.Host;

/** B1: sign of the basics module, through StorageStage and KeystoreStage, in cms, xml and raw formats. */
class SignIT {

    private static final String PASSWORD = "123456";
    /**
     * The dotted OID string of the client authentication purpose, in the form extKeyUsageOids
     * carries.
     */
    private static final String CLIENT_AUTH = KeyPurposeId.id_kp_clientAuth.getId();

    private static Host host;
    private static X509Certificate ca;
    private static X509Certificate otherCa;
    private static X509Certificate signer;
    private static File signerP12;
    private static File keysP12;
    /**
     * Hex of the auth certificate serial's two's-complement bytes, in the lower case that Hex
     * gives. keysFilteredBySignerParams sends it upper-cased.
     */
    private static String authSerial;

    @BeforeAll
    static void start() throws Exception {
        host = HostSupport.start(true, null);
        File dir = HostSupport.tempDir("sign");
        KeyPair caKeys = Pki.rsa();
        // Both CAs are self-signed with keyCertSign. otherCa signs only the stranger key, so a
        // chain filter can tell the two issuers apart.
        ca = Pki.cert("CN=Test CA", caKeys.getPublic(), null, caKeys.getPrivate(), KeyUsage.keyCertSign, true);
        KeyPair otherKeys = Pki.rsa();
        otherCa = Pki.cert("CN=Other CA", otherKeys.getPublic(), null, otherKeys.getPrivate(), KeyUsage.keyCertSign, true);
        KeyPair keys = Pki.rsa();
        signer = Pki.cert("CN=Signer", keys.getPublic(), ca, caKeys.getPrivate(), KeyUsage.digitalSignature, false);
        // The signer file holds one key with its chain, signer first and then the CA, under the
        // alias signer.
        signerP12 = Pki.p12(new File(dir, "signer.p12"), "signer", PASSWORD.toCharArray(), keys.getPrivate(), signer, ca);

        // One key a filter: the list sorts by start date, so each starts a day after the one before.
        KeyStore store = KeyStore.getInstance("PKCS12", "BC");
        store.load(null, null);
        // day0 is ten days ago, and entry i starts i days after it. Start dates therefore run from
        // ten to five days ago in entries order, which is the order the list shows: stranger at
        // index 0, revoked at 4, expired at 5.
        long day0 = System.currentTimeMillis() - 10 * Pki.DAY;
        X509Certificate revoked = null;
        String[][] entries = {
            {"stranger", "CN=Stranger"}, {"sign", "CN=Sign, SERIALNUMBER=IIN111111111111, OU=BIN222222222222, O=Org"},
            {"auth", "CN=Auth"}, {"oldauth", "CN=Old Auth"},
            {"revoked", "CN=Revoked"}, {"expired", "CN=Expired"}};
        for (int i = 0; i < entries.length; i++) {
            KeyPair pair = Pki.rsa();
            String alias = entries[i][0];
            boolean other = alias.equals("stranger");
            Date from = new Date(day0 + i * Pki.DAY);
            // Only expired ends at day0 + 9, one day ago, so it starts five days ago and is
            // already past its end date. All other entries last until day0 + 400.
            Date to = new Date(alias.equals("expired") ? day0 + 9 * Pki.DAY : day0 + 400 * Pki.DAY);
            // sign carries emailProtection, auth and stranger carry clientAuth, and the others
            // carry no extended key usage.
            KeyPurposeId[] ekus = alias.equals("sign") ? new KeyPurposeId[] {KeyPurposeId.id_kp_emailProtection}
                    : alias.equals("auth") || other ? new KeyPurposeId[] {KeyPurposeId.id_kp_clientAuth} : new KeyPurposeId[0];
            // oldauth alone has keyEncipherment instead of digitalSignature and no extended key
            // usage, yet the clientAuth filter is expected to enable it.
            int usage = alias.equals("oldauth") ? KeyUsage.keyEncipherment : KeyUsage.digitalSignature;
            X509Certificate cert = Pki.cert(entries[i][1], pair.getPublic(), other ? otherCa : ca,
                    other ? otherKeys.getPrivate() : caKeys.getPrivate(), from, to, usage, false, ekus);
            // Each entry holds only its own certificate, with no CA in its chain.
            store.setKeyEntry(alias, pair.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[] {cert});
            // Each variable takes the certificate when the loop reaches its alias and keeps it for
            // the rest of the loop.
            revoked = alias.equals("revoked") ? cert : revoked;
            authSerial = alias.equals("auth") ? Hex.toHexString(cert.getSerialNumber().toByteArray()) : authSerial;
        }
        keysP12 = new File(dir, "keys.p12");
        try (FileOutputStream out = new FileOutputStream(keysP12)) {
            store.store(out, PASSWORD.toCharArray());
        }
        File revokedList = new File(dir, "revoked.txt");
        // One serial per line, in lower-case hex as BigInteger.toString(16) writes it, with no
        // leading zero byte.
        Files.writeString(revokedList.toPath(), revoked.getSerialNumber().toString(16) + "\n");
        System.setProperty("security.ocsp.revoked", revokedList.getPath());
        File caDir = new File(dir, "ca");
        caDir.mkdir();
        // Only the test CA goes into the CA directory; otherCa does not.
        Files.writeString(new File(caDir, "ca.pem").toPath(), Pki.pem(ca));
        System.setProperty("security.ca.dir", caDir.getPath());
    }

    @AfterAll
    static void stop() throws Exception {
        // Cleared so the properties do not carry over into later test classes run in the same JVM.
        System.clearProperty("security.ocsp.revoked");
        System.clearProperty("security.ca.dir");
        host.stop();
    }

    /** A request of a page in Russian for a PKCS12 file; signerParams get no extKeyUsageOids unless given. */
    private static JSONObject args(String format, Object data, JSONObject signingParams, JSONObject signerParams) {
        // Fills in an empty extKeyUsageOids when the caller gave none. This changes the
        // signerParams object the caller passed in.
        if (!signerParams.has("extKeyUsageOids")) {
            signerParams.put("extKeyUsageOids", new JSONArray());
        }
        // Only PKCS12 is offered, and locale ru gives the Russian texts the tests assert.
        // storageStageInKazakh overwrites locale with kk afterwards.
        return new JSONObject().put("allowedStorages", new JSONArray().put("PKCS12")).put("format", format)
                .put("data", data).put("signingParams", signingParams).put("signerParams", signerParams).put("locale", "ru");
    }

    private static CompletableFuture<JSONObject> send(JSONObject args) {
        // The call goes through Ui.async, so the test can go on to drive the stages and read the
        // result later with Ui.answer.
        return Ui.async(() -> HostSupport.basics(host, "sign", args));
    }

    static Button button(Stage stage, boolean submit) throws Exception {
        // submit picks the default button (OK), otherwise the cancel button; orElseThrow fails if
        // the stage has neither.
        return Ui.nodes(stage, Button.class).stream().filter(b -> submit ? b.isDefaultButton() : b.isCancelButton())
                .findFirst().orElseThrow();
    }

    /** Waits for the StorageStage, fills path (when not null) and password, presses its OK button. */
    static Stage open(File p12, String password) throws Exception {
        Stage stage = Ui.stage(PasswordField.class);
        Ui.fx(() -> {
            // A null path leaves the field as it is, for when the stage already offers the recent
            // path.
            if (p12 != null) {
                Ui.nodes(stage.getScene().getRoot(), TextField.class).get(0).setText(p12.getPath());
            }
            Ui.nodes(stage.getScene().getRoot(), PasswordField.class).get(0).setText(password);
            return null;
        });
        Ui.fire(button(stage, true));
        return stage;
    }

    /** The KeystoreStage's list (the StorageStage's storage box holds one too). */
    @SuppressWarnings("unchecked")
    static ListView<Object> keyList() throws Exception {
        // Both stages contain a ListView, so a stage that still has a password field is the
        // storage stage. It is skipped, and the lookup is retried up to 100 times, 100 ms apart,
        // until the key list shows.
        for (int i = 0; i < 100; i++) {
            Stage stage = Ui.stage(ListView.class);
            if (Ui.nodes(stage, PasswordField.class).isEmpty()) {
                return Ui.nodes(stage, ListView.class).get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No key list showed");
    }

    private static Object property(Object bean, String getter) throws Exception {
        // The item class is not imported here, so getters are called by name through reflection; a
        // missing getter throws NoSuchMethodException.
        return bean.getClass().getMethod(getter).invoke(bean);
    }

    /** Aliases of the listed keys that are enabled. */
    private static List<String> enabled(ListView<Object> list) throws Exception {
        List<String> aliases = new ArrayList<>();
        for (Object item : Ui.fx(() -> new ArrayList<>(list.getItems()))) {
            // The list's order is kept, so the aliases come back in start-date order.
            if (!(Boolean) property(item, "isDisabled")) {
                aliases.add((String) property(item, "getAlias"));
            }
        }
        return aliases;
    }

    /** Sends a request, opens keys.p12, gives the enabled aliases and cancels. */
    private static List<String> enabledFor(JSONObject signerParams) throws Exception {
        CompletableFuture<JSONObject> answer = send(args("cms", "aGVsbG8=", new JSONObject(), signerParams));
        open(keysP12, PASSWORD);
        ListView<Object> list = keyList();
        List<String> aliases = enabled(list);
        // Cancelling the key list ends the request with an empty body. That is checked before the
        // aliases are returned, so each call leaves no stage open.
        Ui.fire(button((Stage) list.getScene().getWindow(), false));
        assertEquals("{}", Ui.answer(answer).getJSONObject("body").toString());
        return aliases;
    }

    /** Sends a request, opens the file, takes the selected key and gives the answer's body. */
    private static JSONObject sign(JSONObject args, File p12) throws Exception {
        CompletableFuture<JSONObject> answer = send(args);
        open(p12, PASSWORD);
        // OK is pressed on whatever key the list already selected.
        Ui.fire(button((Stage) keyList().getScene().getWindow(), true));
        JSONObject response = Ui.answer(answer);
        // The whole response becomes the failure message when status is false.
        assertTrue(response.getBoolean("status"), response.toString());
        return response.getJSONObject("body");
    }

    private static SignerInformation verify(CMSSignedData cms) throws Exception {
        // Only the first signer is checked. Its certificate is found among the embedded
        // certificates by signer id and must be byte-equal to signer.
        SignerInformation info = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(info.getSID()).iterator().next();
        assertArrayEquals(signer.getEncoded(), cert.getEncoded());
        // For a detached signature the caller must first rebuild CMSSignedData with the content,
        // or this check cannot see the signed bytes.
        assertTrue(info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signer)));
        return info;
    }

    static ContentInfo pem(String text) throws Exception {
        try (PEMParser parser = new PEMParser(new StringReader(text))) {
            // The cast expects the PEM to hold a CMS ContentInfo, as the cms results do.
            return (ContentInfo) parser.readObject();
        }
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void signsTwoDataInCmsAndKeepsThePath() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3x2 PNG logo; its width of 3 is read back from the header's graphic to show that the
        // logo reached the stage.
        ImageIO.write(new java.awt.image.BufferedImage(3, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        // decode has each base64 item decoded before signing, and encapsulate keeps the content
        // inside the CMS. getSignedContent then returns first and second.
        JSONObject args = args("cms", new JSONArray().put(b64("first")).put(b64("second")),
                new JSONObject().put("decode", true).put("encapsulate", true),
                new JSONObject().put("chain", new JSONArray().put(Pki.pem(ca))))
                .put("logo", Base64.getEncoder().encodeToString(png.toByteArray()));
        CompletableFuture<JSONObject> answer = send(args);

        Stage storage = Ui.stage(PasswordField.class);
        Label header = Ui.fx(() -> (Label) storage.getScene().lookup("#headerLabel"));
        // Russian because args sets locale ru; the header names the origin that HostSupport.start
        // gives the Host.
        assertEquals("Сайт https://localhost запрашивает доступ к ключу", header.getText());
        assertEquals(3, ((ImageView) header.getGraphic()).getImage().getWidth());
        open(signerP12, PASSWORD);
        ListView<Object> list = keyList();
        // The signer file holds one key, and it is already selected.
        assertEquals("signer", property(Ui.fx(() -> list.getSelectionModel().getSelectedItem()), "getAlias"));
        Ui.fire(button((Stage) list.getScene().getWindow(), true));

        JSONObject response = Ui.answer(answer);
        assertTrue(response.getBoolean("status"), response.toString());
        JSONArray result = response.getJSONObject("body").getJSONArray("result");
        assertEquals(2, result.length());
        String[] data = {"first", "second"};
        for (int i = 0; i < data.length; i++) {
            // Result items are PEM CMS texts in the same order as the data array.
            CMSSignedData cms = new CMSSignedData(pem(result.getString(i)));
            verify(cms);
            assertArrayEquals(data[i].getBytes(StandardCharsets.UTF_8), (byte[]) cms.getSignedContent().getContent());
        }
        // The home directory is the parent of the bundles directory named in the host's context,
        // and the recent path is saved in its settings.json.
        String home = new File(host.context().getProperty("ncalayer.bundlesdir")).getParent();
        JSONObject settings = new JSONObject(Files.readString(new File(home, "settings.json").toPath()));
        assertEquals(signerP12.getPath(), settings.getJSONObject("settings").getString("recentPath"));

        // the next request offers the saved path: a detached signature of text
        CompletableFuture<JSONObject> next = send(args("cms", "third", new JSONObject().put("encapsulate", false),
                new JSONObject()));
        Stage again = Ui.stage(PasswordField.class);
        // The path from the previous request is already filled in, which is why open is called
        // with null.
        assertEquals(signerP12.getPath(), Ui.fx(() -> Ui.nodes(again.getScene().getRoot(), TextField.class).get(0).getText()));
        open(null, PASSWORD);
        Ui.fire(button((Stage) keyList().getScene().getWindow(), true));
        ContentInfo info = pem(Ui.answer(next).getJSONObject("body").getJSONArray("result").getString(0));
        // encapsulate false gives a detached signature, and without decode the text third is
        // signed as its UTF-8 bytes.
        assertNull(new CMSSignedData(info).getSignedContent());
        verify(new CMSSignedData(new CMSProcessableByteArray("third".getBytes(StandardCharsets.UTF_8)), info));
    }

    @Test
    void cmsOfADigestWithATimestamp() throws Exception {
        byte[] content = "content".getBytes(StandardCharsets.UTF_8);
        // The data is the base64 SHA-256 digest of content. With digested, that digest is signed
        // directly, so the CMS verifies against the original content.
        String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(content));
        // An empty tsaProfile is enough to get a timestamp.
        JSONObject body = sign(args("cms", digest, new JSONObject().put("decode", true).put("digested", true)
                .put("tsaProfile", new JSONObject()), new JSONObject()), signerP12);

        ContentInfo info = pem(body.getJSONArray("result").getString(0));
        assertNull(new CMSSignedData(info).getSignedContent());
        SignerInformation signed = verify(new CMSSignedData(new CMSProcessableByteArray(content), info));
        // The token sits in the signer's unsigned attributes. If it is absent, get returns null
        // and the next line fails.
        Attribute stamp = signed.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(stamp.getAttrValues().getObjectAt(0)));
        X509CertificateHolder tsa = (X509CertificateHolder) token.getCertificates().getMatches(token.getSID()).iterator().next();
        // Validated against the TSA certificate embedded in the token, found by the token's signer
        // id.
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa));
        MessageDigest imprint = MessageDigest.getInstance(token.getTimeStampInfo().getMessageImprintAlgOID().getId(), "BC");
        // The imprint must be the digest of the signature value itself, computed with the
        // algorithm the token names, which ties the timestamp to this signature.
        assertArrayEquals(imprint.digest(signed.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
    }

    @Test
    void xmlAndRaw() throws Exception {
        String[] xml = {"<doc><a>first</a></doc>", "<doc>second</doc>"};
        JSONArray signedXml = sign(args("xml", new JSONArray(xml), new JSONObject(), new JSONObject()), signerP12)
                .getJSONArray("result");
        assertEquals(2, signedXml.length());
        for (int i = 0; i < xml.length; i++) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(signedXml.getString(i))));
            // The selector always returns signer's public key, whatever KeyInfo the signature
            // holds.
            DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(signer.getPublicKey()),
                    doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
            assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
            // The original content stays as the root's first child, so the signature is added
            // after it.
            assertEquals(i == 0 ? "first" : "second", doc.getDocumentElement().getFirstChild().getTextContent());
        }

        // raw with a single input and decode gives one base64 signature string.
        String one = sign(args("raw", b64("one"), new JSONObject().put("decode", true), new JSONObject()), signerP12)
                .getString("result");
        assertTrue(verifies("one", one));
        // Without decode the items are signed as text. outputCert makes the result an object
        // holding the signatures in input order and the certificate in PEM.
        JSONObject two = sign(args("raw", new JSONArray().put("one").put("two"), new JSONObject().put("outputCert", true),
                new JSONObject()), signerP12).getJSONObject("result");
        assertTrue(verifies("one", two.getJSONArray("signatures").getString(0)));
        assertTrue(verifies("two", two.getJSONArray("signatures").getString(1)));
        assertArrayEquals(signer.getEncoded(), ((X509CertificateHolder) new PEMParser(
                new StringReader(two.getString("certificate"))).readObject()).getEncoded());

        // An unknown format is answered without any stage, so basics is called directly instead of
        // through send.
        JSONObject unknown = HostSupport.basics(host, "sign", args("pdf", "one", new JSONObject(), new JSONObject()));
        assertEquals("INVALID_SIGNING_PARAMS", unknown.getString("code"), unknown.toString());
    }

    private static boolean verifies(String data, String signature) throws Exception {
        // Raw signatures are plain SHA256withRSA over the UTF-8 bytes, checked with signer's key.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(signer);
        verifier.update(data.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getDecoder().decode(signature));
    }

    @Test
    void keysFilteredBySignerParams() throws Exception {
        // The chain holds the test CA, which excludes stranger because otherCa issued it.
        CompletableFuture<JSONObject> answer = send(args("cms", "aGVsbG8=", new JSONObject(),
                new JSONObject().put("chain", new JSONArray().put(Pki.pem(ca)))));
        open(keysP12, PASSWORD);
        ListView<Object> list = keyList();
        // revoked and stranger are disabled, but expired stays enabled; expiredKeyOnlyWhenAllowed
        // shows that expiry is refused only on OK.
        assertEquals(List.of("sign", "auth", "oldauth", "expired"), enabled(list));
        // stranger is listed first but is disabled, so sign, the first enabled key, is selected.
        assertEquals("sign", property(Ui.fx(() -> list.getSelectionModel().getSelectedItem()), "getAlias"));
        Object revoked = Ui.fx(() -> list.getItems().get(4));
        assertEquals("revoked", property(revoked, "getAlias"));
        assertTrue((Boolean) property(revoked, "isRevoked"));
        Ui.fire(button((Stage) list.getScene().getWindow(), false));
        assertEquals("{}", Ui.answer(answer).getJSONObject("body").toString());

        // clientAuth also takes the old authentication certificate; the default CA certificates make the chain
        assertEquals(List.of("auth", "oldauth"), enabledFor(new JSONObject().put("extKeyUsageOids", new JSONArray().put(CLIENT_AUTH))));
        assertEquals(List.of("stranger"), enabledFor(new JSONObject().put("chain", new JSONArray().put(Pki.pem(otherCa)))));
        // iin 111111111111 matches the IIN-prefixed serial number in sign's subject, and bin
        // 222222222222 matches its BIN-prefixed OU.
        assertEquals(List.of("sign"), enabledFor(new JSONObject().put("iin", "111111111111")));
        assertEquals(List.of("sign"), enabledFor(new JSONObject().put("bin", "222222222222")));
        // The upper-cased hex serial still matches the auth certificate.
        assertEquals(List.of("auth"), enabledFor(new JSONObject().put("serialNumber", authSerial.toUpperCase())));
    }

    @Test
    void expiredKeyOnlyWhenAllowed() throws Exception {
        CompletableFuture<JSONObject> refused = send(args("cms", "aGVsbG8=", new JSONObject(), new JSONObject()));
        open(keysP12, PASSWORD);
        // The expired key can be selected. Pressing OK brings up an alert, and the key list stays
        // open.
        Stage keys = selectExpired();
        Ui.fire(button(keys, true));
        assertEquals("Срок действия сертификата истёк или ещё не наступил", closeAlert());
        assertTrue(Ui.fx(keys::isShowing));
        Ui.fire(button(keys, false));
        assertEquals("{}", Ui.answer(refused).getJSONObject("body").toString());

        // allowExpired in signingParams lets the same expired key sign, here in the xml format.
        CompletableFuture<JSONObject> allowed = send(args("xml", "<doc/>", new JSONObject().put("allowExpired", true),
                new JSONObject()));
        open(keysP12, PASSWORD);
        Ui.fire(button(selectExpired(), true));
        String xml = Ui.answer(allowed).getJSONObject("body").getJSONArray("result").getString(0);
        // The certificate is cut out of the ds:X509Certificate element with a regex; (?s) lets .*
        // match across line breaks.
        String cert = xml.replaceAll("(?s).*<ds:X509Certificate>(.*)</ds:X509Certificate>.*", "$1");
        assertEquals("CN=Expired", ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(cert)))).getSubjectX500Principal().getName());
    }

    private static Stage selectExpired() throws Exception {
        ListView<Object> list = keyList();
        Ui.fx(() -> {
            // Index 5 is expired, the last entry by start date.
            list.getSelectionModel().select(5);
            return null;
        });
        assertEquals("expired", property(Ui.fx(() -> list.getSelectionModel().getSelectedItem()), "getAlias"));
        return (Stage) list.getScene().getWindow();
    }

    @Test
    void storageStageInKazakh() throws Exception {
        JSONObject args = args("cms", new JSONArray().put("first").put("second"), new JSONObject(),
                new JSONObject().put("extKeyUsageOids", new JSONArray().put("1.2.398.3.3.4.2.1"))).put("locale", "kk");
        CompletableFuture<JSONObject> answer = send(args);
        Stage storage = open(keysP12, PASSWORD);
        assertEquals("https://localhost сайты кілтті пайдалануды сұрайды",
                Ui.fx(() -> ((Label) storage.getScene().lookup("#headerLabel")).getText()));
        assertEquals("Ашу", button(storage, true).getText());
        // the NCA users' branch asks for a strong password before opening
        assertEquals("Құпиясөз 8-32 таңбадан тұрып, латынның бас әрпін, кіші әрпін, цифрды және #$^+=!*()@%&_- таңбаларының бірін қамтуы керек",
                closeAlert());
        // This password passes the strength check but is not the file's password, so a second
        // alert follows and the storage stage stays open.
        open(null, "Strong1!pass");
        assertTrue(closeAlert().endsWith("Құпиясөз қате немесе файл бүлінген"));
        assertTrue(Ui.fx(storage::isShowing));

        // The first hyperlink opens a preview that labels each data item with its block number.
        Ui.fire(Ui.nodes(storage, Hyperlink.class).get(0));
        Stage preview = Ui.stage(TextArea.class);
        assertEquals("[1-блок]\nfirst\n[2-блок]\nsecond", Ui.nodes(preview, TextArea.class).get(0).getText());
        Ui.fire(Ui.nodes(preview, Button.class).get(0));

        Ui.fire(button(storage, false));
        // Cancelling on the storage stage gives status true with an empty body; similar compares
        // JSON content, not text.
        assertTrue(new JSONObject("{\"status\":true,\"body\":{}}").similar(Ui.answer(answer)));
    }

    /** Waits for an alert, closes it and gives its text. */
    private static String closeAlert() throws Exception {
        // The alert is taken to be the stage with a TextArea, and its first button closes it.
        Stage alert = Ui.stage(TextArea.class);
        String text = Ui.nodes(alert, TextArea.class).get(0).getText();
        Ui.fire(Ui.nodes(alert, Button.class).get(0));
        return text;
    }
}
