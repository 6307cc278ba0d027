/*
 * A setup form for the card gateway with fields for the application ID, secret key and publishable
 * key. On construction it asks the EVE manager for the configured gateway and blocks until the
 * reply arrives. It pre-fills the fields only when that gateway is this type, carries this name
 * and has a non-empty secret. getPaymentGatewayCredentials packs the application ID into a
 * one-property JSON object and returns it with the two keys.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.eve.modules.logic.payment.PaymentGatewayCredentials;
import com.peldatec.eve.modules.logic.payment.PinchPaymentsGateway;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.gui.misc.FBLinkInternet;
import com.dortevia.gui.textfield.FBLabelMultiRow;
import com.dortevia.gui.textfield.FBLinkLabel;
import com.dortevia.gui.textfield.FBTextField;
import com.google.gson.JsonObject;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class PinchPaymentsSetupPanel extends PaymentGatewaySetupPanel {
    public PinchPaymentsSetupPanel() {
        initComponents();
        loadData();
    }

    /**
     * Hooked to the application ID field's focus-lost event; its empty body means leaving the
     * field triggers nothing.
     */
    private void txtMerchantIdFocusLost() {
    }

    @Override
    public PaymentGatewayCredentials getPaymentGatewayCredentials() {
        // With application ID "abc" this yields {"APPLICATION_ID":"abc"}, passed as the
        // merchant-ID argument.
        JsonObject merchantIds = new JsonObject();
        merchantIds.addProperty("APPLICATION_ID", txtApplicationId.getText());

        // The argument order is merchant JSON, secret, publishable key; loadData and the credit
        // card panel read the publishable key back through getOther.
        return new PaymentGatewayCredentials(merchantIds.toString(), txtSecretKey.getText(), txtPublishableKey.getText());
    }

    @Override
    public boolean validateData() {
        // No field is checked, so empty keys are accepted.
        return true;
    }

    private void loadData() {
        PaymentGateway integratedPaymentGateway = getIntegratedPaymentGateway();
        // instanceof is also false for null, so a missing gateway leaves the fields blank.
        if (!(integratedPaymentGateway instanceof PinchPaymentsGateway pinchPaymentsGateway)) {
            return;
        }
        // The name match ignores case; missing credentials or an empty secret leave the fields
        // empty as well.
        if (!pinchPaymentsGateway.getName().equalsIgnoreCase("Pinch Payments")
                || pinchPaymentsGateway.getCredentials() == null
                || Util.isEmpty(pinchPaymentsGateway.getCredentials().getSecret())) {
            return;
        }

        PaymentGatewayCredentials credentials = pinchPaymentsGateway.getCredentials();
        // The application ID comes from getMerchantId rather than being read from the JSON here.
        txtApplicationId.setText(pinchPaymentsGateway.getMerchantId());
        txtSecretKey.setText(credentials.getSecret());
        txtPublishableKey.setText(credentials.getOther());
    }

    private PaymentGateway getIntegratedPaymentGateway() {
        // Sends a LOAD_PAYMENT_GATEWAY request and waits for the reply, so the constructor does
        // not return until it arrives.
        EVEvent paymentGatewayRequest = EVEManagerUtil.getEveManager().createRequest(MethodConst.LOAD_PAYMENT_GATEWAY);
        EVEvent paymentGatewayResponse = EVEManagerUtil.getEveManager().sendAndWait(paymentGatewayRequest);
        return paymentGatewayResponse.getRawObject(KeyConst.PAYMENT_GATEWAY, PaymentGateway.class);
    }

    @Override
    public void setPaymentGateway(PaymentGateway paymentGateway) {
        super.setPaymentGateway(paymentGateway);
        // The link text is fixed and the URL comes from the gateway, which must therefore not be
        // null.
        lnkSignup.setLink(new FBLinkInternet("Sign up for Pinch Payments", paymentGateway.getSignUpUrl()));
    }


    /**
     * Grid layout: the description spans both columns in row 0, the three label/field pairs take
     * rows 1 to 3, and the sign-up link fills row 4.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        FBLabelMultiRow lblDescription = new FBLabelMultiRow();
        JLabel lblApplicationId = new JLabel();
        txtApplicationId = new FBTextField();
        JLabel lblSecretKey = new JLabel();
        txtSecretKey = new FBTextField();
        JLabel lblPublishableKey = new JLabel();
        txtPublishableKey = new FBTextField();
        lnkSignup = new FBLinkLabel();

        //======== this ========
        setPreferredSize(new Dimension(460, 375));
        setMinimumSize(new Dimension(460, 446));
        setName("this");
        setLayout(new GridBagLayout());
        ((GridBagLayout)getLayout()).rowHeights = new int[] {65, 0, 0, 0, 0};
        ((GridBagLayout)getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 1.0};

        //---- lblDescription ----
        lblDescription.setText("1) Sign up for Pinch Payments.\n2) Pinch Payments will provide you with your Application ID.");
        lblDescription.setBorder(null);
        lblDescription.setMinimumSize(new Dimension(460, 30));
        lblDescription.setPreferredSize(new Dimension(460, 30));
        lblDescription.setName("lblDescription");
        add(lblDescription, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- lblApplicationId ----
        lblApplicationId.setText("Application ID:");
        lblApplicationId.setName("lblApiLoginID");
        add(lblApplicationId, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 5, 5, 5), 0, 0));

        //---- txtApplicationId ----
        txtApplicationId.setName("txtApiLoginID");
        txtApplicationId.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                txtMerchantIdFocusLost();
            }
        });
        add(txtApplicationId, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 5), 0, 0));

        //---- lblSecretKey ----
        lblSecretKey.setText("Secret Key");
        lblSecretKey.setName("lblApiLoginID");
        add(lblSecretKey, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 5, 5, 5), 0, 0));

        //---- txtSecretKey ----
        txtSecretKey.setName("txtApiLoginID");
        add(txtSecretKey, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 5), 0, 0));

        //---- lblPublishableKey ----
        lblPublishableKey.setText("Publishable Key:");
        lblPublishableKey.setName("lblApiLoginID");
        add(lblPublishableKey, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 5, 5, 5), 0, 0));

        //---- txtPublishableKey ----
        txtPublishableKey.setName("txtApiLoginID");
        add(txtPublishableKey, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 5), 0, 0));

        //---- lnkSignup ----
        lnkSignup.setText("Sign up for Pinch Payments");
        lnkSignup.setVerticalTextPosition(SwingConstants.TOP);
        lnkSignup.setName("lnkSignup");
        add(lnkSignup, new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0,
            GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
            new Insets(25, 5, 10, 0), 0, 0));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private FBTextField txtApplicationId;
    private FBTextField txtSecretKey;
    private FBTextField txtPublishableKey;
    private FBLinkLabel lnkSignup;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
