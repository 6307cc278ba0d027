/*
 * Shows a modal dialog that asks the user for a free-text reason and hands that text back to the
 * caller. The constructor builds the components, then shows the dialog and returns only once the
 * dialog has been closed. OK only closes the dialog when the text area holds something, and in
 * that case it stores the text for getMessage. Cancel closes it without storing anything.
 */
package com.peldatec.eve.dialogs;

import com.peldatec.util.Util;
import com.dortevia.gui.textfield.FBTextArea;
import com.dortevia.gui.util.UtilGui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class UploadReasonDialog extends JDialog {

	/**
	 * Stays null unless OK accepted a non-empty reason, so a null result from getMessage means the
	 * user cancelled.
	 */
	private String message;

	public UploadReasonDialog() {
		super(UtilGui.getActiveWindow());
		initComponents();
		// Because initComponents made the dialog modal, this call blocks until closeDialog hides
		// it, so callers can read getMessage right after construction.
		setVisible(true);
	}

	public String getMessage() {
		return this.message;
	}

	private void btnOkActionPerformed() {
		// When Util.isEmpty rejects the text, the dialog stays open with an error and message
		// keeps its previous value.
		if (Util.isEmpty(txtReason.getText())) {
			UtilGui.showMessageDialog("You must enter a reason to upload file to Fishbowl.", "Upload Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		message = txtReason.getText();
		closeDialog();
	}

	private void btnCancelActionPerformed() {
		closeDialog();
	}

	private void closeDialog() {
		// Hiding ends the modal block in the constructor, and dispose then frees the window's
		// resources.
		setVisible(false);
		dispose();
	}

	private void initComponents() {
		JPanel dialogPane = new JPanel();
		JPanel pnlContent = new JPanel();
		JLabel lblReason = new JLabel();
		JScrollPane scrPane = new JScrollPane();
		txtReason = new FBTextArea();
		JPanel pnlButtons = new JPanel();
		JPanel hSpacer1 = new JPanel(null);
		JButton btnOk = new JButton();
		JButton btnCancel = new JButton();

		setTitle("Reasoning");
		setModal(true);
		// The window's close button does nothing, so OK and Cancel are the only ways out.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setName("this");
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
		dialogPane.setName("dialogPane");
		dialogPane.setLayout(new BorderLayout());

		pnlContent.setName("pnlContent");
		pnlContent.setLayout(new BorderLayout());

		lblReason.setText("Please provide an explanation regarding your server log information and database.");
		lblReason.setName("lblReason");
		pnlContent.add(lblReason, BorderLayout.NORTH);

		scrPane.setName("scrPane");

		txtReason.setName("txtReason");
		scrPane.setViewportView(txtReason);
		pnlContent.add(scrPane, BorderLayout.CENTER);
		dialogPane.add(pnlContent, BorderLayout.CENTER);

		pnlButtons.setBorder(new EmptyBorder(12, 0, 0, 0));
		pnlButtons.setName("pnlButtons");
		pnlButtons.setLayout(new GridBagLayout());
		((GridBagLayout) pnlButtons.getLayout()).columnWidths = new int[] { 0, 85, 80 };
		((GridBagLayout) pnlButtons.getLayout()).columnWeights = new double[] { 1.0, 0.0, 0.0 };

		hSpacer1.setName("hSpacer1");
		pnlButtons.add(hSpacer1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 5), 0, 0));

		btnOk.setText("OK");
		btnOk.setName("btnOk");
		btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				btnOkActionPerformed();
			}
		});
		pnlButtons.add(btnOk, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

		btnCancel.setText("Cancel");
		btnCancel.setName("btnCancel");
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				btnCancelActionPerformed();
			}
		});
		pnlButtons.add(btnCancel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		dialogPane.add(pnlButtons, BorderLayout.SOUTH);
		contentPane.add(dialogPane, BorderLayout.CENTER);
		setSize(525, 305);
		// Runs after setSize so the final size is known when the dialog is centred over its owner.
		setLocationRelativeTo(getOwner());
	}

	/**
	 * Created in initComponents and read by the OK handler.
	 */
	private FBTextArea txtReason;
}
