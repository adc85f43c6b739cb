/*
 * Collects one to five URIs for a CRL distribution points extension. The spinner sets how many
 * label-and-field rows are visible. okPressed rejects any visible empty field, gathers the visible
 * non-empty URIs in row order, and passes them to ExtensionImpl.genCrlDistributionPoint. It stores
 * the generated value or an error code in the inherited rw, cancel stores a cancel code, and both
 * close the dialog.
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

@SuppressWarnings("serial")
public class CRLDistributionPointDialog extends ExtensionDialog {
    /**
     * Its model keeps the value between 1 and 5, matching the five rows created below.
     */
    private JSpinner spinner;
    /**
     * Parallel arrays in which index i holds the label and field of row i. The field is drawn at y
     * = 30 * i + 33, so row 4's field sits at 153.
     */
    private JLabel[] lblUri;
    private JTextField[] textField;
    /**
     * Holds the URIs gathered by the last OK press and is reused across presses. getUris creates
     * it lazily.
     */
    private List<String> uris;


    public CRLDistributionPointDialog(int windowWidth, int contentHeight, String titleText, Provider provider) {
        super(windowWidth, contentHeight, titleText);
        this.provider = provider;

        JLabel uriNumberLabel = new JLabel(ProgramSettings.getInstance().getDictionary("label.setURINumber"));
        uriNumberLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
        uriNumberLabel.setBounds(15, 5, 200, 15);
        contentPanel.add(uriNumberLabel);

        spinner = new JSpinner();
        spinner.setFont(new Font("Tahoma", Font.PLAIN, 14));
        spinner.setBounds(200, 0, 38, 23);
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
        for (int i = 0; i < 5; i++) {
            // Each row label comes from its own dictionary key, label.URI1 through label.URI5.
            lblUri[i] = new JLabel(ProgramSettings.getInstance().getDictionary("label.URI" + (i + 1)));
            lblUri[i].setFont(new Font("Tahoma", Font.PLAIN, 14));
            lblUri[i].setBounds(15, 30*i+35, 50, 15);
            contentPanel.add(lblUri[i]);

            textField[i] = new JTextField();
            textField[i].setFont(new Font("Tahoma", Font.PLAIN, 14));
            textField[i].setBounds(58, 30*i+33, 350, 23);
            textField[i].setColumns(10);
            contentPanel.add(textField[i]);
        }
        // only the first row is shown until the spinner asks for more
        for (int i = 1; i < 5; i++) {
            lblUri[i].setVisible(false);
            textField[i].setVisible(false);
        }

        setAlwaysOnTop(true);
        setVisible(true);

    }

    private List<String> getUris(){
        if (uris == null){
            uris = new ArrayList<>();
            return uris;
        } else
            return uris;
    }

    @Override
    protected void okPressed() {
        // An earlier press may have added URIs before stopping at an empty field, so the list is
        // cleared first to avoid adding them twice.
        getUris().clear();
        for (int i = 0; i < 5; i++) {
            // A visible empty field aborts with a message and keeps the dialog open. Fields hidden
            // by the spinner are skipped even if they keep old text.
            if (lblUri[i].isVisible() && textField[i].getText().isEmpty()) {
                setMessage(ProgramSettings.getInstance().getDictionary("label.errorMessage.emptyField"));
                return;
            }
            if (textField[i].isVisible() && !textField[i].getText().equalsIgnoreCase("")) {
                // URIs are added in row order, so row 0 always comes first in the list handed to
                // the generator.
                getUris().add(textField[i].getText());
            }
        }

        ExtensionImpl extensionImpl = new ExtensionImpl(provider);

        try {
            // Any exception from generation is logged and turned into the CRL distribution point
            // error code instead of propagating to the caller.
            rw = new ResultWrapper();
            rw.setResult(extensionImpl.genCrlDistributionPoint(getUris()));
        } catch (Exception ex) {
            Logger.getLogger(CRLDistributionPointDialog.class.getName()).log(Level.SEVERE, null, ex);
            rw = new ResultWrapper(AECodes.EXTENSIONS_CRL_DISTRIBUTION_POINT_COMMON.toString());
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

    /**
     * Hides every row, then shows the first value rows and repacks. The cast works because the
     * number model holds Integer values. Going from 3 to 1, for instance, hides rows 1 and 2.
     */
    private void spinnerActionPerformed(ChangeEvent evt) {
        int uriNumber = (int) spinner.getValue();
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
