/*
 * Builds one checkbox per entry of ExtensionImpl.keyUsageMap, labelled through the dictionary by
 * the entry's key. On OK, it adds up the map values of the checked boxes and passes the total to
 * ExtensionImpl.genKeyUsage. The dialog closes with the result or an error code, or stays open
 * when nothing is checked.
 */
package kz.gov.quaberex.knca.applet.extension.gui;

import java.awt.Font;
import java.io.IOException;
import java.security.Provider;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;

import kz.gov.quaberex.knca.applet.ProgramSettings;
import kz.gov.quaberex.knca.applet.ResultWrapper;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.knca.applet.extension.ExtensionImpl;

public class KeyUsageDialog extends ExtensionDialog {

    private JCheckBox[] options = null;

    public KeyUsageDialog(int windowWidth, int contentHeight, String titleText, Provider provider) {
        super(windowWidth, contentHeight, titleText);
        this.provider = provider;

        final int deltaHeight = 25;
        // The array size follows the map, so adding a map entry adds a checkbox without further
        // changes here.
        options = new JCheckBox[ExtensionImpl.keyUsageMap.size()];

        Iterator<String> it = ExtensionImpl.keyUsageMap.keySet().iterator();
        int c = 0;

        while (it.hasNext()) {
            String name = ProgramSettings.getInstance().getDictionary("label.keyUsage." + it.next());
            options[c] = new JCheckBox(name);
            // Rows are 25 pixels apart. With n entries, the last box ends at y = 25 × (n − 1) +
            // 23, which the caller's content height must cover.
            options[c].setBounds(20, deltaHeight * c, 390, 23);
            options[c].setFont(new Font("Tahoma", Font.PLAIN, 14));
            contentPanel.add(options[c]);
            c++;
        }

        setAlwaysOnTop(true);
        setVisible(true);
    }

    @Override
    protected void okPressed() {

        int val = 0;
        for (int i = 0; i < options.length; i++) {
            // Checkbox i was built from the i-th key, and here it is paired with the i-th element
            // of values(). Keys and values must iterate in the same order. For example, checking
            // boxes whose values are 2 and 8 gives val = 10.
            val = options[i].isSelected() ? val + (Integer) ExtensionImpl.keyUsageMap.values().toArray()[i] : val;
        }

        // A total of zero means no box was checked. Generation is skipped, and the else branch
        // asks the user to choose at least one.
        if (val != 0) {
            ExtensionImpl extensionImpl = new ExtensionImpl(provider);
            try {
                rw = new ResultWrapper();
                rw.setResult(extensionImpl.genKeyUsage(val));
                
            } catch (IOException ex) {
                Logger.getLogger(KeyUsageDialog.class.getName()).log(Level.SEVERE, null, ex);
                rw = new ResultWrapper(AECodes.EXTENSIONS_KEY_USAGE_COMMON.toString());
                
            }
            setVisible(false);
            dispose();
        } else {
            setMessage(ProgramSettings.getInstance().getDictionary("label.errorMessage.chooseLeastOne"));
        
        }

    }

    @Override
    protected void canPressed() {
        // Records the cancel code and closes the dialog. It runs for both the Cancel button and
        // the window's close box.
        rw = new ResultWrapper(AECodes.GENEXTENSION_CANCEL.toString());
        setVisible(false);
        dispose();
    }

}
