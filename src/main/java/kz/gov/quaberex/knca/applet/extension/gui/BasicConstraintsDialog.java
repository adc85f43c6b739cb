/*
 * Builds a basic constraints extension from a CA checkbox and a combo box offering None or a count
 * from 0 to 10. The combo listener couples the two controls. okPressed turns the selected index
 * into a nullable count, calls ExtensionImpl.genBasicConstraints, and stores the generated value
 * or an error code in the inherited rw. Cancel stores a cancel code, and both buttons close the
 * dialog.
 */
package kz.gov.quaberex.knca.applet.extension.gui;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.Provider;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import kz.gov.quaberex.knca.applet.ProgramSettings;
import kz.gov.quaberex.knca.applet.ResultWrapper;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.knca.applet.extension.ExtensionImpl;

@SuppressWarnings("serial")
public class BasicConstraintsDialog extends ExtensionDialog {
    private JCheckBox isCAKey;
    private JComboBox comboBox;

    public BasicConstraintsDialog(int windowWidth, int contentHeight, String titleText, Provider provider) {
        super(windowWidth, contentHeight, titleText);
        this.provider = provider;

        // Starts checked, which matches the combo box's initial None selection.
        isCAKey = new JCheckBox(ProgramSettings.getInstance().getDictionary("label.basicConstraints.isCAkey"), true);
        isCAKey.setFont(new Font("Tahoma", Font.PLAIN, 14));
        isCAKey.setBounds(15, 0, 456, 23);
        contentPanel.add(isCAKey);

        JLabel maxCertNumberLabel = new JLabel(ProgramSettings.getInstance().getDictionary("label.basicConstraints.maxCertNumber"));
        maxCertNumberLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
        maxCertNumberLabel.setBounds(15, 33, 346, 23);
        contentPanel.add(maxCertNumberLabel);

        comboBox = new JComboBox();
        comboBox.setFont(new Font("Tahoma", Font.PLAIN, 14));
        comboBox.setBounds(346, 30, 62, 23);
        comboBox.setModel(new DefaultComboBoxModel(new String[]{"None", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"}));
        comboBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // Choosing None re-enables the checkbox and checks it. Choosing any count unchecks
                // and disables it, so a count is always sent together with isCA false.
                if (comboBox.getSelectedIndex() == 0) {
                    isCAKey.setEnabled(true);
                    isCAKey.setSelected(true);
                } else {
                    isCAKey.setEnabled(false);
                    isCAKey.setSelected(false);
                }
            }
        });
        contentPanel.add(comboBox);

        setAlwaysOnTop(true);
        setVisible(true);
    }

    @Override
    protected void okPressed() {
        ExtensionImpl extensionImpl = new ExtensionImpl(provider);
        Integer count = null;
        try {
            rw = new ResultWrapper();
            // index 0 is "None", the rest map to the values 0..10
            if (comboBox.getSelectedIndex() != 0) {
                // For example, selecting "3" at index 4 gives count 3. With None the count stays
                // null, and null is what the generator receives.
                count = comboBox.getSelectedIndex() - 1;
            }

            boolean isCA = isCAKey.isSelected();
            rw.setResult(extensionImpl.genBasicConstraints(isCA, count));
        } catch (Exception ex) {
            Logger.getLogger(BasicConstraintsDialog.class.getName()).log(Level.SEVERE, null, ex);
            rw = new ResultWrapper(AECodes.EXTENSIONS_BASIC_CONSTRAINTS_COMMON.toString());
        }
        setVisible(false);
        dispose();
    }

    @Override
    protected void canPressed() {
        // The cancel code lets the caller tell a dismissed dialog from one whose generation
        // failed.
        rw = new ResultWrapper(AECodes.GENEXTENSION_CANCEL.toString());
        setVisible(false);
        dispose();
    }
}
