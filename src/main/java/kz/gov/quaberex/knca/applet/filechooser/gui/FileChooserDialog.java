package kz.gov.quaberex.knca.applet.filechooser.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

import kz.gov.quaberex.knca.applet.ProgramSettings;

/**
 * Modal file chooser. It opens in the given current directory and lists folders and the files
 * with the given extension (case ignored); an empty extension lists every file. A
 * folder may be chosen too, for storages that keep new key files in a folder. The constructor
 * returns once the user has chosen or cancelled.
 */
public class FileChooserDialog extends JDialog {

    private String selectedFilePath = null;

    public FileChooserDialog(JFrame parent, String fileExtension, String currentDirectory) {
        super(parent, ProgramSettings.getInstance().getDictionary("title.fileChooser"), true);
        setAlwaysOnTop(true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        final JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setMultiSelectionEnabled(false);
        chooser.setApproveButtonText(ProgramSettings.getInstance().getDictionary("button.choose"));
        if (currentDirectory != null && !currentDirectory.trim().isEmpty()) {
            File dir = new File(currentDirectory);
            // A file path opens its folder; a path that does not exist leaves the default folder.
            if (!dir.isDirectory()) {
                dir = dir.getParentFile();
            }
            if (dir != null && dir.isDirectory()) {
                chooser.setCurrentDirectory(dir);
            }
        }
        if (fileExtension != null && !fileExtension.trim().isEmpty()) {
            final String ext = "." + fileExtension.trim().toLowerCase(Locale.ROOT);
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileFilter(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().toLowerCase(Locale.ROOT).endsWith(ext);
                }

                @Override
                public String getDescription() {
                    return ProgramSettings.getInstance().getDictionary("label.fileChooser.filter") + " (*" + ext + ")";
                }
            });
        }
        chooser.addActionListener(e -> {
            if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand()) && chooser.getSelectedFile() != null) {
                selectedFilePath = chooser.getSelectedFile().getAbsolutePath();
            }
            setVisible(false);
            dispose();
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                selectedFilePath = null;
            }
        });

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(chooser, BorderLayout.CENTER);
        setPreferredSize(new Dimension(640, 440));
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * The chosen file or folder as an absolute path, or null when the user cancelled.
     */
    public String getSelectedFilePath() {
        return selectedFilePath;
    }
}
