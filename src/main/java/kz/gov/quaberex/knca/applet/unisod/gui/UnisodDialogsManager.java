/*
 * Builds and caches one file-picker window for the applet. The first call to getFrameFileChooser
 * sets the extension list, sizes the frame and wires a listener. That listener sends an approved,
 * existing file's name and byte length to the page through the applet's JavaScript callback, then
 * stores the file's path on the applet. Later calls reuse the window and ignore their argument.
 */
package kz.gov.quaberex.knca.applet.unisod.gui;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import kz.gov.quaberex.knca.applet.AppletIiscon;
import kz.gov.quaberex.knca.applet.ProgramSettings;

public class UnisodDialogsManager {

    private AppletIiscon linkToMainApplet;
  
   
    private JFrame frameFileChooser;
    
      private UnisodFileChooser fileChooser;
    
    private String[] ext;
    
    public UnisodDialogsManager(AppletIiscon linkToMainApplet){
        this.linkToMainApplet = linkToMainApplet;
    }
    

    
    public JFrame getFrameFileChooser(String ext) {
    if (frameFileChooser == null){
            // ext is set before getFileChooser first runs below, because the chooser is built from
            // it; the pipe is escaped since split takes a regex, so "pdf|xml" gives {"pdf","xml"}.
            this.ext = ext.split("\\|");
            frameFileChooser = new JFrame(ProgramSettings.getInstance().getDictionary("fileChooser.title.file"));
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            int height = screenSize.height;
            int width = screenSize.width;
            frameFileChooser.setSize(width/2,height/2);
            frameFileChooser.setResizable(false);
            frameFileChooser.setLocationByPlatform(true);
            frameFileChooser.setLocationRelativeTo(null);
            frameFileChooser.add(getFileChooser());
            frameFileChooser.pack();
            getFileChooser().revalidate();
            
            final ActionListener listener = new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    JFileChooser choser = (JFileChooser) ae.getSource();
                    String str = ae.getActionCommand();
             
                    if (str.equals(JFileChooser.APPROVE_SELECTION)) {
                        File selectedFile = choser.getSelectedFile();
                        
                        // A typed name for a file that does not exist is not reported, but the
                        // window still closes.
                        if(selectedFile.exists()) {
                             String selectedFilePath = selectedFile.getPath();
                             linkToMainApplet.javaScriptCall(linkToMainApplet.getJsCallbackFunction(), new String[]{selectedFile.getName(), String.valueOf(selectedFile.length())});                    
                             linkToMainApplet.setUnisodFile(selectedFilePath);

                        }
                    }
                    else if (str.equals(JFileChooser.CANCEL_SELECTION)) {
                    }
                    
                    // Reached for approve and cancel alike, so any chooser action closes the
                    // window.
                    frameFileChooser.dispose();
                }
            };
            // Added only inside the first-call branch, so each selection is reported once.
            getFileChooser().addActionListener(listener);
           
               
        }
        return frameFileChooser;
}
    
    public UnisodFileChooser getFileChooser() {
		
        if (fileChooser == null) {
           fileChooser = new UnisodFileChooser(ext);
            // Opens in the applet's current directory when it has one, else the chooser's default.
            if (linkToMainApplet.getCurrentDirectory() != null) {
            	fileChooser.setCurrentDirectory(new File(linkToMainApplet.getCurrentDirectory()));
            }
            fileChooser.setDialogType((JFileChooser.OPEN_DIALOG));
        }
	
        return fileChooser;
    }
    
    public void updateLanguage() {
        // Before the chooser exists there is nothing to relabel.
        if(fileChooser!=null) {
            fileChooser.updateLanguage();
        }
    }
    
}
