/*
 * Shows a modal, always-on-top password prompt laid out with absolute coordinates. The constructor
 * builds the whole dialog and ends with setVisible(true). Because the dialog is modal, the
 * constructor does not return until OK, Cancel or closing the window hides it; the caller then
 * reads isOkPressed and getPassword. Key presses show warnings for Caps Lock and for an input
 * locale other than English, and holding an eye button reveals the typed password.
 */
package kz.gov.quaberex.knca.applet.passwordframe.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import kz.gov.quaberex.knca.applet.GUiConstants;
import kz.gov.quaberex.knca.applet.ProgramSettings;

public class PasswordDialog extends JDialog {
  
  private JPasswordField pass;
  /**
   * Stays false unless OK was the action that hid the dialog; Cancel and closing the window set it
   * false again.
   */
  private boolean okPressed = false;

  /**
   * A non-empty message is wrapped in an HTML paragraph, so any markup in it is rendered; null or
   * empty falls back to the dictionary prompt.
   */
  public PasswordDialog(String message){
    setAlwaysOnTop(true);
    setModal(true);
    setTitle(ProgramSettings.getInstance().getDictionary("title.passwordWindow"));
    setBounds(100, 100, 450, 245);
    getContentPane().setLayout(new BorderLayout());
    
    JPanel panel = new JPanel();
    getContentPane().add(panel, BorderLayout.CENTER);
    // With a null layout, every component below needs explicit setBounds, sized to fit the 450x245
    // dialog.
    panel.setLayout(null);
    
    JButton ok = new JButton(ProgramSettings.getInstance().getDictionary("button.ok"));
    ok.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        setOkPressed(true);
        // Hiding rather than disposing ends the modal wait in the constructor and keeps the
        // field's contents readable through getPassword.
        setVisible(false);
      }
    });
    ok.setForeground(GUiConstants.BUTTON_FOREGROUND_COLOR);
    ok.setFont(new Font("Tahoma", Font.PLAIN, 14));
    ok.setContentAreaFilled(false);
    ok.setOpaque(true);
    ok.setBackground(GUiConstants.BUTTON_BACKGROUND_COLOR);
    
    ok.setBounds(100, 169, 155, 35);
    panel.add(ok);
    
    JButton can = new JButton(ProgramSettings.getInstance().getDictionary("button.cancel"));
    can.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        setOkPressed(false);
        setVisible(false);
      }
    });
    // Closing through the window frame counts as Cancel.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent evt) {
        setOkPressed(false);
        setVisible(false);
      }
    });
    can.setForeground(GUiConstants.BUTTON_FOREGROUND_COLOR);
    can.setFont(new Font("Tahoma", Font.PLAIN, 14));
    can.setContentAreaFilled(false);
    can.setOpaque(true);
    can.setBackground(GUiConstants.BUTTON_BACKGROUND_COLOR);
    
    can.setBounds(275, 169, 155, 35);
    panel.add(can);
    
    JPanel mesPanel = new JPanel();
    mesPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
    mesPanel.setBounds(15, 15, 415, 85);
    panel.add(mesPanel);
    mesPanel.setLayout(null);
 
    JLabel mesLabel = new JLabel();
    if(message!=null && !message.isEmpty()){
      mesLabel.setText("<html><p>"+message+"</p></html>");
    }else{      
      mesLabel.setText("<html><p>"+
    ProgramSettings.getInstance().getDictionary("label.enterPass")+"</p></html>");
    }
	mesLabel.setForeground(GUiConstants.BUTTON_BACKGROUND_COLOR);
    mesLabel.setFont(new Font("Tahoma", Font.BOLD, 14));
    mesLabel.setHorizontalAlignment(SwingConstants.CENTER);
    mesLabel.setBounds(10, 0, 334, 85);
    mesPanel.add(mesLabel);

    pass = new JPasswordField();
    pass.enableInputMethods(true);
    pass.setFont(new Font("Tahoma", Font.BOLD, 14));
    pass.setBounds(100, 124, 285, 30);
    panel.add(pass);

    final JLabel warningText = new JLabel("");
    warningText.setFont(new Font("Tahoma", Font.PLAIN, 11));
    warningText.setForeground(Color.RED);
    warningText.setBounds(15, 103, 415, 14);
    panel.add(warningText);
    
    KeyListener capsLockListener = new KeyListener() {
      @Override
      public void keyTyped(KeyEvent e) {}
      @Override
      public void keyPressed(KeyEvent e) {
        try{
          // The warning is rebuilt on every key press: it is cleared, then gets the Caps Lock
          // text, then the language text, joined by "; " when both apply.
          warningText.setText("");
          if(getToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)){
            warningText.setText(ProgramSettings.getInstance().getDictionary("label.warningMessage.capsLock"));
          }
          // Any language code other than "en", e.g. "ru", adds the language warning.
          if(!getInputContext().getLocale().getLanguage().equals("en")){
            if(!warningText.getText().equals(""))
            warningText.setText(warningText.getText()+"; ");
            warningText.setText(warningText.getText()+ProgramSettings.getInstance().getDictionary("label.warningMessage.language"));
          }
        }catch(Exception e1){}
      }
      @Override
      public void keyReleased(KeyEvent e) {}
    };
    
    pass.addKeyListener(capsLockListener);
    
    JButton showPwdBtn = new JButton(new ImageIcon(PasswordDialog.class.getClassLoader().getResource("eye_16.png")));
    showPwdBtn.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // Echo char 0 shows plain text while the mouse is held; release restores '*' and returns
        // focus to the field.
        pass.setEchoChar((char) 0);
      }
      @Override
      public void mouseReleased(MouseEvent e) {
        pass.setEchoChar('*');
        pass.requestFocusInWindow();
      }
    });
    showPwdBtn.setForeground(GUiConstants.BUTTON_FOREGROUND_COLOR);
    showPwdBtn.setFont(new Font("Tahoma", Font.PLAIN, 14));
    showPwdBtn.setContentAreaFilled(false);
    showPwdBtn.setOpaque(true);
    showPwdBtn.setBackground(GUiConstants.BUTTON_BACKGROUND_COLOR);
    showPwdBtn.setBounds(385, 124, 45, 30);
    panel.add(showPwdBtn);
    // The same listener is on the buttons so the warnings still update while one of them has
    // focus.
    showPwdBtn.addKeyListener(capsLockListener);
    ok.addKeyListener(capsLockListener);
    can.addKeyListener(capsLockListener);

    JPanel imgPanel = new ImagePanel();
    imgPanel.setBounds(15, 124, 75, 75);
    panel.add(imgPanel);

    // Must follow setBounds because it uses the dialog size; e.g. on a 1920x1080 screen the
    // location is (960-225, 540-122) = (735, 418).
    setFrameToScreenCenter();
    
    setResizable(false);		
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    // Pressing Enter triggers OK.
    getRootPane().setDefaultButton(ok);
    // Blocks here until a button or window close hides the dialog.
    setVisible(true);
  }

  private void setFrameToScreenCenter(){
    Dimension d = getToolkit().getScreenSize();
    setLocation(d.width / 2 - getWidth() / 2, d.height / 2 - getHeight() / 2);
  }

  public boolean isOkPressed() {
    return okPressed;
  }

  public void setOkPressed(boolean okPressed) {
    this.okPressed = okPressed;
  }

  public char [] getPassword(){
    return pass.getPassword();
  }
  
  /**
   * Draws password_icon.png at its natural size from the panel's top-left corner, with no scaling
   * to the 75x75 bounds.
   */
  class ImagePanel extends JPanel{
    private Image img;

    public ImagePanel() {
      img = new ImageIcon(PasswordDialog.class.getClassLoader().getResource("password_icon.png")).getImage();
    }

    public void paintComponent(Graphics g) {
      g.drawImage(img, 0, 0, null);
    }
  }
}
