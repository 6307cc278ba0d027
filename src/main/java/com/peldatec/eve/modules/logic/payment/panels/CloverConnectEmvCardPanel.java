/*
 * Builds one card payment for the sales order and sends it through the payment gateway, then
 * copies the gateway's reply back onto the POS transaction record. The panel collects no card data
 * itself: it only lets the user choose whether the card is present or entered manually, and
 * whether to store the card on file. processPayment reads the amount from posTransactionFpo and
 * the address, invoice number, tax, email and contact from the order. After a successful call it
 * writes the transaction id, auth code, card info and expiry back to posTransactionFpo.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.eve.modules.logic.payment.data.PaymentGatewayFeatureConst;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbo.impl.payment.PaymentAddress;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.sdk.constants.EmvConst;
import com.dortevia.sdk.constants.PaymentTypeConst;
import com.dortevia.sdk.constants.SOTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.payment.PaymentProcessingTypeConst;
import com.dortevia.util.FbiException;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/** Panel for Clover Connect EMV (card present/manually entered) payments. */
@SuppressWarnings("serial")
public class CloverConnectEmvCardPanel extends PaymentPanel {
    /**
     * Read for the amount before processing and written with the gateway's results afterwards.
     */
    private PosTransactionFpo posTransactionFpo;
    private SO so;
    private PaymentGateway paymentGateway;
    /**
     * Set once in the constructor. It is true only when the system property is on, the gateway has
     * the card-on-file feature and the order is not a point-of-sale order.
     */
    private boolean showStoreCardOnFile;

    /** Constructor.
     * 
     * @param posTransactionFpo
     * @param so
     * @param paymentGateway
     */
    public CloverConnectEmvCardPanel(PosTransactionFpo posTransactionFpo, SO so, PaymentGateway paymentGateway) {
        this.posTransactionFpo = posTransactionFpo;
        this.so = so;
        this.paymentGateway = paymentGateway;

        // initialize the UI
        initComponents();

        // check whether to show the store card on file option
        showStoreCardOnFile = (SystemPropertyConst.FISHBOWL_PAYMENTS_USE_CARD_ON_FILE.getBoolean() && paymentGateway.hasFeature(PaymentGatewayFeatureConst.CARD_ON_FILE)
                && so.getType() != SOTypeConst.POINT_OF_SALE);
        // The checkbox starts selected, so when it is shown the card is stored unless the user
        // clears it.
        chkStoreCardOnFile.setVisible(showStoreCardOnFile);
    }

    /**
     * With no input fields there is nothing to reject, so processPayment is always reached.
     */
    @Override
    public void validateData() throws FbiException {
        // nothing to validate with this panel
    }

    /**
     * Reports success without moving focus to any component.
     */
    @Override
    public boolean requestFocusInWindow() {
        // no default component in this panel
        return true;
    }

    @Override
    public void processPayment() throws FbiException {
        // get the shipping address
        AddressFpo address = so.getShipTo();
        // The state and country codes stay null when the ship-to address has none, and they are
        // passed to the gateway as null.
        String stateCode = null;
        if (address.getState() != null) {
            stateCode = address.getState().getCode();
        }
        String countryCode = null;
        if (address.getCountry() != null) {
            countryCode = address.getCountry().getCode();
        }
        PaymentAddress shippingAddress = new PaymentAddress(address.getName(), address.getStreet(), null, address.getCity(), stateCode, address.getZip(), countryCode);

        // determine the type of transaction
        PaymentProcessingTypeConst paymentType;
        // Only a negative amount selects a refund; zero counts as a sale. The sign is dropped when
        // the amount is sent, so -25.00 goes out as a refund of 25.00.
        if (posTransactionFpo.getAmount().isNegative()) {
            paymentType = PaymentProcessingTypeConst.REFUND;
        } else {
            paymentType = PaymentProcessingTypeConst.SALE;
        }

        // create a new payment transaction
        PaymentTransaction transaction = new PaymentTransaction();
        transaction.setAmount(posTransactionFpo.getAmount().abs());
        transaction.setBillingAddress(new PaymentAddress());
        transaction.setShippingAddress(shippingAddress);
        transaction.setInvoiceNum(so.getSoFpo().getNum());
        transaction.setTaxAmount(so.getCurrencyTotalTax());
        transaction.setEmail(so.getSoFpo().getEmail());
        transaction.setName(so.getSoFpo().getCustomerContact());
        transaction.setPaymentType(PaymentTypeConst.CREDIT_CARD);
        // The choice between card present and manual entry is read only here; the radio buttons
        // have no listeners.
        if (rbtnHasCard.isSelected()) {
            transaction.setEmv(EmvConst.CARD);
        } else {
            transaction.setEmv(EmvConst.MANUAL);
        }

        // store card on file?
        boolean storeCardOnFile = (showStoreCardOnFile && chkStoreCardOnFile.isVisible() && chkStoreCardOnFile.isSelected());
        transaction.setCreateProfile(storeCardOnFile);

        // process the transaction through the payment gateway
        try {
            PaymentResponse response = paymentGateway.processCreditCard(transaction, null, null, null, paymentType, so);
            posTransactionFpo.setTransactionId(response.getTransactionId());
            posTransactionFpo.setAuthCode(response.getAuthCode());
            // The card info shown on the transaction is taken from the response's merchant account
            // number, not from any text typed in this panel.
            posTransactionFpo.setInfo(response.getMerchantAccountNum());
            // The misc value is read as month then year. For example, "0927" gives month "09" and
            // year "2027". Everything after the first two characters goes into the year.
            String expYear = "20" + response.getMisc().substring(2);
            String expMonth = response.getMisc().substring(0, 2);

            Calendar expCal = Calendar.getInstance();
            int day = expCal.get(Calendar.DAY_OF_MONTH);
            // The day is moved to the first before the year and month change. This way
            // getActualMaximum measures the target month. On the 31st with month "02" in 2028, the
            // day becomes 29.
            expCal.set(Calendar.DAY_OF_MONTH, 1);
            expCal.set(Calendar.YEAR, Integer.valueOf(expYear));
            // Calendar months are zero-based. The time remains the current one, and the current day
            // is kept when the month has it, else the month's last day is used.
            expCal.set(Calendar.MONTH, Integer.valueOf(expMonth) - 1);
            expCal.set(Calendar.DAY_OF_MONTH, Math.min(day, expCal.getActualMaximum(Calendar.DAY_OF_MONTH)));
            posTransactionFpo.setExpDate(expCal.getTime());

            // Called after the info and expiry have been written to the posTransactionFpo it is
            // passed.
            saveCardOnFile(response, posTransactionFpo);
            addMessage("Credit card processed.");
        } catch (FBException e) {
            // The gateway's exception is rewrapped with the same message and cause, so callers
            // only see FbiException. When the call fails, nothing has been written to
            // posTransactionFpo.
            throw new FbiException(e.getMessage(), e);
        }
    }

    /**
     * Lays the panel out as one column: the two radio buttons, the store-card checkbox, a spacer
     * row that takes the extra height, and the status label.
     */
    private void initComponents() {
        rbtnHasCard = new JRadioButton();
        rbtnManual = new JRadioButton();
        chkStoreCardOnFile = new JCheckBox();
        JPanel vSpacer1 = new JPanel(null);
        JLabel lblProcessing = new JLabel();

        // ======== this ========
        setName("this");
        setLayout(new GridBagLayout());
        ((GridBagLayout) getLayout()).columnWeights = new double[]{1.0};
        ((GridBagLayout) getLayout()).rowWeights = new double[]{0.0, 0.0, 0.0, 1.0, 0.0};

        // ---- rbtnHasCard ----
        rbtnHasCard.setText("Card Present");
        rbtnHasCard.setSelected(true);
        rbtnHasCard.setName("rbtnHasCard");
        add(rbtnHasCard, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        // ---- rbtnManual ----
        rbtnManual.setText("Manually Entered");
        rbtnManual.setName("rbtnManual");
        add(rbtnManual, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        // ---- chkStoreCardOnFile ----
        chkStoreCardOnFile.setText("Store Card on File");
        chkStoreCardOnFile.setSelected(true);
        chkStoreCardOnFile.setName("chkStoreCardOnFile");
        add(chkStoreCardOnFile, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 0, 5, 0), 0, 0));

        // ---- vSpacer1 ----
        vSpacer1.setName("vSpacer1");
        add(vSpacer1, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        // ---- lblProcessing ----
        lblProcessing.setText("Processing card through Clover Connect");
        lblProcessing.setForeground(new Color(1, 155, 50));
        lblProcessing.setName("lblProcessing");
        add(lblProcessing, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // button group
        ButtonGroup grpCard = new ButtonGroup();
        // The group keeps the two options exclusive, and card present starts selected.
        grpCard.add(rbtnHasCard);
        grpCard.add(rbtnManual);
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JRadioButton rbtnHasCard;
    private JRadioButton rbtnManual;
    private JCheckBox chkStoreCardOnFile;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
