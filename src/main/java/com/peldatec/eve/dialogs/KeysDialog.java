/*
 * A modal dialog that asks the user to correct license key information through a KeysPanel, with a
 * caller-supplied message above it. OK validates the panel. On success it sets keys to
 * Keys.getServerInstance() and disposes the dialog; on FbiException it shows the error and stays
 * open. Cancel sets keys to null and disposes. After the blocking setVisible(true) returns,
 * getKeys tells the caller which path was taken.
 */
package com.peldatec.eve.dialogs;

import com.peldatec.client.common.Keys;
import com.peldatec.eve.panels.KeysPanel;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.util.FbiException;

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
import javax.swing.border.EmptyBorder;

public class KeysDialog extends JDialog
{
	private Keys keys;
	private JLabel lblMessage;
	private KeysPanel pnlKeys;

	/**
	 * This constructor leaves keys null and the message label at its placeholder text.
	 */
	public KeysDialog()
	{
		super(UtilGui.getActiveWindow());
		initComponents();
	}

	public KeysDialog(Keys _keys,String title, String message)
	{
		super(UtilGui.getParentFrame(), title);
		this.keys = _keys;
		initComponents();
		// The fixed request is appended before newlines are converted. For example,
		// "Expired.\nRenew." becomes "Expired.<br/>Renew. Please update your license key
		// information.", with the space coming from the appended text.
		message += " Please update your license key information.";
		lblMessage.setText(message.replaceAll("\n", "<br/>"));
	}

	/**
	 * Returns the Keys passed to the constructor until OK succeeds (then the server instance) or
	 * Cancel is pressed (then null).
	 */
	public Keys getKeys()
	{
		return keys;
	}

	private void btnOkActionPerformed()
	{
		try
		{
			// This check decides whether OK can close the dialog. On failure the exception message
			// is shown and keys is left unchanged.
			pnlKeys.validateKeys();
		}
		catch(FbiException e)
		{
			UtilGui.showMessageDialog(e.getMessage(), "License Key Error", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The result comes from Keys.getServerInstance(), not from the panel or from the Keys
		// given to the constructor.
		keys = Keys.getServerInstance();
		closeDialog();
	}

	private void btnCancelActionPerformed()
	{
		keys = null;
		closeDialog();
	}

	private void closeDialog()
	{
		this.setVisible(false);
		this.dispose();
	}

	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents()
	{
		JPanel pnlDialog = new JPanel();
		JPanel pnlContent = new JPanel();
		lblMessage = new JLabel();
		pnlKeys = new KeysPanel();
		JPanel pnlButtons = new JPanel();
		JPanel hSpacer1 = new JPanel(null);
		JButton btnOk = new JButton();
		JButton btnCancel = new JButton();

		//======== this ========
		setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
		// The window close button does nothing, so OK and Cancel are the only ways to close. keys
		// therefore ends up as either the server instance or null.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setName("this");
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		//======== pnlDialog ========
		{
			pnlDialog.setBorder(new EmptyBorder(12, 12, 12, 12));
			pnlDialog.setName("pnlDialog");
			pnlDialog.setLayout(new BorderLayout());

			//======== pnlContent ========
			{
				pnlContent.setName("pnlContent");
				pnlContent.setLayout(new GridBagLayout());
				((GridBagLayout) pnlContent.getLayout()).columnWidths = new int[] { 0, 0 };
				((GridBagLayout) pnlContent.getLayout()).rowHeights = new int[] { 0, 0, 0 };
				((GridBagLayout) pnlContent.getLayout()).columnWeights = new double[] { 1.0, 1.0E-4 };
				((GridBagLayout) pnlContent.getLayout()).rowWeights = new double[] { 0.0, 0.0, 1.0E-4 };

				//---- lblMessage ----
				lblMessage.setText("text");
				lblMessage.setName("lblMessage");
				pnlContent.add(lblMessage, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 5, 0), 0, 0));

				//---- pnlKeys ----
				pnlKeys.setName("pnlKeys");
				pnlContent.add(pnlKeys, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
			}
			pnlDialog.add(pnlContent, BorderLayout.CENTER);

			//======== pnlButtons ========
			{
				pnlButtons.setBorder(new EmptyBorder(12, 0, 0, 0));
				pnlButtons.setName("pnlButtons");
				pnlButtons.setLayout(new GridBagLayout());
				((GridBagLayout) pnlButtons.getLayout()).columnWidths = new int[] { 0, 85, 80 };
				((GridBagLayout) pnlButtons.getLayout()).columnWeights = new double[] { 1.0, 0.0, 0.0 };

				//---- hSpacer1 ----
				hSpacer1.setName("hSpacer1");
				pnlButtons.add(hSpacer1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 5), 0, 0));

				//---- btnOk ----
				btnOk.setText("OK");
				btnOk.setName("btnOk");
				btnOk.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						btnOkActionPerformed();
					}
				});
				pnlButtons.add(btnOk, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 5), 0, 0));

				//---- btnCancel ----
				btnCancel.setText("Cancel");
				btnCancel.setName("btnCancel");
				btnCancel.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						btnCancelActionPerformed();
					}
				});
				pnlButtons.add(btnCancel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
			}
			pnlDialog.add(pnlButtons, BorderLayout.SOUTH);
		}
		contentPane.add(pnlDialog, BorderLayout.CENTER);

		// A fixed size is used rather than pack(), so a long message is laid out within 500x215.
		setSize(500, 215);
		setLocationRelativeTo(getOwner());
	}// </editor-fold>//GEN-END:initComponents
}
