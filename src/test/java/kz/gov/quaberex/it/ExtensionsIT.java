/*
 * Calls the applet's genExt for each extension OID, fills the Swing dialog it opens, and checks
 * the base64 DER it returns. make covers acceptance: start the call, wait for the dialog, run a
 * Fill, make sure no untranslated dictionary key is on screen, press OK, decode the result.
 * refused covers rejection: OK must show a message and leave the dialog open, and Cancel or
 * closing the window then answers GENEXTENSION_CANCEL. Buttons and check boxes are matched by
 * their text from dictionary.properties, which start loads before the host starts. The expected
 * values are built with BouncyCastle and compared by encoding in same. A few OIDs answer without
 * any dialog.
 */
package kz.gov.quaberex.it;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kz.gov.quaberex.osgi.layer.host.Host;

/** A6: genExt, the extension dialogs and the two fixed extensions. */
class ExtensionsIT {

    /**
     * OIDs of the extensions that open URI-row or combo dialogs, named by the dialogs they open.
     */
    private static final String CRL = "2.5.29.31", FRESHEST = "2.5.29.46", BASIC = "2.5.29.19", AIA = "1.3.6.1.5.5.7.1.1";
    /**
     * CANCEL is the errorCode for a refused or closed dialog; EMPTY is the message key for a blank
     * row.
     */
    private static final String POLICY = "2.5.29.32", CANCEL = "GENEXTENSION_CANCEL", EMPTY = "label.errorMessage.emptyField";
    /**
     * Two URIs used in both orders, to check the dialogs keep row order.
     */
    private static final String A = "http://ca.example/a", B = "http://ca.example/b";

    private static Host host;
    /**
     * Filled in start; t() returns null for a key the file lacks.
     */
    private static final Properties DICTIONARY = new Properties();

    /**
     * Runs on the test thread with the open dialog; Swing work inside it goes through Ui.onEdt.
     */
    interface Fill {
        void in(JDialog dialog) throws Exception;
    }

    @BeforeAll
    static void start() throws Exception {
        // Properties.load(InputStream) reads ISO 8859-1, so a UTF-8 Reader is used to keep
        // non-Latin text in the dictionary intact.
        try (Reader in = new InputStreamReader(ExtensionsIT.class.getResourceAsStream("/i18n/dictionary.properties"),
                StandardCharsets.UTF_8)) {
            DICTIONARY.load(in);
        }
        host = HostSupport.start(false, null);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    private static String t(String key) {
        return DICTIONARY.getProperty(key);
    }

    private static CompletableFuture<JSONObject> genExt(String oid) {
        // Runs off the test thread, because the call blocks until its dialog is answered.
        return Ui.async(() -> HostSupport.applet(host, "genExt", oid));
    }

    /** Opens the dialog, fills it, checks its texts and presses OK: the extension's DER as BouncyCastle reads it. */
    private static byte[] make(String oid, Fill fill) throws Exception {
        CompletableFuture<JSONObject> pending = genExt(oid);
        JDialog dialog = Ui.dialog();
        fill.in(dialog);
        // Runs after filling, so labels of rows the Fill added are checked too.
        noRawKey(dialog);
        Ui.click(Ui.button(dialog, t("button.ok")));
        JSONObject answer = Ui.answer(pending);
        assertEquals("NONE", answer.getString("errorCode"), answer::toString);
        return Base64.decode(answer.getString("result"));
    }

    /** No text on screen is a dictionary key (a number may come before it). */
    private static void noRawKey(JDialog dialog) throws Exception {
        // Texts are gathered on the EDT but asserted after, so a failure is thrown on the test
        // thread.
        List<String> texts = new ArrayList<>(List.of(dialog.getTitle()));
        Ui.onEdt(() -> {
            Ui.all(dialog, JLabel.class).forEach(l -> texts.add(l.getText()));
            Ui.all(dialog, AbstractButton.class).forEach(b -> texts.add(b.getText()));
            for (JComboBox<?> box : Ui.all(dialog, JComboBox.class)) {
                for (int i = 0; i < box.getItemCount(); i++) {
                    texts.add(String.valueOf(box.getItemAt(i)));
                }
            }
        });
        for (String text : texts) {
            // HTML tags are stripped and a null text counts as empty. For example
            // "<html>1.label.keyUsage.x</html>" becomes "1.label.keyUsage.x", which matches and
            // fails.
            String shown = text == null ? "" : text.replaceAll("<[^>]*>", "");
            assertFalse(shown.matches("[0-9.]*(label|button|title|comboBox)\\..*"), shown);
        }
    }

    private static List<JTextField> fields(JDialog dialog) {
        // JSpinner editors are JFormattedTextField, so excluding them and hidden fields leaves
        // only the row inputs, indexed in screen order.
        return Ui.all(dialog, JTextField.class).stream().filter(f -> f.isShowing() && !(f instanceof JFormattedTextField))
                .collect(Collectors.toList());
    }

    private static void check(JDialog dialog, String... keys) throws Exception {
        Ui.onEdt(() -> {
            for (JCheckBox box : Ui.all(dialog, JCheckBox.class)) {
                for (String key : keys) {
                    // Compares the shown text without HTML to the dictionary text; a key with no
                    // matching box selects nothing and does not fail here.
                    if (box.getText().replaceAll("<[^>]*>", "").equals(t(key))) {
                        box.setSelected(true);
                    }
                }
            }
        });
    }

    private static void spin(JSpinner spinner, int value) throws Exception {
        Ui.onEdt(() -> spinner.setValue(value));
    }

    /** Sets the count of URI rows to the number of values and types the values in. */
    private static Fill uris(String... values) {
        return dialog -> {
            // The spinner sets the row count first, so the fields exist before they are filled;
            // fields() is queried again inside the loop.
            spin(Ui.all(dialog, JSpinner.class).get(0), values.length);
            Ui.onEdt(() -> {
                for (int i = 0; i < values.length; i++) {
                    fields(dialog).get(i).setText(values[i]);
                }
            });
        };
    }

    /** BouncyCastle read the extension back as the expected one (its equals is unsure on a one-name implicit tag). */
    private static void same(ASN1Object expected, ASN1Object read) throws Exception {
        // Compares DER bytes instead of equals, with the read value printed on failure.
        assertArrayEquals(expected.getEncoded(), read.getEncoded(), read::toString);
    }

    private static GeneralName uri(String value) {
        return new GeneralName(GeneralName.uniformResourceIdentifier, value);
    }

    private static CRLDistPoint points(String... values) {
        GeneralName[] names = new GeneralName[values.length];
        for (int i = 0; i < values.length; i++) {
            names[i] = uri(values[i]);
        }
        // All URIs go into one DistributionPoint as a single GeneralNames list, in the given
        // order.
        return new CRLDistPoint(new DistributionPoint[] {
                new DistributionPoint(new DistributionPointName(new GeneralNames(names)), null, null) });
    }

    @Test
    void eachExtensionFromItsDialogAndTheFixedOnes() throws Exception {
        byte[] usage = make("2.5.29.15", d -> check(d, "label.keyUsage.digitalSignature", "label.keyUsage.keyCertSign"));
        same(new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyCertSign), KeyUsage.getInstance(usage));

        byte[] extended = make("2.5.29.37", d -> check(d, "label.extendedKeyUsage.01_id_kp_serverAuth",
                "label.extendedKeyUsage.10_id_fl"));
        same(new ExtendedKeyUsage(new KeyPurposeId[] { KeyPurposeId.id_kp_serverAuth,
                KeyPurposeId.getInstance(new ASN1ObjectIdentifier("1.2.398.3.3.4.1.1")) }), ExtendedKeyUsage.getInstance(extended));

        same(points(A, B), CRLDistPoint.getInstance(make(CRL, uris(A, B))));
        same(points(B, A), CRLDistPoint.getInstance(make(FRESHEST, uris(B, A))));

        // Choosing "2" in the first combo gives a path length of 2.
        byte[] basic = make(BASIC, d -> Ui.onEdt(() -> Ui.all(d, JComboBox.class).get(0).setSelectedItem("2")));
        same(new BasicConstraints(2), BasicConstraints.getInstance(basic));

        byte[] aia = make(AIA, d -> {
            uris(A, B).in(d);
            // Index 1 in the second combo switches the second row's access method, so A stays
            // caIssuers and B becomes OCSP.
            Ui.onEdt(() -> Ui.all(d, JComboBox.class).get(1).setSelectedIndex(1));
        });
        same(new AuthorityInformationAccess(new AccessDescription[] {
                new AccessDescription(AccessDescription.id_ad_caIssuers, uri(A)),
                new AccessDescription(AccessDescription.id_ad_ocsp, uri(B)) }), AuthorityInformationAccess.getInstance(aia));

        String notice = "Только для проверки";
        byte[] policies = make(POLICY, d -> {
            // Two policies; the second spinner sets the qualifier rows of the first policy.
            spin(Ui.all(d, JSpinner.class).get(0), 2);
            JSpinner details = Ui.all(d, JSpinner.class).get(1);
            spin(details, 1);
            spin(details, 2);
            // Index 1 turns the second qualifier into a user notice, which takes its text from the
            // JTextArea.
            Ui.onEdt(() -> Ui.all(d, JComboBox.class).get(1).setSelectedIndex(1));
            Ui.onEdt(() -> {
                List<JTextField> fields = fields(d);
                // Text fields in screen order: first policy OID, its CPS URI, then the second
                // policy's OID.
                fields.get(0).setText("1.2.398.3.3.2.1");
                fields.get(1).setText(A);
                fields.get(2).setText("1.2.398.3.3.2.2");
                Ui.all(d, JTextArea.class).get(0).setText(notice);
            });
        });
        same(new CertificatePolicies(new PolicyInformation[] {
                new PolicyInformation(new ASN1ObjectIdentifier("1.2.398.3.3.2.1"), new DERSequence(new ASN1Encodable[] {
                        new PolicyQualifierInfo(A), new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice,
                                new UserNotice(null, notice)) })),
                new PolicyInformation(new ASN1ObjectIdentifier("1.2.398.3.3.2.2")) }), CertificatePolicies.getInstance(policies));

        // These OIDs return fixed results without a dialog, and an unknown OID answers with
        // errorCode COMMON.
        assertEquals("E", Ui.answer(genExt("2.5.29.17")).getString("result"));
        assertEquals("BQA=", Ui.answer(genExt("1.3.6.1.5.5.7.48.1.5")).getString("result"));
        assertEquals("COMMON", Ui.answer(genExt("1.2.3.4")).getString("errorCode"));
    }

    /** Gets no extension from the dialog: OK shows the message and keeps it open, then cancel or close. */
    private static void refused(String oid, Fill fill, String message, boolean close) throws Exception {
        CompletableFuture<JSONObject> pending = genExt(oid);
        JDialog dialog = Ui.dialog();
        fill.in(dialog);
        if (message != null) {
            Ui.click(Ui.button(dialog, t("button.ok")));
            // An empty EDT task flushes the queued events so the message is on screen before it is
            // checked.
            Ui.onEdt(() -> { });
            assertTrue(dialog.isShowing() && Ui.texts(dialog).contains(t(message)), oid);
            // The refused OK must not answer the call.
            assertFalse(pending.isDone(), oid);
        }
        if (close) {
            // Sends a window-closing event, standing for the user closing the dialog.
            Ui.onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        } else {
            Ui.click(Ui.button(dialog, t("button.cancel")));
        }
        assertEquals(CANCEL, Ui.answer(pending).getString("errorCode"), oid);
    }

    @Test
    void emptyInputShowsTheMessageAndCancelOrCloseAnswersCancel() throws Exception {
        refused("2.5.29.15", d -> { }, "label.errorMessage.chooseLeastOne", false);
        refused("2.5.29.37", d -> { }, "label.errorMessage.chooseLeastOne", true);
        // Two rows with the second left blank are enough to trigger the empty-field message.
        refused(CRL, uris(A, ""), EMPTY, false);
        refused(FRESHEST, d -> { }, EMPTY, true);
        refused(AIA, uris("", B), EMPTY, false);
        refused(POLICY, d -> { }, EMPTY, true);
        // A qualifier row with the policy OID filled but the qualifier left empty still counts as
        // an empty field.
        refused(POLICY, d -> {
            spin(Ui.all(d, JSpinner.class).get(1), 1);
            Ui.onEdt(() -> fields(d).get(0).setText("1.2.398.3.3.2.1"));
        }, EMPTY, false);
        // A null message skips OK, so only cancelling the dialog without any input is checked
        // here.
        refused(BASIC, d -> { }, null, false);
    }

    @Test
    void rowsTakenBackAreLeftOutAndNoneKeepsTheCaFlag() throws Exception {
        byte[] crl = make(CRL, d -> {
            uris(A, B).in(d);
            // Lowering the row count to 1 after typing two URIs drops B from the result.
            spin(Ui.all(d, JSpinner.class).get(0), 1);
        });
        same(points(A), CRLDistPoint.getInstance(crl));

        byte[] policies = make(POLICY, d -> {
            spin(Ui.all(d, JSpinner.class).get(0), 2);
            JSpinner details = Ui.all(d, JSpinner.class).get(1);
            spin(details, 1);
            // Every shown field gets the same OID, then both spinners are lowered, so only the
            // first policy, without qualifiers, remains.
            Ui.onEdt(() -> fields(d).forEach(f -> f.setText("1.2.398.3.3.2.1")));
            spin(details, 0);
            spin(Ui.all(d, JSpinner.class).get(0), 1);
        });
        same(new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.2.398.3.3.2.1"))),
                CertificatePolicies.getInstance(policies));

        // With the first check box cleared and the combo untouched, the result is
        // BasicConstraints(false) with no path length.
        byte[] notCa = make(BASIC, d -> Ui.onEdt(() -> Ui.all(d, JCheckBox.class).get(0).setSelected(false)));
        same(new BasicConstraints(false), BasicConstraints.getInstance(notCa));
    }
}
