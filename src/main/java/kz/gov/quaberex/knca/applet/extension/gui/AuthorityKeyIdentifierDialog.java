/*
 * Shows a text area whose contents are passed unchanged to ExtensionImpl.genAuthorityKeyIdentifier
 * when OK is pressed. A non-empty entry closes the dialog and leaves either the generated value or
 * the authority key identifier error code in the inherited rw. An empty entry only shows a message
 * and keeps the dialog open, while cancel stores a cancel code and closes.
 */
package kz.gov.quaberex.knca.applet.extension.gui;

import java.awt.Font;
import java.security.Provider;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import kz.gov.quaberex.knca.applet.ProgramSettings;
import kz.gov.quaberex.knca.applet.ResultWrapper;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.knca.applet.extension.ExtensionImpl;

@SuppressWarnings("serial")
public class AuthorityKeyIdentifierDialog extends ExtensionDialog {
    private JTextArea textArea;

    public AuthorityKeyIdentifierDialog(int windowWidth, int contentHeight, String titleText, Provider provider) {
        super(windowWidth, contentHeight, titleText);
        this.provider = provider;

        // Wrapping the dictionary text in html lets the JLabel break it over several lines within
        // its 45-pixel-high bounds.
        JLabel textAreaLabel = new JLabel("<html><p>"
                + ProgramSettings.getInstance().getDictionary("label.authorityKeyIdentifier.textAreaMsg")
                + "</p></html>");
        textAreaLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
        textAreaLabel.setBounds(15, 0, 520, 45);
        contentPanel.add(textAreaLabel);

        textArea = new JTextArea();
        textArea.setFont(new Font("Monospaced", Font.PLAIN, 14));

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBounds(15, 45, 520, 230);
        scrollPane.setViewportView(textArea);
        contentPanel.add(scrollPane);
        setAlwaysOnTop(true);
        setVisible(true);
    }

    @Override
    protected void okPressed() {
        // Only emptiness is checked here, so whitespace or any other text reaches the generator. A
        // failure there is reported through the error code below, not through the on-screen
        // message.
        if (textArea.getText() != null && !textArea.getText().isEmpty()) {
            ExtensionImpl extensionImpl = new ExtensionImpl(provider);
            try {
                rw = new ResultWrapper();
                rw.setResult(extensionImpl.genAuthorityKeyIdentifier(textArea.getText()));
            } catch (Exception ex) {
                Logger.getLogger(AuthorityKeyIdentifierDialog.class.getName()).log(Level.SEVERE, null, ex);
                rw = new ResultWrapper(AECodes.EXTENSIONS_AUTHORITY_KEY_IDENTIFIER_COMMON.toString());
            }
            setVisible(false);
            dispose();
        } else {
            setMessage(ProgramSettings.getInstance().getDictionary("label.errorMessage.emptyField"));
        }
    }

    @Override
    protected void canPressed() {
        // This cancel result is distinct from the error code set when generation fails, so the
        // caller can tell the two apart.
        rw = new ResultWrapper(AECodes.GENEXTENSION_CANCEL.toString());
        setVisible(false);
        dispose();
    }
}
