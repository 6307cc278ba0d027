/*
 * Builds a fixed form once in the constructor and records the user's answer in two flags that the
 * caller reads after the modal dialog returns. OK sets cancelled to false and codeValid to the
 * decoder's verdict on the upper-cased code. Cancel sets cancelled to true and codeValid to false.
 * For a trial, the license key, the code field and the OK button are hidden and no default button
 * is set. Only Close remains, so the outcome is always cancelled.
 */
package com.peldatec.eve.dialogs;

import com.dortevia.k.DeAct;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * <p>
 * Shown when the support contract (or a trial) does not allow the company database to be updated.
 * It tells why, and a licensed installation may enter an upgrade code that allows the update
 * anyway. The dialog is modal; afterwards {@link #isCodeValid()} tells whether an accepted code
 * was entered and {@link #isCancelled()} whether the user gave up without entering one.
 * </p>
 * <p>
 * An upgrade code is checked against the license key by the activation key decoder, the way
 * activation keys are checked; a trial has no license to check a code against, so it gets no code
 * entry.
 * </p>
 */
public class ExpiredDialog extends JDialog
{
   /** Texts are shown as HTML of a fixed width, so long messages wrap. */
   private static final String HTML_START = "<html><body style='width: 320px'>";
   private static final String HTML_END = "</body></html>";

   /**
    * Needed to check a code; when it is null, no code is ever accepted.
    */
   private final String licenseKey;
   private final boolean trial;

   /**
    * Both flags keep their last value after the dialog is disposed, which is when the caller reads
    * them.
    */
   private boolean codeValid;
   /**
    * Only OK sets this to false; every other way out leaves it true.
    */
   private boolean cancelled = true;

   private JLabel lblMessage;
   private JTextField txtLicenseKey;
   private JTextField txtCode;

   /**
    * @param licenseKey the license key of the server
    * @param title      the title of the dialog
    * @param message    why the database may not be updated
    * @param isTrial    true for a trial installation, which cannot enter an upgrade code
    */
   public ExpiredDialog(String licenseKey, String title, String message, boolean isTrial)
   {
      // No owner, and modal for the whole application, so every window of the server is blocked
      // until the dialog closes.
      super(null, title, Dialog.ModalityType.APPLICATION_MODAL);
      this.licenseKey = licenseKey;
      this.trial = isTrial;
      initComponents();

      // The texts are set after the components exist and before pack(), so the packed size fits
      // the wrapped message.
      lblMessage.setText(HTML_START + message + HTML_END);
      txtLicenseKey.setText(licenseKey);
      pack();
      // Centred on the screen, as the dialog has no owner.
      setLocationRelativeTo(null);
   }

   /**
    * @return true only when an upgrade code was entered and the decoder accepted it
    */
   public boolean isCodeValid()
   {
      return codeValid;
   }

   /**
    * @return true when the dialog was closed without entering a code
    */
   public boolean isCancelled()
   {
      return cancelled;
   }

   private void btnOkActionPerformed()
   {
      // Locale.US keeps the upper-casing independent of the default locale, where letters such as
      // 'i' can map differently. " ab12 " becomes "AB12".
      String code = txtCode.getText().trim().toUpperCase(Locale.US);
      // Pressing OK is never a cancel, even with an empty or rejected code.
      cancelled = false;
      codeValid = false;
      // An empty code, or no license key to check it against, leaves codeValid false without
      // calling the decoder.
      if (!code.isEmpty() && licenseKey != null)
      {
         try
         {
            // Only NumberFormatException is caught; any other exception from the decoder skips
            // closeDialog and leaves the dialog open.
            codeValid = new DeAct(code, licenseKey).isValid();
         }
         catch (NumberFormatException e)
         {
            // A code the decoder cannot read is not valid.
            codeValid = false;
         }
      }
      closeDialog();
   }

   private void btnCancelActionPerformed()
   {
      cancelled = true;
      codeValid = false;
      closeDialog();
   }

   private void closeDialog()
   {
      // Hiding returns control to the caller waiting in setVisible(true); dispose() then frees the
      // window, while the fields stay readable.
      setVisible(false);
      dispose();
   }

   private void initComponents()
   {
      JPanel pnlContent = new JPanel();
      lblMessage = new JLabel();
      JLabel lblInfo = new JLabel();
      JLabel lblLicenseKey = new JLabel();
      txtLicenseKey = new JTextField();
      JLabel lblCode = new JLabel();
      txtCode = new JTextField();
      JPanel pnlButtons = new JPanel();
      JButton btnOk = new JButton();
      JButton btnCancel = new JButton();

      setName("ExpiredDialog");
      setResizable(false);
      // Closing the window counts as Cancel: cancelled stays true.
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      Container contentPane = getContentPane();
      contentPane.setLayout(new BorderLayout());

      //======== pnlContent ========
      {
         pnlContent.setBorder(new EmptyBorder(12, 12, 6, 12));
         pnlContent.setName("pnlContent");
         pnlContent.setLayout(new GridBagLayout());
         ((GridBagLayout) pnlContent.getLayout()).columnWeights = new double[] {0.0, 1.0};

         //---- lblMessage ----
         lblMessage.setName("lblMessage");
         // Spans both columns so the message wraps across the whole width.
         pnlContent.add(lblMessage, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
               new Insets(0, 0, 10, 0), 0, 0));

         //---- lblInfo ----
         if (trial)
         {
            lblInfo.setText(HTML_START + "The database cannot be updated with a trial license." + HTML_END);
         }
         else
         {
            lblInfo.setText(HTML_START + "To update the database, contact support with your license key for an upgrade "
                  + "code and enter it below." + HTML_END);
         }
         lblInfo.setName("lblInfo");
         pnlContent.add(lblInfo, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
               new Insets(0, 0, 10, 0), 0, 0));

         //---- lblLicenseKey ----
         lblLicenseKey.setText("License Key:");
         lblLicenseKey.setName("lblLicenseKey");
         // The license and code rows are hidden for a trial, not removed; GridBagLayout gives
         // hidden components no space.
         lblLicenseKey.setVisible(!trial);
         pnlContent.add(lblLicenseKey, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.NONE,
               new Insets(0, 0, 5, 5), 0, 0));

         //---- txtLicenseKey ----
         // Shown so it can be read out to support; not editable.
         txtLicenseKey.setEditable(false);
         txtLicenseKey.setColumns(30);
         txtLicenseKey.setName("txtLicenseKey");
         txtLicenseKey.setVisible(!trial);
         pnlContent.add(txtLicenseKey, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
               new Insets(0, 0, 5, 0), 0, 0));

         //---- lblCode ----
         lblCode.setText("Upgrade Code:");
         lblCode.setLabelFor(txtCode);
         lblCode.setName("lblCode");
         lblCode.setVisible(!trial);
         pnlContent.add(lblCode, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.NONE,
               new Insets(0, 0, 0, 5), 0, 0));

         //---- txtCode ----
         txtCode.setColumns(30);
         txtCode.setName("txtCode");
         txtCode.setVisible(!trial);
         pnlContent.add(txtCode, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
               new Insets(0, 0, 0, 0), 0, 0));
      }
      contentPane.add(pnlContent, BorderLayout.CENTER);

      //======== pnlButtons ========
      {
         pnlButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
         pnlButtons.setName("pnlButtons");

         //---- btnOk ----
         btnOk.setText("OK");
         btnOk.setName("btnOk");
         btnOk.setVisible(!trial);
         btnOk.addActionListener(e -> btnOkActionPerformed());
         pnlButtons.add(btnOk);

         //---- btnCancel ----
         btnCancel.setText(trial ? "Close" : "Cancel");
         btnCancel.setName("btnCancel");
         btnCancel.addActionListener(e -> btnCancelActionPerformed());
         pnlButtons.add(btnCancel);

         // Enter presses OK only when OK is shown; a trial gets no default button.
         if (!trial)
         {
            getRootPane().setDefaultButton(btnOk);
         }
      }
      contentPane.add(pnlButtons, BorderLayout.SOUTH);
   }
}
