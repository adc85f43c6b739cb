/*
 * Builds a Swing dialog where the user enters one to three certificate policies, each with an OID
 * and up to three qualifiers, and encodes them as a certificate policies extension through
 * ExtensionImpl. The main panel uses absolute positioning: the policy count spinner and its label
 * are children 0 and 1, and the visible policy panels follow from index 2, stacked vertically by
 * updatePSpiner. Policy panels are prebuilt in pPanels by initPPanels, and each grows by 60 pixels
 * for every qualifier panel from addDetailPanel when its own spinner changes. okPressed reads the
 * values back purely by child index, so the order in which the builders add components must be
 * kept. It stores the result or an error code in rw and closes the dialog.
 */
package kz.gov.quaberex.knca.applet.extension.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import kz.gov.quaberex.knca.applet.ProgramSettings;
import kz.gov.quaberex.knca.applet.ResultWrapper;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.knca.applet.extension.CertificatePoliciesParam;
import kz.gov.quaberex.knca.applet.extension.CertificatePoliciesParamDetail;
import kz.gov.quaberex.knca.applet.extension.CertificatePoliciesParamDetailType;
import kz.gov.quaberex.knca.applet.extension.ExtensionImpl;

public class CertificatePolicyDialog extends ExtensionDialog{
	
	final JScrollPane scrollPane = new JScrollPane();
	final JPanel panel = new JPanel();
	/**
	 * Number of policy panels to show, kept in the range 1..3 by the spinner model below.
	 */
	private int policyCount = 1;
	/**
	 * Three prebuilt policy panels, one per spinner value; slot i is shown as child i + 2 of panel
	 * while i < policyCount, and is rebuilt blank when the count drops below it, so hidden
	 * policies do not keep their entries.
	 */
	private JPanel[] pPanels = new JPanel[3];
	
	/**
	 * Create the dialog.
	 */
	public CertificatePolicyDialog(int windowWidth, int contentHeight, final String titleText, Provider provider) {
		super(windowWidth, contentHeight, titleText);
		this.provider = provider;
		// The inner width leaves 15 pixels of margin on each side of the scroll pane; these final
		// values are captured by the spinner listener.
		final int preferedHeight = contentHeight, preferedWidth = windowWidth - 30;
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setBounds(15, 0, preferedWidth-1, contentHeight);
        contentPanel.add(scrollPane);    
        panel.setPreferredSize(new Dimension(preferedWidth, contentHeight));
        scrollPane.setViewportView(panel);
        // With a null layout every child is placed by setBounds, and the panel's preferred size
        // alone decides the scroll extent.
        panel.setLayout(null);
        SpinnerNumberModel policySpinnerModel = new SpinnerNumberModel(1, 1, 3, 1);        
        // The panels must exist before the first updatePSpiner call, which reads pPanels[0].
        initPPanels(0, preferedWidth, preferedHeight);
        JSpinner policySpinner = new JSpinner(policySpinnerModel);
        policySpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
		        policyCount = (int) ((JSpinner) e.getSource()).getValue();
		        updatePSpiner(preferedWidth, preferedHeight);
			}
		});
        policySpinner.setBounds(167, 8, 29, 20);
        panel.add(policySpinner);
        JLabel policyLabel = new JLabel(ProgramSettings.getInstance().getDictionary("label.certificatePolicy.policyNumber"));
        policyLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
        policyLabel.setBounds(10, 11, 147, 14);
        panel.add(policyLabel);
        updatePSpiner(windowWidth, contentHeight);
        setAlwaysOnTop(true);
        setVisible(true);
	}
	
	/**
	 * Syncs panel's children with policyCount and restacks the visible policy panels top to bottom
	 * from y = 40, below the spinner row; it is also called after a policy panel changes height.
	 */
	private void updatePSpiner(int preferedWidth, int preferedHeight) {
    	int iH, iY;
    	int newHeight = 40, iX;
    	int iW;
    	int panelInitialCount = panel.getComponentCount();
    	
    	// Walks backward so removals do not shift indices still to be checked; child i holds
    	// policy i - 2. Going from 3 policies to 1 removes children 4 and then 3, and the last
    	// call, initPPanels(1), rebuilds slots 1 and 2 empty.
    	for(int i = panelInitialCount - 1; i>-1; i--) {
    		if(i>2 && policyCount+1 < i) {
    			panel.remove(i);
    			initPPanels(i - 2, preferedWidth, preferedHeight);
    		}
    	}
    	for(int i=0; i<policyCount; i++) {
    		iW = pPanels[i].getPreferredSize().width;
    		iX = 0;
    		// Each panel starts where the previous one ends, using the bounds just set in this
    		// loop.
    		iY = (i == 0) ? 40 : (pPanels[i-1].getHeight() + pPanels[i-1].getY());
    		iH = pPanels[i].getPreferredSize().height;
    		pPanels[i].setBounds(iX, iY, iW, iH);
    		// Adding a panel that is already a child moves it to the end, and slots are re-added
    		// in order, so the child order stays spinner, label, policy 1, policy 2 and so on.
    		panel.add(pPanels[i]);
    		newHeight += pPanels[i].getPreferredSize().height;
    	}
    	// The content never shrinks below the viewport height; two policies with one qualifier
    	// each give 40 + 104 + 104 = 248, and the scroll bar only has range if that exceeds
    	// preferedHeight.
    	if(preferedHeight  > newHeight) {
    		panel.setPreferredSize(new Dimension(preferedWidth, preferedHeight));
    	} else {
    		panel.setPreferredSize(new Dimension(preferedWidth, newHeight));
    	}
    	scrollPane.repaint();
    	scrollPane.revalidate();        
	}
	
	/**
	 * Builds fresh 44-pixel policy panels for slots firstIndex..2, each with five fixed children
	 * in this order: number label, OID label, OID text field, qualifier count label and qualifier
	 * spinner. okPressed and the listener below rely on that order.
	 */
	private void initPPanels(int firstIndex, final int preferedWidth, final int preferedHeight) {
		
		for(int i=firstIndex; i<3; i++) { 
			
			JPanel iPanel = new JPanel();
			// Copy of the loop index for the listener, which uses it to number the qualifier
			// titles.
			final int pCount = i;
			iPanel.setLayout(null);
			iPanel.setPreferredSize(new Dimension(preferedWidth, 44));
			
			// i + 1 is summed as an int before the string join, so slot 0's label starts with 1.
			JLabel pNameLabel = new JLabel(i + 1 + ProgramSettings.getInstance().getDictionary("label.certificatePolicy.policy"));
			pNameLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
			int pNameLabelW = (int)Math.ceil(pNameLabel.getPreferredSize().getWidth());
			pNameLabel.setBounds(15, 0, pNameLabelW, 14);
			iPanel.add(pNameLabel);
			
			
			JLabel pIdLabel = new JLabel(ProgramSettings.getInstance().getDictionary("label.certificatePolicy.policyOid"));
			pIdLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
			int pIdLabelW = (int)Math.ceil(pIdLabel.getPreferredSize().getWidth());
			pIdLabel.setBounds(20, 24,pIdLabelW, 14);
			iPanel.add(pIdLabel);
			
			JTextField pIdTextField = new JTextField();
			pIdTextField.setColumns(17);
			int pIdTextFieldW = (int)Math.ceil(pIdTextField.getPreferredSize().getWidth());
			int pIdTextFieldH = (int)Math.ceil(pIdTextField.getPreferredSize().getHeight());
			// The controls share one row at y = 24, each placed at the previous x plus that
			// control's width and a gap.
			pIdTextField.setBounds(20+pIdLabelW+5, 24, pIdTextFieldW, pIdTextFieldH);
			iPanel.add(pIdTextField);
			
			JLabel pDetailCountLabel = new JLabel(ProgramSettings.getInstance().getDictionary("label.certificatePolicy.detailNumber"));
			pDetailCountLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
			int pDetailCountLabelW = (int)Math.ceil(pDetailCountLabel.getPreferredSize().getWidth());
			pDetailCountLabel.setBounds(20+pIdLabelW+5+pIdTextFieldW+30, 24, pDetailCountLabelW, 14);
			iPanel.add(pDetailCountLabel);
			
			JSpinner pDetailSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 3, 1));
			int pDetailSpinnerW = (int)Math.ceil(pDetailSpinner.getPreferredSize().getWidth());
			int pDetailSpinnerH = (int)Math.ceil(pDetailSpinner.getPreferredSize().getHeight());
			pDetailSpinner.addChangeListener(new ChangeListener() {
				
				public void stateChanged(ChangeEvent e) {
					// The old count is the number of detail panels, which follow the five fixed
					// children; a typed count may differ from it by more than one.
					int previousValue = iPanel.getComponentCount() - 5;
				    int dCount = (int)((JSpinner) e.getSource()).getValue();
				    // Appends qualifier panels one at a time at the current bottom, each adding 60
				    // to the preferred height; going from 0 to 2 places them at y = 44 and y = 104
				    // and ends at a height of 164.
				    while(dCount>0 && previousValue<dCount) {
				    	JPanel idPanel = addDetailPanel(pCount+1, ++previousValue);
				    	idPanel.setBounds(0, iPanel.getPreferredSize().height, iPanel.getPreferredSize().width, 60);
				    	iPanel.add(idPanel);
				    	iPanel.setPreferredSize(new Dimension(preferedWidth, iPanel.getPreferredSize().height+60));
				    }
				    // Removes from the end, which is always a qualifier panel because the five
				    // fixed children come first.
				    for(; previousValue>dCount; previousValue--) {
				    	iPanel.remove(iPanel.getComponentCount()-1);
				    	iPanel.setPreferredSize(new Dimension(preferedWidth, iPanel.getPreferredSize().height-60));
				    }
				    // This policy panel's height changed, so the panels below it must move.
				    updatePSpiner(preferedWidth, preferedHeight);
				}
				
			});
			pDetailSpinner.setBounds(20+pIdLabelW+5+pIdTextFieldW+30+5+pDetailCountLabelW, 24, pDetailSpinnerW, pDetailSpinnerH);
			iPanel.add(pDetailSpinner);
			
			pPanels[i] =  iPanel;
		}

	}
	
	/**
	 * Builds qualifier panel dCount of policy pCount with five children: title, type label, type
	 * combo box at index 2, value label and value input at index 4. The input starts as a text
	 * field to match the first combo entry and is swapped by the combo listener.
	 */
	private JPanel addDetailPanel(int pCount, int dCount) {
		final JPanel idPanel = new JPanel();
		idPanel.setLayout(null);
		// The title starts with the policy and qualifier numbers, such as 1.2.
		final JLabel dNameLabel = new JLabel(pCount + "." + dCount + ProgramSettings.getInstance().getDictionary("label.certificatePolicy.details"));
		dNameLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
		int dNameLabelW = (int)Math.ceil(dNameLabel.getPreferredSize().getWidth());
		dNameLabel.setBounds(25, 0, dNameLabelW, 14);
		idPanel.add(dNameLabel);
		
		final JLabel dTypelabel = new JLabel(ProgramSettings.getInstance().getDictionary("label.certificatePolicy.detailType"));
		dTypelabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
		final int pIdLabelW = (int)Math.ceil(dTypelabel.getPreferredSize().getWidth());
		dTypelabel.setBounds(25, 24,pIdLabelW, 14);
		idPanel.add(dTypelabel);
		
		String[] detailsString = {ProgramSettings.getInstance().getDictionary("comboBox.certificatePolicy.detailType.cps"), ProgramSettings.getInstance().getDictionary("comboBox.certificatePolicy.detailType.uNotice")};
		JComboBox dComboBox = new JComboBox<String>(detailsString);
		dComboBox.setFont(new Font("Tahoma", Font.PLAIN, 14));
		final int dComboBoxW = (int)Math.ceil(dComboBox.getPreferredSize().getWidth());
		int dComboBoxH = (int)Math.ceil(dComboBox.getPreferredSize().getHeight());
		dComboBox.setBounds(25+pIdLabelW+5, 24, dComboBoxW, dComboBoxH);
		idPanel.add(dComboBox);
		
		final JLabel dTypeTextLabel = new JLabel(ProgramSettings.getInstance().getDictionary("label.certificatePolicy.cPSPointer"));
		dComboBox.addItemListener(new ItemListener() {
		      public void itemStateChanged(ItemEvent e) {
		    	  	// The value input is always the last child, so it is dropped and rebuilt for
		    	  	// the current selection; a selection change fires both a deselect and a select
		    	  	// event, and each one removes one child and adds one, so the count stays at
		    	  	// five.
		    	  	idPanel.remove(idPanel.getComponentCount()-1);
		            // Index 0 is the CPS entry and gets a one-line field; any other index gets a
		            // two-row text area inside a scroll pane, which okPressed unwraps through its
		            // viewport.
		            if (((JComboBox) e.getSource()).getSelectedIndex() == 0) {
		            	dTypeTextLabel.setText(ProgramSettings.getInstance().getDictionary("label.certificatePolicy.cPSPointer"));            	
		            	int dTypeLabelW = (int)Math.ceil(dTypeTextLabel.getPreferredSize().getWidth());
		            	dTypeTextLabel.setBounds(25+pIdLabelW+5+dComboBoxW+20, 24, dTypeLabelW, 14);
		            	JTextField dTextField = new JTextField();
		        		dTextField.setColumns(20);
		        		int dTextFieldW = (int)Math.ceil(dTextField.getPreferredSize().getWidth());
		        		int dTextFieldH = (int)Math.ceil(dTextField.getPreferredSize().getHeight());
		        		dTextField.setBounds(25+pIdLabelW+5+dComboBoxW+20+dTypeLabelW+5, 24, dTextFieldW, dTextFieldH);
		            	idPanel.add(dTextField);
		            } else {
		            	dTypeTextLabel.setText(ProgramSettings.getInstance().getDictionary("label.certificatePolicy.finalText"));
		            	int dTypeLabelW = (int)Math.ceil(dTypeTextLabel.getPreferredSize().getWidth());
		            	dTypeTextLabel.setBounds(25+pIdLabelW+5+dComboBoxW+20, 24, dTypeLabelW, 14);
		            	JTextArea dTextArea = new JTextArea();
		                dTextArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
		                JScrollPane textAreaScroll = new JScrollPane();
		            	textAreaScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		            	textAreaScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		                dTextArea.setColumns(25);
		                dTextArea.setRows(2);
		                int dTextAreaW = (int)Math.ceil(dTextArea.getPreferredSize().getWidth());
		            	int dTextAreaH = (int)Math.ceil(dTextArea.getPreferredSize().getHeight());
		            	textAreaScroll.setBounds(25+pIdLabelW+5+dComboBoxW+20+dTypeLabelW+5, 24, dTextAreaW, dTextAreaH);
		            	textAreaScroll.setViewportView(dTextArea);
		            	idPanel.add(textAreaScroll);
		            }
		            idPanel.repaint();
		            idPanel.revalidate();
		      }
		});
		
		
		// The initial layout matches the index 0 branch of the listener.
		dTypeTextLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
		int dTypeLabelW = (int)Math.ceil(dTypeTextLabel.getPreferredSize().getWidth());
		dTypeTextLabel.setBounds(25+pIdLabelW+5+dComboBoxW+20, 24, dTypeLabelW, 14);
		idPanel.add(dTypeTextLabel);
		
		JTextField dTextField = new JTextField();
		dTextField.setColumns(20);
		int dTextFieldW = (int)Math.ceil(dTextField.getPreferredSize().getWidth());
		int dTextFieldH = (int)Math.ceil(dTextField.getPreferredSize().getHeight());
		dTextField.setBounds(25+pIdLabelW+5+dComboBoxW+20+dTypeLabelW+5, 24, dTextFieldW, dTextFieldH);
		idPanel.add(dTextField);
		 
		return idPanel;

	}
	
	/**
	 * Collects the shown policy panels in display order into CertificatePoliciesParam objects; an
	 * empty OID or qualifier value shows an error and returns with the dialog still open and rw
	 * unchanged.
	 */
	protected void okPressed() {
		ExtensionImpl extensionImpl = new ExtensionImpl(provider);
		List<CertificatePoliciesParam> certificatePoliciesParamList = new ArrayList<CertificatePoliciesParam>();
		
		// Children 0 and 1 are the spinner and its label, so policies start at index 2; hidden
		// slots are not children and so are skipped.
		for(int i=2; i<panel.getComponentCount(); i++) {
			JPanel pPanel = (JPanel)panel.getComponent(i);
			List<CertificatePoliciesParamDetail> certificatePoliciesParamDetailList = new ArrayList<CertificatePoliciesParamDetail>();
			// Child 2 of a policy panel is its OID field.
			String policyOid = ((JTextField)pPanel.getComponent(2)).getText();
			if(policyOid == null || policyOid.isEmpty()) {
				setMessage(ProgramSettings.getInstance().getDictionary("label.errorMessage.emptyField"));
				return;
			}
			if(pPanel.getComponentCount() > 4) {
				// Qualifier panels follow the five fixed children.
				for(int j=5; j<pPanel.getComponentCount(); j++) {
					JPanel dPanel = (JPanel)pPanel.getComponent(j);
					CertificatePoliciesParamDetailType detailType; 
					String detailValue;
					// Combo index 0 maps to CPS with a text field at child 4; otherwise child 4 is
					// a scroll pane holding the user notice text area.
					if(((JComboBox)dPanel.getComponent(2)).getSelectedIndex() == 0) {
						detailType = CertificatePoliciesParamDetailType.CPS;
						detailValue = ((JTextField)dPanel.getComponent(4)).getText();
					}else {
						detailType = CertificatePoliciesParamDetailType.UNOTICE;
						detailValue = ((JTextArea) ((JScrollPane)dPanel.getComponent(4)).getViewport().getView()).getText();
					}
					
					if(detailValue == null || detailValue.isEmpty()) {
						setMessage(ProgramSettings.getInstance().getDictionary("label.errorMessage.emptyField"));
						return;
					}
					certificatePoliciesParamDetailList.add(new CertificatePoliciesParamDetail(detailType, detailValue));
				}
				
			}
			certificatePoliciesParamList.add(new CertificatePoliciesParam(policyOid, certificatePoliciesParamDetailList));
		}
		// On success rw holds the encoded extension; an IOException is logged and replaced by the
		// common certificate policy error code, and the dialog closes in both cases.
		try{
            rw = new ResultWrapper();
            rw.setResult(extensionImpl.genCertificatePolicies(certificatePoliciesParamList));
        }catch(IOException ioe){
            Logger.getLogger(CertificatePolicyDialog.class.getName()).log(Level.SEVERE, null, ioe);
            rw = new ResultWrapper(AECodes.EXTENSIONS_CERTIFICATE_POLICY_COMMON.toString());
        }
		setVisible(false);
		this.dispose();
	}
    /**
     * Stores the cancel code in rw, in place of a result, before closing.
     */
    protected void canPressed() {
        rw = new ResultWrapper(AECodes.GENEXTENSION_CANCEL.toString());
        setVisible(false);
        this.dispose();
    }
}
