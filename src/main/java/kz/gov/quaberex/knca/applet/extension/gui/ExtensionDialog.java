/*
 * A modal Swing dialog base that frames a subclass's input form with a bold title header, a red
 * message strip and OK and Cancel buttons, then keeps the outcome in a ResultWrapper. Subclasses
 * call super, add their own widgets to contentPanel with absolute bounds, and then call
 * setVisible(true). Because the dialog is modal, that call blocks until okPressed or canPressed
 * hides and disposes the window. Only after that does the caller read the result through gen().
 * The OK button routes to okPressed, while both the Cancel button and the window close box route
 * to canPressed.
 */
package kz.gov.quaberex.knca.applet.extension.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.Provider;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;

import kz.gov.quaberex.knca.applet.GUiConstants;
import kz.gov.quaberex.knca.applet.ProgramSettings;
import kz.gov.quaberex.knca.applet.ResultWrapper;

public abstract class ExtensionDialog extends JDialog {

    /**
     * Holds the outcome that gen() returns. It stays null until okPressed or canPressed assigns
     * it.
     */
    protected ResultWrapper rw;
    /**
     * Not set here. Each subclass assigns it after super returns, and okPressed later hands it to
     * ExtensionImpl.
     */
    protected Provider provider;

    private JLabel titleLabel;
    private JLabel mesLabel;

    /**
     * Subclasses place their widgets here with setBounds, because the panel has no layout manager.
     * Its size stays fixed at the clamped content height, so widgets below that height are cut
     * off.
     */
    protected final JPanel contentPanel;

    /**
     * Field initializers run before the constructor body, so both buttons already exist when their
     * listeners and bounds are attached below.
     */
    protected JButton ok = new JButton(ProgramSettings.getInstance().getDictionary("button.ok"));
    protected JButton can = new JButton(ProgramSettings.getInstance().getDictionary("button.cancel"));

    public ExtensionDialog(int windowWidth, int contentHeight, String titleText) {

        // Both sizes are clamped to a minimum. For example, a width of 300 becomes 400 and a
        // content height of 20 becomes 60, while larger values pass through unchanged.
        final int w = windowWidth >= 400 ? windowWidth : 400;
        final int contentH = contentHeight >= 60 ? contentHeight : 60;

        final int borderGap = 15;
        final int eleGap = 5;

        final int butPanelH = 55;
        final int mesPanelH = 60;
        final int headerH = 60;

        setModal(true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(ProgramSettings.getInstance().getDictionary("title.extensionsWindow"));
        // Only a starting size. The pack() call at the end replaces it with the size the panels
        // prefer.
        setBounds(100, 100, 450, 300);
        getContentPane().setLayout(new BorderLayout());

        JPanel header = new JPanel();
        header.setPreferredSize(new Dimension(w, headerH));
        header.setLayout(new FlowLayout(FlowLayout.CENTER, eleGap, eleGap));
        getContentPane().add(header, BorderLayout.NORTH);
        {
            // Wrapping the text in HTML lets a long title wrap inside the label's fixed width
            // instead of being clipped on one line.
            titleLabel = new JLabel("<html><p>"+titleText + "</p></html>");
            titleLabel.setPreferredSize(new Dimension(w - borderGap - borderGap, headerH - borderGap));
            titleLabel.setForeground(Color.BLACK);
            titleLabel.setFont(new Font("Tahoma", Font.BOLD, 14));
            header.add(titleLabel);
        }
        
        contentPanel = new JPanel();
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        contentPanel.setPreferredSize(new Dimension(w, contentH));
        contentPanel.setLayout(null);

        JPanel footer = new JPanel();
        // The footer's 115 pixels stack the 60-pixel message panel on top of the 55-pixel button
        // row. Both children are positioned absolutely inside it.
        footer.setPreferredSize(new Dimension(w, butPanelH + mesPanelH));
        footer.setLayout(null);
        getContentPane().add(footer, BorderLayout.SOUTH);
        {
            JPanel mesPanel = new JPanel();
            mesPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
            mesPanel.setBounds(borderGap, 0, w - borderGap - borderGap, mesPanelH);
            mesPanel.setLayout(null);
            footer.add(mesPanel);
            {
                mesLabel = new JLabel();
                mesLabel.setBounds(eleGap, 0, w - borderGap - borderGap - eleGap - eleGap, mesPanelH);
                mesLabel.setForeground(Color.RED);
                mesLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
                mesPanel.add(mesLabel);
            }
            
            JPanel butPanel = new JPanel();
            butPanel.setBounds(0, mesPanelH, w, butPanelH);
            butPanel.setLayout(null);
            footer.add(butPanel);
            {
                ok.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        okPressed();
                    }
                });
                ok.setContentAreaFilled(false);
                ok.setOpaque(true);
                ok.setForeground(GUiConstants.BUTTON_FOREGROUND_COLOR);
                ok.setFont(new Font("Tahoma", Font.PLAIN, 14));
                ok.setBackground(GUiConstants.BUTTON_BACKGROUND_COLOR);
                // OK sits one button width plus a gap to the left of Cancel. With w = 400, OK
                // starts at x = 400 - 15 - 130 - 5 - 130 = 120 and Cancel at x = 255, and both sit
                // at y = 55 - 35 - 15 = 5.
                ok.setBounds(w - borderGap - 130 - eleGap - 130, butPanelH - 35 - borderGap, 130, 35);
                butPanel.add(ok);

                // Makes the close box behave like Cancel, so closing the window still records a
                // cancel result before DISPOSE_ON_CLOSE removes it.
                addWindowListener(new WindowAdapter() {

                    @Override
                    public void windowClosing(WindowEvent evt) {
                        canPressed();
                    }
                });

                can.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        canPressed();
                    }
                });
                can.setContentAreaFilled(false);
                can.setOpaque(true);
                can.setForeground(GUiConstants.BUTTON_FOREGROUND_COLOR);
                can.setFont(new Font("Tahoma", Font.PLAIN, 14));
                can.setBackground(GUiConstants.BUTTON_BACKGROUND_COLOR);
                can.setBounds(w - borderGap - 130, butPanelH - 35 - borderGap, 130, 35);
                butPanel.add(can);

            }
        }

        // Centering uses the preferred size, which the panels already define before pack() runs.
        setFrameToScreenCenter();
        setResizable(false);
        pack();
    }

    /**
     * Replaces any earlier message rather than appending to it. The label is red and wraps through
     * HTML, and the dialog stays open, so the user can correct the input and press OK again.
     */
    protected void setMessage(String mes) {
        mesLabel.setText("<html><p>"+mes + "</p></html>");
    }
    protected abstract void okPressed();

    protected abstract void canPressed();

    /**
     * Meant to be called after the blocking setVisible(true) in a subclass constructor has
     * returned. Before that, it can return null.
     */
    public ResultWrapper gen() {
        return rw;
    }
    
    /**
     * Offsets by half the preferred size from the screen midpoint. For example, on a
     * 1920-pixel-wide screen with a 500-pixel preferred width, x = 960 - 250 = 710.
     */
    private void setFrameToScreenCenter() {
        Dimension d = getToolkit().getScreenSize();
        setLocation(
                d.width / 2 - getPreferredSize().width / 2,
                d.height / 2 - getPreferredSize().height / 2);
    }

}
