/*
 * A Swing panel that lets the user choose card-present or manual entry, then charges or refunds a
 * sales order through a payment gateway. processPayment builds a PaymentTransaction from the
 * order's ship-to address, tax, invoice number and contact. It sends the absolute POS amount with
 * a refund or sale type chosen by sign, then copies the transaction ID, auth code, account number
 * and expiration date from the response back onto the POS transaction. The constructor must run
 * initComponents before processPayment reads the radio buttons.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbo.impl.payment.PaymentAddress;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.EmvConst;
import com.dortevia.sdk.constants.payment.PaymentProcessingTypeConst;
import com.dortevia.util.FbiException;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class CardConnectEmvCardPanel extends PaymentPanel {
    /**
     * The transaction to update, the order that supplies address and totals, and the gateway that
     * processes the card are all set once in the constructor.
     */
    private PosTransactionFpo posTransactionFpo;
    private SO so;
    private PaymentGateway paymentGateway;

    public CardConnectEmvCardPanel(PosTransactionFpo posTransactionFpo, SO so, PaymentGateway paymentGateway) {
        this.posTransactionFpo = posTransactionFpo;
        this.so = so;
        this.paymentGateway = paymentGateway;

        // processPayment dereferences rbtnHasCard, which exists only after this call.
        initComponents();
    }

    @Override
    public void validateData() throws FbiException {

    }

    @Override
    public boolean requestFocusInWindow() {
        // Reports success without calling the superclass, so no child component is given focus.
        return true;
    }

    @Override
    public void processPayment() throws FbiException {
        // The ship-to address is dereferenced without a check, so the order must have one. A
        // missing state or country is passed on as a null code.
        AddressFpo address = so.getShipTo();

        String stateCode = null;
        if (address.getState() != null) {
            stateCode = address.getState().getCode();
        }

        String countryCode = null;
        if (address.getCountry() != null) {
            countryCode = address.getCountry().getCode();
        }

        // The second street line is null, and the billing address set below is an empty
        // PaymentAddress.
        PaymentAddress shippingAddress = new PaymentAddress(address.getName(), address.getStreet(), null,
                address.getCity(), stateCode, address.getZip(), countryCode);

        PaymentProcessingTypeConst processingType;
        // For example, an amount of -25.00 becomes a REFUND of 25.00, while zero counts as a SALE.
        if (posTransactionFpo.getAmount().isNegative()) {
            processingType = PaymentProcessingTypeConst.REFUND;
        } else {
            processingType = PaymentProcessingTypeConst.SALE;
        }

        PaymentTransaction transaction = new PaymentTransaction();
        transaction.setAmount(posTransactionFpo.getAmount().abs());
        transaction.setBillingAddress(new PaymentAddress());
        transaction.setShippingAddress(shippingAddress);
        transaction.setInvoiceNum(so.getSoFpo().getNum());
        transaction.setTaxAmount(so.getCurrencyTotalTax());
        transaction.setEmail(so.getSoFpo().getEmail());
        transaction.setName(so.getSoFpo().getCustomerContact());

        // Card Present is selected by default in initComponents, so the EMV mode is CARD unless
        // the user switches it.
        if (rbtnHasCard.isSelected()) {
            transaction.setEmv(EmvConst.CARD);
        } else {
            transaction.setEmv(EmvConst.MANUAL);
        }
        try {
            // Fields on the POS transaction are written only after a response returns. An
            // FBException from the gateway is rewrapped as FbiException below, so callers handle a
            // single exception type.
            PaymentResponse paymentResponse = paymentGateway.processCreditCard(transaction, null, null, processingType, so);
            posTransactionFpo.setTransactionId(paymentResponse.getTransactionId());
            posTransactionFpo.setAuthCode(paymentResponse.getAuthCode());

            posTransactionFpo.setInfo(paymentResponse.getMerchantAccountNum());
            // misc holds the expiration date as MMYY
            String expYear = "20" + paymentResponse.getMisc().substring(2);
            // For example, misc "0727" gives month "07" and year "2027". substring(2) keeps every
            // character after the month.
            String expMonth = paymentResponse.getMisc().substring(0, 2);
            Calendar expCalendar = Calendar.getInstance();
            // Setting the day to 1 first keeps a later day from overflowing a short month. For
            // example, today's 31st with month June would otherwise roll over to July 1.
            expCalendar.set(Calendar.DAY_OF_MONTH, 1);
            expCalendar.set(Calendar.YEAR, Integer.valueOf(expYear));
            // Calendar.MONTH starts at 0. The day is the first of the month, and the time stays at the current moment's values.
            expCalendar.set(Calendar.MONTH, Integer.valueOf(expMonth) - 1);
            posTransactionFpo.setExpDate(expCalendar.getTime());

            // Shown only on the success path. A gateway failure skips it and throws instead.
            UtilGui.showMessageDialog("Credit card processed.", "Success", JOptionPane.INFORMATION_MESSAGE);
        } catch (FBException e) {
            throw new FbiException(e.getMessage(), e);
        }
    }

    private void initComponents() {
        rbtnHasCard = new JRadioButton();
        rbtnManual = new JRadioButton();
        JPanel vSpacer1 = new JPanel(null);
        JLabel lblProcessing = new JLabel();

        //======== this ========
        setName("this");
        // Four rows in one stretching column. Only row 2, the spacer, has weight, so extra height
        // goes there and pushes the label to the bottom.
        setLayout(new GridBagLayout());
        ((GridBagLayout)getLayout()).columnWeights = new double[] {1.0};
        ((GridBagLayout)getLayout()).rowWeights = new double[] {0.0, 0.0, 1.0, 0.0};

        //---- rbtnHasCard ----
        rbtnHasCard.setText("Card Present");
        rbtnHasCard.setSelected(true);
        rbtnHasCard.setName("rbtnHasCard");
        add(rbtnHasCard, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- rbtnManual ----
        rbtnManual.setText("Manually Entered");
        rbtnManual.setName("rbtnManual");
        add(rbtnManual, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- vSpacer1 ----
        vSpacer1.setName("vSpacer1");
        add(vSpacer1, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- lblProcessing ----
        lblProcessing.setText("Processing card through Card Connect");
        lblProcessing.setForeground(new Color(1, 155, 50));
        lblProcessing.setName("lblProcessing");
        add(lblProcessing, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));

        //---- grpCard ----
        ButtonGroup grpCard = new ButtonGroup();
        // Grouping makes the two choices exclusive, so exactly one stays selected, starting with
        // Card Present.
        grpCard.add(rbtnHasCard);
        grpCard.add(rbtnManual);
    }

    /**
     * Null until the constructor calls initComponents.
     */
    private JRadioButton rbtnHasCard;
    private JRadioButton rbtnManual;
}
