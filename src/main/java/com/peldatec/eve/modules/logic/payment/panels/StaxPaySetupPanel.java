/*
 * Setup form for a gateway's three credentials: merchant ID, API key and payment token. On
 * construction it requests the currently integrated gateway and, when its name matches this
 * gateway case-insensitively and it has credentials, prefills the fields from login, secret and
 * other. validateData checks the three fields in order, shows the first empty one as an error and
 * returns false, and logs the integration only when all are filled. getPaymentGatewayCredentials
 * packs the field text, in that same order, into a new credentials object.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.eve.modules.logic.payment.PaymentGatewayCredentials;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.gui.misc.FBLinkInternet;
import com.dortevia.gui.textfield.FBLabelMultiRow;
import com.dortevia.gui.textfield.FBLinkLabel;
import com.dortevia.gui.textfield.FBTextField;
import com.dortevia.gui.util.UtilGui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;

public class StaxPaySetupPanel extends PaymentGatewaySetupPanel {

  public StaxPaySetupPanel() {
    initComponents();
    loadStaxConnectData();
  }

  @Override
  public void setPaymentGateway(PaymentGateway paymentGateway) {
    super.setPaymentGateway(paymentGateway);
    // Gives the sign-up label its link target from the gateway passed in; initComponents set only
    // its text.
    lnkSignup.setLink(new FBLinkInternet("Sign up for Stax Pay", paymentGateway.getSignUpUrl()));
  }

  /**
   * Takes the text as it stands; checking for empty values is left to validateData.
   */
  @Override
  public PaymentGatewayCredentials getPaymentGatewayCredentials() {
    String login = txtMerchantId.getText();
    String apiKey = txtAPIKey.getText();
    String paymentToken = txtWebPaymentToken.getText();
    return new PaymentGatewayCredentials(login, apiKey, paymentToken);
  }

  @Override
  public boolean validateData() {
    String merchantID = txtMerchantId.getText();
    String apiKey = txtAPIKey.getText();
    String paymentToken = txtWebPaymentToken.getText();
    // The method stops at the first empty field, so at most one error dialog appears per call.
    if (Util.isEmpty(merchantID)) {
      UtilGui.showErrorMessageDialog("Please specify a merchant ID for StaxPay.", "Validation Error");
      return false;
    }
    if (Util.isEmpty(apiKey)) {
      UtilGui.showErrorMessageDialog("Please specify an API key for StaxPay.", "Validation Error");
      return false;
    }
    if (Util.isEmpty(paymentToken)) {
      UtilGui.showErrorMessageDialog("Please specify a payment token for StaxPay.", "Validation Error");
      return false;
    }
    // log payment gateway integration
    logIntegration("Stax Pay");
    return true;
  }

  /**
   * Called from the constructor after initComponents, which must run first so the text fields
   * exist.
   */
  private void loadStaxConnectData() {
    PaymentGateway integratedPaymentGateway = getIntegratedPaymentGateway();
    // A null gateway or a different name leaves every field blank.
    if (integratedPaymentGateway != null && integratedPaymentGateway.getName().equalsIgnoreCase("Stax Pay")) {
      if (integratedPaymentGateway.getCredentials() != null) {
        txtMerchantId.setText(integratedPaymentGateway.getCredentials().getLogin());
        // Secret holds the API key and other the payment token, matching the argument order in
        // getPaymentGatewayCredentials.
        txtAPIKey.setText(integratedPaymentGateway.getCredentials().getSecret());
        txtWebPaymentToken.setText(integratedPaymentGateway.getCredentials().getOther());
      }
    }
  }

  private PaymentGateway getIntegratedPaymentGateway() {
    // The gateway is read directly from the sendAndWait reply; the caller handles a null result.
    EVEvent paymentGatewayRequest = EVEManagerUtil.getEveManager().createRequest(MethodConst.LOAD_PAYMENT_GATEWAY);
    EVEvent paymentGatewayResponse = EVEManagerUtil.getEveManager().sendAndWait(paymentGatewayRequest);
    return paymentGatewayResponse.getObject(KeyConst.PAYMENT_GATEWAY, PaymentGateway.class);
  }

  private void initComponents() {
    FBLabelMultiRow fBLabelMultiRow1 = new FBLabelMultiRow();
    JLabel lblMerchantId = new JLabel();
    txtMerchantId = new FBTextField();
    JLabel lblAPIKey = new JLabel();
    txtAPIKey = new FBTextField();
    JLabel lblWebPaymentToken = new JLabel();
    txtWebPaymentToken = new FBTextField();
    lnkSignup = new FBLinkLabel();

    setName("this");
    setLayout(new GridBagLayout());
    ((GridBagLayout)getLayout()).columnWidths = new int[] {87, 0};
    ((GridBagLayout)getLayout()).rowHeights = new int[] {97, 0, 0, 0, 36, 0};

    fBLabelMultiRow1.setText("1) Sign up for Stax Pay.\n2) Fill out the three required fields below (Merchant ID, API Key, and Payment Token)\n\n");
    fBLabelMultiRow1.setBorder(null);
    fBLabelMultiRow1.setMinimumSize(new Dimension(460, 30));
    fBLabelMultiRow1.setName("fBLabelMultiRow1");
    // Instructions span both columns of the top row.
    add(fBLabelMultiRow1, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

    lblMerchantId.setText("Merchant ID:");
    lblMerchantId.setName("lblApiLoginID");
    add(lblMerchantId, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

    txtMerchantId.setName("txtApiLoginID");
    // Only the merchant field has a horizontal weight of 1.0, which hands column 1 the extra
    // width; the other fields fill that column.
    add(txtMerchantId, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

    lblAPIKey.setText("API Key:");
    lblAPIKey.setName("lblApiLoginID");
    add(lblAPIKey, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

    txtAPIKey.setName("txtApiLoginID");
    add(txtAPIKey, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

    lblWebPaymentToken.setText("Payment Token:");
    lblWebPaymentToken.setName("lblApiLoginID");
    add(lblWebPaymentToken, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

    txtWebPaymentToken.setName("txtApiLoginID");
    add(txtWebPaymentToken, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

    lnkSignup.setText("Sign up for Stax Pay");
    lnkSignup.setName("lnkSignup");
    // Weights of 1.0 in both directions give this last row all leftover space, keeping the fields
    // packed at the top.
    add(lnkSignup, new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(25, 5, 15, 0), 0, 0));
  }

  /**
   * Declared here but created in initComponents; validateData, getPaymentGatewayCredentials and
   * loadStaxConnectData all use them.
   */
  private FBTextField txtMerchantId;
  private FBTextField txtAPIKey;
  private FBTextField txtWebPaymentToken;
  private FBLinkLabel lnkSignup;
}
