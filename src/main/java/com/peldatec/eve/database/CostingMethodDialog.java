/*
 * Shows a modal dialog where the user picks a country and an inventory costing method for the
 * company. The constructor builds the widgets, fills the country combo box and preselects the
 * country code stored in server properties. It then applies the country rule, which hides LIFO for
 * Australia and New Zealand and resets the choice to Average. OK needs a country, saves its code
 * back to server properties, clears the cancelled flag and closes; Cancel only closes. Callers
 * read isCancelled, getCostingMethod and getCountry after the modal call returns.
 */
package com.peldatec.eve.database;

import com.peldatec.util.ServerProperties;
import com.dortevia.gui.combobox.FBConstComboBox;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.CountryConst;
import com.dortevia.util.PropertyConst;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

public class CostingMethodDialog extends  JDialog
{
	/**
	 * Starts true, so closing by Cancel or the window frame reports a cancel; only a valid OK sets
	 * it false.
	 */
	private boolean cancelled = true;

	public CostingMethodDialog()
	{
		// APPLICATION_MODAL blocks the caller's setVisible(true) until closeDialog hides the
		// dialog, so results are read only after the user finishes.
		super(UtilGui.getActiveWindow(), Dialog.ModalityType.APPLICATION_MODAL);
		initComponents();
		// The list must be loaded before the stored country can be selected by id below.
		cboCountry.init(CountryConst.getCountryList());
		// Reads the saved country code, using "US" when the property is unset, and selects the
		// matching constant by its id.
		cboCountry.setSelectedID(CountryConst.getConstantByCode(ServerProperties.getProperty(PropertyConst.DB_COUNTRY, "US")).getId());
		// Pressing Enter anywhere in the dialog runs the OK handler and its country check.
		getRootPane().setDefaultButton(btnOk);
		// Called directly so LIFO visibility matches the preselected country, whether or not the
		// selection above fired the change listener.
		cboCountryStateChanged();
	}

	/**
	 * Checks the radio buttons in a fixed order and returns the name of the first selected
	 * method's constant; the button group allows at most one, and null comes back only if none is
	 * selected.
	 */
	public String getCostingMethod()
	{
		if (rbnAverage.isSelected()){
			return CostingMethodConst.CM_AVG.getName();
		}
		if(rbnStandard.isSelected()){
			return CostingMethodConst.CM_STANDARD.getName();
		}
		if(rbnFifo.isSelected()){
			return CostingMethodConst.CM_FIFO.getName();
		}
		if(rbnLifo.isSelected()){
			return CostingMethodConst.CM_LIFO.getName();
		}
		return null;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	private void btnOkActionPerformed()
	{
		// An id of zero or less is treated as no country chosen, so the dialog stays open and
		// focus returns to the combo box.
		if(cboCountry.getSelectedID() <= 0) {
			UtilGui.showErrorMessageDialog("Please select a country.", "Required Field");
			cboCountry.requestFocusInWindow();
			return;
		}

		// Saved before closing, so the next dialog opens with this country preselected.
		ServerProperties.setProperty(PropertyConst.DB_COUNTRY, cboCountry.getSelectedConst().getCode());
		cancelled = false;
		closeDialog();
	}

	/**
	 * Returns the combo box's current constant, whether the dialog was confirmed or cancelled.
	 */
	public CountryConst getCountry(){
		return cboCountry.getSelectedConst();
	}

	private void btnCancelActionPerformed()
	{
		closeDialog();
	}

	/**
	 * Hiding releases the modal wait in the caller, and dispose frees the window's native
	 * resources.
	 */
	private void closeDialog()
	{
		setVisible(false);
		dispose();
	}

	private void cboCountryStateChanged()
	{
		// False only for AU and NZ; for example, choosing NZ hides the LIFO button and choosing US
		// shows it again.
		boolean visible = cboCountry.getSelectedConst() != CountryConst.AU && cboCountry.getSelectedConst() != CountryConst.NZ;
		rbnLifo.setVisible(visible);
		// Resetting to Average keeps a hidden LIFO from staying selected, but it also drops the
		// user's choice on every country change.
		rbnAverage.setSelected(true);
	}


	// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
	private void initComponents()
	{
		JPanel dialogPane = new JPanel();
		JPanel pnlContent = new JPanel();
		label1 = new JLabel();
		lblCountry = new JLabel();
		cboCountry = new FBConstComboBox<>();
		JLabel lblStepInstructions=new JLabel();
		rbnAverage = new JRadioButton();
		rbnStandard = new JRadioButton();
		rbnFifo = new JRadioButton();
		rbnLifo = new JRadioButton();
		JPanel pnlButtons = new JPanel();
		btnOk = new JButton();
		JButton btnCancel = new JButton();

		//======== this ========
		setTitle("Settings");
		setName("this");
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		//======== dialogPane ========
		{
			dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
			dialogPane.setName("dialogPane");
			dialogPane.setLayout(new BorderLayout());

			//======== pnlContent ========
			{
				pnlContent.setName("pnlContent");
				// Two columns, where column 1 takes the extra width; rows 0 to 6 hold the warning,
				// the country row, the instructions and the four methods.
				pnlContent.setLayout(new GridBagLayout());
				((GridBagLayout)pnlContent.getLayout()).columnWidths = new int[] {0, 0, 0};
				((GridBagLayout)pnlContent.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0};
				((GridBagLayout)pnlContent.getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};
				((GridBagLayout)pnlContent.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4};

				//---- label1 ----
				label1.setText("<html><font color=red><b>This setting cannot be changed once this wizard is complete </b></html>");
				label1.setName("label1");
				pnlContent.add(label1, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 5, 0), 0, 0));

				//---- lblCountry ----
				lblCountry.setText("Country:");
				lblCountry.setName("lblCountry");
				pnlContent.add(lblCountry, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 5, 5), 0, 0));

				//---- cboCountry ----
				cboCountry.setName("cboCountry");
				// Each change of country re-runs the LIFO visibility rule and the reset to
				// Average.
				cboCountry.addChangeListener(e -> cboCountryStateChanged());
				pnlContent.add(cboCountry, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 5, 0), 0, 0));

				//---- lblStepInstructions ----
				lblStepInstructions.setText("Specify the costing method for your company:");
				lblStepInstructions.setFont(new Font("Dialog", Font.PLAIN, 12));
				lblStepInstructions.setName("lblStepInstructions");
				pnlContent.add(lblStepInstructions, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 5, 0), 0, 0));

				//---- rbnAverage ----
				rbnAverage.setText("<html><b>Average Costing</b>: The weighted average of current inventory will be used to debit the Cost of Goods Sold account.</html>");
				// Average is the default, which matches the reset done by cboCountryStateChanged.
				rbnAverage.setSelected(true);
				rbnAverage.setName("rbnAverage");
				pnlContent.add(rbnAverage, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(5, 5, 5, 0), 0, 0));

				//---- rbnStandard ----
				rbnStandard.setText("<html><b>Standard Costing</b>: The specified Standard Cost of a part will be used to debit the Cost of Goods Sold account.  Variances will be reflected in a Cost Variance account.</html>");
				rbnStandard.setName("rbnStandard");
				pnlContent.add(rbnStandard, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(5, 5, 5, 0), 0, 0));

				//---- rbnFifo ----
				rbnFifo.setText("<html><b>FIFO Costing</b>: First In, First Out: When goods are sold, the value of the oldest inventory will be used to debit the Cost of Goods Sold account.</html>");
				rbnFifo.setName("rbnFifo");
				pnlContent.add(rbnFifo, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(5, 5, 5, 0), 0, 0));

				//---- rbnLifo ----
				rbnLifo.setText("<html><b>LIFO Costing</b>: Last In, First Out: When goods are sold, the value of the newest inventory will be used to debit the Cost of Goods Sold account.</html>");
				rbnLifo.setName("rbnLifo");
				pnlContent.add(rbnLifo, new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(5, 5, 5, 0), 0, 0));
			}
			dialogPane.add(pnlContent, BorderLayout.CENTER);

			//======== pnlButtons ========
			{
				pnlButtons.setBorder(new EmptyBorder(12, 0, 0, 0));
				pnlButtons.setName("pnlButtons");
				pnlButtons.setLayout(new GridBagLayout());
				((GridBagLayout)pnlButtons.getLayout()).columnWidths = new int[] {0, 85, 80};
				((GridBagLayout)pnlButtons.getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0};

				//---- btnOk ----
				btnOk.setText("OK");
				btnOk.setName("btnOk");
				// The lambda routes clicks to the validating handler rather than closing directly.
				btnOk.addActionListener(e -> btnOkActionPerformed());
				pnlButtons.add(btnOk, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 5), 0, 0));

				//---- btnCancel ----
				btnCancel.setText("Cancel");
				btnCancel.setName("btnCancel");
				btnCancel.addActionListener(e -> btnCancelActionPerformed());
				pnlButtons.add(btnCancel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
			}
			dialogPane.add(pnlButtons, BorderLayout.SOUTH);
		}
		contentPane.add(dialogPane, BorderLayout.CENTER);
		// A fixed size, then centred on the owner window, which may be null if no window was
		// active.
		setSize(465, 450);
		setLocationRelativeTo(getOwner());

		//---- costingMethodGroup ----
		ButtonGroup costingMethodGroup = new ButtonGroup();
		// Grouping the four buttons lets only one be selected, which getCostingMethod relies on.
		costingMethodGroup.add( rbnAverage );
		costingMethodGroup.add( rbnStandard );
		costingMethodGroup.add( rbnFifo );
		costingMethodGroup.add( rbnLifo );
	}//GEN-END:initComponents

	// JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
	private JLabel label1;
	private JLabel lblCountry;
	private FBConstComboBox<CountryConst> cboCountry;
	private JRadioButton rbnAverage;
	private JRadioButton rbnStandard;
	private JRadioButton rbnFifo;
	private JRadioButton rbnLifo;
	private JButton btnOk;
	// JFormDesigner - End of variables declaration  //GEN-END:variables
}
