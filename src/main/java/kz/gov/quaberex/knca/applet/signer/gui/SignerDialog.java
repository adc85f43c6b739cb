/*
 * Builds the signing form in the constructor and checks the XML there, so a bad document fixes the
 * outcome in rw before anything is shown. The caller shows the modal dialog, which blocks until it
 * closes, and then calls sign(). loadKeys() opens the storage with the typed password, fills the
 * combo box and the parallel aliases list, and keeps the password. chooseKey() records the alias
 * at the chosen index. sign() opens the key store again with that password, signs with the alias
 * and wipes the password. Once rw is set, every later step returns it unchanged.
 */
package kz.gov.quaberex.knca.applet.signer.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.osgi.service.log.LogService;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.knca.applet.GUiConstants;
import kz.gov.quaberex.knca.applet.ProgramSettings;
import kz.gov.quaberex.knca.applet.ResultWrapper;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.knca.applet.exception.AppletException;
import kz.gov.quaberex.knca.applet.osgi.BundleLog;
import kz.gov.quaberex.knca.applet.utils.KeyStoreUtil;
import kz.gov.quaberex.provider.utils.XMLUtil;
import kz.gov.quaberex.provider.utils.model.SigningEntity;

/**
 * Modal dialog that signs an XML document. It shows the storage and container, takes the
 * password, lists the keys of the requested type (ALL, AUTH or SIGN) and shows the XML. It closes
 * on sign or cancel; sign() then answers with the enveloped XML signature made with the chosen key
 * or with an error code. A wrong password, an empty storage or an XML that does not parse ends the
 * dialog at once.
 */
public class SignerDialog extends JDialog {

    /**
     * Every panel width and most bounds derive from these three values, e.g. the cancel button's x
     * is 640 - 15 - 155 = 470.
     */
    private static final int WINDOW_WIDTH = 640;
    private static final int BORDER_GAP = 15;
    /**
     * The x where each value column starts; the labels fill the space before it, FIELD_X -
     * BORDER_GAP = 185 pixels wide.
     */
    private static final int FIELD_X = 200;

    private final Storage storage;
    private final String container;
    private final String keyType;
    private final String xml;
    private final Provider provider;

    private final JPasswordField passwordField;
    private final JButton loadKeysButton;
    private final JComboBox<String> keyListComboBox;
    private final JButton signButton;
    private final JLabel mesLabel;

    /**
     * Aliases in the order of the combo box items.
     */
    private final List<String> aliases = new ArrayList<String>();
    /**
     * Null until loadKeys() succeeds; sign() fills it with zero characters when it finishes.
     */
    private char[] password;
    /**
     * Null means no key was chosen; sign() then answers SIGN_CANCEL.
     */
    private String selectedAlias;
    /**
     * Set once the outcome is known: an error, a cancel or, after sign(), the signed XML.
     */
    private ResultWrapper rw;

    public SignerDialog(Storage storage, String container, String keyType, String xmlString, Provider provider) {
        this.storage = storage;
        this.container = container;
        this.keyType = keyType;
        this.xml = xmlString;
        this.provider = provider;

        // Being modal, the caller's setVisible(true) returns only after the dialog is hidden, so
        // sign() runs after the user's choice.
        setAlwaysOnTop(true);
        setModal(true);
        setTitle(dictionary("label.signerDialog.title"));
        // Closing the window counts as a cancel, so rw is never left empty by the title bar's
        // close button.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                cancel();
            }
        });
        getContentPane().setLayout(new BorderLayout());
        Font font = new Font(GUiConstants.LABEL_FONT_NAME, Font.PLAIN, GUiConstants.SIGNER_DIALOG_FONT_SIZE);

        JPanel header = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        header.setPreferredSize(new Dimension(WINDOW_WIDTH, 45));
        JLabel titleLabel = new JLabel("<html><p>" + dictionary("label.signerDialog.title") + "</p></html>");
        titleLabel.setPreferredSize(new Dimension(WINDOW_WIDTH - 2 * BORDER_GAP, 35));
        titleLabel.setFont(new Font(GUiConstants.LABEL_FONT_NAME, Font.BOLD, GUiConstants.LABEL_FONT_SIZE));
        header.add(titleLabel);
        getContentPane().add(header, BorderLayout.NORTH);

        // Absolute layout, as in the token chooser: every child gets explicit bounds.
        JPanel contentPanel = new JPanel(null);
        contentPanel.setPreferredSize(new Dimension(WINDOW_WIDTH, 340));
        getContentPane().add(contentPanel, BorderLayout.CENTER);

        // The storage's name selects the dictionary key of its label; a missing key shows the key
        // text itself.
        addRow(contentPanel, font, "label.signerDialog.storageType", 5,
                new JLabel(dictionary("label.signerDialog.storage." + storage.getName())));
        JLabel containerText = new JLabel(container);
        containerText.setToolTipText(container);
        addRow(contentPanel, font, "label.signerDialog.containerType", 30, containerText);

        passwordField = new JPasswordField();
        addLabel(contentPanel, font, "label.signerDialog.password", 57);
        // The field sits two pixels above its label's y (55 against 57) so that their texts line
        // up.
        passwordField.setBounds(FIELD_X, 55, 250, 24);
        contentPanel.add(passwordField);
        loadKeysButton = button(dictionary("label.signerDialog.loadKeys"));
        // The button fills the row to the right border: 640 - 15 - 460 = 165 pixels wide.
        loadKeysButton.setBounds(460, 55, WINDOW_WIDTH - BORDER_GAP - 460, 24);
        loadKeysButton.addActionListener(e -> loadKeys());
        contentPanel.add(loadKeysButton);

        addLabel(contentPanel, font, "label.signerDialog.keyList", 92);
        keyListComboBox = new JComboBox<String>();
        keyListComboBox.setFont(font);
        keyListComboBox.setEnabled(false);
        // The combo box stays disabled until loadKeys() has filled it; its width is 640 - 15 - 200
        // = 425.
        keyListComboBox.setBounds(FIELD_X, 90, WINDOW_WIDTH - BORDER_GAP - FIELD_X, 24);
        contentPanel.add(keyListComboBox);

        addLabel(contentPanel, font, "label.signerDialog.xml", 125);
        JTextArea xmlTextArea = new JTextArea(xmlString);
        xmlTextArea.setEditable(false);
        xmlTextArea.setFont(new Font(GUiConstants.TEXTAREA_FONT_NAME, Font.PLAIN, GUiConstants.SIGNER_DIALOG_FONT_SIZE));
        xmlTextArea.setCaretPosition(0);
        JScrollPane xmlScrollPane = new JScrollPane(xmlTextArea);
        xmlScrollPane.setBounds(BORDER_GAP, 145, WINDOW_WIDTH - 2 * BORDER_GAP, 190);
        contentPanel.add(xmlScrollPane);

        JPanel footer = new JPanel(null);
        footer.setPreferredSize(new Dimension(WINDOW_WIDTH, 100));
        getContentPane().add(footer, BorderLayout.SOUTH);
        JPanel mesPanel = new JPanel(null);
        mesPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        mesPanel.setBounds(BORDER_GAP, 0, WINDOW_WIDTH - 2 * BORDER_GAP, 40);
        footer.add(mesPanel);
        mesLabel = new JLabel();
        mesLabel.setForeground(Color.RED);
        mesLabel.setFont(font);
        mesLabel.setBounds(5, 0, WINDOW_WIDTH - 2 * BORDER_GAP - 10, 40);
        mesPanel.add(mesLabel);
        signButton = button(dictionary("label.signerDialog.sign"));
        signButton.setEnabled(false);
        // x = 640 - 15 - 155 - 10 - 155 = 305, which leaves a 10 pixel gap before the cancel
        // button at 470.
        signButton.setBounds(WINDOW_WIDTH - BORDER_GAP - 155 - 10 - 155, 50, 155, 35);
        signButton.addActionListener(e -> chooseKey());
        footer.add(signButton);
        JButton cancelButton = button(dictionary("button.cancel"));
        cancelButton.setBounds(WINDOW_WIDTH - BORDER_GAP - 155, 50, 155, 35);
        cancelButton.addActionListener(e -> cancel());
        footer.add(cancelButton);

        setResizable(false);
        pack();
        setLocationRelativeTo(null);
        // Enter loads the keys first; loadKeys() moves the default to the sign button once the
        // list is filled.
        getRootPane().setDefaultButton(loadKeysButton);

        // An XML that does not parse needs no password: the outcome is known before showing.
        rw = checkXml(xmlString);
    }

    /**
     * Does not show the dialog when the outcome is already known.
     */
    @Override
    public void setVisible(boolean visible) {
        // With an outcome already known (an XML that did not parse), the dialog is disposed unseen
        // and the caller goes straight on to sign(), which returns that outcome.
        if (visible && rw != null) {
            dispose();
            return;
        }
        super.setVisible(visible);
    }

    /**
     * The result of the dialog: the signed XML, or SIGN_CANCEL, SIGN_WRONG_PASSWORD (remaining
     * tries in the second result when the storage reports them), SIGN_EMPTY_STORAGE,
     * XML_PARSE_EXCEPTION, BAD_XML_FORMAT or SIGN_COMMON. Signs once; later calls give the same
     * result.
     */
    public ResultWrapper sign() {
        // The result is cached: a second call neither opens the storage again nor signs twice.
        if (rw != null) {
            return rw;
        }
        // No recorded outcome and no chosen key, e.g. sign() called before the dialog was shown,
        // is answered as a cancel.
        if (selectedAlias == null) {
            rw = new ResultWrapper(AECodes.SIGN_CANCEL.toString());
            return rw;
        }
        KeyStore keyStore = null;
        try {
            // The key store is opened again with the kept password; loadKeys() only read the key
            // list from it.
            keyStore = KeyStoreUtil.getKeyStore(storage, container, password, provider);
            // Named in full because the imported KeyStoreUtil is the applet's own class of the
            // same simple name.
            SigningEntity signingEntity = kz.gov.quaberex.provider.utils.KeyStoreUtil
                    .getSigningEntity(keyStore, selectedAlias, password);
            String signedXml = XMLUtil.createXmlSignature(signingEntity, xml, provider);
            rw = new ResultWrapper();
            rw.setResult(signedXml);
        } catch (AppletException e) {
            // With a null message the log uses the exception's toString() as its text.
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            rw = fromAppletException(e);
        } catch (Exception e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            rw = new ResultWrapper(AECodes.SIGN_COMMON.toString());
        } finally {
            // A token stays connected until its key store is stored; files need nothing.
            if (keyStore != null && storage.isToken()) {
                try {
                    keyStore.store(null, null);
                } catch (Exception e) {
                    BundleLog.LOG.log(LogService.LOG_ERROR, "Token disconnect failed", e);
                }
            }
            // The password is wiped whether signing worked or not; rw is set by now, so no later
            // call needs it. It is not null here, since a chosen alias is only possible after
            // loadKeys() kept it.
            Arrays.fill(password, '\0');
        }
        return rw;
    }

    private void loadKeys() {
        // The typed characters are kept only when keys were found; every path that returns earlier
        // leaves the password field in use.
        char[] entered = passwordField.getPassword();
        // An empty password only shows a hint; the dialog stays open for another try.
        if (entered.length == 0) {
            setMessage(dictionary("label.signerDialog.enterPassword"));
            return;
        }
        setMessage("");
        String keyList;
        try {
            // The storage lists only keys of keyType; any error here ends the dialog, so a wrong
            // password is answered at once (with the tries left, when known) and not retried.
            keyList = KeyStoreUtil.getKeyList(storage, container, entered, provider, keyType);
        } catch (AppletException e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            finish(fromAppletException(e));
            return;
        } catch (KalkanException e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            finish(new ResultWrapper(AECodes.SIGN_COMMON.toString()));
            return;
        }
        // A null or empty list means the storage holds no key of the requested type.
        if (keyList == null || keyList.isEmpty()) {
            // No certificate of the requested key type.
            finish(new ResultWrapper(AECodes.SIGN_EMPTY_STORAGE.toString()));
            return;
        }
        // Each entry is algorithm<@>subject CN<@>alias<@>hex serial<@>issuer CN.
        for (String entry : keyList.split("<:>")) {
            // e.g. "RSA<@>Test User<@>k1<@>0a1b<@>Test CA" shows "Test User (Test CA, 0a1b, RSA)"
            // and adds "k1" to aliases.
            String[] parts = entry.split("<@>");
            // aliases and the combo box items are filled in the same order, so a combo index picks
            // its alias in chooseKey().
            aliases.add(parts[2]);
            keyListComboBox.addItem(parts[1] + " (" + parts[4] + ", " + parts[3] + ", " + parts[0] + ")");
        }
        // The inputs are locked after a successful load, so the list cannot be loaded a second
        // time and doubled.
        password = entered;
        passwordField.setEnabled(false);
        loadKeysButton.setEnabled(false);
        keyListComboBox.setEnabled(true);
        signButton.setEnabled(true);
        getRootPane().setDefaultButton(signButton);
    }

    private void chooseKey() {
        // getSelectedIndex() gives -1 when nothing is selected; the user is then asked to choose.
        int index = keyListComboBox.getSelectedIndex();
        if (index < 0) {
            setMessage(dictionary("label.signerDialog.chooseKey"));
            return;
        }
        selectedAlias = aliases.get(index);
        // rw stays null here, so the overridden setVisible hides the dialog and the caller's
        // sign() does the signing.
        setVisible(false);
        dispose();
    }

    private void cancel() {
        finish(new ResultWrapper(AECodes.SIGN_CANCEL.toString()));
    }

    private void finish(ResultWrapper result) {
        // rw is set before the dialog closes, so sign() returns this result and never touches the
        // storage.
        rw = result;
        super.setVisible(false);
        dispose();
    }

    /**
     * Maps the key store errors that KeyStoreUtil reports to the signing codes.
     */
    private static ResultWrapper fromAppletException(AppletException e) {
        // KeyStoreUtil reports its error as the AECodes name in the exception's message.
        String code = e.getMessage();
        if (AECodes.WRONG_PASSWORD.name().equals(code)) {
            ResultWrapper result = new ResultWrapper(AECodes.SIGN_WRONG_PASSWORD.toString());
            // -1 stands for a storage that does not report remaining tries; then no second result
            // is set.
            if (e.getTryCount() != -1) {
                result.setSecondResult(e.getTryCount());
            }
            return result;
        }
        // Both empty-storage codes become the single SIGN_EMPTY_STORAGE that callers of this
        // dialog see.
        if (AECodes.SIGN_EMPTY_STORAGE.name().equals(code) || AECodes.SIGN_EMPTY_PKCS12_STORAGE.name().equals(code)) {
            return new ResultWrapper(AECodes.SIGN_EMPTY_STORAGE.toString());
        }
        return new ResultWrapper(AECodes.SIGN_COMMON.toString());
    }

    /**
     * Null when the text parses as an XML document.
     */
    private static ResultWrapper checkXml(String xmlString) {
        // Cheap checks come before parsing: null, blank, or text that does not start with '<'
        // after trimming, e.g. "{ }", give BAD_XML_FORMAT.
        if (xmlString == null || xmlString.trim().isEmpty() || !xmlString.trim().startsWith("<")) {
            return new ResultWrapper(AECodes.BAD_XML_FORMAT.toString());
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            // Errors are thrown, not printed.
            builder.setErrorHandler(new DefaultHandler());
            // The parsed document is discarded; parsing only proves the text is well formed.
            builder.parse(new InputSource(new StringReader(xmlString)));
            return null;
        } catch (SAXException e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            return new ResultWrapper(AECodes.XML_PARSE_EXCEPTION.toString());
        } catch (ParserConfigurationException | IOException e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            return new ResultWrapper(AECodes.SIGN_COMMON.toString());
        }
    }

    private void setMessage(String message) {
        // The html wrapper lets long messages wrap inside the fixed 40 pixel high label.
        mesLabel.setText("<html><p>" + message + "</p></html>");
    }

    private static String dictionary(String key) {
        return ProgramSettings.getInstance().getDictionary(key);
    }

    private static void addLabel(JPanel panel, Font font, String key, int y) {
        JLabel label = new JLabel(dictionary(key));
        label.setFont(font);
        label.setForeground(new Color(90, 90, 90));
        // Each label ends at FIELD_X, where its value starts.
        label.setBounds(BORDER_GAP, y, FIELD_X - BORDER_GAP, 20);
        panel.add(label);
    }

    private static void addRow(JPanel panel, Font font, String key, int y, JLabel value) {
        addLabel(panel, font, key, y);
        value.setFont(font);
        value.setBounds(FIELD_X, y, WINDOW_WIDTH - BORDER_GAP - FIELD_X, 20);
        panel.add(value);
    }

    private static JButton button(String text) {
        JButton button = new JButton(text);
        // Without a filled content area but with an opaque button, the background color is painted
        // as one flat area.
        button.setContentAreaFilled(false);
        button.setOpaque(true);
        button.setForeground(GUiConstants.BUTTON_FOREGROUND_COLOR);
        button.setBackground(GUiConstants.BUTTON_BACKGROUND_COLOR);
        button.setFont(new Font(GUiConstants.LABEL_FONT_NAME, Font.PLAIN, 14));
        button.setBorderPainted(false);
        return button;
    }
}
