/*
 * Modal, always-on-top Swing dialog that lists the smart card readers holding a token of the given
 * storage type and lets the user pick one. The constructor builds a header, an absolutely
 * positioned content panel and a red message footer. It then calls setStorageList, which asks
 * TokenLoader for a "<:>"-separated reader list and either fills a combo box or shows an error
 * next to the refresh button. Submit, cancel and window closing each record an outcome in the
 * shared ResultWrapper and dispose the dialog. Because the dialog is modal, the caller's
 * setVisible(true) returns only then, and getSelectedStorage reads that wrapper afterwards.
 */
package kz.gov.quaberex.knca.applet.tokenchooser.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.knca.applet.GUiConstants;
import kz.gov.quaberex.knca.applet.ProgramSettings;
import kz.gov.quaberex.knca.applet.ResultWrapper;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.knca.applet.utils.TokenLoader;

public class TokenChooserDialog extends JDialog {

	/**
	 * Uses a null layout, so each child is placed by explicit bounds; setStorageList adds the
	 * reader combo box to it later.
	 */
	protected final JPanel contentPanel;
	private final JLabel titleLabel;
	private JLabel mesLabel;
	/**
	 * Outcome read by getSelectedStorage: starts empty, receives the chosen reader name on submit,
	 * or is replaced by a wrapper holding a cancel or error code.
	 */
	protected ResultWrapper rw;
	private String selectedItem;
	// хранилище (тип носителя ключей)
	private final Storage storage;
	// кнопка отмены
	private final JButton canButton;
	// кнопка подтверждения
	private final JButton submitButton;
	// кнопка обновления данных
	private final JButton refreshStorageList;
	// список ключей
	private JComboBox keyListComboBox;

	public TokenChooserDialog(Storage inStorage) {
		final int windowWidth = 540;
		final int borderGap = 15;
		final int eleGap = 5;
		final int mesPanelH = 50;
		final int headerH = 60;
		storage = inStorage;
		setAlwaysOnTop(true);
		// Modality makes the caller's setVisible(true) block until one of the handlers below
		// disposes the dialog.
		setModal(true);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				// Closing the window counts as a cancel and yields the same TOKEN_CHOOSE_CANCEL
				// code as the cancel button.
				rw = new ResultWrapper(
						AECodes.TOKEN_CHOOSE_CANCEL.toString());
				TokenChooserDialog.this.setVisible(false);
				TokenChooserDialog.this.dispose();
			}
		});
		setTitle(ProgramSettings.getInstance().getDictionary(
				"tokenchooser.title"));
		rw = new ResultWrapper();
		this.getContentPane().setLayout(new BorderLayout());
		JPanel header = new JPanel();
		header.setPreferredSize(new Dimension(windowWidth, headerH));
		header.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		this.getContentPane().add(header, BorderLayout.NORTH);
		// Заголовок
		titleLabel = new JLabel(
				"<html><p>"
						+ ProgramSettings.getInstance().getDictionary(
								"tokenchooser.title") + ":</p></html>");
		// The title fills the header minus the borders: 540 - 2*15 = 510 wide and 60 - 15 = 45
		// high.
		titleLabel.setPreferredSize(new Dimension(windowWidth - (2 * borderGap), headerH
				- borderGap));
		titleLabel.setForeground(Color.BLACK);
		titleLabel.setFont(new Font("Tahoma", Font.BOLD, 14));
		header.add(titleLabel);
		contentPanel = new JPanel();
		this.getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setPreferredSize(new Dimension(windowWidth, 130));
		contentPanel.setLayout(null);
		JLabel storageTypeLabel = new JLabel(ProgramSettings.getInstance()
				.getDictionary("label.signerDialog.storageType"));
		storageTypeLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
		storageTypeLabel.setForeground(new Color(90, 90, 90));
		storageTypeLabel.setBounds(borderGap, 11, 250, 14);
		contentPanel.add(storageTypeLabel);
		// The caption is looked up by a key built from the storage name, so each Storage has its
		// own label.signerDialog.storage.<name> entry.
		JLabel storageTypeText = new JLabel(ProgramSettings.getInstance()
				.getDictionary(
						"label.signerDialog.storage." + storage.getName()));
		storageTypeText.setFont(new Font("Tahoma", Font.PLAIN, 12));
		storageTypeText.setBounds(200, 11, 350, 14);
		contentPanel.add(storageTypeText);
		JLabel containerTypeLabel = new JLabel(ProgramSettings.getInstance()
				.getDictionary("label.signerDialog.containerType"));
		containerTypeLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
		containerTypeLabel.setForeground(new Color(90, 90, 90));
		containerTypeLabel.setBounds(borderGap, 36, 250, 14);
		contentPanel.add(containerTypeLabel);
		refreshStorageList = new JButton(ProgramSettings.getInstance()
				.getDictionary("button.refresh"));
		refreshStorageList.setContentAreaFilled(false);
		refreshStorageList.setOpaque(true);
		refreshStorageList.setForeground(GUiConstants.BUTTON_FOREGROUND_COLOR);
		refreshStorageList.setFont(new Font("Tahoma", Font.PLAIN, 14));
		refreshStorageList.setBackground(GUiConstants.BUTTON_BACKGROUND_COLOR);
		// Refresh and submit share the same bounds; setStorageList toggles which of them is
		// visible.
		refreshStorageList.setBounds(200, 71, 155, 35);
		refreshStorageList.setBorderPainted(false);
		contentPanel.add(refreshStorageList);
		refreshStorageList.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Rebuilds the reader list; updateUI then refreshes the panel so a newly added
				// combo box is shown.
				setStorageList();
				contentPanel.updateUI();
			}
		});
		submitButton = new JButton(ProgramSettings.getInstance().getDictionary(
				"button.submit"));
		submitButton.setContentAreaFilled(false);
		submitButton.setOpaque(true);
		submitButton.setForeground(GUiConstants.BUTTON_FOREGROUND_COLOR);
		submitButton.setFont(new Font("Tahoma", Font.PLAIN, 14));
		submitButton.setBackground(GUiConstants.BUTTON_BACKGROUND_COLOR);
		submitButton.setBounds(200, 71, 155, 35);
		submitButton.setBorderPainted(false);
		contentPanel.add(submitButton);
		submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Reads the reader name from the combo box built by setStorageList and stores it
				// in the existing wrapper rather than creating a new one.
				selectedItem = keyListComboBox.getSelectedItem().toString();
				rw.setResult(selectedItem);
				TokenChooserDialog.this.setVisible(false);
				TokenChooserDialog.this.dispose();
			}
		});
		canButton = new JButton(ProgramSettings.getInstance().getDictionary(
				"button.cancel"));
		canButton.setContentAreaFilled(false);
		canButton.setOpaque(true);
		canButton.setForeground(GUiConstants.BUTTON_FOREGROUND_COLOR);
		canButton.setFont(new Font("Tahoma", Font.PLAIN, 14));
		canButton.setBackground(GUiConstants.BUTTON_BACKGROUND_COLOR);
		canButton.setBounds(365, 71, 158, 35);
		canButton.setBorderPainted(false);
		contentPanel.add(canButton);
		canButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Cancel replaces the wrapper with a TOKEN_CHOOSE_CANCEL code instead of setting a
				// result.
				rw = new ResultWrapper(
						AECodes.TOKEN_CHOOSE_CANCEL.toString());
				TokenChooserDialog.this.setVisible(false);
				TokenChooserDialog.this.dispose();
			}
		});
		// Footer
		JPanel footer = new JPanel();
		// The footer is 50 + 15 = 65 high, which leaves a 15-pixel gap under the message panel
		// placed at y = 0.
		footer.setPreferredSize(new Dimension(windowWidth, mesPanelH + borderGap));
		footer.setLayout(null);
		this.getContentPane().add(footer, BorderLayout.SOUTH);
		JPanel mesPanel = new JPanel();
		mesPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		// The message panel is 540 - 15 - 15 = 510 wide, inset by the border gap on both sides.
		mesPanel.setBounds(borderGap, 0, windowWidth - borderGap - borderGap, mesPanelH);
		mesPanel.setLayout(null);
		footer.add(mesPanel);
		mesLabel = new JLabel();
		// The label is 510 - 2*5 = 500 wide and offset by eleGap, so its text stays clear of the
		// etched border.
		mesLabel.setBounds(eleGap, 0, windowWidth - (2 * borderGap)
				- (2 * eleGap), mesPanelH);
		mesLabel.setForeground(Color.RED);
		mesLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
		mesPanel.add(mesLabel);
		// Centering works from preferred sizes, so it can run before pack() has sized the window.
		this.setFrameToScreenCenter();
		this.setResizable(false);
		this.pack();
		// Runs last because it uses the buttons, message label and content panel created above.
		this.setStorageList();
	}

	/**
	 * Hides refresh and clears the message, then loads the reader list. A null or empty list is
	 * turned into a CardException so that it follows the not-found path: the message is shown,
	 * refresh becomes visible and submit is hidden. Any other exception hides submit and records
	 * COMMON_CHOOSE_TOKEN_ERROR.
	 */
	public void setStorageList() {
		refreshStorageList.setVisible(false);
		setMessage("");
		try {			
			String storageList = TokenLoader.loadSlotList(storage.getName());			
			if (storageList == null || storageList.isEmpty()) {
                throw new CardException("Storage list is empty or null");
            }
			// TokenLoader joins reader names with "<:>", so "A<:>B" yields the two combo entries A
			// and B.
			String[] storages = storageList.split("<:>");			
			if (storages.length > 0) {				
				keyListComboBox = new JComboBox(storages);				
				keyListComboBox.setBounds(200, 36, 322, 20);
				contentPanel.add(keyListComboBox);
				submitButton.setVisible(true);
			} else {
				refreshStorageList.setVisible(true);
			}
		} catch (CardException ex) {
			refreshStorageList.setVisible(true);
			setMessage(ProgramSettings.getInstance().getDictionary(
					"label.errorMessage.tokenchooser.tokennotfound"));
			submitButton.setVisible(false);
			Logger.getLogger(TokenChooserDialog.class.getName()).log(
					Level.SEVERE, null, ex);
		} catch (Exception ex) {
			// The dialog stays open here without the submit button; only the result code changes.
			submitButton.setVisible(false);
			rw = new ResultWrapper(AECodes.COMMON_CHOOSE_TOKEN_ERROR.toString());
			Logger.getLogger(TokenChooserDialog.class.getName()).log(
					Level.SEVERE, null, ex);
		}
	}

	/**
	 * Wraps the text in HTML so that a long message wraps within the label width instead of being
	 * cut off.
	 */
	protected void setMessage(String message) {
		mesLabel.setText("<html><p>" + message + "</p></html>");
	}

	private void setFrameToScreenCenter() {
		Dimension d = this.getToolkit().getScreenSize();
		// Horizontally centred on the screen; vertically, the height is increased by 232 before
		// halving, which places the dialog 116 pixels above the exact centre.
		this.setLocation(d.width / 2 - this.getPreferredSize().width / 2,
				d.height / 2 - (this.getPreferredSize().height+ 232) / 2);
	}

	/**
	 * Meant to be read after setVisible(true) returns; before that it holds the empty wrapper set
	 * in the constructor or an error code from setStorageList.
	 */
	public ResultWrapper getSelectedStorage() {
		return rw;
	}
}
