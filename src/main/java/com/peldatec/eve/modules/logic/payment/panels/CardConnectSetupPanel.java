/*
 * Setup panel that gathers a URL, merchant ID, username and password and converts them into
 * gateway credentials. Once setPaymentGateway is called with a non-null gateway, the sign-up link
 * points at that gateway's sign-up URL. validateData checks only that each field is non-empty, in
 * screen order, stopping at the first empty one with focus and an error dialog, and calls
 * logIntegration on success. getPaymentGatewayCredentials reduces the URL to a bare host and packs
 * the username and password into one colon-joined string.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.eve.modules.logic.payment.PaymentGatewayCredentials;
import com.peldatec.util.Util;
import com.dortevia.gui.misc.FBLinkInternet;
import com.dortevia.gui.textfield.FBLabelMultiRow;
import com.dortevia.gui.textfield.FBLinkLabel;
import com.dortevia.gui.textfield.FBPasswordField;
import com.dortevia.gui.textfield.FBTextField;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.SystemPropertyConst;

import javax.swing.JLabel;

public class CardConnectSetupPanel extends PaymentGatewaySetupPanel {

    /**
     * Creates new form CardConnectSetupPanel
     */
    public CardConnectSetupPanel() {
        initComponents();
        // When the dev-testing system property is set, the fields are prefilled with a sample host
        // and placeholder account values.
        if (SystemPropertyConst.FB_DEV_TESTING.getBoolean()) {
            txtUrl.setText("boltgw.cardconnect.com");
            txtMerchantId.setText("YOUR_MERCHANT_ID");
            txtUsername.setText("YOUR_USERNAME");
            txtPassword.setText("YOUR_PASSWORD");
        }
    }

    @Override
    public void setPaymentGateway(PaymentGateway paymentGateway) {
        // The superclass is updated first; the gateway must not be null, because its sign-up URL
        // is read right after.
        super.setPaymentGateway(paymentGateway);
        // The link is rebuilt from a fixed caption and the sign-up URL of whichever gateway was
        // passed last.
        lnkSignup.setLink(new FBLinkInternet("Sign up for Card Connect", paymentGateway.getSignUpUrl()));
    }

    @Override
    public PaymentGatewayCredentials getPaymentGatewayCredentials() {
        String url = txtUrl.getText();
        // Strip the scheme and any path, keeping only the host
        if (url.startsWith("http")) {
            url = url.substring(url.indexOf("//") + 2);
        }
        // Drops everything from the first remaining slash, so the example ends as
        // "boltgw.cardconnect.com"; a bare host, or one with only a port such as "host:8443",
        // passes through unchanged.
        if (url.contains("/")) {
            url = url.substring(0, url.indexOf("/"));
        }
        // Passes the constant 0 first, then "username:password" as one string (user "user" and
        // password "pass" give "user:pass"), then the merchant ID and the host.
        return new PaymentGatewayCredentials(Integer.valueOf(0), txtUsername.getText() + ":" + txtPassword.getText(), txtMerchantId.getText(), url);
    }

    @Override
    public boolean validateData() {
        String url = txtUrl.getText();
        // Each check in this method tests only for emptiness; the URL's format is not inspected,
        // and the raw field text is tested rather than the host that getPaymentGatewayCredentials
        // extracts.
        if (Util.isEmpty(url)) {
            txtUrl.requestFocusInWindow();
            showErrorMessage("Please enter a valid url.");
            return false;
        }
        String merchantId = txtMerchantId.getText();
        if (Util.isEmpty(merchantId)) {
            txtMerchantId.requestFocusInWindow();
            showErrorMessage("Please enter a valid merchant ID.");
            return false;
        }
        String username = txtUsername.getText();
        if (Util.isEmpty(username)) {
            txtUsername.requestFocusInWindow();
            showErrorMessage("Please enter a valid username.");
            return false;
        }
        String password = txtPassword.getText();
        if (Util.isEmpty(password)) {
            txtPassword.requestFocusInWindow();
            showErrorMessage("Please enter a valid password.");
            return false;
        }

        // Reached only when all four fields are non-empty, and the integration is logged under
        // "Card Connect".
        logIntegration("Card Connect");
        return true;
    }

    private void showErrorMessage(String errorMessage) {
        UtilGui.showErrorMessageDialog(errorMessage, "Validation Error");
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        FBLabelMultiRow fBLabelMultiRow1 = new com.dortevia.gui.textfield.FBLabelMultiRow();
        JLabel lblUrl = new javax.swing.JLabel();
        txtUrl = new com.dortevia.gui.textfield.FBTextField();
        JLabel lblMerchantId = new javax.swing.JLabel();
        txtMerchantId = new com.dortevia.gui.textfield.FBTextField();
        JLabel lblUsername = new javax.swing.JLabel();
        txtUsername = new com.dortevia.gui.textfield.FBTextField();
        JLabel lblPassword = new javax.swing.JLabel();
        txtPassword = new com.dortevia.gui.textfield.FBPasswordField();
        lnkSignup = new com.dortevia.gui.textfield.FBLinkLabel();

        setName("this"); // NOI18N
        // The statement after this gives the description row a height of at least 97 pixels and
        // the final sign-up link row at least 31, leaving the rows in between at their natural
        // height.
        setLayout(new java.awt.GridBagLayout());

        ((java.awt.GridBagLayout)getLayout()).rowHeights = new int[] {97, 0, 0, 0, 0, 31};

        fBLabelMultiRow1.setText("1) Sign up for Card Connect.\n2) Get your details from them and enter them here.");
        fBLabelMultiRow1.setBorder(null);
        fBLabelMultiRow1.setMinimumSize(new java.awt.Dimension(460, 30));
        fBLabelMultiRow1.setName("fBLabelMultiRow1"); // NOI18N
        add(fBLabelMultiRow1, new java.awt.GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        lblUrl.setText("URL:");
        lblUrl.setName("lblConnTicket"); // NOI18N
        add(lblUrl, new java.awt.GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 5, 5, 5), 0, 0));

        txtUrl.setName("txtConnTicket"); // NOI18N
        // Input fields in column 1 have weightx 1.0 and take the panel's spare width, while the
        // labels in column 0 stay at their preferred width.
        add(txtUrl, new java.awt.GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 5), 0, 0));

        lblMerchantId.setText("Merchant ID:");
        lblMerchantId.setName("lblApiLoginID"); // NOI18N
        add(lblMerchantId, new java.awt.GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 5, 5, 5), 0, 0));

        txtMerchantId.setName("txtApiLoginID"); // NOI18N
        add(txtMerchantId, new java.awt.GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 5), 0, 0));

        lblUsername.setText("Username:");
        lblUsername.setName("lblApiLoginID"); // NOI18N
        add(lblUsername, new java.awt.GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 5, 5, 5), 0, 0));

        txtUsername.setName("txtApiLoginID"); // NOI18N
        add(txtUsername, new java.awt.GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 5), 0, 0));

        lblPassword.setText("Password:");
        lblPassword.setName("lblApiLoginID"); // NOI18N
        add(lblPassword, new java.awt.GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 5, 5, 5), 0, 0));

        txtPassword.setName("txtApiLoginID"); // NOI18N
        add(txtPassword, new java.awt.GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 5), 0, 0));

        lnkSignup.setText("Sign up for Card Connect");
        lnkSignup.setName("lnkSignup"); // NOI18N
        // The link spans both columns and has weightx and weighty of 1.0, so it takes up the space
        // left below the fields; its 25-pixel top inset keeps it apart from the password row.
        add(lnkSignup, new java.awt.GridBagConstraints(0, 5, 2, 1, 1.0, 1.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(25, 5, 10, 0), 0, 0));
    }// </editor-fold>                        
    // Variables declaration                     
    private FBTextField txtUrl;
    private FBTextField txtMerchantId;
    private FBTextField txtUsername;
    private FBPasswordField txtPassword;
    private FBLinkLabel lnkSignup;
    // End of variables declaration                   
}
