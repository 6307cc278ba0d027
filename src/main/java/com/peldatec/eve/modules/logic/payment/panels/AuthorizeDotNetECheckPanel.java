/*
 * Collects bank-account details for an electronic check, validates them, and charges the
 * transaction amount through the supplied PaymentGateway. processPayment builds a
 * PaymentTransaction from the sales order's ship-to address, order number, tax and email, adds an
 * ECheck made from the form fields, and writes the gateway's transaction id, auth code and account
 * info back into the PosTransactionFpo. When the response carries a payment profile with a wallet,
 * a save-customer-wallet request is sent to the server. processPayment does not itself check the
 * form fields that validateData checks.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.util.KeyConst;
import com.peldatec.util.StringUtil;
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
import com.dortevia.sdk.constants.FBConst;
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

public class AuthorizeDotNetECheckPanel extends PaymentPanel {
    /**
     * Supplies the amount and payment method id, and receives the transaction id, auth code and
     * info string once the gateway call returns.
     */
    private PosTransactionFpo posTransactionFpo;
    /**
     * Sales order that supplies the ship-to address, order number, email and total tax for the
     * transaction.
     */
    private SO so;
    private PaymentGateway paymentGateway;

    public AuthorizeDotNetECheckPanel(PosTransactionFpo posTransactionFpo, SO so, PaymentGateway paymentGateway) {
        this.posTransactionFpo = posTransactionFpo;
        this.so = so;
        this.paymentGateway = paymentGateway;

        initComponents();
        // Must follow initComponents, because cboAccountType is only created there; it fills the
        // combo with the list from BankAccountType.getAuthDotNetList.
        cboAccountType.init(BankAccountType.getAuthDotNetList());
    }

    @Override
    public void validateData() throws FbiException {
        // Checks run in field order and stop at the first failure, which moves focus to that field
        // and throws with its message. For example, with the name filled but the routing number
        // empty, focus goes to the routing field and the routing message is thrown.
        if (Util.isEmpty(txtName.getText())) {
            txtName.requestFocusInWindow();
            throw new FbiException("Enter the name on the account.");

        } else if (Util.isEmpty(txtRouting.getText())) {
            txtRouting.requestFocusInWindow();
            throw new FbiException("Enter a routing number.");

        } else if (Util.isEmpty(txtAccount.getText())) {
            txtAccount.requestFocusInWindow();
            throw new FbiException("Enter an account number.");

        } else if (cboAccountType.getSelectedID() <= 0) {
            cboAccountType.requestFocusInWindow();
            throw new FbiException("Select an account type.");
        }
    }

    @Override
    public void processPayment() throws FbiException {
        PaymentAddress shippingAddress;
        PaymentAddress billingAddress;
        PaymentTransaction transaction;
        ECheck eCheck;
        PaymentResponse paymentResponse;
        PaymentProfile paymentProfile;
        EVEvent request;

        // Negative amounts stop here before anything is sent. Because of this check, the abs()
        // applied below leaves zero and positive amounts unchanged.
        if (posTransactionFpo.getAmount().isNegative()) {
            throw new FbiException("Amount cannot be negative.");
        }

        // Both payment addresses are built from the order's ship-to address. A missing state or
        // country object leaves that code null instead of raising an error.
        AddressFpo address = so.getShipTo();
        String stateCode = null;
        String countryCode = null;

        if (address.getState() != null) {
            stateCode = address.getState().getCode();
        }

        if (address.getCountry() != null) {
            countryCode = address.getCountry().getCode();
        }

        shippingAddress = new PaymentAddress(address.getName(), address.getStreet(), null, address.getCity(), stateCode, address.getZip(), countryCode);

        billingAddress = new PaymentAddress(address.getName(), address.getStreet(), null, address.getCity(), stateCode, address.getZip(), countryCode);

        transaction = new PaymentTransaction();
        transaction.setAmount(posTransactionFpo.getAmount().abs());
        transaction.setBillingAddress(billingAddress);
        transaction.setShippingAddress(shippingAddress);
        transaction.setInvoiceNum(so.getSoFpo().getNum());
        transaction.setTaxAmount(so.getCurrencyTotalTax());
        transaction.setEmail(so.getSoFpo().getEmail());
        transaction.setName(txtName.getText());
        // Asks for a customer profile along with the charge; the profile returned in the response
        // is handled after the gateway call.
        transaction.setCreateProfile(true);

        eCheck = new ECheck();
        // The selected constant's name goes through StringUtil.toCamelCase before it is set as the
        // account type.
        eCheck.setAccountType(StringUtil.toCamelCase(cboAccountType.getSelectedConst().getName()));
        eCheck.setAccountNumber(txtAccount.getText());
        eCheck.setRoutingNumber(txtRouting.getText());
        eCheck.setNameOnAccount(txtName.getText());

        transaction.setECheck(eCheck);

        try {
            // Gateway failures arrive as FBException and are rethrown below as FbiException with
            // the same message, so callers handle one exception type. posTransactionFpo is only
            // updated after this call returns normally.
            paymentResponse = paymentGateway.processECheck(transaction, so);
            posTransactionFpo.setTransactionId(paymentResponse.getTransactionId());
            posTransactionFpo.setAuthCode(paymentResponse.getAuthCode());
            posTransactionFpo.setInfo("Account # - " + paymentResponse.getMerchantAccountNum());

            // With no profile in the response, the wallet save is skipped and only the e-check
            // success dialog is shown.
            if (paymentResponse.getPaymentProfile() != null) {
                paymentProfile = paymentResponse.getPaymentProfile();

                // A profile without a wallet returns early after its own information dialog. In
                // that case no save request is sent and the e-check dialog below is not shown.
                if (paymentProfile.getWalletFpo() == null) {
                    UtilGui.showMessageDialog("Credit card processed.\n\nUnable to create customer profile.", "Success", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }

                // Copies the info string set above and the transaction's payment method id onto
                // the wallet payment, so the saved wallet carries the same details as this
                // transaction.
                paymentProfile.getWalletPaymentFpo().setInfo(posTransactionFpo.getInfo());
                paymentProfile.getWalletPaymentFpo().setPaymentMethodId(posTransactionFpo.getPaymentMethodId());

                // Sends the whole profile under KeyConst.PAYMENT_PROFILE in a SAVE_CUSTOMER_WALLET
                // request. No reply from send is read here.
                request = EVEManagerUtil.getEveManager().createRequest(MethodConst.SAVE_CUSTOMER_WALLET);
                request.addObject(KeyConst.PAYMENT_PROFILE, paymentProfile);
                EVEManagerUtil.getEveManager().send(request);
            }

            UtilGui.showMessageDialog("E-Check processed.", "Success", JOptionPane.INFORMATION_MESSAGE);

        } catch (FBException ex) {
            throw new FbiException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns true after moving focus to the name field, whatever the inner focus request
     * returned.
     */
    @Override
    public boolean requestFocusInWindow() {
        txtName.requestFocusInWindow();

        return true;
    }

    /**
     * Creates the form components and places them on the grid. Every method that reads a field
     * depends on this having run, since the fields are only assigned here.
     */
    private void initComponents() {
        JLabel lblName = new JLabel();
        txtName = new FBTextField();
        JPanel hSpacer1 = new JPanel(null);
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
        // The grid has three columns: labels in column 0, inputs in column 1 at width 165, and
        // column 2 with weight 1.0 taking any extra width. The weight of 1.0 on row 5 takes spare
        // height, so the rows above stay packed at the top.
        setLayout(new GridBagLayout());
        ((GridBagLayout) getLayout()).columnWidths = new int[]{0, 165, 0};
        ((GridBagLayout) getLayout()).columnWeights = new double[]{0.0, 0.0, 1.0};
        ((GridBagLayout) getLayout()).rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 1.0};

        //---- lblName ----
        lblName.setText("Name on Account:");
        lblName.setName("lblName");
        add(lblName, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));

        //---- txtName ----
        txtName.setMaxCharacters(100);
        // Minimum and preferred sizes are both 100 by 19, so GridBagLayout keeps the field at that
        // size when space runs short.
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

        //---- lblRouting ----
        lblRouting.setText("Routing Number:");
        lblRouting.setName("lblRouting");
        add(lblRouting, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));

        //---- txtRouting ----
        txtRouting.setMaxCharacters(100);
        txtRouting.setMinimumSize(new Dimension(100, 19));
        txtRouting.setName("txtCheckNumber");
        txtRouting.setPreferredSize(new Dimension(100, 19));
        add(txtRouting, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));

        //---- lblAccount ----
        lblAccount.setText("Account Number:");
        lblAccount.setVerticalAlignment(SwingConstants.TOP);
        lblAccount.setName("lblAccount");
        add(lblAccount, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));

        //---- txtAccount ----
        txtAccount.setName("txtConfirmation");
        // txtAccount is a plain JTextField, so unlike the name and routing fields it gets no
        // 100-character limit.
        txtAccount.setPreferredSize(new Dimension(100, 19));
        txtAccount.setMinimumSize(new Dimension(100, 19));
        add(txtAccount, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));

        //---- lblAccountType ----
        lblAccountType.setText("Account Type:");
        lblAccountType.setName("lblAccountType");
        add(lblAccountType, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 5), 0, 0));

        //---- cboAccountType ----
        cboAccountType.setName("cboAccountType");
        add(cboAccountType, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 5), 0, 0));

        //---- lblProcessing ----
        lblProcessing.setText("Processing payment through Authorize.Net");
        // A non-editable, transparent text area that wraps by word serves as the notice label, so
        // long text can wrap inside the cell it spans.
        lblProcessing.setWrapStyleWord(true);
        lblProcessing.setLineWrap(true);
        lblProcessing.setEditable(false);
        lblProcessing.setOpaque(false);
        lblProcessing.setFont(new Font("Segoe UI", Font.BOLD, 14));
        lblProcessing.setForeground(new Color(1, 155, 50));
        lblProcessing.setName("lblProcessing");
        // Spans all three columns, with a 10-pixel top inset separating the notice from the
        // inputs.
        add(lblProcessing, new GridBagConstraints(0, 4, 3, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(10, 0, 5, 0), 0, 0));

        //---- vSpacer1 ----
        vSpacer1.setName("vSpacer1");
        // Empty spacer in row 5, which holds the row weight of 1.0 that takes up the leftover
        // height.
        add(vSpacer1, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 5), 0, 0));
    }

    private FBTextField txtName;
    private FBTextField txtRouting;
    private JTextField txtAccount;
    private FBConstComboBox<BankAccountType> cboAccountType;
    private JTextArea lblProcessing;
}
