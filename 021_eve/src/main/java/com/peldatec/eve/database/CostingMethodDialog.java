/*
 * Shows a modal dialog that asks the user to choose one of four inventory costing methods and
 * reports the choice back to the caller. The constructor builds the form, makes OK the default
 * button and hides the LIFO option when the server's database country is AU. Because the dialog is
 * modal, the caller's setVisible(true) returns only after OK or Cancel closes it. The caller then
 * reads isCancelled() and, if it is false, getCostingMethod().
 */
package com.peldatec.eve.database;

import com.peldatec.util.ServerProperties;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.util.PropertyConst;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

public class CostingMethodDialog extends JDialog {

	/**
	 * Starts true, so any close other than OK (the Cancel button or the window's close box) reads
	 * as cancelled. Only btnOkActionPerformed sets it to false.
	 */
	private boolean cancelled = true;

	public CostingMethodDialog() {
		// The second argument makes the dialog modal, so showing it blocks the caller until
		// closeDialog hides it.
		super(UtilGui.getParentFrame(), true);
		initComponents();
		// Pressing Enter anywhere in the dialog fires OK.
		getRootPane().setDefaultButton(btnOk);
		// The LIFO button is still built and grouped but is not shown, so an AU user cannot pick
		// it. Average stays the default.
		if (isAU()) {
			rbnLifo.setVisible(false);
		}
	}

	/**
	 * Checks the buttons in a fixed order and returns the name of the matching constant. The
	 * ButtonGroup allows at most one selection, so the order only matters for readability. Returns
	 * null only if no button is selected, which the preselected Average button prevents in normal
	 * use.
	 */
	public String getCostingMethod() {

		if (rbnAverage.isSelected())
			return CostingMethodConst.CM_AVG.getName();
		if (rbnStandard.isSelected())
			return CostingMethodConst.CM_STANDARD.getName();
		if (rbnFifo.isSelected())
			return CostingMethodConst.CM_FIFO.getName();
		if (rbnLifo.isSelected())
			return CostingMethodConst.CM_LIFO.getName();

		return null;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Falls back to "US" when DB_COUNTRY is unset, so a missing property is treated as not AU. The
	 * comparison ignores case, so "au" also matches.
	 */
	private boolean isAU() {
		String country = ServerProperties.getProperty(PropertyConst.DB_COUNTRY, "US");
		return country.equalsIgnoreCase("AU");
	}

	/**
	 * The flag must be cleared before closing, because the caller resumes as soon as the dialog is
	 * hidden.
	 */
	private void btnOkActionPerformed() {
		cancelled = false;
		closeDialog();
	}

	private void btnCancelActionPerformed() {
		closeDialog();
	}

	/**
	 * Hiding the dialog releases the caller's blocked setVisible(true). Disposing it then frees
	 * the window's native resources.
	 */
	private void closeDialog() {
		setVisible(false);
		dispose();
	}

	/**
	 * Builds the component tree: an outer pane with a 12-pixel margin, a grid with the
	 * instructions in row 0 and the radio buttons in rows 1 to 4, and an OK/Cancel row along the
	 * bottom.
	 */
	private void initComponents() {
		JPanel dialogPane = new JPanel();
		JPanel pnlContent = new JPanel();
		JLabel lblStepInstructions = new JLabel();
		rbnAverage = new JRadioButton();
		rbnStandard = new JRadioButton();
		rbnFifo = new JRadioButton();
		rbnLifo = new JRadioButton();
		JPanel pnlButtons = new JPanel();
		btnOk = new JButton();
		JButton btnCancel = new JButton();

		// ======== this ========
		setTitle("Costing Method");
		setName("this");
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		// ======== dialogPane ========
		{
			dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
			dialogPane.setName("dialogPane");
			dialogPane.setLayout(new BorderLayout());

			// ======== pnlContent ========
			{
				pnlContent.setName("pnlContent");
				// The trailing row and column get a tiny weight while the others get 0.0. The
				// extra sixth row therefore soaks up spare height and keeps the options packed at
				// the top.
				pnlContent.setLayout(new GridBagLayout());
				((GridBagLayout) pnlContent.getLayout()).columnWidths = new int[] { 0, 0 };
				((GridBagLayout) pnlContent.getLayout()).rowHeights = new int[] { 0, 0, 0, 0, 0, 0 };
				((GridBagLayout) pnlContent.getLayout()).columnWeights = new double[] { 1.0, 1.0E-4 };
				((GridBagLayout) pnlContent.getLayout()).rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4 };

				// ---- lblStepInstructions ----
				lblStepInstructions.setText("<html><font face=Tahoma size=3><font color=red><b>This setting cannot be changed once this wizard is complete </b></font><br/><br/>Specify the costing method for your company:</font></html>");
				lblStepInstructions.setFont(new Font("Dialog", Font.PLAIN, 12));
				lblStepInstructions.setName("lblStepInstructions");
				pnlContent.add(lblStepInstructions, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

				// ---- rbnAverage ----
				rbnAverage.setText("<html><b>Average Costing</b>: The weighted average of current inventory will be used to debit the Cost of Goods Sold account.</html>");
				// Preselecting Average means the dialog always opens with a valid choice.
				rbnAverage.setSelected(true);
				rbnAverage.setName("rbnAverage");
				pnlContent.add(rbnAverage, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));

				// ---- rbnStandard ----
				rbnStandard.setText(
						"<html><b>Standard Costing</b>: The specified Standard Cost of a part will be used to debit the Cost of Goods Sold account.  Variances will be reflected in a Cost Variance account.</html>");
				rbnStandard.setName("rbnStandard");
				pnlContent.add(rbnStandard, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));

				// ---- rbnFifo ----
				rbnFifo.setText(
						"<html><b>FIFO Costing</b>: First In, First Out: When goods are sold, the value of the oldest inventory will be used to debit the Cost of Goods Sold account.</html>");
				rbnFifo.setName("rbnFifo");
				pnlContent.add(rbnFifo, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));

				// ---- rbnLifo ----
				rbnLifo.setText(
						"<html><b>LIFO Costing</b>: Last In, First Out: When goods are sold, the value of the newest inventory will be used to debit the Cost of Goods Sold account.</html>");
				rbnLifo.setName("rbnLifo");
				// The last option has no bottom inset because the button panel's own 12-pixel top
				// border supplies the gap.
				pnlContent.add(rbnLifo, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
			}
			dialogPane.add(pnlContent, BorderLayout.CENTER);

			// ======== pnlButtons ========
			{
				pnlButtons.setBorder(new EmptyBorder(12, 0, 0, 0));
				pnlButtons.setName("pnlButtons");
				// Column 0 has weight 1.0 and no minimum width, so it takes all spare width and
				// pushes OK (at least 85 wide) and Cancel (at least 80 wide) to the right edge.
				pnlButtons.setLayout(new GridBagLayout());
				((GridBagLayout) pnlButtons.getLayout()).columnWidths = new int[] { 0, 85, 80 };
				((GridBagLayout) pnlButtons.getLayout()).columnWeights = new double[] { 1.0, 0.0, 0.0 };

				// ---- btnOk ----
				btnOk.setText("OK");
				btnOk.setName("btnOk");
				btnOk.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						btnOkActionPerformed();
					}
				});
				pnlButtons.add(btnOk, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

				// ---- btnCancel ----
				btnCancel.setText("Cancel");
				btnCancel.setName("btnCancel");
				btnCancel.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						btnCancelActionPerformed();
					}
				});
				pnlButtons.add(btnCancel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			}
			dialogPane.add(pnlButtons, BorderLayout.SOUTH);
		}
		contentPane.add(dialogPane, BorderLayout.CENTER);
		// The size is set before setLocationRelativeTo so that centering on the owner uses the
		// final dimensions.
		setSize(465, 450);
		setLocationRelativeTo(getOwner());

		// ---- buttonGroup1 ----
		ButtonGroup buttonGroup1 = new ButtonGroup();
		buttonGroup1.add(rbnAverage);
		buttonGroup1.add(rbnStandard);
		buttonGroup1.add(rbnFifo);
		buttonGroup1.add(rbnLifo);
	}

	/**
	 * These are assigned in initComponents, which the constructor calls before anything reads
	 * them.
	 */
	private JRadioButton rbnAverage;
	private JRadioButton rbnStandard;
	private JRadioButton rbnFifo;
	private JRadioButton rbnLifo;
	private JButton btnOk;
}
