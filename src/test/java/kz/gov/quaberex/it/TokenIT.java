/*
 * Tests the applet module's smart-card requests against reader folders made under a temporary
 * directory. Each folder holds a type file, a pin file, optional extra files and a keystore.p12
 * written and read with the PKCS12 key store. Requests that open a modal Swing PIN dialog go
 * through withPin, which sends the request on another thread, answers the dialog and then waits
 * for the answer. The tokens field and the reader, key, card and noReaders helpers are shared with
 * TokenBasicsIT. Each test starts with an empty folder.
 */
package kz.gov.quaberex.it;

import static kz.gov.quaberex.it.HostSupport.applet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kz.gov.quaberex.osgi.layer.host.Host;

/** A3-A5, A7-A9 and A11-A13 on smart cards: readers of the device stand-in made in a temporary folder. */
class TokenIT {

    /**
     * Three attribute OIDs joined by the <:> separator (commonName, givenName and serialNumber);
     * genKey pairs them by position with the <:>-joined dn values.
     */
    private static final String DN_OIDS = "2.5.4.3<:>2.5.4.42<:>2.5.4.5";

    /**
     * Not private, since TokenBasicsIT sets it to its own folder before using these helpers.
     */
    static File tokens;
    private static Host host;
    private static KeyPair caKey;
    private static X509Certificate ca;

    @BeforeAll
    static void start() throws Exception {
        tokens = HostSupport.tempDir("tokens");
        host = HostSupport.start(true, tokens);
        caKey = Pki.rsa();
        ca = Pki.cert("CN=Test CA", caKey.getPublic(), null, caKey.getPrivate(), 0, true);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    @BeforeEach
    void clean() throws Exception {
        noReaders();
    }

    static void noReaders() throws Exception {
        try (Stream<Path> files = Files.walk(tokens.toPath())) {
            // Reverse order puts each path before its parent, so files are deleted before their
            // folders. The root is kept, and a failed delete is ignored.
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(tokens.toPath())).forEach(p -> p.toFile().delete());
        }
    }

    /** A reader holding a card of that type and PIN; more files as name, text pairs. */
    static File reader(String name, String type, String pin, String... files) throws Exception {
        // An existing folder is reused and its type and pin files overwritten; the extra files
        // must come in pairs, or files[i + 1] runs past the end.
        File dir = new File(tokens, name);
        dir.mkdirs();
        Files.writeString(dir.toPath().resolve("type"), type);
        Files.writeString(dir.toPath().resolve("pin"), pin);
        for (int i = 0; i < files.length; i += 2) {
            Files.writeString(dir.toPath().resolve(files[i]), files[i + 1]);
        }
        return dir;
    }

    /** Puts a key with a self-signed certificate on the card under the alias; gives the key. */
    static KeyPair key(File reader, String alias, String pin) throws Exception {
        // Overwrites keystore.p12, so the card then holds only this one entry.
        KeyPair pair = Pki.rsa();
        Pki.p12(new File(reader, "keystore.p12"), alias, pin.toCharArray(), pair.getPrivate(),
                Pki.cert("CN=Old", pair.getPublic(), null, pair.getPrivate(), 0, false));
        return pair;
    }

    /** The card's key store as it is now. */
    static KeyStore card(File reader, String pin) throws Exception {
        // Reads the file as it is on disk now, so it sees changes the module made; it fails if
        // keystore.p12 is missing.
        KeyStore ks = KeyStore.getInstance("PKCS12", "KALKAN");
        try (InputStream in = Files.newInputStream(reader.toPath().resolve("keystore.p12"))) {
            ks.load(in, pin.toCharArray());
        }
        return ks;
    }

    /** Answers the PIN prompt: null cancels. */
    static void pin(String pin) throws Exception {
        JDialog d = Ui.dialog();
        if (pin == null) {
            // The button labelled Отмена cancels; the PIN is typed on the Swing event thread
            // before OK is pressed.
            Ui.click(Ui.button(d, "Отмена"));
        } else {
            Ui.onEdt(() -> Ui.all(d, JPasswordField.class).get(0).setText(pin));
            Ui.click(Ui.button(d, "OK"));
        }
        // Ui.click only queues the click, so this polls every 50 ms, up to 100 times (about 5 s),
        // for the dialog to close; it returns anyway if the dialog stays up.
        for (int i = 0; i < 100 && d.isShowing(); i++) {
            Thread.sleep(50);
        }
    }

    /** Sends the request, answers the PIN prompt and gives the answer. */
    static JSONObject withPin(String pin, String method, Object... args) throws Exception {
        // The request is sent first because the applet call blocks until the dialog is answered,
        // and pin waits for that dialog to appear.
        CompletableFuture<JSONObject> answer = Ui.async(() -> applet(host, method, args));
        pin(pin);
        return Ui.answer(answer);
    }

    static JSONObject genKey(String pin, String type, String reader, String alias, String dn) throws Exception {
        // Passes one alias, the signature OID for SHA-256 with RSA and a 2048-bit length, each as
        // a one-item array, and leaves the third and last arguments empty.
        return withPin(pin, "genKeyPairAndGetPKCS10", type, reader, "", new JSONArray().put(alias),
                new JSONArray().put("1.2.840.113549.1.1.11"), new JSONArray().put(2048), DN_OIDS, dn, "");
    }

    @Test
    void slotListAndPublicPart() throws Exception {
        reader("K1", "KAZTOKEN", "1111");
        reader("K2", "KAZTOKEN", "1111");
        reader("E1", "ETOKEN_72K", "1111");
        // An ETOKEN_72K reader whose name contains the other type's name; it appears in neither
        // list below.
        reader("DigiFlow LLP. KAZTOKEN 0", "ETOKEN_72K", "1111");
        reader("ID", "KZIDCARD", "1111", "iin", "123456789012", "fullname", "ALIEV ASKAR");

        // Matching reader names come back joined by <:>; a type with no readers gives EMPTY_SLOT
        // instead.
        assertEquals("K1<:>K2", applet(host, "loadSlotList", "KAZTOKEN").getString("result"));
        assertEquals("E1", applet(host, "loadSlotList", "ETOKEN_72K").getString("result"));
        assertEquals("EMPTY_SLOT", applet(host, "loadSlotList", "JACARTA").getString("errorCode"));

        // For an ID card the result is IIN followed by the iin file, a space and the fullname
        // file. Other cards give GETPUBLICPART_EXCEPTION.
        assertEquals("IIN123456789012 ALIEV ASKAR", applet(host, "getPublicPartInfo", "ID").getString("result"));
        assertEquals("GETPUBLICPART_EXCEPTION", applet(host, "getPublicPartInfo", "K1").getString("errorCode"));
    }

    @Test
    void tokenChooser() throws Exception {
        CompletableFuture<JSONObject> answer = Ui.async(() -> applet(host, "browseKeyStore", "JACARTA", "", ""));
        JDialog d = Ui.dialog();
        // With no reader present, the chooser opens with a not-found message rather than failing
        // the request.
        assertTrue(Ui.texts(d).contains("Устройство не найдено"));
        reader("J1", "ETOKEN_72K", "1");
        reader("J2", "JACARTA", "1");
        Ui.click(Ui.button(d, "Обновить"));
        // An empty task on the event thread runs after the queued refresh click, so the list is
        // read only once the refresh is done.
        Ui.onEdt(() -> { });
        // Only J2 is counted; J1 has another type.
        assertEquals(1, Ui.all(d, JComboBox.class).get(0).getItemCount());
        Ui.click(Ui.button(d, "Выбрать"));
        assertEquals("J2", Ui.answer(answer).getString("result"));

        answer = Ui.async(() -> applet(host, "browseKeyStore", "JACARTA", "", ""));
        Ui.click(Ui.button(Ui.dialog(), "Отмена"));
        assertEquals("TOKEN_CHOOSE_CANCEL", Ui.answer(answer).getString("errorCode"));
    }

    @Test
    void keyAndCertificateOnACard() throws Exception {
        File card = reader("K", "KAZTOKEN", "1111");
        String dn = "ALIEV<:>ASKAR<:>IIN123456789012";
        // A cancelled prompt gives GENKEY_CANCEL and a wrong PIN gives GENKEY_WRONG_PASSWORD;
        // after that one wrong PIN, getTryCount answers 9.
        assertEquals("GENKEY_CANCEL", genKey(null, "KAZTOKEN", "K", "", dn).getString("errorCode"));
        assertEquals("GENKEY_WRONG_PASSWORD", genKey("1112", "KAZTOKEN", "K", "", dn).getString("errorCode"));
        assertEquals(9, applet(host, "getTryCount").getInt("result"));

        JSONObject gen = genKey("1111", "KAZTOKEN", "K", "", dn);
        // secondResult is the generated alias, under which the private key is stored on the card.
        String alias = gen.getString("secondResult");
        RSAPublicKey requested = (RSAPublicKey) new JcaPKCS10CertificationRequest(Pki.csr(gen.getString("result"))).getPublicKey();
        assertEquals(requested.getModulus(), ((RSAPrivateKey) card(card, "1111").getKey(alias, null)).getModulus());

        X509Certificate cert = Pki.issue(gen.getString("result"), ca, caKey.getPrivate(), KeyUsage.nonRepudiation);
        assertEquals("SETCERT_CANCEL", withPin(null, "setX509CertToKeyStore", "KAZTOKEN", "K", "", Pki.pem(cert)).getString("errorCode"));
        assertEquals("SETCERT_WRONG_PASSWORD",
                withPin("0", "setX509CertToKeyStore", "KAZTOKEN", "K", "", Pki.pem(cert)).getString("errorCode"));
        // Again 9 after the second wrong PIN, since the correct PIN given to genKey came between
        // the two.
        assertEquals(9, applet(host, "getTryCount").getInt("result"));
        assertEquals("K", withPin("1111", "setX509CertToKeyStore", "KAZTOKEN", "K", "", Pki.pem(cert)).getString("result"));
        assertEquals(cert, card(card, "1111").getCertificate(alias));

        X509Certificate renewed = Pki.issue(gen.getString("result"), ca, caKey.getPrivate(), KeyUsage.keyEncipherment);
        // The two empty arguments still leave the card opening with 1111, and the new certificate
        // replaces the old one under the same alias.
        assertEquals("K", withPin("1111", "setX509CertToKeyStoreAndChangePassword", "KAZTOKEN", "K", "", "", Pki.pem(renewed))
                .getString("result"));
        assertEquals(renewed, card(card, "1111").getCertificate(alias));
    }

    @Test
    void idCardHolder() throws Exception {
        File card = reader("ID", "KZIDCARD", "2222", "iin", "123456789012", "fullname", "ALIEV ASKAR");
        key(card, "SIGN_OLD", "2222");
        // The card has only SIGN_OLD, so alias AUTH gives ALIAS_NOT_FOUND.
        assertEquals("ALIAS_NOT_FOUND", genKey("2222", "KZIDCARD", "ID", "AUTH", "ALIEV<:>ASKAR<:>IIN123456789012")
                .getString("errorCode"));
        // A dn whose IIN or given name differs from the card's files is refused. The mixed-case
        // names on the later success show that case does not matter.
        assertEquals("GENKEY_KZIDCARD_INCORRECT_PERSONALINFO",
                genKey("2222", "KZIDCARD", "ID", "SIGN", "ALIEV<:>ASKAR<:>IIN123456789013").getString("errorCode"));
        assertEquals("GENKEY_KZIDCARD_INCORRECT_PERSONALINFO",
                genKey("2222", "KZIDCARD", "ID", "SIGN", "ALIEV<:>ARMAN<:>IIN123456789012").getString("errorCode"));
        JSONObject gen = genKey("2222", "KZIDCARD", "ID", "SIGN", "Aliev<:>Askar<:>IIN123456789012");
        // The new key entry's alias is SIGN followed by the answer's secondResult.
        assertTrue(card(card, "2222").isKeyEntry("SIGN" + gen.getString("secondResult")));
    }

    @Test
    void signXmlWithACardKey() throws Exception {
        File card = reader("K", "KAZTOKEN", "3333");
        KeyPair pair = Pki.rsa();
        X509Certificate cert = Pki.cert("CN=Signer", pair.getPublic(), ca, caKey.getPrivate(), KeyUsage.nonRepudiation, false);
        Pki.p12(new File(card, "keystore.p12"), "k", "3333".toCharArray(), pair.getPrivate(), cert);

        CompletableFuture<JSONObject> answer = Ui.async(() -> applet(host, "signXml", "KAZTOKEN", "K", "ALL", SignXmlIT.XML));
        JDialog d = Ui.dialog();
        // Here the PIN is typed into the same dialog, the keys are shown and then signing is
        // chosen, instead of going through pin().
        Ui.onEdt(() -> Ui.all(d, JPasswordField.class).get(0).setText("3333"));
        Ui.click(Ui.button(d, "Показать ключи"));
        Ui.click(Ui.button(d, "Подписать"));
        SignXmlIT.assertSignedBy(Ui.answer(answer).getString("result"), cert);
    }

    @Test
    void deleteEntry() throws Exception {
        File card = reader("E", "ETOKEN_72K", "3333");
        key(card, "k", "3333");
        // A wrong PIN gives WRONG_PASSWORD and puts the try count, 9, in secondResult.
        JSONObject wrong = withPin("0", "deleteEntry", "ETOKEN_72K", "E", "k");
        assertEquals("WRONG_PASSWORD", wrong.getString("errorCode"));
        assertEquals(9, wrong.getInt("secondResult"));
        assertEquals("NONE", withPin("3333", "deleteEntry", "ETOKEN_72K", "E", "k").getString("errorCode"));
        assertFalse(card(card, "3333").containsAlias("k"));
        // The ID card type is not accepted for deleteEntry, whatever the reader.
        assertEquals("UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION", applet(host, "deleteEntry", "KZIDCARD", "E", "k").getString("errorCode"));
    }

    @Test
    void resetStorage() throws Exception {
        for (String type : new String[] {"ETOKEN_72K", "JACARTA", "ETOKEN_5110"}) {
            // Each reader is named after its type, with a tries file of 3.
            File card = reader(type, type, "4444", "tries", "3");
            key(card, "k", "4444");
            // Reset deletes keystore.p12. Afterwards deleteEntry with the old PIN reports 9 in
            // secondResult where the tries file said 3, and genKey works with PIN 12345678.
            assertEquals("NONE", applet(host, "resetStorage", type, type).getString("errorCode"));
            assertFalse(new File(card, "keystore.p12").exists());
            assertEquals(9, withPin("4444", "deleteEntry", type, type, "k").getInt("secondResult"));
            assertTrue(genKey("12345678", type, type, "", "ALIEV<:>ASKAR<:>IIN123456789012").has("result"));
        }
        File kaztoken = reader("K", "KAZTOKEN", "4444");
        key(kaztoken, "k", "4444");
        // For this type, reset is refused and the card's key store is left in place.
        assertEquals("UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION", applet(host, "resetStorage", "KAZTOKEN", "K").getString("errorCode"));
        assertTrue(new File(kaztoken, "keystore.p12").exists());
        // A reader name with no folder gives COMMON.
        assertEquals("COMMON", applet(host, "resetStorage", "JACARTA", "No reader").getString("errorCode"));
    }
}
