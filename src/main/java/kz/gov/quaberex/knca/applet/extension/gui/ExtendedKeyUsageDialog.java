/*
 * Shows one check box per entry in ExtensionImpl.extendedKeyUsageMap, ordered by key, and on OK
 * encodes the values of the checked entries through ExtensionImpl.genExtendedKeyUsage. The
 * constructor and okPressed each sort the keys the same way, so check box i and key i line up,
 * which needs the map to stay unchanged between the two calls. The result or an error code goes
 * into rw before the dialog closes, and the dialog stays open while nothing is checked.
 */
package kz.gov.quaberex.knca.applet.extension.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import kz.gov.quaberex.knca.applet.ProgramSettings;
import kz.gov.quaberex.knca.applet.ResultWrapper;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.knca.applet.extension.ExtensionImpl;

public class ExtendedKeyUsageDialog extends ExtensionDialog {

    /**
     * One check box per map key, in sorted key order.
     */
    private JCheckBox[] options = null;

    /**
     * Create the dialog.
     */
    public ExtendedKeyUsageDialog(int windowWidth, int contentHeight, String titleText, Provider provider) {
        super(windowWidth, contentHeight, titleText);
        this.provider = provider;
        int deltaHeight = 25;
        options = new JCheckBox[ExtensionImpl.extendedKeyUsageMap.size()];
        List<String> listKey = new ArrayList<String>();
        listKey.addAll(ExtensionImpl.extendedKeyUsageMap.keySet());
        // Natural string order; okPressed repeats it to map check boxes back to keys.
        Collections.sort(listKey, new Comparator<String>() {
            @Override
            public int compare(final String s1, final String s2) {
                return s1.compareTo(s2);
            }
        });
        int c = 0;
        int x = 10, y = 10;
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        JPanel panel = new JPanel();
        panel.setLayout(null);

        for (String key : listKey) {
            String name = ProgramSettings.getInstance().getDictionary("label.extendedKeyUsage." + key);

            // The HTML label lets long names wrap inside the fixed width.
            options[c] = new JCheckBox("<html><p>" + name + "</p></html>");
            options[c].setFont(new Font("Tahoma", Font.PLAIN, 14));
            // step is how many extra lines a label needs: its one-line preferred width divided by
            // the available width, rounded down. With windowWidth 500 and a label 1000 pixels
            // wide, step is 2, so the box is 63 tall and y advances by 65.
            int step = (int) (options[c].getPreferredSize().getWidth() / (windowWidth - 40));
            options[c].setBounds(x, y, windowWidth - 40, 23 + (deltaHeight - 5) * (step));
            y += deltaHeight + step * (deltaHeight - 5);
            panel.add(options[c]);
            ++c;
        }
        contentPanel.add(scrollPane);
        // The scroll pane is sized from contentPanel's current size, less 15 pixels of margin on
        // each side.
        scrollPane.setBounds(15, 0, Double.valueOf(contentPanel.getSize().getWidth()).intValue() - 30, Double.valueOf(contentPanel.getSize().getHeight()).intValue());
        scrollPane.setViewportView(panel);
        // The final y is the content height, which gives the scroll pane its range.
        panel.setPreferredSize(new Dimension( Double.valueOf(contentPanel.getSize().getWidth()).intValue() - 30, y));
        setAlwaysOnTop(true);
        setVisible(true);
    }

    @Override
    protected void okPressed() {
        ArrayList<String> list = new ArrayList<String>();
        List<String> listKey = new ArrayList<String>();
        listKey.addAll(ExtensionImpl.extendedKeyUsageMap.keySet());
        Collections.sort(listKey, new Comparator<String>() {
            @Override
            public int compare(final String s1, final String s2) {
                return s1.compareTo(s2);
            }
        });
        // i indexes both options and the re-sorted key list.
        for (int i = 0; i < options.length; i++) {
            if (options[i].isSelected()) {
                list.add(ExtensionImpl.extendedKeyUsageMap.get(listKey.get(i)));
            }
        }
        // With nothing checked, a message is shown and rw is left as it was.
        if (!list.isEmpty()) {
            ExtensionImpl extensionImpl = new ExtensionImpl(provider);
            try {
                rw = new ResultWrapper();
                rw.setResult(extensionImpl.genExtendedKeyUsage(list));
            } catch (IOException ioe) {
                Logger.getLogger(ExtendedKeyUsageDialog.class.getName()).log(Level.SEVERE, null, ioe);
                rw = new ResultWrapper(AECodes.EXTENSIONS_EXTENDED_KEY_USAGE_COMMON.toString());
            }
            setVisible(false);
            this.dispose();
        }
        else
            setMessage("<html><p>" + ProgramSettings.getInstance().getDictionary("label.errorMessage.chooseLeastOne") + "</p></html>");
    }

    @Override
    protected void canPressed() {
        rw = new ResultWrapper(AECodes.GENEXTENSION_CANCEL.toString());
        setVisible(false);
        this.dispose();
    }
}
