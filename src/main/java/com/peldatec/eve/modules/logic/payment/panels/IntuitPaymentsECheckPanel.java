/*
 * Collects bank-account details for an electronic check, checks that each one is filled in, and
 * charges the sale through a payment gateway. The constructor stores the POS transaction, the
 * sales order and the gateway, then builds the form. validateData is meant to run before
 * processPayment, which reads the fields without rechecking them. processPayment builds a
 * PaymentTransaction from the order's ship-to address, the transaction amount and the entered bank
 * details, and sends it to the gateway. It writes the returned ids back onto the POS transaction
 * and, when the gateway returns a usable profile, asks the server to save it to the customer
 * wallet.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbo.impl.payment.ECheck;
import com.dortevia.fbo.impl.payment.PaymentAddress;
import com.dortevia.fbo.impl.payment.PaymentProfile;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.gui.combobox.FBConstComboBox;
import com.dortevia.gui.textfield.FBTextField;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.payment.BankAccountType;
import com.dortevia.util.FbiException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class IntuitPaymentsECheckPanel extends PaymentPanel {
    /**
     * Source of the amount to charge. After a successful call it also holds the transaction id,
     * auth code and info text that processPayment writes back.
     */
    private PosTransactionFpo posTransactionFpo;
    /**
     * Sales order that supplies the ship-to address, order number, email and total tax sent with
     * the charge.
     */
    private SO so;
    /**
     * Gateway that performs the e-check charge; its FBException failures are rethrown as
     * FbiException.
     */
    private PaymentGateway paymentGateway;


    public IntuitPaymentsECheckPanel(PosTransactionFpo posTransactionFpo, SO so, PaymentGateway paymentGateway) {
        this.posTransactionFpo = posTransactionFpo;
        this.so = so;
        this.paymentGateway = paymentGateway;

        initComponents();

        // Runs after initComponents because the combo box is only created there, so calling init
        // earlier would hit a null field.
        cboAccountType.init(BankAccountType.getList());
    }


    @Override
    public void validateData() throws FbiException {
        // Checks run in form order and stop at the first empty field, moving focus to it so the
        // user lands there along with the message. Emptiness is judged by Util.isEmpty, and
        // routing and account number formats are not checked here.
        if(Util.isEmpty(txtName.getText())) {
            txtName.requestFocusInWindow();
            throw new FbiException("Enter the name on the account.");
        }

        if(Util.isEmpty(txtPhoneNumber.getText())) {
            txtPhoneNumber.requestFocusInWindow();
            throw new FbiException("Enter the phone number on the account.");
        }

        if(Util.isEmpty(txtRouting.getText())) {
            txtRouting.requestFocusInWindow();
            throw new FbiException("Enter a routing number.");
        }

        if(Util.isEmpty(txtAccount.getText())) {
            txtAccount.requestFocusInWindow();
            throw new FbiException("Enter an account number.");
        }

        // An ID of zero or below counts as no selection, so the account type must be a listed type
        // with a positive ID.
        if(cboAccountType.getSelectedID() <= 0) {
            cboAccountType.requestFocusInWindow();
            throw new FbiException("Select an account type.");
        }
    }


    @Override
    public void processPayment() throws FbiException {
        // Only negative amounts are stopped here; a zero amount passes through to the gateway.
        if(posTransactionFpo.getAmount().isNegative()) {
            throw new FbiException("Amount cannot be negative.");
        }

        // Address info, taken from the ship-to address
        AddressFpo address = so.getShipTo();

        // State and country are optional on the address, and a missing one is sent as a null code
        // instead of failing.
        String stateCode = null;
        if(address.getState() != null) {
            stateCode = address.getState().getCode();
        }

        String countryCode = null;
        if(address.getCountry() != null) {
            countryCode = address.getCountry().getCode();
        }

        // Billing and shipping are built from the same ship-to fields, with the second street line
        // left null in both.
        PaymentAddress shippingAddress = new PaymentAddress(address.getName(), address.getStreet(), null,
            address.getCity(), stateCode, address.getZip(), countryCode);

        PaymentAddress billingAddress = new PaymentAddress(address.getName(), address.getStreet(), null,
            address.getCity(), stateCode, address.getZip(), countryCode);

        // Transaction info
        PaymentTransaction transaction = new PaymentTransaction();
        // abs leaves the amount unchanged because negatives were rejected above; for example 25.00
        // is sent as 25.00.
        transaction.setAmount(posTransactionFpo.getAmount().abs());
        transaction.setBillingAddress(billingAddress);
        transaction.setShippingAddress(shippingAddress);
        transaction.setInvoiceNum(so.getSoFpo().getNum());
        transaction.setTaxAmount(so.getCurrencyTotalTax());
        transaction.setEmail(so.getSoFpo().getEmail());
        transaction.setName(txtName.getText());
        // Asks the gateway to create a stored profile, which the response handling below saves to
        // the customer wallet if one comes back.
        transaction.setCreateProfile(true);

        // ECheck info
        ECheck eCheck = new ECheck();
        // Sent as the name of the selected BankAccountType constant, not its numeric ID.
        eCheck.setAccountType(cboAccountType.getSelectedConst().getName());
        eCheck.setAccountNumber(txtAccount.getText());
        eCheck.setRoutingNumber(txtRouting.getText());
        eCheck.setNameOnAccount(txtName.getText());
        eCheck.setPhoneNumber(txtPhoneNumber.getText());
        transaction.setECheck(eCheck);

        try {
            // If this throws, none of the write-backs or wallet saving below happen and the POS
            // transaction keeps its earlier values.
            PaymentResponse paymentResponse = paymentGateway.processECheck(transaction, so);

            // Save transaction info and save the customer wallet
            posTransactionFpo.setTransactionId(paymentResponse.getTransactionId());
            posTransactionFpo.setAuthCode(paymentResponse.getAuthCode());
            // For a returned merchant account number of 1234 this reads "Account # - 1234". It is
            // set before the wallet block because that block copies getInfo() onto the wallet
            // payment.
            posTransactionFpo.setInfo("Account # - " + paymentResponse.getMerchantAccountNum());

            if(paymentResponse.getPaymentProfile() != null) {
                PaymentProfile paymentProfile = paymentResponse.getPaymentProfile();

                // A profile without a wallet cannot be saved, so the method shows a notice and
                // returns early, and the final success message below is not shown in that case.
                if(paymentProfile.getWalletFpo() == null) {
                    UtilGui.showMessageDialog("Credit card processed.\n\nUnable to create customer profile.", "Success",
                        JOptionPane.INFORMATION_MESSAGE);
                    return;
                }

                // The stored payment takes the same info text and payment method as this
                // transaction, so the saved wallet entry matches the charge.
                paymentProfile.getWalletPaymentFpo().setInfo(posTransactionFpo.getInfo());
                paymentProfile.getWalletPaymentFpo().setPaymentMethodId(posTransactionFpo.getPaymentMethodId());

                // Saving is handed to the server as a SAVE_CUSTOMER_WALLET request carrying the
                // profile under KeyConst.PAYMENT_PROFILE.
                EVEvent request = EVEManagerUtil.getEveManager().createRequest(MethodConst.SAVE_CUSTOMER_WALLET);
                request.addObject(KeyConst.PAYMENT_PROFILE, paymentProfile);
                EVEManagerUtil.getEveManager().send(request);
            }

            // Reached when no profile was returned or after the wallet save request was sent.
            UtilGui.showMessageDialog("E-Check processed.", "Success",
                JOptionPane.INFORMATION_MESSAGE);

        } catch (FBException e) {
            // Keeps the gateway's message and cause, so callers only deal with FbiException.
            throw new FbiException(e.getMessage(), e);
        }
    }


    @Override
    public boolean requestFocusInWindow() {
        // Focus goes to the name field, the first field in the form, and true is returned whatever
        // the outcome of the focus request.
        txtName.requestFocusInWindow();
        return true;
    }




    private void initComponents() {
        JLabel lblName = new JLabel();
        txtName = new FBTextField();
        JPanel hSpacer1 = new JPanel(null);
        JLabel lblPhoneNumber = new JLabel();
        txtPhoneNumber = new JTextField();
        JLabel lblRouting = new JLabel();
        txtRouting = new FBTextField();
        JLabel lblAccount = new JLabel();
        txtAccount = new JTextField();
        JLabel lblAccountType = new JLabel();
        cboAccountType = new FBConstComboBox();
        lblProcessing = new JTextArea();
        JPanel vSpacer1 = new JPanel(null);

        //======== this ========
        setName("this");
        // Three columns: labels, a 165-pixel field column, and a last column holding all
        // horizontal weight to soak up extra width. Only the last of seven rows has vertical
        // weight, so spare height collects below the form.
        setLayout(new GridBagLayout());
        ((GridBagLayout)getLayout()).columnWidths = new int[] {0, 165, 0};
        ((GridBagLayout)getLayout()).columnWeights = new double[] {0.0, 0.0, 1.0};
        ((GridBagLayout)getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0};

        //---- lblName ----
        lblName.setText("Name on Account:");
        lblName.setName("lblName");
        add(lblName, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 5), 0, 0));

        //---- txtName ----
        txtName.setMaxCharacters(100);
        // The name and routing fields cap input at 100 characters, while the phone and account
        // fields are plain text fields with no cap set here.
        txtName.setMinimumSize(new Dimension(100, 19));
        txtName.setName("txtCheckNumber");
        txtName.setPreferredSize(new Dimension(100, 19));
        add(txtName, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 5), 0, 0));

        //---- hSpacer1 ----
        hSpacer1.setName("hSpacer1");
        add(hSpacer1, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- lblPhoneNumber ----
        lblPhoneNumber.setText("Phone Number:");
        lblPhoneNumber.setVerticalAlignment(SwingConstants.TOP);
        lblPhoneNumber.setName("lblPhoneNumber");
        add(lblPhoneNumber, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 5), 0, 0));

        //---- txtPhoneNumber ----
        txtPhoneNumber.setName("txtConfirmation");
        txtPhoneNumber.setPreferredSize(new Dimension(100, 19));
        txtPhoneNumber.setMinimumSize(new Dimension(100, 19));
        add(txtPhoneNumber, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 5), 0, 0));

        //---- lblRouting ----
        lblRouting.setText("Routing Number:");
        lblRouting.setName("lblRouting");
        add(lblRouting, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 5), 0, 0));

        //---- txtRouting ----
        txtRouting.setMaxCharacters(100);
        txtRouting.setMinimumSize(new Dimension(100, 19));
        txtRouting.setName("txtCheckNumber");
        txtRouting.setPreferredSize(new Dimension(100, 19));
        add(txtRouting, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 5), 0, 0));

        //---- lblAccount ----
        lblAccount.setText("Account Number:");
        lblAccount.setVerticalAlignment(SwingConstants.TOP);
        lblAccount.setName("lblAccount");
        add(lblAccount, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 5), 0, 0));

        //---- txtAccount ----
        txtAccount.setName("txtConfirmation");
        txtAccount.setPreferredSize(new Dimension(100, 19));
        txtAccount.setMinimumSize(new Dimension(100, 19));
        add(txtAccount, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 5), 0, 0));

        //---- lblAccountType ----
        lblAccountType.setText("Account Type:");
        lblAccountType.setName("lblAccountType");
        add(lblAccountType, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 5), 0, 0));

        //---- cboAccountType ----
        cboAccountType.setName("cboAccountType");
        add(cboAccountType, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 5), 0, 0));

        //---- lblProcessing ----
        lblProcessing.setText("Processing payment through Intuit Payments");
        // A read-only, transparent text area is used in place of a label so the notice wraps,
        // spanning all three columns.
        lblProcessing.setWrapStyleWord(true);
        lblProcessing.setLineWrap(true);
        lblProcessing.setEditable(false);
        lblProcessing.setOpaque(false);
        lblProcessing.setFont(new Font("Segoe UI", Font.BOLD, 14));
        lblProcessing.setForeground(new Color(1, 155, 50));
        lblProcessing.setName("lblProcessing");
        add(lblProcessing, new GridBagConstraints(0, 5, 3, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(10, 0, 5, 0), 0, 0));

        //---- vSpacer1 ----
        vSpacer1.setName("vSpacer1");
        // Empty spacer in the weighted last row that keeps the form pinned to the top.
        add(vSpacer1, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 5), 0, 0));
    }

    // GUI components
    private FBTextField txtName;
    private JTextField txtPhoneNumber;
    private FBTextField txtRouting;
    private JTextField txtAccount;
    /**
     * Typed to BankAccountType; its selected ID drives validateData and its selected constant
     * drives processPayment.
     */
    private FBConstComboBox<BankAccountType> cboAccountType;
    private JTextArea lblProcessing;
}
