/*
 * Swing panel that takes a credit card payment for an order in one of three ways: card present,
 * manual entry sent to a payment terminal, or manual entry through a nested
 * RunPaymentsCreditCardPanel. The constructor stores the transaction, order and gateway, builds
 * the widgets, then decides once whether the store-card-on-file checkbox may appear.
 * processPayment builds a PaymentTransaction from the order and its ship-to address and sends it
 * to the gateway with an EMV mode for the first two choices, or hands the whole payment to the
 * nested panel for the third. Gateway results are then copied onto the shared PosTransactionFpo.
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
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;

/**
 * Takes a credit card payment using the Run Payments credit card gateway.
 */
public class RunPaymentsEmvCardPanel extends PaymentPanel {
    private PosTransactionFpo posTransactionFpo;
    private SO so;
    private PaymentGateway paymentGateway;
    /**
     * Computed once in the constructor and read both when toggling the checkbox and when deciding
     * whether to create a card profile.
     */
    private boolean showStoreCardOnFile;

    /**
     * Constructor.
     *
     * @param posTransactionFpo  the pos transaction
     * @param so  the order related to the transaction
     * @param paymentGateway  the payment gateway related to the transaction
     */
    public RunPaymentsEmvCardPanel(PosTransactionFpo posTransactionFpo, SO so, PaymentGateway paymentGateway) {
        this.posTransactionFpo = posTransactionFpo;
        this.so = so;
        this.paymentGateway = paymentGateway;

        // Must run after the three fields above are set, because createUIComponents passes them to
        // the nested card panel, and before the checkbox is touched on the next lines, since it
        // creates it.
        initComponents();

        // The checkbox can appear only when the system property is on, the gateway reports the
        // card-on-file feature, and the order is not a point-of-sale order.
        showStoreCardOnFile = SystemPropertyConst.FISHBOWL_PAYMENTS_USE_CARD_ON_FILE.getBoolean() && paymentGateway.hasFeature(PaymentGatewayFeatureConst.CARD_ON_FILE)
                && so.getType() != SOTypeConst.POINT_OF_SALE;
        chkStoreCardOnFile.setVisible(showStoreCardOnFile);
    }

    /**
     * Validates the data in the fields.  Throws a FbiException if any field is invalid.
     */
    @Override
    public void validateData() throws FbiException {
        // Only the nested-panel path has card fields to check; the other two choices collect card
        // data on the terminal, so there is nothing to validate here.
        if (rbtnManualCreditCard.isSelected())
            pnlCreditCard.validateData();
    }

    @Override
    public boolean requestFocusInWindow() {
        // Reports success without moving focus to any child component.
        return true;
    }

    /**
     * Saves the data from the fields and processes the payment.  Throws a FbiException if the payment could not be completed.
     */
    @Override
    public void processPayment() throws FbiException {
        // A zero amount passes this check, so abs below never changes the value.
        if (posTransactionFpo.getAmount().isNegative())
            throw new FbiException("Amount cannot be negative.");

        AddressFpo address = so.getShipTo();
        String stateCode = null;
        if (address.getState() != null)
            stateCode = address.getState().getCode();

        String countryCode = null;
        if (address.getCountry() != null)
            countryCode = address.getCountry().getCode();

        // The second street line is passed as null, and state or country codes stay null when the
        // address has none.
        PaymentAddress shippingAddress = new PaymentAddress(address.getName(), address.getStreet(), null, address.getCity(), stateCode, address.getZip(), countryCode);

        PaymentTransaction transaction = new PaymentTransaction();
        transaction.setAmount(posTransactionFpo.getAmount().abs());
        // The billing address is sent empty; only the shipping address carries the order's ship-to
        // data.
        transaction.setBillingAddress(new PaymentAddress());
        transaction.setShippingAddress(shippingAddress);
        transaction.setInvoiceNum(so.getSoFpo().getNum());
        transaction.setTaxAmount(so.getCurrencyTotalTax());

        transaction.setEmail(so.getSoFpo().getEmail());
        transaction.setName(so.getSoFpo().getCustomerContact());

        transaction.setPaymentType(PaymentTypeConst.CREDIT_CARD);

        // Card-present and terminal-entry choices differ only in the EMV mode sent; the
        // nested-panel choice skips everything below, including the card-on-file flag and the
        // response mapping.
        if (rbtnHasCard.isSelected()) {
            transaction.setEmv(EmvConst.CARD);
        } else if (rbtnManual.isSelected()) {
            transaction.setEmv(EmvConst.MANUAL);
        } else {
            pnlCreditCard.processPayment();
            return;
        }

        // Requiring visibility as well as selection means a hidden checkbox, which starts
        // selected, never creates a profile.
        final boolean useCardOnFile = showStoreCardOnFile && chkStoreCardOnFile.isVisible() && chkStoreCardOnFile.isSelected();
        transaction.setCreateProfile(useCardOnFile);

        try {
            // SALE requests a charge; any FBException from the gateway is rewrapped below as
            // FbiException with the same message and cause.
            PaymentResponse paymentResponse = paymentGateway.processCreditCard(transaction, null, null, null, PaymentProcessingTypeConst.SALE, so);
            posTransactionFpo.setTransactionId(paymentResponse.getTransactionId());
            posTransactionFpo.setAuthCode(paymentResponse.getAuthCode());
            // The merchant account number from the response is stored in the transaction's info
            // field.
            posTransactionFpo.setInfo(paymentResponse.getMerchantAccountNum());

            // Use the expire date from the response
            String expYear = "20" + paymentResponse.getMisc().substring(2);
            // The misc field is read as MMYY: for "0427" the month is "04" and the year is "20" +
            // "27" = 2027.
            String expMonth = paymentResponse.getMisc().substring(0, 2);
            Calendar expCalendar = Calendar.getInstance();
            expCalendar.set(Calendar.YEAR, Integer.valueOf(expYear));
            // Avoid rolling into the next month when today's day does not exist in the expiry month
            expCalendar.set(Calendar.DAY_OF_MONTH, 1);
            // Calendar months are zero-based, so month 04 becomes 3; the time of day is left at
            // the current time.
            expCalendar.set(Calendar.MONTH, Integer.valueOf(expMonth) - 1);
            posTransactionFpo.setExpDate(expCalendar.getTime());

            // Called after the expiry date is set, so it sees the fully filled transaction.
            saveCardOnFile(paymentResponse, posTransactionFpo);

            addMessage("Credit card processed.");
        } catch (FBException e) {
            throw new FbiException(e.getMessage(), e);
        }
    }

    /**
     * Shows/hides the fields based on the selected button.
     *
     * @param e  the change event
     */
    private void rbtnManualCreditCardStateChanged(ChangeEvent e) {
        // The checkbox is hidden while the nested panel is chosen, and otherwise shows only if the
        // constructor allowed it.
        chkStoreCardOnFile.setVisible(!rbtnManualCreditCard.isSelected() && showStoreCardOnFile);
        pnlCreditCard.setVisible(rbtnManualCreditCard.isSelected());
    }

    private void createUIComponents() {
        // The nested panel gets the same transaction, order and gateway so it can validate and
        // process the payment itself.
        pnlCreditCard = new RunPaymentsCreditCardPanel(posTransactionFpo, so, paymentGateway);
    }

    private void initComponents() {
        createUIComponents();

        rbtnHasCard = new JRadioButton();
        rbtnManual = new JRadioButton();
        rbtnManualCreditCard = new JRadioButton();
        chkStoreCardOnFile = new JCheckBox();
        JPanel vSpacer1 = new JPanel(null);
        JLabel lblProcessing = new JLabel();

        // One stretching column; of the row weights only row 5, the empty spacer, takes extra
        // height, pushing the label below it to the bottom.
        setLayout(new GridBagLayout());
        ((GridBagLayout) getLayout()).columnWeights = new double[]{1.0};
        ((GridBagLayout) getLayout()).rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0};

        rbtnHasCard.setText("Card Present");
        rbtnHasCard.setSelected(true);
        add(rbtnHasCard, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

        rbtnManual.setText("Manually Entered (Send to Payment Terminal)");
        add(rbtnManual, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

        rbtnManualCreditCard.setText("Manually Entered");
        rbtnManualCreditCard.addChangeListener(e -> rbtnManualCreditCardStateChanged(e));
        add(rbtnManualCreditCard, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

        pnlCreditCard.setPreferredSize(new Dimension(136, 500));
        // Hidden at start because card present is the default choice; the change listener shows it
        // when the third button is picked.
        pnlCreditCard.setVisible(false);
        pnlCreditCard.setLabelVisible(false);
        pnlCreditCard.setMinimumSize(new Dimension(111, 180));
        add(pnlCreditCard, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

        chkStoreCardOnFile.setText("Store Card on File");
        // Starts selected, so a visible checkbox stores the card unless the user clears it.
        chkStoreCardOnFile.setSelected(true);
        add(chkStoreCardOnFile, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(10, 0, 5, 0), 0, 0));
        add(vSpacer1, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

        lblProcessing.setText("Processing card through Run Payments");
        lblProcessing.setForeground(new Color(105266));
        add(lblProcessing, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

        // The group keeps exactly one choice selected, which processPayment relies on when it
        // treats "neither of the first two" as the nested-panel path.
        ButtonGroup grpCard = new ButtonGroup();
        grpCard.add(rbtnHasCard);
        grpCard.add(rbtnManual);
        grpCard.add(rbtnManualCreditCard);
    }

    private JRadioButton rbtnHasCard;
    private JRadioButton rbtnManual;
    private JRadioButton rbtnManualCreditCard;
    private RunPaymentsCreditCardPanel pnlCreditCard;
    private JCheckBox chkStoreCardOnFile;
}
