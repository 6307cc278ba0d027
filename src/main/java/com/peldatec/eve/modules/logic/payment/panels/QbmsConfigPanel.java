/*
 * Setup panel for one gateway: a single text field for the connection ticket, a numbered
 * instruction label and a sign-up link. When the dialog passes in the gateway, the link is pointed
 * at that gateway's sign-up address. On OK, validateData trims the ticket and refuses it when it
 * is empty or has a space inside, focusing the field and showing an error. Otherwise it logs the
 * integration, and getPaymentGatewayCredentials then returns the same trimmed ticket as the only
 * credential value.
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

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Setup panel of the merchant services over QuickBooks: it collects the connection ticket that
 * the merchant's account issues to this application. The gateway signs in with the ticket, so it
 * is kept as the credentials' login.
 */
public class QbmsConfigPanel extends PaymentGatewaySetupPanel {

    /**
     * Components are made here so lnkSignup and txtConnTicket already exist when the dialog later
     * calls setPaymentGateway or the credential methods.
     */
    public QbmsConfigPanel() {
        initComponents();
    }

    @Override
    public void setPaymentGateway(PaymentGateway paymentGateway) {
        super.setPaymentGateway(paymentGateway);
        // The link label keeps the text set in initComponents; only its target becomes the
        // gateway's sign-up URL. A null gateway is stored by super first and then throws
        // NullPointerException here.
        lnkSignup.setLink(new FBLinkInternet("Sign up for Intuit Merchant Services", paymentGateway.getSignUpUrl()));
    }

    @Override
    public PaymentGatewayCredentials getPaymentGatewayCredentials() {
        // Trimmed exactly as validateData trims it, so the stored login is the value that was
        // checked; no second credential value is given.
        return new PaymentGatewayCredentials(txtConnTicket.getText().trim(), null);
    }

    @Override
    public boolean validateData() {
        String connectionTicket = txtConnTicket.getText().trim();
        // Leading and trailing spaces were already trimmed off, so only inner spaces fail. For
        // example, " abc123 " passes as "abc123", while "abc 123" is refused.
        if (Util.isEmpty(connectionTicket) || connectionTicket.contains(" ")) {
            // Focus is requested before the modal dialog opens, so the cursor is back in the
            // ticket field when the user closes the message.
            txtConnTicket.requestFocusInWindow();
            UtilGui.showErrorMessageDialog("Please enter a valid connection ticket.", "Validation Error");
            return false;
        }

        // Reached only when the ticket passed, so a refused ticket is never logged.
        logIntegration("Intuit Merchant Services");
        return true;
    }

    private void initComponents() {
        FBLabelMultiRow lblInstructions = new FBLabelMultiRow();
        JLabel lblConnTicket = new JLabel();
        txtConnTicket = new FBTextField();
        lnkSignup = new FBLinkLabel();
        JPanel vSpacer1 = new JPanel(null);

        setName("this");
        // Four rows: 80 pixels for the instructions, the ticket row at its natural height, 41 for
        // the link, and a last row with weight 1.0 that takes all extra height so the content
        // stays at the top.
        setLayout(new GridBagLayout());
        ((GridBagLayout) getLayout()).rowHeights = new int[]{80, 0, 41, 0};
        ((GridBagLayout) getLayout()).rowWeights = new double[]{0.0, 0.0, 0.0, 1.0};

        lblInstructions.setText("1) Sign up for Intuit Merchant Services.\n2) Connect your merchant account to this application.\n3) Copy and paste the connection ticket you are given.");
        lblInstructions.setBorder(null);
        // A 460-pixel minimum width keeps the three instruction lines from being squeezed when the
        // dialog is narrow.
        lblInstructions.setMinimumSize(new Dimension(460, 30));
        lblInstructions.setName("lblInstructions");
        add(lblInstructions, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 10, 0), 0, 0));

        lblConnTicket.setText("Connection Ticket:");
        lblConnTicket.setName("lblConnTicket");
        add(lblConnTicket, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 10, 5), 0, 0));

        txtConnTicket.setName("txtConnTicket");
        // Only the text field gets horizontal weight in the ticket row, so extra width goes to the
        // field and not to its label.
        add(txtConnTicket, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 10, 5), 0, 0));

        lnkSignup.setText("Sign up for Intuit Merchant Services");
        lnkSignup.setName("lnkSignup");
        // Spans both columns under the ticket row; the 25-pixel top inset separates the link from
        // the entry field.
        add(lnkSignup, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(25, 5, 20, 0), 0, 0));

        vSpacer1.setName("vSpacer1");
        // Empty panel in the weighted last row; it absorbs leftover height.
        add(vSpacer1, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 5), 0, 0));
    }

    private FBTextField txtConnTicket;
    private FBLinkLabel lnkSignup;
}
