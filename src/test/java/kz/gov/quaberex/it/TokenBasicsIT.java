package kz.gov.quaberex.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kz.gov.quaberex.kalkan.pcsc.Smartcard;
import kz.gov.quaberex.osgi.layer.host.Host;

/** B1 and B2 with a token storage: the stages list the readers of the device stand-in. */
class TokenBasicsIT {

    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        TokenIT.tokens = HostSupport.tempDir("tokens");
        host = HostSupport.start(true, TokenIT.tokens);
    }

    @BeforeEach
    void clean() throws Exception {
        TokenIT.noReaders();
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /** Types the PIN into the stage and presses the button. */
    static void submit(Stage stage, String pin, String button) throws Exception {
        Ui.fx(() -> {
            Ui.nodes(stage.getScene().getRoot(), PasswordField.class).get(0).setText(pin);
            return null;
        });
        Ui.fire(Ui.fxButton(stage, button));
    }

    /** Closes the error alert that the stage shows and gives its text. */
    static String alert() throws Exception {
        Stage alert = Ui.stage(DialogPane.class);
        return Ui.fx(() -> {
            alert.close();
            return Ui.nodes(alert.getScene().getRoot(), TextArea.class).get(0).getText();
        });
    }

    /** The readers that the stage's location list shows. */
    static List<String> readers(Stage stage) throws Exception {
        return Ui.fx(() -> {
            ComboBox<?> box = Ui.nodes(stage.getScene().getRoot(), ComboBox.class).get(1);
            return box.getItems().stream().map(c -> ((Smartcard) c).getTerminalName()).collect(Collectors.toList());
        });
    }

    @Test
    void signWithACardKey() throws Exception {
        File card = TokenIT.reader("E", "ETOKEN_72K", "1111");
        TokenIT.reader("K", "KAZTOKEN", "1111");
        KeyPair caKey = Pki.rsa();
        X509Certificate ca = Pki.cert("CN=Test CA", caKey.getPublic(), null, caKey.getPrivate(), 0, true);
        KeyPair pair = Pki.rsa();
        X509Certificate cert = Pki.cert("CN=Signer", pair.getPublic(), ca, caKey.getPrivate(), KeyUsage.nonRepudiation, false);
        Pki.p12(new File(card, "keystore.p12"), "k", "1111".toCharArray(), pair.getPrivate(), cert);
        JSONObject args = new JSONObject().put("allowedStorages", new JSONArray().put("ETOKEN_72K")).put("format", "cms")
                .put("data", "aGVsbG8=").put("signingParams", new JSONObject().put("decode", true))
                .put("locale", "ru")
                .put("signerParams", new JSONObject().put("extKeyUsageOids", new JSONArray()).put("chain", new JSONArray().put(Pki.pem(ca))));

        CompletableFuture<JSONObject> answer = Ui.async(() -> HostSupport.basics(host, "sign", args));
        Stage stage = Ui.stage(PasswordField.class);
        assertEquals(List.of("E"), readers(stage));
        submit(stage, "1112", "Открыть");
        assertTrue(alert().contains("Wrong PIN"));
        assertEquals("9", TokenIT.read(card, "tries"));
        submit(stage, "1111", "Открыть");
        Ui.fire(Ui.fxButton(Ui.stage(ListView.class), "Подписать"));

        String pem = Ui.answer(answer).getJSONObject("body").getJSONArray("result").getString(0);
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            CMSSignedData signed = new CMSSignedData((ContentInfo) parser.readObject());
            SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        }
    }

    @Test
    void csrOnACardFoundByRefresh() throws Exception {
        TokenIT.reader("K1", "KAZTOKEN", "1111");
        JSONObject args = new JSONObject().put("allowedStorages", new JSONArray().put("KAZTOKEN")).put("locale", "ru")
                .put("dn", new JSONObject().put("2.5.4.3", "ALIEV ASKAR"))
                .put("params", new JSONArray().put(new JSONObject().put("algorithm", "RSA").put("length", 2048)));

        CompletableFuture<JSONObject> answer = Ui.async(() -> HostSupport.basics(host, "generateCsr", args));
        Stage stage = Ui.stage(PasswordField.class);
        assertEquals(List.of("K1"), readers(stage));
        File card = TokenIT.reader("K2", "KAZTOKEN", "2222");
        Ui.fire(Ui.fx(() -> Ui.nodes(stage.getScene().getRoot(), Button.class).stream()
                .filter(b -> b.getTooltip() != null && b.getTooltip().getText().equals("Обновить")).findFirst().get()));
        assertEquals(List.of("K1", "K2"), readers(stage));
        Ui.fx(() -> {
            Ui.nodes(stage.getScene().getRoot(), ComboBox.class).get(1).getSelectionModel().select(1);
            return null;
        });
        submit(stage, "1111", "Подтвердить");
        assertTrue(alert().contains("Wrong PIN"));
        assertEquals("9", TokenIT.read(card, "tries"));
        submit(stage, "2222", "Подтвердить");

        String csr = Ui.answer(answer).getJSONObject("body").getJSONArray("pems").getString(0);
        RSAPublicKey requested = (RSAPublicKey) new JcaPKCS10CertificationRequest(Pki.csr(csr)).getPublicKey();
        java.security.KeyStore keys = TokenIT.card(card, "2222");
        assertEquals(requested.getModulus(), ((RSAPrivateKey) keys.getKey(keys.aliases().nextElement(), null)).getModulus());
    }
}
