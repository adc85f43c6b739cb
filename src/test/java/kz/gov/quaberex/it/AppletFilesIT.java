/*
 * Runs applet calls through HostSupport.applet against one host started before all tests, with a
 * test CA that start() creates and that twoKeysWithCertificates uses to issue certificates for the
 * requests the applet makes. Calls that open a dialog run through Ui.async; the test then finds
 * the dialog, drives it on the event thread and reads the JSON answer from the future. Key files
 * the applet writes are checked by opening them with the KALKAN provider and reading their keys,
 * aliases and certificates. Each test writes into its own temporary folder, so tests share only
 * host, caKey and ca.
 */
package kz.gov.quaberex.it;

import static kz.gov.quaberex.it.HostSupport.applet;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kz.gov.quaberex.osgi.layer.host.Host;

/** A2, A3, A7 to A10: password dialog, file chooser, key files, certificates and passwords of PKCS12 and JKS files. */
class AppletFilesIT {

    /**
     * Signature algorithm OIDs passed to key generation; each request is expected to come back
     * signed with the OID it was asked for.
     */
    private static final String SHA1_RSA = "1.2.840.113549.1.1.5";
    private static final String SHA256_RSA = "1.2.840.113549.1.1.11";
    private static final String GOST_KZ = "1.2.398.3.10.1.1.1.2";
    private static final String GOST_GT = "1.2.643.2.2.3";
    /**
     * OIDs and values pair up by position in their "<:>" lists; the requests are checked to carry
     * the values upper-cased, e.g. "kz" becomes "KZ".
     */
    private static final String DN_OIDS = "2.5.4.3<:>2.5.4.5<:>2.5.4.6";
    private static final String DN_VALUES = "Test User<:>iin123456789012<:>kz";
    /**
     * Both passwords are accepted by the applet's password rules, unlike "short", which is
     * rejected later.
     */
    private static final String PW = "Default1";
    private static final String NEW_PW = "Changed2";
    /**
     * Key usage of the certificates issued for the keys; a certificate with keyCertSign only is
     * answered UNKNOWN_KNCA_CERTIFICATE_TYPE.
     */
    private static final int SIGN = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;

    private static Host host;
    private static KeyPair caKey;
    private static X509Certificate ca;

    @BeforeAll
    static void start() throws Exception {
        // The CA certificate is made with the CA's own private key and no issuer certificate.
        host = HostSupport.start(true, null);
        caKey = Pki.rsa();
        ca = Pki.cert("CN=Test CA", caKey.getPublic(), null, caKey.getPrivate(), KeyUsage.keyCertSign, true);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /**
     * One empty alias per algorithm; "a.kz, b.kz" become subject alternative names after the
     * subject CN.
     */
    private static JSONObject gen(String storage, File dir, String[] algs, int[] lengths, String oids, String values) {
        String[] aliases = new String[algs.length];
        Arrays.fill(aliases, "");
        return applet(host, "genKeyPairAndGetPKCS10", storage, dir.getPath(), PW, aliases, algs, lengths,
                oids, values, "a.kz, b.kz");
    }

    /** Two RSA keys made in the folder by the applet, with a certificate for each issued from its request. */
    private static String[] twoKeysWithCertificates(File dir) throws Exception {
        // result holds the requests and secondResult the key ids, both joined by "<:>"; the
        // returned array is id 1, id 2, certificate 1, certificate 2, the certificates as PEM.
        JSONObject r = gen("PKCS12", dir, new String[] {SHA256_RSA, SHA256_RSA}, new int[] {1024, 1024}, DN_OIDS, DN_VALUES);
        String[] csrs = r.getString("result").split("<:>");
        String[] ids = r.getString("secondResult").split("<:>");
        return new String[] {ids[0], ids[1], Pki.pem(Pki.issue(csrs[0], ca, caKey.getPrivate(), SIGN)),
                Pki.pem(Pki.issue(csrs[1], ca, caKey.getPrivate(), SIGN))};
    }

    /**
     * A wrong password surfaces from load() as an IOException, which assertInstalled relies on.
     */
    private static KeyStore open(File file, String type, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance(type, "KALKAN");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, password.toCharArray());
        }
        return ks;
    }

    /** The file opens with the password only, and the key under the alias holds the certificate. */
    private static void assertInstalled(File file, String alias, String pem, String password, String notPassword)
            throws Exception {
        assertEquals(pem, Pki.pem(open(file, "PKCS12", password).getCertificate(alias)));
        assertThrows(IOException.class, () -> open(file, "PKCS12", notPassword));
    }

    private static String code(JSONObject answer) {
        // Successful calls answer "NONE" here.
        return answer.getString("errorCode");
    }

    @Test
    void setPasswordAnswersTrueOnOkOnly() throws Exception {
        // The applet call blocks while its dialog is open, so it runs in the background and the
        // test finds the dialog meanwhile.
        CompletableFuture<JSONObject> pending = Ui.async(() -> applet(host, "setPassword"));
        JDialog dialog = Ui.dialog();
        assertEquals("Ввод пароля", dialog.getTitle());
        assertTrue(Ui.texts(dialog).contains("Введите пароль"));
        // At least one button carries an icon.
        assertTrue(Ui.all(dialog, JButton.class).stream().anyMatch(b -> b.getIcon() != null));
        Ui.onEdt(() -> Ui.all(dialog, JPasswordField.class).get(0).setText("secret"));
        Ui.click(Ui.button(dialog, "OK"));
        assertTrue(Ui.answer(pending).getBoolean("result"));

        // The optional argument is shown as the prompt text of the dialog.
        pending = Ui.async(() -> applet(host, "setPassword", "Card PIN:"));
        JDialog withMessage = Ui.dialog();
        assertTrue(Ui.texts(withMessage).contains("Card PIN:"));
        Ui.click(Ui.button(withMessage, "Отмена"));
        assertFalse(Ui.answer(pending).getBoolean("result"));

        pending = Ui.async(() -> applet(host, "setPassword"));
        JDialog closed = Ui.dialog();
        // Closing the window answers false, as the cancel button does.
        Ui.onEdt(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
        assertFalse(Ui.answer(pending).getBoolean("result"));
    }

    @Test
    void browseKeyStoreShowsTheStorageFilesOfTheFolder() throws Exception {
        File dir = HostSupport.tempDir("browse");
        File p12 = new File(dir, "a.p12");
        File jks = new File(dir, "b.jks");
        // The files may be empty, since the filter looks at the extension only.
        assertTrue(p12.createNewFile() && jks.createNewFile());

        CompletableFuture<JSONObject> pending = Ui.async(() -> applet(host, "browseKeyStore", "PKCS12", "KEYSTORE", dir.getPath()));
        JDialog dialog = Ui.dialog();
        JFileChooser chooser = Ui.all(dialog, JFileChooser.class).get(0);
        assertTrue(dialog.isModal());
        // Canonical files are compared so that different spellings of the same temporary folder
        // still match.
        assertEquals(dir.getCanonicalFile(), chooser.getCurrentDirectory().getCanonicalFile());
        assertTrue(chooser.getFileFilter().accept(p12));
        assertFalse(chooser.getFileFilter().accept(jks));
        Ui.onEdt(() -> {
            chooser.setSelectedFile(p12);
            // Approving fires the chooser's action listener, which records the absolute path that
            // becomes the result.
            chooser.approveSelection();
        });
        assertEquals(p12.getAbsolutePath(), Ui.answer(pending).getString("result"));

        pending = Ui.async(() -> applet(host, "browseKeyStore", "JKS", "KEYSTORE", dir.getPath()));
        JFileChooser jksChooser = Ui.all(Ui.dialog(), JFileChooser.class).get(0);
        assertTrue(jksChooser.getFileFilter().accept(jks));
        assertFalse(jksChooser.getFileFilter().accept(p12));
        Ui.onEdt(jksChooser::cancelSelection);
        // A cancel is answered with the code NONE and no result key at all.
        JSONObject cancelled = Ui.answer(pending);
        assertEquals("NONE", code(cancelled));
        assertFalse(cancelled.has("result"));

        // An unknown storage is answered directly, without any dialog to drive.
        assertEquals("UNKNOWN_STORAGE", code(applet(host, "browseKeyStore", "FLOPPY", "KEYSTORE", dir.getPath())));
    }

    @Test
    void genKeyPairAndGetPKCS10MakesOneKeyFileAndRequestPerKey() throws Exception {
        File dir = HostSupport.tempDir("gen");
        String[] algs = {SHA1_RSA, SHA256_RSA, GOST_KZ, GOST_GT};
        int[] lengths = {1024, 2048, 0, 0};
        // Each key file is named prefix + key id + ".p12", with the prefix chosen by the
        // algorithm; GOST keys take length 0.
        String[] prefixes = {"RSA_", "RSA256_", "GOSTKNCA_", "GOSTGT_"};
        JSONObject r = gen("PKCS12", dir, algs, lengths, DN_OIDS, DN_VALUES);
        String[] csrs = r.getString("result").split("<:>");
        String[] ids = r.getString("secondResult").split("<:>");
        assertEquals(4, csrs.length);
        assertEquals(4, ids.length);
        for (int i = 0; i < 4; i++) {
            KeyStore ks = open(new File(dir, prefixes[i] + ids[i] + ".p12"), "PKCS12", PW);
            // The one alias is the key id, and no certificate is stored until one is installed.
            assertEquals(List.of(ids[i]), Collections.list(ks.aliases()));
            assertEquals(null, ks.getCertificate(ids[i]));
            PKCS10CertificationRequest csr = Pki.csr(csrs[i]);
            assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("KALKAN")
                    .build(csr.getSubjectPublicKeyInfo())));
            assertEquals(algs[i], csr.getSignatureAlgorithm().getAlgorithm().getId());
            assertEquals(new X500Name("CN=TEST USER,SERIALNUMBER=IIN123456789012,C=KZ"), csr.getSubject());
            byte[] keyBits = csr.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
            // The key id is the hex SHA-1 digest of the public key bits, and the same bytes form
            // the request's subject key identifier.
            assertEquals(ids[i], Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(keyBits)));
            Extensions ext = csr.getRequestedExtensions();
            assertArrayEquals(Hex.decode(ids[i]), SubjectKeyIdentifier.fromExtensions(ext).getKeyIdentifier());
            assertEquals(List.of("TEST USER", "a.kz", "b.kz"), Arrays.stream(
                    GeneralNames.fromExtensions(ext, Extension.subjectAlternativeName).getNames())
                    .map(n -> n.getName().toString()).toList());
            // Only the first two algorithms are RSA; their moduli have exactly the requested bit
            // lengths.
            if (i < 2) {
                assertEquals(lengths[i], ((RSAKey) ks.getKey(ids[i], PW.toCharArray())).getModulus().bitLength());
            } else {
                assertTrue(ks.getKey(ids[i], PW.toCharArray()).getAlgorithm().contains("GOST"));
            }
        }
        // Exactly one file per key: generation writes nothing else into the folder.
        assertEquals(4, dir.list().length);

        File jksDir = HostSupport.tempDir("genjks");
        String id = gen("JKS", jksDir, new String[] {SHA256_RSA}, new int[] {1024}, DN_OIDS, DN_VALUES).getString("secondResult");
        // A JKS storage gives a ".jks" file holding a single entry.
        assertEquals(1, open(new File(jksDir, "RSA256_" + id + ".jks"), "JKS", PW).size());

        File none = HostSupport.tempDir("generr");
        String[] rsa = {SHA256_RSA};
        int[] len = {1024};
        // The next calls expect an unrecognised DN OID, a too-short serial value, a country other
        // than KZ, an unsupported algorithm and an unknown storage to be rejected.
        assertEquals("GENKEY_EMPTY_DN", code(gen("PKCS12", none, rsa, len, "1.2.3.4", "x")));
        assertEquals("GENKEY_INCORRECT_DN_VALUE", code(gen("PKCS12", none, rsa, len, DN_OIDS, "A<:>IIN1234<:>KZ")));
        assertEquals("GENKEY_INCORRECT_DN_VALUE", code(gen("PKCS12", none, rsa, len, DN_OIDS, "A<:>IIN123456789012<:>RU")));
        assertEquals("GENKEY_UNKNOWN_ALG", code(gen("PKCS12", none, new String[] {"1.2.840.113549.1.1.4"}, len, DN_OIDS, DN_VALUES)));
        assertEquals("UNKNOWN_STORAGE", code(gen("FLOPPY", none, rsa, len, DN_OIDS, DN_VALUES)));
        // None of the rejected calls left a file behind.
        assertEquals(0, none.list().length);
    }

    @Test
    void setX509CertToKeyStoreInstallsEachCertificateOnItsKeyFile() throws Exception {
        File dir = HostSupport.tempDir("install");
        String[] keys = twoKeysWithCertificates(dir);
        File first = new File(dir, "RSA256_" + keys[0] + ".p12");
        File second = new File(dir, "RSA256_" + keys[1] + ".p12");

        // The certificates are given in reverse key order; the answer lists the files in
        // certificate order, so each certificate is matched to its key file, not placed by
        // position.
        JSONObject r = applet(host, "setX509CertToKeyStore", "PKCS12", dir.getPath(), PW, keys[3] + "<@>" + keys[2]);
        assertEquals(second.getPath() + "<@>" + first.getPath(), r.getString("result"));
        assertInstalled(first, keys[0], keys[2], PW, NEW_PW);
        assertInstalled(second, keys[1], keys[3], PW, NEW_PW);

        KeyPair other = Pki.rsa();
        String foreign = Pki.pem(Pki.cert("CN=Other", other.getPublic(), ca, caKey.getPrivate(), SIGN, false));
        String noType = Pki.pem(Pki.cert("CN=Other", other.getPublic(), ca, caKey.getPrivate(), KeyUsage.keyCertSign, false));
        // The files still have PW, so NEW_PW is the wrong password here.
        assertEquals("SETCERT_WRONG_PASSWORD", code(applet(host, "setX509CertToKeyStore", "PKCS12", dir.getPath(), NEW_PW, keys[2])));
        // A certificate whose key is in no file of the folder is not found there, but given a
        // specific key file it is refused as not belonging to it.
        assertEquals("KEYSTORE_FILE_NOT_FOUND", code(applet(host, "setX509CertToKeyStore", "PKCS12", dir.getPath(), PW, foreign)));
        assertEquals("INAPPROPRIATE_CERT", code(applet(host, "setX509CertToKeyStore", "PKCS12", first.getPath(), PW, foreign)));
        assertEquals("UNKNOWN_KNCA_CERTIFICATE_TYPE", code(applet(host, "setX509CertToKeyStore", "PKCS12", dir.getPath(), PW, noType)));
        assertEquals("UNKNOWN_STORAGE", code(applet(host, "setX509CertToKeyStore", "FLOPPY", dir.getPath(), PW, keys[2])));
    }

    @Test
    void setX509CertToKeyStoreAndChangePasswordGivesEachFileTheNewPassword() throws Exception {
        File dir = HostSupport.tempDir("installchange");
        String[] keys = twoKeysWithCertificates(dir);
        File first = new File(dir, "RSA256_" + keys[0] + ".p12");
        File second = new File(dir, "RSA256_" + keys[1] + ".p12");

        // Both files are rewritten under NEW_PW, and the answer again follows the certificate
        // order.
        JSONObject r = applet(host, "setX509CertToKeyStoreAndChangePassword", "PKCS12", dir.getPath(), PW, NEW_PW,
                keys[2] + "<@>" + keys[3]);
        assertEquals(first.getPath() + "<@>" + second.getPath(), r.getString("result"));
        assertInstalled(first, keys[0], keys[2], NEW_PW, PW);
        assertInstalled(second, keys[1], keys[3], NEW_PW, PW);
    }

    @Test
    void changePasswordRewritesTheFileUnderTheNewPassword() throws Exception {
        File dir = HostSupport.tempDir("change");
        KeyPair key = Pki.rsa();
        X509Certificate cert = Pki.cert("CN=Holder", key.getPublic(), ca, caKey.getPrivate(), SIGN, false);
        String pem = Pki.pem(cert);
        // This file is written by the test itself, not by the applet, under the alias "holder".
        File file = Pki.p12(new File(dir, "holder.p12"), "holder", PW.toCharArray(), key.getPrivate(), cert);

        assertEquals("NONE", code(applet(host, "changePassword", "PKCS12", file.getPath(), PW, NEW_PW)));
        assertInstalled(file, "holder", pem, NEW_PW, PW);

        // PW is the old password now, so this call is refused.
        assertEquals("CHANGEPASS_WRONG_PASSWORD", code(applet(host, "changePassword", "PKCS12", file.getPath(), PW, "Third333")));
        assertEquals("CHANGEPASS_INCORRECT_NEWPASS_PATTERN", code(applet(host, "changePassword", "PKCS12", file.getPath(), NEW_PW, "short")));
        // A token storage is refused for this operation.
        assertEquals("UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION", code(applet(host, "changePassword", "KAZTOKEN", "Reader", PW, NEW_PW)));
        // A file that does not exist gives the general CHANGEPASS_COMMON code.
        assertEquals("CHANGEPASS_COMMON", code(applet(host, "changePassword", "PKCS12", new File(dir, "none.p12").getPath(), PW, NEW_PW)));
        assertEquals("UNKNOWN_STORAGE", code(applet(host, "changePassword", "FLOPPY", file.getPath(), PW, NEW_PW)));
        File emptyAlias = Pki.p12(new File(dir, "empty.p12"), "", PW.toCharArray(), key.getPrivate(), cert);
        assertEquals("CHANGEPASS_CONTAINS_EMPTY_ALIAS", code(applet(host, "changePassword", "PKCS12", emptyAlias.getPath(), PW, NEW_PW)));
        // None of the refused calls changed the file: it still opens with NEW_PW only.
        assertInstalled(file, "holder", pem, NEW_PW, PW);
    }
}
