/*
 * Collects up to five access descriptions, each pairing an access method picked from two
 * dictionary labels with a URI, and turns them into an authority information access extension
 * through ExtensionImpl. The spinner sets how many rows are visible. okPressed reads only the
 * visible rows, maps each method choice to an OID from ExtensionImpl.aiaOidMap, and stores either
 * the generated value or an error code in the inherited rw. canPressed stores a cancel code
 * instead, and both paths hide and dispose the dialog.
 */
package kz.gov.quaberex.knca.applet.extension.gui;

import java.awt.Font;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import kz.gov.quaberex.knca.applet.ProgramSettings;
import kz.gov.quaberex.knca.applet.ResultWrapper;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.knca.applet.extension.AccessDescriptionParam;
import kz.gov.quaberex.knca.applet.extension.ExtensionImpl;

@SuppressWarnings("serial")
public class AuthorityInformationAccessDialog extends ExtensionDialog {

    /**
     * Sets how many rows are shown. Its model keeps the value between 1 and 5, which matches the
     * length of both row arrays.
     */
    private JSpinner spinner;
    /**
     * Parallel arrays of five rows, where index i of each array is one access description drawn at
     * y = 30 * i + 60. Row 0 sits at 60 and row 4 at 180.
     */
    private JComboBox[] accessMethodComboBoxes;
    private JTextField[] uriTextFields;
    /**
     * Holds the descriptions built by the last OK press and is reused across presses. getUris
     * creates it lazily, and each press clears it first.
     */
    private List<AccessDescriptionParam> uris;

    public AuthorityInformationAccessDialog(int windowWidth, int contentHeight, String titleText, Provider provider) {
        super(windowWidth, contentHeight, titleText);
        this.provider = provider;

        JLabel lblAccessInfoNumb = new JLabel(ProgramSettings.getInstance().getDictionary("label.authorityInfoAccess.accessDescriptionNumb"));
        lblAccessInfoNumb.setFont(new Font("Tahoma", Font.PLAIN, 14));
        lblAccessInfoNumb.setBounds(15, 2, 247, 20);
        contentPanel.add(lblAccessInfoNumb);

        spinner = new JSpinner();
        spinner.setFont(new Font("Tahoma", Font.PLAIN, 14));
        spinner.setBounds(252, 0, 38, 23);
        spinner.setModel(new SpinnerNumberModel(1, 1, 5, 1));
        spinner.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent evt) {
                spinnerActionPerformed(evt);
            }
        });
        contentPanel.add(spinner);

        JLabel lblMethod = new JLabel(ProgramSettings.getInstance().getDictionary("label.authorityInfoAccess.accessMethod"));
        lblMethod.setFont(new Font("Tahoma", Font.PLAIN, 14));
        lblMethod.setBounds(15, 35, 370, 20);
        contentPanel.add(lblMethod);

        JLabel lblUri = new JLabel(ProgramSettings.getInstance().getDictionary("label.authorityInfoAccess.uri"));
        lblUri.setFont(new Font("Tahoma", Font.PLAIN, 14));
        lblUri.setBounds(395, 35, 210, 20);
        contentPanel.add(lblUri);

        accessMethodComboBoxes = new JComboBox[5];
        uriTextFields = new JTextField[5];
        for (int i = 0; i < 5; i++) {
            accessMethodComboBoxes[i] = new JComboBox();
            accessMethodComboBoxes[i].setFont(new Font("Tahoma", Font.PLAIN, 14));
            // Item 0 is the CA issuers choice and item 1 the OCSP choice, and okPressed depends on
            // this order.
            accessMethodComboBoxes[i].setModel(new DefaultComboBoxModel(new String[]{ProgramSettings.getInstance().getDictionary("label.authorityInfoAccess.caIssuer"),
                ProgramSettings.getInstance().getDictionary("label.authorityInfoAccess.ocspInfo")}));

            accessMethodComboBoxes[i].setBounds(15, 30 * i + 60, 395, 23);

            contentPanel.add(accessMethodComboBoxes[i]);

            uriTextFields[i] = new JTextField();
            uriTextFields[i].setFont(new Font("Tahoma", Font.PLAIN, 14));
            uriTextFields[i].setBounds(412, 30 * i + 60, 203, 23);
            uriTextFields[i].setColumns(10);
            contentPanel.add(uriTextFields[i]);
        }
        // only the first row is shown until the spinner asks for more
        for (int i = 1; i < 5; i++) {
            accessMethodComboBoxes[i].setVisible(false);
            uriTextFields[i].setVisible(false);

        }
        setAlwaysOnTop(true);
        setVisible(true);
    }

    /**
     * Creates the list on first use and returns the same instance afterwards, so callers never see
     * uris as null.
     */
    private List<AccessDescriptionParam> getUris() {
        if (uris == null) {
            uris = new ArrayList<>();
            return uris;
        } else {
            return uris;
        }
    }

    @Override
    protected void okPressed() {
        // An earlier press may have added rows before stopping at an empty field, so clearing
        // first keeps those rows from being added twice.
        getUris().clear();
        String accessMethod = null;
        for (int i = 0; i < 5; i++) {
            // A visible row with empty text stops the whole press with a message and leaves the
            // dialog open. Rows hidden by the spinner are ignored even if they still hold old
            // text.
            if (accessMethodComboBoxes[i].isVisible() && uriTextFields[i].getText().isEmpty()) {
                setMessage(ProgramSettings.getInstance().getDictionary("label.errorMessage.emptyField"));
                return;
            }
            if (uriTextFields[i].isVisible() && !uriTextFields[i].getText().equalsIgnoreCase("")) {
                // Index 0 selects the aiaOidMap entry under caIssuers and index 1 the entry under
                // ocsp. That OID becomes the access method paired with this row's URI.
                if (accessMethodComboBoxes[i].getSelectedIndex() == 0) {
                    accessMethod = ExtensionImpl.aiaOidMap.get("caIssuers");
                } else if (accessMethodComboBoxes[i].getSelectedIndex() == 1) {
                    accessMethod = ExtensionImpl.aiaOidMap.get("ocsp");
                }
                getUris().add(new AccessDescriptionParam(accessMethod, uriTextFields[i].getText()));
            }
        }

        ExtensionImpl extensionImpl = new ExtensionImpl(provider);

        // Any exception from generation is logged and replaced by the authority information access
        // error code, so the caller reads a coded result instead of an exception.
        try {
            rw = new ResultWrapper();
            rw.setResult(extensionImpl.genAuthorityInformationAccess(getUris()));
        } catch (Exception ex) {
            Logger.getLogger(AuthorityInformationAccessDialog.class.getName()).log(Level.SEVERE, null, ex);
            rw = new ResultWrapper(AECodes.EXTENSIONS_AUTHORITY_INFORMATION_ACCESS_COMMON.toString());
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
     * Hides all five rows, then shows rows 0 through value - 1 and repacks. For example, moving
     * the spinner from 4 to 2 hides rows 2 and 3; their text stays in place, and okPressed skips
     * it.
     */
    private void spinnerActionPerformed(ChangeEvent evt) {
        int uriNumber = (int) spinner.getValue();
        for (int i = 0; i < 5; i++) {
            accessMethodComboBoxes[i].setVisible(false);
            uriTextFields[i].setVisible(false);
        }
        for (int i = 0; i < uriNumber; i++) {
            accessMethodComboBoxes[i].setVisible(true);
            uriTextFields[i].setVisible(true);
        }
        pack();
    }
}
