/*
 * Presents a text area seeded with a dictionary template for the trusted-operator extension.
 * Pressing OK with non-empty text passes the text to ExtensionImpl.genKNCAUserExt and then closes
 * the dialog. At that point rw holds either the result or the trusted-operator error code. The
 * Cancel button and the close box both leave the cancel code in rw.
 */
package kz.gov.quaberex.knca.applet.extension.gui;

import java.awt.Font;
import java.io.IOException;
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

public class KNCATOperatorExtDialog extends ExtensionDialog {

    private JTextArea textArea;
    public KNCATOperatorExtDialog(int windowWidth, int contentHeight, String titleText, Provider provider) {
        super(windowWidth, contentHeight, titleText);
        this.provider = provider;
        JLabel textAreaTitleLabel = new JLabel(ProgramSettings.getInstance().getDictionary("label.kncaAdminOperManagerExt.textAreaTitle"));
        textAreaTitleLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
        textAreaTitleLabel.setBounds(15, 0, 400, 20);
        contentPanel.add(textAreaTitleLabel);

        JScrollPane scrollPane = new JScrollPane();
        // Spanning x 15 to 510 and y 22 to 202, the scroll pane needs a window width of at least
        // 525 and a content height of at least 202 to be fully visible.
        scrollPane.setBounds(15, 22, 495, 180);

        textArea = new JTextArea();
        textArea.setFont(new Font("Monospaced", Font.PLAIN, 14));
        textArea.setText(ProgramSettings.getInstance().getDictionary("label.kncaTOperatorExt.textAreaValue"));

        scrollPane.setViewportView(textArea);
        contentPanel.add(scrollPane);

        setAlwaysOnTop(true);
        // Blocks here until the dialog is disposed, since it is modal. The caller then reads the
        // outcome through gen().
        setVisible(true);

    }

    @Override
    protected void okPressed() {
       
        // Rejects empty text with a message and leaves the dialog open, so the user can fill it in
        // and retry.
        if ((textArea.getText() == null) || textArea.getText().isEmpty()) {
            setMessage(ProgramSettings.getInstance().getDictionary("label.errorMessage.emptyField"));
            return;
        }

        ExtensionImpl extensionImpl = new ExtensionImpl(provider);
        try {
            rw = new ResultWrapper();
            rw.setResult(extensionImpl.genKNCAUserExt(textArea.getText()));

        } catch (IOException ex) {
            Logger.getLogger(KNCATOperatorExtDialog.class.getName()).log(Level.SEVERE, null, ex);
            // On an IOException, rw carries the trusted-operator error code instead of a result.
            // The dialog closes either way.
            rw = new ResultWrapper(AECodes.EXTENSIONS_KNCA_TRUSTED_OPERATOR_COMMON.toString());
         
        }
        
        setVisible(false);
        dispose();
    }

    @Override
    protected void canPressed() {
        // Sets the common cancel code before hiding and disposing the dialog, which unblocks the
        // constructor.
        rw = new ResultWrapper(AECodes.GENEXTENSION_CANCEL.toString());
        setVisible(false);
        dispose();
    }
}
