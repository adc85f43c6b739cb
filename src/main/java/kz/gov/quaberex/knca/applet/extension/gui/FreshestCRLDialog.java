/*
 * Collects one to five CRL distribution URIs from text fields and turns them into a freshest-CRL
 * extension through ExtensionImpl.genFreshestCrl. A spinner picks how many URI rows are shown, and
 * each change re-packs the dialog. On OK, every visible row must be filled in. The visible texts
 * are gathered into a reused list in row order, and either the generated result or an error code
 * is stored in rw.
 */
package kz.gov.quaberex.knca.applet.extension.gui;

import java.awt.Font;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import kz.gov.quaberex.knca.applet.ProgramSettings;
import kz.gov.quaberex.knca.applet.ResultWrapper;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.knca.applet.extension.ExtensionImpl;

public class FreshestCRLDialog extends ExtensionDialog {

    
    private JSpinner spinner;
    private JLabel[] lblUri;
    private JTextField[] textField;
    /**
     * Created lazily by getUris and cleared at the start of each okPressed. That way, a press that
     * fails validation and a later press do not pile up entries.
     */
    private List<String> uris;
    public FreshestCRLDialog(int windowWidth, int contentHeight, String titleText, Provider provider) {
        super(windowWidth, contentHeight, titleText);
        this.provider = provider;
        JLabel uriNumberLabel = new JLabel(ProgramSettings.getInstance().getDictionary("label.setURINumber"));
        uriNumberLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
        uriNumberLabel.setBounds(15, 5, 200, 15);
        contentPanel.add(uriNumberLabel);

        spinner = new JSpinner();
        spinner.setFont(new Font("Tahoma", Font.PLAIN, 14));
        spinner.setBounds(200, 0, 38, 23);
        // Starts at 1, with a range of 1 to 5 and a step of 1. The upper bound matches the five
        // rows built below, so the spinner value can never index past the arrays.
        spinner.setModel(new SpinnerNumberModel(1, 1, 5, 1));
        spinner.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent evt) {
                spinnerActionPerformed(evt);
            }

        });
        contentPanel.add(spinner);

        lblUri = new JLabel[5];
        textField = new JTextField[5];

        // Rows are 30 pixels apart, starting at y = 33. The fifth field therefore ends at y = 4 ×
        // 30 + 33 + 23 = 176, and the caller's content height must be at least that to show all
        // five.
        final int deltaHeight = 30;
        for (int i = 0; i < 5; i++) {
            lblUri[i] = new JLabel(ProgramSettings.getInstance().getDictionary("label.URI" + (i + 1)));
            lblUri[i].setFont(new Font("Tahoma", Font.PLAIN, 14));
            lblUri[i].setBounds(15, (deltaHeight * i + 35), 50, 15);
            contentPanel.add(lblUri[i]);
            
            textField[i] = new JTextField();
            textField[i].setFont(new Font("Tahoma", Font.PLAIN, 14));
            textField[i].setBounds(58, deltaHeight * i + 33, 350, 23);
            textField[i].setColumns(10);
            contentPanel.add(textField[i]);
        }

        // Only the first row is visible at start, matching the spinner's initial value of 1.
        for (int i = 1; i < 5; i++) {
            lblUri[i].setVisible(false);
            textField[i].setVisible(false);
        }

        setAlwaysOnTop(true);
        // This call blocks because the dialog is modal. The constructor returns only after OK
        // succeeds or the dialog is cancelled.
        setVisible(true);
    }
    
    private List<String> getUris() {
        if (uris == null) {
            uris = new ArrayList<String>();
            return uris;
        } else {
            return uris;
        }
    }

    @Override
    protected void okPressed() {
        // Starts every attempt from an empty list, so a failed earlier attempt leaves no stale
        // URIs behind.
        getUris().clear();
        
        for (int i = 0; i < 5; i++) {
            
            // Any visible empty row aborts the whole press with a message. Hidden rows are skipped
            // even if they still hold old text.
            if (lblUri[i].isVisible() &&  textField[i].getText().isEmpty()) {
                setMessage(ProgramSettings.getInstance().getDictionary("label.errorMessage.emptyField"));
                return;
            }
            // After the check above, every visible row reaching this point is non-empty. The list
            // therefore ends up with exactly the spinner's count of URIs, in row order.
            if (textField[i].isVisible() && !textField[i].getText().equalsIgnoreCase("")) {
                getUris().add(textField[i].getText());
            }          
        }

        ExtensionImpl extensionImpl = new ExtensionImpl(provider);
        
        try {
            rw = new ResultWrapper();
            rw.setResult(extensionImpl.genFreshestCrl(getUris()));
        } catch (Exception ex) {
            Logger.getLogger(FreshestCRLDialog.class.getName()).log(Level.SEVERE, null, ex);
            rw = new ResultWrapper(AECodes.EXTENSIONS_FRESHEST_CRL_COMMON.toString());
        }

        setVisible(false);
        dispose();
    }

    @Override
    protected void canPressed() {
        rw = new ResultWrapper(AECodes.GENEXTENSION_CANCEL.toString());
        setVisible(false);
        dispose();
    }
    
    private void spinnerActionPerformed(ChangeEvent evt) {

        // Hides all rows first, then shows rows 0 through n−1. For example, lowering the spinner
        // from 4 to 2 leaves only the first two rows visible.
        final int uriNumber = (int) spinner.getValue();
        for (int i = 0; i < 5; i++) {
            lblUri[i].setVisible(false);
            textField[i].setVisible(false);
        }
        for (int i = 0; i < uriNumber; i++) {
            lblUri[i].setVisible(true);
            textField[i].setVisible(true);
        }
        pack();
    }
}
