/*
 * Collects the gateway's transaction key and API login ID during setup, checks their format, and
 * passes them on as PaymentGatewayCredentials. The sign-up link only gets a target once
 * setPaymentGateway supplies the gateway's sign-up URL, because initComponents sets nothing but
 * its text. validateData shows an error dialog and focuses the first bad field, and it records the
 * integration through logIntegration only when both fields pass.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.eve.modules.logic.payment.PaymentGatewayCredentials;
import com.peldatec.util.Util;
import com.dortevia.gui.misc.FBLinkInternet;
import com.dortevia.gui.textfield.FBLabelMultiRow;
import com.dortevia.gui.textfield.FBLinkLabel;
import com.dortevia.gui.textfield.FBTextField;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.SystemPropertyConst;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class AuthorizeDotNetSetupPanel extends PaymentGatewaySetupPanel {

    public AuthorizeDotNetSetupPanel() {
        initComponents();

        // When the dev-testing system property is on, both fields start out with fixed text.
        if (SystemPropertyConst.FB_DEV_TESTING.getBoolean()) {
            txtConnTicket.setText("YOUR_TRANSACTION_KEY");
            txtApiLoginID.setText("YOUR_API_LOGIN_ID");
        }
    }

    @Override
    public void setPaymentGateway(PaymentGateway paymentGateway) {
        super.setPaymentGateway(paymentGateway);

        // Turns the label, which initComponents gave only text, into a working link to the
        // gateway's sign-up URL. A null paymentGateway would throw here.
        lnkANMSSignup.setLink(new FBLinkInternet("Sign up for Authorize.Net Merchant Services", paymentGateway.getSignUpUrl()));
    }

    @Override
    public PaymentGatewayCredentials getPaymentGatewayCredentials() {
        // The login ID goes first and the transaction key second. Both are read from the fields at
        // call time, so the credentials reflect the current input.
        return new PaymentGatewayCredentials(txtApiLoginID.getText(), txtConnTicket.getText());
    }

    @Override
    public boolean validateData() {
        String connectionTicket = txtConnTicket.getText();
        String apiLoginId = txtApiLoginID.getText();

        // A value passes only if it is non-empty, at least 5 characters long and free of spaces.
        // For example, 'ab cdef' fails because of the space, and 'abcd' fails because it is too
        // short. The key is checked first, so when both values are wrong only the key error
        // appears.
        if (Util.isEmpty(connectionTicket) || (connectionTicket.length() < 5) || connectionTicket.contains(" ")) {
            txtConnTicket.requestFocusInWindow();
            showErrorMessage("Please enter a valid transaction key.");
            return false;

        } else if (Util.isEmpty(apiLoginId) || (apiLoginId.length() < 5) || apiLoginId.contains(" ")) {
            txtApiLoginID.requestFocusInWindow();
            showErrorMessage("Please enter a valid API Login ID.");
            return false;
        }

        // Reached only when both fields pass, so the integration is logged only for valid input.
        logIntegration("Authorize.Net");
        return true;
    }

    private void showErrorMessage(String errorMessage) {
        UtilGui.showErrorMessageDialog(errorMessage, "Validation Error");
    }

    private void initComponents() {
        FBLabelMultiRow fBLabelMultiRow1 = new FBLabelMultiRow();
        JLabel lblConnTicket = new JLabel();
        txtConnTicket = new FBTextField();
        JLabel lblApiLoginID = new JLabel();
        txtApiLoginID = new FBTextField();
        lnkANMSSignup = new FBLinkLabel();
        vSpacer1 = new JPanel(null);

        //======== this ========
        setName("this");
        setLayout(new GridBagLayout());
        ((GridBagLayout) getLayout()).rowHeights = new int[]{102, 20, 0, 0, 41, 0};
        ((GridBagLayout) getLayout()).rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 1.0};

        //---- fBLabelMultiRow1 ----
        fBLabelMultiRow1.setText("1) Sign up for Authorize.Net.\n2) Log in to Authorize.Net.\n3) Click the 'Account' menu.\n4) Click the 'API Login ID and Transaction Key' under the 'Security Settings' header.\n5) Copy and paste the API Login ID and the transaction key.");
        fBLabelMultiRow1.setBorder(null);
        fBLabelMultiRow1.setMinimumSize(new Dimension(460, 30));

        fBLabelMultiRow1.setName("fBLabelMultiRow1");
        add(fBLabelMultiRow1, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 10, 0), 0, 0));

        //---- lblConnTicket ----
        lblConnTicket.setText("Transaction Key:");
        lblConnTicket.setName("lblConnTicket");
        add(lblConnTicket, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 10, 5), 0, 0));

        //---- txtConnTicket ----
        txtConnTicket.setName("txtConnTicket");
        // A horizontal weight of 1.0 lets the input column take the extra width while the labels
        // keep their preferred width.
        add(txtConnTicket, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 10, 5), 0, 0));

        //---- lblApiLoginID ----
        lblApiLoginID.setText("API Login ID:");
        lblApiLoginID.setName("lblApiLoginID");
        add(lblApiLoginID, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 10, 5), 0, 0));

        //---- txtApiLoginID ----
        txtApiLoginID.setName("txtApiLoginID");
        add(txtApiLoginID, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 10, 5), 0, 0));

        //---- lnkANMSSignup ----
        lnkANMSSignup.setText("Sign up for Authorize.Net Merchant Services");
        lnkANMSSignup.setName("lnkANMSSignup");
        // Spans both columns, with a 25-pixel top inset that separates the link from the
        // credential fields.
        add(lnkANMSSignup, new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(25, 5, 20, 0), 0, 0));

        //---- vSpacer1 ----
        vSpacer1.setName("vSpacer1");
        add(vSpacer1, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 5), 0, 0));
    }

    private FBTextField txtConnTicket;
    private FBTextField txtApiLoginID;
    private FBLinkLabel lnkANMSSignup;
    private JPanel vSpacer1;
}
