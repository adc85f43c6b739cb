/*
 * Drives the basics module's JavaFX stages against reader folders for signing, CSR generation and
 * certificate import. It shares TokenIT's static folder and helpers: start points TokenIT.tokens
 * at this class's own temporary folder, and each test begins with no readers. Each request is sent
 * on another thread because the stage blocks the call until it is answered. The test reads the
 * stage's location list, types PINs through SignIT helpers and then checks the answer and the
 * card's key store. Readers made after the request only show once the stage is refreshed.
 */
package kz.gov.quaberex.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kz.gov.quaberex.kalkan.pcsc.Smartcard;
import kz.gov.quaberex.osgi.layer.host.Host;

/** B1, B2 and B3 with a token storage: the stages list the readers of the device stand-in. */
class TokenBasicsIT {

    private static Host host;
    private static KeyPair caKey;
    private static X509Certificate ca;

    @BeforeAll
    static void start() throws Exception {
        // Must run before any TokenIT helper, since reader, noReaders and card all resolve paths
        // against this static field.
        TokenIT.tokens = HostSupport.tempDir("tokens");
        host = HostSupport.start(true, TokenIT.tokens);
        caKey = Pki.rsa();
        // No issuer is passed and the CA's own private key signs, so the CA certificate is
        // self-signed; every test's certificates are issued under it.
        ca = Pki.cert("CN=Test CA", caKey.getPublic(), null, caKey.getPrivate(), 0, true);
    }

    @BeforeEach
    void clean() throws Exception {
        // Empties the shared folder so readers left by an earlier test do not show in a stage's
        // location list.
        TokenIT.noReaders();
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    static CompletableFuture<JSONObject> send(String method, JSONObject args) {
        // Every request carries locale ru, which refresh depends on, since it finds its button by
        // the Russian tooltip text.
        return Ui.async(() -> HostSupport.basics(host, method, args.put("locale", "ru")));
    }

    /** The readers that the stage's location list shows. */
    static List<String> readers(Stage stage) throws Exception {
        // Runs on the JavaFX thread. The second ComboBox in the scene is taken as the location
        // list; its items are Smartcard objects whose terminal names equal the reader folder
        // names.
        return Ui.fx(() -> {
            ComboBox<?> box = Ui.nodes(stage.getScene().getRoot(), ComboBox.class).get(1);
            return box.getItems().stream().map(c -> ((Smartcard) c).getTerminalName()).collect(Collectors.toList());
        });
    }

    @Test
    void signWithACardKey() throws Exception {
        File card = TokenIT.reader("E", "ETOKEN_72K", "1111");
        // A second reader of another type, which the location list must leave out.
        TokenIT.reader("K", "KAZTOKEN", "1111");
        KeyPair pair = Pki.rsa();
        X509Certificate cert = Pki.cert("CN=Signer", pair.getPublic(), ca, caKey.getPrivate(), KeyUsage.nonRepudiation, false);
        Pki.p12(new File(card, "keystore.p12"), "k", "1111".toCharArray(), pair.getPrivate(), cert);
        // allowedStorages names only the first reader's type. The data is sent base64 with decode
        // set, and the chain holds the CA in PEM.
        CompletableFuture<JSONObject> answer = send("sign", new JSONObject().put("allowedStorages", new JSONArray().put("ETOKEN_72K"))
                .put("format", "cms").put("data", "aGVsbG8=").put("signingParams", new JSONObject().put("decode", true))
                .put("signerParams", new JSONObject().put("extKeyUsageOids", new JSONArray()).put("chain", new JSONArray().put(Pki.pem(ca)))));

        // Only E is listed, so the reader of the other type is filtered out by allowedStorages.
        assertEquals(List.of("E"), readers(Ui.stage(PasswordField.class)));
        // A wrong PIN first raises an alert, and the same stage then accepts the right one.
        SignIT.open(null, "1112");
        assertTrue(CsrImportIT.alert().contains("Wrong PIN"));
        SignIT.open(null, "1111");
        // Ui.fire only queues the press, so the answer is awaited on the next line rather than
        // assumed.
        Ui.fire(SignIT.button((Stage) SignIT.keyList().getScene().getWindow(), true));

        // The first entry of body.result is a PEM CMS; it is verified against the signer
        // certificate.
        CMSSignedData cms = new CMSSignedData(SignIT.pem(Ui.answer(answer).getJSONObject("body").getJSONArray("result").getString(0)));
        assertTrue(cms.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
    }

    @Test
    void csrOnACardFoundByRefresh() throws Exception {
        TokenIT.reader("K1", "KAZTOKEN", "1111");
        CompletableFuture<JSONObject> answer = send("generateCsr", new JSONObject().put("allowedStorages", new JSONArray().put("KAZTOKEN"))
                .put("dn", new JSONObject().put("2.5.4.3", "ALIEV ASKAR"))
                .put("params", new JSONArray().put(new JSONObject().put("algorithm", "RSA").put("length", 2048))));

        Stage stage = Ui.stage(PasswordField.class);
        assertEquals(List.of("K1"), readers(stage));
        // Added after the stage opened, so only the refresh below can bring it into the list.
        File card = TokenIT.reader("K2", "KAZTOKEN", "2222");
        PasswordField pin = Ui.nodes(stage, PasswordField.class).get(0);
        // Text is typed before the refresh to prove that refreshing keeps what the user already
        // entered.
        Ui.fx(() -> {
            pin.setText("typed");
            return null;
        });
        Ui.refresh(stage);
        assertEquals(List.of("K1", "K2"), readers(stage));
        assertEquals("typed", Ui.fx(pin::getText));
        Ui.fx(() -> {
            // Index 1 is K2 here, so the PIN prompt now targets the card whose PIN is 2222.
            Ui.nodes(stage.getScene().getRoot(), ComboBox.class).get(1).getSelectionModel().select(1);
            return null;
        });
        // 1111 is K1's PIN, which is wrong for the selected K2 and must raise the alert.
        SignIT.open(null, "1111");
        assertTrue(CsrImportIT.alert().contains("Wrong PIN"));
        SignIT.open(null, "2222");

        String csr = Ui.answer(answer).getJSONObject("body").getJSONArray("pems").getString(0);
        RSAPublicKey requested = (RSAPublicKey) new JcaPKCS10CertificationRequest(Pki.csr(csr)).getPublicKey();
        KeyStore keys = TokenIT.card(card, "2222");
        // The CSR's public modulus matches the private key on K2's card, so the key was made on
        // the selected reader. This relies on that card having its first alias be the generated
        // key.
        assertEquals(requested.getModulus(), ((RSAPrivateKey) keys.getKey(keys.aliases().nextElement(), null)).getModulus());
    }

    /** Puts only that key pair, without a certificate, on the card. */
    private static void keyWithoutCertificate(File card, KeyPair pair, String pin) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12", "KALKAN");
        keys.load(null, null);
        // The chain holds a single null entry, so the stored key has no certificate; the file
        // replaces any keystore.p12 already on the card.
        keys.setKeyEntry("k", pair.getPrivate(), pin.toCharArray(), new Certificate[] {null});
        try (OutputStream out = Files.newOutputStream(new File(card, "keystore.p12").toPath())) {
            keys.store(out, pin.toCharArray());
        }
    }

    /** generateCsr on the ID card with that many RSA params; gives the moduli of the CSRs' keys. */
    private static List<BigInteger> idCardCsrs(JSONArray omittedKeyIds, int count) throws Exception {
        JSONArray params = new JSONArray();
        // count identical RSA 2048 entries; the answer holds one CSR per entry.
        for (int i = 0; i < count; i++) {
            params.put(new JSONObject().put("algorithm", "RSA").put("length", 2048));
        }
        CompletableFuture<JSONObject> answer = send("generateCsr", new JSONObject().put("allowedStorages", new JSONArray().put("KZIDCARD"))
                .put("dn", new JSONObject().put("2.5.4.3", "ALIEV ASKAR")).put("params", params).put("omittedKeyIds", omittedKeyIds));
        SignIT.open(null, "4444");
        List<BigInteger> moduli = new ArrayList<>();
        for (Object pem : Ui.answer(answer).getJSONObject("body").getJSONArray("pems")) {
            moduli.add(((RSAPublicKey) new JcaPKCS10CertificationRequest(Pki.csr((String) pem)).getPublicKey()).getModulus());
        }
        return moduli;
    }

    @Test
    void csrOnAnIdCardUsesItsKeyPairWithoutCertificate() throws Exception {
        File card = TokenIT.reader("ID", "KZIDCARD", "4444", "iin", "123456789012", "fullname", "ALIEV ASKAR");
        KeyPair pair = Pki.rsa();
        BigInteger onCard = ((RSAPublicKey) pair.getPublic()).getModulus();
        keyWithoutCertificate(card, pair, "4444");
        // With two params, the first CSR reuses the certificate-less key already on the card and
        // the second gets a new key, leaving two entries.
        List<BigInteger> csrKeys = idCardCsrs(new JSONArray(), 2);
        assertEquals(onCard, csrKeys.get(0));
        assertNotEquals(onCard, csrKeys.get(1));
        assertEquals(2, TokenIT.card(card, "4444").size());

        // The card is rewritten with only the original pair, so the next request sees that key
        // alone again.
        keyWithoutCertificate(card, pair, "4444");
        // The hex subject key identifier of the public key. Listing it in omittedKeyIds makes the
        // one CSR use a fresh key instead of the existing one.
        String id = Hex.toHexString(new JcaX509ExtensionUtils().createSubjectKeyIdentifier(pair.getPublic()).getKeyIdentifier());
        assertNotEquals(onCard, idCardCsrs(new JSONArray().put(id), 1).get(0));
    }

    @Test
    void importCertificateToACard() throws Exception {
        File card = TokenIT.reader("J", "JACARTA", "3333");
        // The card holds key k under a self-signed certificate; the imported certificate, issued
        // by the CA for the same public key, must replace it under that alias.
        KeyPair pair = TokenIT.key(card, "k", "3333");
        X509Certificate cert = Pki.cert("CN=Holder", pair.getPublic(), ca, caKey.getPrivate(), KeyUsage.nonRepudiation, false);
        CompletableFuture<JSONObject> answer = send("importCertificate",
                new JSONObject().put("allowedStorage", "JACARTA").put("certificates", new JSONArray().put(Pki.pem(cert))));

        assertEquals(List.of("J"), readers(Ui.stage(PasswordField.class)));
        SignIT.open(null, "3333");
        assertTrue(Ui.answer(answer).getJSONObject("body").getBoolean("result"));
        assertEquals(cert, TokenIT.card(card, "3333").getCertificate("k"));
    }
}
