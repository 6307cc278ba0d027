/*
 * Swing panel with three text fields, filled on construction from the server's current keys.
 * validateKeys reads and trims them and upper-cases the activation key. It rejects short values,
 * then license keys the decoder cannot parse, finds invalid or finds expired. Unless the key is a
 * trial or the activation key is empty, it also checks the activation key against the license key.
 * Each refusal moves focus to the offending field and throws FbiException. Only after every check
 * passes are all three values written to ServerProperties and the file saved, so the stored keys
 * never mix old and new values.
 */
package com.peldatec.eve.panels;

import com.peldatec.client.common.Keys;
import com.peldatec.util.ServerProperties;
import com.dortevia.k.DeAct;
import com.dortevia.k.DeLic;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyConst;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * <p>
 * Entry of the registered name, the license key and the activation key of the server. The fields
 * start with the keys stored in the server settings; {@link #validateKeys()} checks the entered
 * keys and stores them in the settings only when they are valid.
 * </p>
 */
public class KeysPanel extends JPanel
{
   /** Names and keys shorter than this are refused, as the server start refuses them. */
   private static final int MIN_KEY_LENGTH = 5;

   private JTextField txtRegisterName;
   private JTextField txtLicenseKey;
   private JTextField txtActivationKey;

   public KeysPanel()
   {
      // Must come first: the fields are created in initComponents and written to by the next
      // lines.
      initComponents();

      Keys keys = Keys.getServerInstance();
      txtRegisterName.setText(keys.getRegisteredName());
      txtLicenseKey.setText(keys.getLicenseKey());
      txtActivationKey.setText(keys.getActivationKey());
   }

   /**
    * <p>
    * Checks the entered keys with the license key decoder and, when they pass, stores them in the
    * server settings and saves the settings file.
    * </p>
    * <p>
    * The registered name and the license key must each have at least five characters and the
    * license key must be valid for the name and not expired (a key of the permanent year never
    * expires). The activation key may be left empty (the server then asks for activation when it
    * starts); an entered one must be valid for the license key. A trial key needs no activation.
    * </p>
    *
    * @throws FbiException when a key is refused; its message tells which one. Nothing is stored.
    */
   public void validateKeys() throws FbiException
   {
      String registerName = txtRegisterName.getText().trim();
      String licenseKey = txtLicenseKey.getText().trim();
      // Activation keys are stored upper case, as the activation dialog stores them.
      String activationKey = txtActivationKey.getText().trim().toUpperCase(Locale.US);

      // Checked on the trimmed text, so "  abc  " counts as 3 characters and is refused.
      if (registerName.length() < MIN_KEY_LENGTH)
      {
         txtRegisterName.requestFocusInWindow();
         throw new FbiException("The registered name is not valid.");
      }
      if (licenseKey.length() < MIN_KEY_LENGTH)
      {
         txtLicenseKey.requestFocusInWindow();
         throw new FbiException("The license key is not valid.");
      }

      DeLic deLic;
      try
      {
         // The decoder constructor throws for keys it cannot read, which is turned into the same
         // refusal as an invalid key, keeping the cause.
         deLic = new DeLic(registerName, licenseKey);
      }
      catch (IllegalAccessException | NumberFormatException e)
      {
         txtLicenseKey.requestFocusInWindow();
         throw new FbiException("The license key is not valid.", e);
      }
      if (!deLic.isValid())
      {
         txtLicenseKey.requestFocusInWindow();
         throw new FbiException("The license key is not valid.");
      }
      // A key whose year equals Keys.PERMANENT_KEY_EXPIRATION_YEAR passes even if isExpired would
      // report true; any other year is refused once expired.
      if (deLic.getYear() != Keys.PERMANENT_KEY_EXPIRATION_YEAR && deLic.isExpired())
      {
         txtLicenseKey.requestFocusInWindow();
         throw new FbiException("The license key has expired.");
      }

      // Built only to ask whether the license is a trial; it is not stored.
      Keys keys = new Keys(registerName, licenseKey, activationKey);
      // A trial key, or an empty activation key, skips the activation check, and the empty value
      // is still stored below.
      if (!keys.isTrial() && !activationKey.isEmpty())
      {
         boolean validActivation;
         try
         {
            validActivation = new DeAct(activationKey, licenseKey).isValid();
         }
         catch (NumberFormatException e)
         {
            // An activation key the decoder cannot parse is treated the same as one that fails its
            // check.
            validActivation = false;
         }
         if (!validActivation)
         {
            txtActivationKey.requestFocusInWindow();
            throw new FbiException("The activation key is not valid for this license key.");
         }
      }

      // All three values are set before a single save, and only after every check above has
      // passed.
      ServerProperties.setProperty(PropertyConst.REGISTER_NAME, registerName);
      ServerProperties.setProperty(PropertyConst.LICENSE_KEY, licenseKey);
      ServerProperties.setProperty(PropertyConst.ACTIVATION_KEY, activationKey);
      ServerProperties.saveProperties();
   }

   private void initComponents()
   {
      JLabel lblRegisterName = new JLabel();
      txtRegisterName = new JTextField();
      JLabel lblLicenseKey = new JLabel();
      txtLicenseKey = new JTextField();
      JLabel lblActivationKey = new JLabel();
      txtActivationKey = new JTextField();

      // Only the field column takes extra width; the near-zero last row weight leaves any spare
      // height below the three rows.
      setLayout(new GridBagLayout());
      ((GridBagLayout) getLayout()).columnWeights = new double[] {0.0, 1.0};
      ((GridBagLayout) getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 1.0E-4};

      //---- lblRegisterName ----
      lblRegisterName.setText("Registered Name:");
      lblRegisterName.setLabelFor(txtRegisterName);
      lblRegisterName.setName("lblRegisterName");
      add(lblRegisterName, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 5, 5), 0, 0));

      //---- txtRegisterName ----
      txtRegisterName.setPreferredSize(new Dimension(300, 21));
      // Component names are set so each field can be found by name.
      txtRegisterName.setName("txtRegisterName");
      add(txtRegisterName, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 0), 0, 0));

      //---- lblLicenseKey ----
      lblLicenseKey.setText("License Key:");
      lblLicenseKey.setLabelFor(txtLicenseKey);
      lblLicenseKey.setName("lblLicenseKey");
      add(lblLicenseKey, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 5, 5), 0, 0));

      //---- txtLicenseKey ----
      txtLicenseKey.setPreferredSize(new Dimension(300, 21));
      txtLicenseKey.setName("txtLicenseKey");
      add(txtLicenseKey, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 0), 0, 0));

      //---- lblActivationKey ----
      lblActivationKey.setText("Activation Key:");
      lblActivationKey.setLabelFor(txtActivationKey);
      lblActivationKey.setName("lblActivationKey");
      add(lblActivationKey, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 5), 0, 0));

      //---- txtActivationKey ----
      txtActivationKey.setPreferredSize(new Dimension(300, 21));
      txtActivationKey.setName("txtActivationKey");
      add(txtActivationKey, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
   }
}
