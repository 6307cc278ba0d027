/*
 * A modal dialog for activating a license by hand. It shows the registered name, the license key
 * and a validation code taken from that key, and asks the user for an activation key. The
 * constructor builds the widgets, switches to the key-entry view and fills the fields from server
 * properties. A caller may then call init to replace the name and key. On Activate the key is
 * normalised, saved to server properties and checked with DeAct; on success the dialog swaps to a
 * completion view that has only a Done button.
 */
package com.peldatec.eve.dialogs;

import com.peldatec.util.ServerProperties;
import com.peldatec.util.Util;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.k.CeVal;
import com.dortevia.k.DeAct;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class DlgActivation extends JDialog
{
	/**
	 * These start as empty strings, not null. loadData treats empty as unset and falls back to
	 * server properties, so values given through init or the setters are kept.
	 */
	private String companyName = "";
	private String licenseKey = "";
	/**
	 * This stays empty until Activate passes the non-empty check. It is not cleared by Cancel or
	 * by a failed check.
	 */
	private String activationKey="";

	/** Creates new form DlgActivation */
	public DlgActivation()
	{
		super(UtilGui.getActiveWindow());
		initComponents();
		// Start in the key-entry view. Its false branch already runs loadData, so the fields are
		// filled before the dialog is first shown.
		activationDone(false);
		loadData();
		Rectangle screenSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration().getBounds();
		final int dlgWidth = 500;
		final int dlgHeight = 375;
		// Centre a fixed 500x375 box on the default screen. For example, a 1920x1080 screen gives
		// x=(1920-500)/2=710 and y=(1080-375)/2=352, because integer division drops the half.
		final int x = (screenSize.width - dlgWidth) / 2;
		final int y = (screenSize.height - dlgHeight) / 2;
		this.setBounds(x, y, dlgWidth, dlgHeight);
		// This re-centres over the parent frame. Swing centres on the screen instead when that
		// frame is null or not showing, so only the size set above is sure to remain.
		this.setLocationRelativeTo(UtilGui.getParentFrame());
		this.requestFocus();
	}

	/**
	 * The fixed preferred size matches the bounds set in the constructor, so pack() in
	 * initComponents yields 500x375 whatever the content needs.
	 */
	public Dimension getPreferredSize(){ return new Dimension(500,375);}

	public void setLicenseKey(String licenseKey)
	{
		this.licenseKey = licenseKey;
	}

	public void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}

	/**
	 * Replaces the name and key that loadData read from properties, then refreshes all three
	 * read-only fields. This also re-derives the validation code from the new key. The current
	 * view is not switched.
	 */
	public void init(String companyName, String licenseKey)
	{
		setCompanyName(companyName);
		setLicenseKey(licenseKey);
		loadGuiData();
	}

	
	/**
	 * Holds the trimmed, upper-cased key from the latest Activate attempt, even when DeAct
	 * rejected it. It stays empty if Activate was never pressed with a non-empty field.
	 */
	public String getActivationKey() {
		return activationKey;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents()
	{//GEN-BEGIN:initComponents
		pnlMain = new javax.swing.JPanel();
		txtActivationInfo = new javax.swing.JTextArea();
		txtActivationComplete = new javax.swing.JTextArea();
		pnlByPhoneInfo = new javax.swing.JPanel();
		lblRegisterName = new javax.swing.JLabel();
		txtRegisterName = new javax.swing.JTextField();
		lblLicenseKey = new javax.swing.JLabel();
		txtLicenseKey = new javax.swing.JTextField();
		lblValidationCode = new javax.swing.JLabel();
		txtValidationCode = new javax.swing.JTextField();
		lblActivationKey = new javax.swing.JLabel();
		txtActivationKey = new javax.swing.JTextField();
		pnlByPhoneInfoSpacer = new javax.swing.JPanel();
		pnlMainSpacer = new javax.swing.JPanel();
		pnlButtons = new javax.swing.JPanel();
		btnDone = new javax.swing.JButton();
		btnActivate = new javax.swing.JButton();
		btnCancel = new javax.swing.JButton();
		lblBackground = new javax.swing.JLabel();

		setTitle("Activate Fishbowl Inventory");
		setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
		setName("DlgActivation");
		setResizable(false);
		// Application-modal, so a caller's setVisible(true) blocks until closeDialog hides the
		// dialog.
		setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
		// The window close button is routed through closeDialog, which only hides the dialog. The
		// instance and its activationKey stay readable afterwards.
		addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(java.awt.event.WindowEvent evt)
			{
				closeDialog();
			}
		});
		Container contentPane = getContentPane();
		contentPane.setLayout(new java.awt.GridBagLayout());

		pnlMain.setName("pnlMain");
		pnlMain.setOpaque(false);
		pnlMain.setLayout(new java.awt.GridBagLayout());

		txtActivationInfo.setEditable(false);
		txtActivationInfo.setLineWrap(true);
		txtActivationInfo.
				setText("Fishbowl was unable to automatically activate. Please call Fishbowl Support to complete the activation process.\n\nPhone: 1-800-555-0100 ext. 3");
		txtActivationInfo.setWrapStyleWord(true);
		txtActivationInfo.setName("txtActivationInfo");
		txtActivationInfo.setOpaque(false);
		pnlMain.add(txtActivationInfo, new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new java.awt.Insets(12, 6, 0, 6), 0, 0));

		txtActivationComplete.setEditable(false);
		txtActivationComplete.setFont(new java.awt.Font("Arial", 1, 14));
		txtActivationComplete.setForeground(new java.awt.Color(0, 51, 102));
		txtActivationComplete.setLineWrap(true);
		txtActivationComplete.setText("Congratulations!\nActivation of Fishbowl Inventory Complete.");
		txtActivationComplete.setWrapStyleWord(true);
		txtActivationComplete.setName("txtActivationComplete");
		txtActivationComplete.setOpaque(false);
		// Shares grid cell (0,0) with txtActivationInfo. activationDone keeps only one of the two
		// visible, and GridBagLayout skips invisible components, so they never overlap on screen.
		pnlMain.add(txtActivationComplete, new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new java.awt.Insets(25, 15, 0, 15), 0, 0));

		pnlByPhoneInfo.setOpaque(false);
		pnlByPhoneInfo.setName("pnlByPhoneInfo");
		pnlByPhoneInfo.setLayout(new java.awt.GridBagLayout());

		lblRegisterName.setFont(new java.awt.Font("Tahoma", 1, 11));
		lblRegisterName.setText("Name:");
		lblRegisterName.setToolTipText("");
		lblRegisterName.setName("lblRegisterName");
		pnlByPhoneInfo.add(lblRegisterName, new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 5, 5), 0, 0));

		txtRegisterName.setEditable(false);
		txtRegisterName.setMinimumSize(new java.awt.Dimension(275, 21));
		txtRegisterName.setName("ActivateRegisterName");
		txtRegisterName.setPreferredSize(new java.awt.Dimension(275, 21));
		pnlByPhoneInfo.add(txtRegisterName, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 5, 5), 0, 0));

		lblLicenseKey.setFont(new java.awt.Font("Tahoma", 1, 11));
		lblLicenseKey.setText("License Key:");
		lblLicenseKey.setToolTipText("");
		lblLicenseKey.setName("lblActivationKey");
		pnlByPhoneInfo.add(lblLicenseKey, new java.awt.GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 5, 5), 0, 0));

		txtLicenseKey.setEditable(false);
		txtLicenseKey.setMinimumSize(new java.awt.Dimension(275, 21));
		txtLicenseKey.setName("ActivateLicenseKey");
		txtLicenseKey.setPreferredSize(new java.awt.Dimension(275, 21));
		pnlByPhoneInfo.add(txtLicenseKey, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 5, 5), 0, 0));

		lblValidationCode.setFont(new java.awt.Font("Tahoma", 1, 11));
		lblValidationCode.setText("Validation Code:");
		lblValidationCode.setToolTipText("");
		lblValidationCode.setName("lblValidationCode");
		pnlByPhoneInfo.add(lblValidationCode, new java.awt.GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 5, 5), 0, 0));

		txtValidationCode.setEditable(false);
		txtValidationCode.setMinimumSize(new java.awt.Dimension(275, 21));
		txtValidationCode.setName("ActivateValidationCode");
		txtValidationCode.setPreferredSize(new java.awt.Dimension(275, 21));
		pnlByPhoneInfo.add(txtValidationCode, new java.awt.GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 5, 5), 0, 0));

		lblActivationKey.setFont(new java.awt.Font("Tahoma", 1, 11));
		lblActivationKey.setText("Activation Key:");
		lblActivationKey.setToolTipText("");
		lblActivationKey.setName("lblActivationKey");
		pnlByPhoneInfo.add(lblActivationKey, new java.awt.GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 5, 5), 0, 0));

		// This is the only text field left editable; the other three are filled by loadGuiData.
		txtActivationKey.setMinimumSize(new java.awt.Dimension(275, 21));
		txtActivationKey.setName("ActivateActivationKey");
		txtActivationKey.setPreferredSize(new java.awt.Dimension(275, 21));
		pnlByPhoneInfo.add(txtActivationKey, new java.awt.GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 5, 5), 0, 0));

		pnlByPhoneInfoSpacer.setName("pnlByPhoneInfoSpacer");
		pnlByPhoneInfoSpacer.setOpaque(false);
		pnlByPhoneInfoSpacer.setLayout(new java.awt.GridBagLayout());
		// A weighted spacer in the last row, spanning both columns, takes up leftover space so the
		// four label/field rows stay packed at the top.
		pnlByPhoneInfo.add(pnlByPhoneInfoSpacer, new java.awt.GridBagConstraints(0, 4, 2, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));

		pnlMain.add(pnlByPhoneInfo, new java.awt.GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new java.awt.Insets(20, 6, 0, 0), 0, 0));

		pnlMainSpacer.setName("pnlMainSpacer");
		pnlMainSpacer.setOpaque(false);
		pnlMainSpacer.setLayout(new java.awt.GridBagLayout());
		// This spacer does the same for pnlMain, keeping the message and the key fields at the top
		// of the dialog.
		pnlMain.add(pnlMainSpacer, new java.awt.GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));

		contentPane.add(pnlMain, new java.awt.GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));

		pnlButtons.setOpaque(false);
		pnlButtons.setName("pnlButtons");
		pnlButtons.setLayout(new java.awt.FlowLayout(FlowLayout.RIGHT, 10, 5));

		btnDone.setText("Done");
		btnDone.setName("ActivateDonebtn");
		btnDone.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				btnDoneActionPerformed();
			}
		});
		pnlButtons.add(btnDone);

		btnActivate.setText("Activate");
		btnActivate.setName("ActivateActivatebtn");
		btnActivate.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				btnActivateActionPerformed();
			}
		});
		pnlButtons.add(btnActivate);

		btnCancel.setText("Cancel");
		btnCancel.setName("ActivateCancelbtn");
		btnCancel.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				btnCancelActionPerformed();
			}
		});
		pnlButtons.add(btnCancel);

		contentPane.add(pnlButtons, new java.awt.GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));

		lblBackground.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peldatec/eve/dialogs/images/Activate.png"))); // NOI18N
		lblBackground.setBorder(new javax.swing.border.EtchedBorder());
		lblBackground.setName("lblBackground");
		// Added last, so Swing paints it beneath pnlMain and pnlButtons. Those panels are
		// non-opaque, so the image shows through them across both content rows. The image must be
		// on the classpath at this path.
		contentPane.add(lblBackground, new java.awt.GridBagConstraints(0, 0, 1, 2, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));

		pack();
		setLocationRelativeTo(getOwner());
	}

	private void btnDoneActionPerformed()
	{
		closeDialog();
	}

	private void closeDialog()
	{
		this.setVisible(false);
	}

	/**
	 * Behaves exactly like Done: it only hides the dialog and leaves activationKey as it is.
	 */
	private void btnCancelActionPerformed()
	{
		closeDialog();
	}

	private void btnActivateActionPerformed()
	{
		// An empty field is rejected and focus goes back to it, leaving activationKey at its
		// previous value.
		if(Util.isEmpty(txtActivationKey.getText())){
			reportError("Activation key is required.");
			txtActivationKey.requestFocusInWindow();
			return;
		}
		// For example, " ab12-cd " becomes "AB12-CD". Locale.US keeps case mapping the same under
		// every default locale; a Turkish locale would otherwise map 'i' to a dotted capital I.
		activationKey=txtActivationKey.getText().trim().toUpperCase(Locale.US);

		// The key is written to server properties before it is checked, so a rejected key is
		// stored as well.
		ServerProperties.setProperty(PropertyConst.ACTIVATION_KEY,activationKey);
		ServerProperties.saveProperties();


		// The license key is read back from its read-only field, which loadGuiData filled. It
		// therefore matches the key the displayed validation code was derived from.
		licenseKey=txtLicenseKey.getText();

		try
		{
			// A NumberFormatException from DeAct is treated the same as isValid() returning false.
			// Both paths report the error and return, leaving the entry view open for another try.
			DeAct deAct = new DeAct(activationKey, licenseKey);
			if(!deAct.isValid())
			{
				reportError("Unable to activate license key.");
				return;
			}
		}
		catch(NumberFormatException e)
		{
			reportError("Unable to activate license key.");
			return;
		}

		if(activationKey!=null){
			activationDone(true);
		}

	}

	/**
	 * With no display available, the message goes to the log at info level instead of a dialog.
	 */
	private void reportError(String error){
		if(!(GraphicsEnvironment.isHeadless()))
		{
			UtilGui.showMessageDialog(error, "Activation Error", JOptionPane.WARNING_MESSAGE);
		}
		else
		{
			FBLogger.info(error);
		}
	}

	/**
	 * true hides the entry widgets and shows the completion text, with Done as the default button
	 * so Enter presses it. false restores the entry view with Activate as the default and reloads
	 * data.
	 */
	private void activationDone(boolean value)
	{
		if(value)
		{
			// done with activation
			txtActivationInfo.setVisible(false);
			pnlByPhoneInfo.setVisible(false);
			btnActivate.setVisible(false);
			btnCancel.setVisible(false);
			txtActivationComplete.setVisible(true);
			btnDone.setVisible(true);
			getRootPane().setDefaultButton(btnDone);
			btnDone.requestFocus();
		}
		else
		{
			// not done enter keys
			txtActivationInfo.setVisible(true);
			// pnlByPhoneInfo is made visible inside loadData, not here, so this branch depends on
			// that call.
			loadData();
			btnActivate.setVisible(true);
			btnCancel.setVisible(true);
			txtActivationComplete.setVisible(false);
			btnDone.setVisible(false);
			getRootPane().setDefaultButton(btnActivate);
		}
	}

	/**
	 * Only fields that are null or empty are filled from server properties. For example,
	 * companyName "" takes the REGISTER_NAME property, while a licenseKey already set through init
	 * is kept.
	 */
	private void loadData()
	{
		if(companyName == null || companyName.length() < 1)
		{
			companyName = ServerProperties.getProperty(PropertyConst.REGISTER_NAME);
		}
		if(licenseKey == null || licenseKey.length() < 1)
		{
			licenseKey = ServerProperties.getProperty(PropertyConst.LICENSE_KEY);
		}
		loadGuiData();
		pnlByPhoneInfo.setVisible(true);
	}

	/**
	 * The validation code is recomputed from licenseKey on every call, so the shown code always
	 * follows the shown license key.
	 */
	private void loadGuiData()
	{
		CeVal ceVal = new CeVal(licenseKey);
		String validationCode = ceVal.getValidaiton();
		txtRegisterName.setText(companyName);
		txtLicenseKey.setText(licenseKey);
		txtValidationCode.setText(validationCode);
	}


	// Variables declaration//GEN-BEGIN:variables
	private javax.swing.JButton btnActivate;
	private javax.swing.JButton btnCancel;
	private javax.swing.JButton btnDone;
	private javax.swing.JLabel lblActivationKey;
	private javax.swing.JLabel lblBackground;
	private javax.swing.JLabel lblLicenseKey;
	private javax.swing.JLabel lblRegisterName;
	private javax.swing.JLabel lblValidationCode;
	private javax.swing.JPanel pnlButtons;
	private javax.swing.JPanel pnlByPhoneInfo;
	private javax.swing.JPanel pnlByPhoneInfoSpacer;
	private javax.swing.JPanel pnlMain;
	private javax.swing.JPanel pnlMainSpacer;
	private javax.swing.JTextArea txtActivationComplete;
	private javax.swing.JTextArea txtActivationInfo;
	private javax.swing.JTextField txtActivationKey;
	private javax.swing.JTextField txtLicenseKey;
	private javax.swing.JTextField txtRegisterName;
	private javax.swing.JTextField txtValidationCode;
	// End of variables declaration//GEN-END:variables

}
