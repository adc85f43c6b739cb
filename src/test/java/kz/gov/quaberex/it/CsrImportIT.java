/*
 * Drives the basics module's generateCsr and importCertificate calls through one shared Host and
 * answers the JavaFX dialogs they open. Each call starts on another thread through send. The test
 * then waits for the dialog stage, fills its fields, presses a button found by its Russian label,
 * and only then reads the JSON answer. Generated PKCS12 files and PEM requests are checked with
 * BouncyCastle for signature, subject, alternative names, and a modulus shared with a stored key.
 * Import checks issue certificates from a CA made once in start, install them into the same
 * folder, and cover the password rules, error codes and cancel paths.
 */
package kz.gov.quaberex.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kz.gov.quaberex.osgi.layer.host.Host;

/** B2 generateCsr and B3 importCertificate of the basics module, for PKCS12 files. */
class CsrImportIT {

    /**
     * Every request sets locale "ru", so button labels and alert texts are looked up in the
     * Russian bundle to match what the dialogs show.
     */
    private static final ResourceBundle RU = ResourceBundle.getBundle("i18n/Basics", new Locale("ru"));
    /**
     * The password generateCsr is told to give new key files; files are opened with it until an
     * import changes it.
     */
    private static final String DEFAULT_PASSWORD = "Default1";
    /**
     * Must satisfy the dialog's password pattern, which the all-lowercase "newpass7" in
     * importCertificateRules does not.
     */
    private static final String NEW_PASSWORD = "NewPass7";

    /**
     * Started once for the whole class, so all tests share one host and whatever state it keeps
     * between calls.
     */
    private static Host host;
    private static KeyPair caKey;
    private static X509Certificate caCert;

    @BeforeAll
    static void start() throws Exception {
        host = HostSupport.start(true, null);
        caKey = Pki.rsa();
        // Self-issued: the CA key signs its own certificate, and issue() later signs requests with
        // the same key.
        caCert = Pki.cert("CN=Test CA", caKey.getPublic(), null, caKey.getPrivate(), KeyUsage.keyCertSign, true);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /**
     * Two entries in params make one call produce two requests and two key files, in this order.
     * The alt names must include the common name site.kz, otherwise the module refuses (see
     * generateCsrRules). The email also appears in the request as an rfc822 name.
     */
    private static JSONObject csrArgs(String... altNames) {
        return new JSONObject().put("allowedStorages", new JSONArray().put("PKCS12")).put("defaultPassword", DEFAULT_PASSWORD)
                .put("dn", new JSONObject().put("2.5.4.10", "Org").put("2.5.4.3", "site.kz").put("2.5.4.6", "KZ")
                        .put("2.5.4.5", "BIN123456789012"))
                .put("email", "admin@site.kz").put("subjectAltNames", new JSONArray(altNames))
                .put("params", new JSONArray().put(new JSONObject().put("algorithm", "RSA").put("length", 2048))
                        .put(new JSONObject().put("algorithm", "1.2.840.113549.1.1.5").put("length", 1024)))
                .put("locale", "ru");
    }

    private static CompletableFuture<JSONObject> send(String method, JSONObject args) {
        // Runs the call off the test thread, because the module blocks on its dialog until the
        // test answers it; the future completes with the module's JSON reply.
        return Ui.async(() -> HostSupport.basics(host, method, args));
    }

    private static void set(TextField field, String text) throws Exception {
        Ui.fx(() -> {
            // Fails fast if the field is disabled, so a test cannot fill a field a user could not
            // edit.
            assertFalse(field.isDisabled(), "typed into a disabled field");
            field.setText(text);
            return null;
        });
    }

    private static TextField path(Stage stage) throws Exception {
        // PasswordField extends TextField, so the filter is needed to reach the folder path field,
        // taken as the first remaining TextField.
        return Ui.nodes(stage, TextField.class).stream().filter(f -> !(f instanceof PasswordField)).findFirst().get();
    }

    /** Generates the CSRs of csrArgs into the folder through CsrStage; gives the answer's PEMs. */
    private static List<String> generate(File folder) throws Exception {
        CompletableFuture<JSONObject> pending = send("generateCsr", csrArgs("site.kz", "www.site.kz"));
        // Waits for the stage holding a PasswordField, which is the dialog the pending call
        // opened.
        Stage stage = Ui.stage(PasswordField.class);
        set(path(stage), folder.getPath());
        Ui.fire(Ui.fxButton(stage, RU.getString("ui.button.confirm")));
        JSONObject answer = Ui.answer(pending);
        assertTrue(answer.getBoolean("status"), answer.toString());
        // PEMs keep the answer's order, which generateCsr expects to follow params: the 2048-bit
        // request first, then the 1024-bit one.
        return answer.getJSONObject("body").getJSONArray("pems").toList().stream().map(Object::toString)
                .collect(Collectors.toList());
    }

    private static List<File> keyFiles(File folder) {
        // listFiles returns null if the folder is missing, and Arrays.sort would then throw;
        // sorting by name gives a stable iteration order.
        File[] files = folder.listFiles((d, n) -> n.endsWith(".p12"));
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    private static KeyStore open(File file, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12", "BC");
        try (InputStream in = new FileInputStream(file)) {
            // load throws on a wrong password, so calling open on its own asserts that a file
            // still uses the given password.
            store.load(in, password.toCharArray());
        }
        return store;
    }

    @Test
    void generateCsr() throws Exception {
        File folder = HostSupport.tempDir("csr");
        List<String> pems = generate(folder);

        assertEquals(2, pems.size());
        List<File> files = keyFiles(folder);
        assertEquals(2, files.size());
        List<BigInteger> fileModuli = new ArrayList<>();
        for (File f : files) {
            KeyStore store = open(f, DEFAULT_PASSWORD);
            // Each generated file is expected to hold one entry, so the first alias is the key.
            String alias = Collections.list(store.aliases()).get(0);
            fileModuli.add(((RSAKey) store.getKey(alias, DEFAULT_PASSWORD.toCharArray())).getModulus());
        }
        List<Integer> lengths = new ArrayList<>();
        for (String pem : pems) {
            PKCS10CertificationRequest csr = Pki.csr(pem);
            // The request must verify with the public key it carries.
            assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
            assertEquals("CN=site.kz,SERIALNUMBER=BIN123456789012,C=KZ,O=Org", csr.getSubject().toString());
            GeneralNames san = GeneralNames.fromExtensions(csr.getRequestedExtensions(), Extension.subjectAlternativeName);
            // BouncyCastle prints a GeneralName as "tag: value", where tag 1 is rfc822Name and 2
            // is dNSName; sorting makes the comparison independent of encoding order.
            assertEquals(Arrays.asList("1: admin@site.kz", "2: site.kz", "2: www.site.kz"), Arrays.stream(san.getNames())
                    .map(GeneralName::toString).sorted().collect(Collectors.toList()));
            RSAKey key = (RSAKey) new JcaPKCS10CertificationRequest(csr).getPublicKey();
            // Pairs each request with a key file: its modulus must be one of the stored private
            // moduli.
            assertTrue(fileModuli.contains(key.getModulus()));
            lengths.add(key.getModulus().bitLength());
        }
        // Matches params order: RSA 2048 first, then length 1024.
        assertEquals(Arrays.asList(2048, 1024), lengths);
    }

    @Test
    void generateCsrRules() throws Exception {
        JSONObject noCn = Ui.answer(send("generateCsr", csrArgs("www.site.kz")));
        assertFalse(noCn.getBoolean("status"));
        assertEquals("Subject alternative names do not contain corresponding common name", noCn.getString("message"));

        File folder = HostSupport.tempDir("csr");
        CompletableFuture<JSONObject> pending = send("generateCsr", csrArgs("site.kz"));
        Stage stage = Ui.stage(PasswordField.class);
        set(path(stage), folder.getPath());
        // The folder is filled in before cancelling, to show that cancel writes nothing even with
        // a valid path.
        Ui.fire(Ui.fxButton(stage, RU.getString("ui.button.cancel")));
        JSONObject cancelled = Ui.answer(pending);
        // Cancel counts as success with an empty body rather than an error.
        assertTrue(cancelled.getBoolean("status"));
        assertTrue(cancelled.getJSONObject("body").isEmpty());
        assertTrue(keyFiles(folder).isEmpty());
    }

    private static JSONObject importArgs(File folder, String... pems) {
        // keystorePath points at the folder holding the generated keys; the dialog pre-fills its
        // path field with it.
        return new JSONObject().put("allowedStorage", "PKCS12").put("keystorePath", folder.getPath())
                .put("defaultPassword", DEFAULT_PASSWORD).put("certificates", new JSONArray(pems)).put("locale", "ru");
    }

    private static X509Certificate issue(String csrPem) throws Exception {
        // The CA signs the requested key with digitalSignature and nonRepudiation usage.
        return Pki.issue(csrPem, caCert, caKey.getPrivate(), KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
    }

    /** Fills the new password and its confirmation of ImportCertStage and confirms. */
    private static void confirm(Stage stage, String password, String confirmation) throws Exception {
        // The first PasswordField in the scene is the new password and the second its
        // confirmation.
        List<PasswordField> fields = Ui.nodes(stage, PasswordField.class);
        set(fields.get(0), password);
        set(fields.get(1), confirmation);
        Ui.fire(Ui.fxButton(stage, RU.getString("ui.button.confirm")));
    }

    @Test
    void importCertificate() throws Exception {
        File folder = HostSupport.tempDir("import");
        List<String> csrs = generate(folder);
        X509Certificate first = issue(csrs.get(0));
        X509Certificate second = issue(csrs.get(1));

        CompletableFuture<JSONObject> pending = send("importCertificate", importArgs(folder, Pki.pem(first), Pki.pem(second)));
        Stage stage = Ui.stage(PasswordField.class);
        // The import dialog shows the keystorePath from the request.
        assertEquals(folder.getPath(), path(stage).getText());
        Ui.refresh(stage);
        confirm(stage, NEW_PASSWORD, NEW_PASSWORD);
        JSONObject answer = Ui.answer(pending);
        // Success is reported as body.result rather than status.
        assertTrue(answer.getJSONObject("body").getBoolean("result"), answer.toString());

        List<X509Certificate> installed = new ArrayList<>();
        for (File f : keyFiles(folder)) {
            // Opening with NEW_PASSWORD shows the import re-protected each key file with the
            // password typed in the dialog.
            KeyStore store = open(f, NEW_PASSWORD);
            String alias = Collections.list(store.aliases()).get(0);
            PrivateKey key = (PrivateKey) store.getKey(alias, NEW_PASSWORD.toCharArray());
            X509Certificate cert = (X509Certificate) store.getCertificate(alias);
            // Each installed certificate must sit beside its own private key, checked by equal
            // moduli.
            assertEquals(((RSAKey) cert.getPublicKey()).getModulus(), ((RSAKey) key).getModulus());
            installed.add(cert);
        }
        assertEquals(2, installed.size());
        // Both issued certificates are present, whichever file each landed in.
        assertTrue(installed.containsAll(Arrays.asList(first, second)));
    }

    @Test
    void importCertificateRules() throws Exception {
        File folder = HostSupport.tempDir("import");
        KeyPair other = Pki.rsa();
        // A key file whose key belongs to a different certificate, so nothing in the folder
        // matches foreign.
        Pki.p12(new File(folder, "other.p12"), "other", DEFAULT_PASSWORD.toCharArray(), other.getPrivate(),
                Pki.cert("CN=Other", other.getPublic(), caCert, caKey.getPrivate(), KeyUsage.digitalSignature, false));
        // Certificate for a fresh key that no file holds.
        X509Certificate foreign = Pki.cert("CN=Foreign", Pki.rsa().getPublic(), caCert, caKey.getPrivate(),
                KeyUsage.digitalSignature | KeyUsage.nonRepudiation, false);

        // A malformed PEM is rejected before any dialog opens.
        JSONObject invalid = Ui.answer(send("importCertificate", importArgs(folder, "-----BEGIN CERTIFICATE-----\nAAAA\n")));
        assertFalse(invalid.getBoolean("status"));
        assertEquals("INVALID_IMPORTING_CERTIFICATE", invalid.getString("code"));

        CompletableFuture<JSONObject> pending = send("importCertificate", importArgs(folder, Pki.pem(foreign)));
        Stage stage = Ui.stage(PasswordField.class);
        // Rejected by the password pattern; the dialog stays open, and alert() reads and closes
        // the error.
        confirm(stage, "newpass7", "newpass7");
        assertEquals(RU.getString("ui.text.error.user_password_pattern_mismatch"), alert());
        confirm(stage, NEW_PASSWORD, NEW_PASSWORD + "x");
        assertEquals(RU.getString("ui.text.error.passwords_mismatch"), alert());
        // After two rejected attempts the call still waits on the dialog.
        assertFalse(pending.isDone());
        confirm(stage, NEW_PASSWORD, NEW_PASSWORD);
        JSONObject noKey = Ui.answer(pending);
        assertFalse(noKey.getBoolean("status"));
        // With valid passwords the import fails only at lookup, because no file holds the key for
        // foreign.
        assertEquals("KEYSTORE_FILE_NOT_FOUND", noKey.getString("code"));
        // The message starts with the serial in hex inside brackets; toByteArray is two's
        // complement, so the hex can carry a leading zero byte.
        assertTrue(noKey.getString("message").startsWith("[" + Hex.toHexString(foreign.getSerialNumber().toByteArray()) + "] "));
        // The failed import left the unrelated file readable with its old password.
        open(new File(folder, "other.p12"), DEFAULT_PASSWORD);

        pending = send("importCertificate", importArgs(folder, Pki.pem(foreign)));
        // Cancel is pressed on the newly opened dialog without filling anything.
        Ui.fire(Ui.fxButton(Ui.stage(PasswordField.class), RU.getString("ui.button.cancel")));
        assertTrue(Ui.answer(pending).getJSONObject("body").isEmpty());
    }

    /** The text of the showing error alert, which it then closes. */
    static String alert() throws Exception {
        // The error alert is found as the stage holding a TextArea.
        Stage alert = Ui.stage(TextArea.class);
        return Ui.fx(() -> {
            // Closing only hides the window, so its scene text can still be read afterwards.
            alert.close();
            return Ui.nodes(alert.getScene().getRoot(), TextArea.class).get(0).getText();
        });
    }
}
