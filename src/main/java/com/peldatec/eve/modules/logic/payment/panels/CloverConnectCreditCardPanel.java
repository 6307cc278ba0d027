package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.eve.modules.logic.payment.data.PaymentGatewayFeatureConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbo.impl.payment.CreditCard;
import com.dortevia.fbo.impl.payment.PaymentAddress;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.gui.textfield.FBTextField;
import com.dortevia.integration.cardconnect.cardsecure.CardSecureClient;
import com.dortevia.integration.cardconnect.cardsecure.CardSecureResponse;
import com.dortevia.sdk.constants.PaymentTypeConst;
import com.dortevia.sdk.constants.SOTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.payment.CreditCardType;
import com.dortevia.sdk.constants.payment.PaymentProcessingTypeConst;
import com.dortevia.util.FbiException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/** Panel for Clover Connect credit card payments. */
@SuppressWarnings("serial")
public class CloverConnectCreditCardPanel extends PaymentPanel {
    private PosTransactionFpo posTransactionFpo;
    private SO so;
    private PaymentGateway paymentGateway;
    private boolean showStoreCardOnFile;
    private Thread readerThread;

    /** Constructor.
     * 
     * @param posTransactionFpo
     * @param so
     * @param paymentGateway
     */
    public CloverConnectCreditCardPanel(PosTransactionFpo posTransactionFpo, SO so, PaymentGateway paymentGateway) {
        this.posTransactionFpo = posTransactionFpo;
        this.so = so;
        this.paymentGateway = paymentGateway;

        // initialize the UI
        initComponents();

        // card number label, etc.
        setCardNumVisible(false);
        // This applies the starting radio selection (Direct Entry) so that only the matching entry
        // controls are visible and enabled.
        rbnCardEntryActionPerformed();

        // store card on file option
        showStoreCardOnFile = (SystemPropertyConst.FISHBOWL_PAYMENTS_USE_CARD_ON_FILE.getBoolean() && paymentGateway.hasFeature(PaymentGatewayFeatureConst.CARD_ON_FILE)
                && so.getType() != SOTypeConst.POINT_OF_SALE);
        // This must run after rbnCardEntryActionPerformed, which would otherwise show the checkbox
        // again. It also hides the option up front when card on file is not allowed.
        chkStoreCardOnFile.setVisible(showStoreCardOnFile);
    }

    @Override
    public void validateData() throws FbiException {
        if (rbnDirectEntry.isSelected()) {
            pnlCardEntry.validateData();
        } else {
            // check that the card token is valid
            String cardToken = txtCardToken.getText();

            // get the track data after the ';' start sentinel
            String track1Data = cardToken.substring(cardToken.indexOf(';') + 1);
            // A token with no ';' gives indexOf -1, so the whole text is checked. At least six
            // characters and an '=' separator are required, because setCardInfo reads the card
            // number before '=' and four expiry digits after it.
            if (track1Data.length() < 6 || track1Data.indexOf('=') == -1) {
                // invalid track data
                txtCardToken.requestFocusInWindow();
                throw new FbiException("The card token is not valid.");
            }
        }
    }

    @Override
    public boolean requestFocusInWindow() {
        if (rbnDirectEntry.isSelected()) {
            // send focus to card entry panel
            return pnlCardEntry.requestFocusInWindow();
        } else {
            // send focus to the card token field
            return txtCardToken.requestFocusInWindow();
        }
    }

    @Override
    public void processPayment() throws FbiException {
        if (rbnDirectEntry.isSelected()) {
            // process credit card request manually entered payment
            processDirectEntryPayment();
        } else {
            // process credit card requested payment
            processDevicePayment();
        }
    }

    /** Process a manual, direct-entry payment. */
    private void processDirectEntryPayment() throws FbiException {
        // setup the direct entry payment transaction
        CardSecureClient cardSecureClient = new CardSecureClient();
        CardSecureResponse cardSecureResponse = cardSecureClient.tokenizeRequest(pnlCardEntry.getCardNumber());

        // check for errors
        if (cardSecureResponse.isError()) {
            throw new FbiException("Error encoding credit card. " + cardSecureResponse.getData());
        }

        // set information values
        String token = cardSecureResponse.getData();
        // The first character of the token is skipped when detecting the card type, and the last
        // four characters are shown. For a token of "9411111111111111" the info reads "<type> -
        // 1111".
        posTransactionFpo.setInfo(CreditCardType.detect(token.substring(1)).getName() + " - " + token.substring(token.length() - 4));
        Date expDate = pnlCardEntry.getExpirationDate();
        posTransactionFpo.setExpDate(expDate);

        // create the billing address
        PaymentAddress billingAddress = new PaymentAddress("billing address", pnlCardEntry.getBillingAddress(), null, null, null, pnlCardEntry.getBillingPostalCode(), pnlCardEntry.getBillingsCountry());

        // determine the type of transaction
        PaymentProcessingTypeConst paymentType;
        // The gateway receives a positive amount plus a type. Negative amounts become a REFUND of
        // the absolute value, and zero is treated as a SALE.
        if (posTransactionFpo.getAmount().isNegative()) {
            paymentType = PaymentProcessingTypeConst.REFUND;
        } else {
            paymentType = PaymentProcessingTypeConst.SALE;
        }

        // create a new payment transaction
        PaymentTransaction transaction = new PaymentTransaction();
        transaction.setAmount(posTransactionFpo.getAmount().abs());
        transaction.setBillingAddress(billingAddress);
        transaction.setShippingAddress(new PaymentAddress());
        transaction.setInvoiceNum(so.getSoFpo().getNum());
        transaction.setTaxAmount(so.getCurrencyTotalTax());
        transaction.setEmail(so.getSoFpo().getEmail());
        transaction.setName(pnlCardEntry.getNameOnCard());
        transaction.setPaymentType(PaymentTypeConst.CREDIT_CARD);

        // create the credit card object
        Calendar expCal = Calendar.getInstance();
        expCal.setTime(expDate);
        // Calendar.MONTH is zero-based, so 1 is added to give a month in the range 1–12.
        CreditCard creditCard = new CreditCard(token, expCal.get(Calendar.MONTH) + 1, expCal.get(Calendar.YEAR));
        creditCard.setEncryptedNumber(pnlCardEntry.getSecurityCode());
        transaction.setCreditCard(creditCard);

        // store card on file?
        boolean storeCardOnFile = (showStoreCardOnFile && chkStoreCardOnFile.isVisible() && chkStoreCardOnFile.isSelected());
        transaction.setCreateProfile(storeCardOnFile);

        // process the transaction through the payment gateway
        try {
            PaymentResponse response = paymentGateway.processCreditCard(transaction, null, null, null, paymentType, so);
            posTransactionFpo.setTransactionId(response.getTransactionId());
            posTransactionFpo.setAuthCode(response.getAuthCode());
            // This is called after the transaction id and auth code are set on posTransactionFpo,
            // so it sees the completed result.
            saveCardOnFile(response, posTransactionFpo);
            addMessage("Credit card processed.");
        } catch (FBException e) {
            // Gateway FBExceptions are wrapped so callers only deal with FbiException. The message
            // and cause are kept.
            throw new FbiException(e.getMessage(), e);
        }
    }

    /** Process a payment using a physical device (card swipe). */
    private void processDevicePayment() throws FbiException {
        // Card info is parsed from the token before sending. An unparseable token leaves the info
        // and expiry date unchanged rather than failing.
        setCardInfo();

        // get the shipping address
        AddressFpo address = so.getShipTo();
        String stateCode = null;
        // State and country are optional on the ship-to address. When they are absent, null codes
        // are passed instead of failing.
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

        // create the credit card object
        CreditCard creditCard = new CreditCard();
        creditCard.setNumber(txtCardToken.getText());
        transaction.setCreditCard(creditCard);

        // store card on file?
        boolean storeCardOnFile = (showStoreCardOnFile && chkStoreCardOnFile.isVisible() && chkStoreCardOnFile.isSelected());
        transaction.setCreateProfile(storeCardOnFile);

        // process the transaction through the payment gateway
        try {
            PaymentResponse response = paymentGateway.processCreditCard(transaction, null, null, null, paymentType, so);
            posTransactionFpo.setTransactionId(response.getTransactionId());
            posTransactionFpo.setAuthCode(response.getAuthCode());
            saveCardOnFile(response, posTransactionFpo);
            addMessage("Credit card processed.");
        } catch (FBException e) {
            throw new FbiException(e.getMessage(), e);
        }
    }

    private void setCardInfo() {
        // get the card token
        String cardToken = txtCardToken.getText();

        // get the track data after the ';' start sentinel
        String track1Data = cardToken.substring(cardToken.indexOf(';') + 1);
        // This extends the test in validateData: the card number must have at least four
        // characters and four expiry digits must follow '='. On failure the method returns without
        // touching posTransactionFpo, so any earlier info and expiry date stay in place.
        int sep = track1Data.indexOf('=');
        if (track1Data.length() < 6 || sep < 4 || !track1Data.substring(sep + 1).matches("(?s)\\d{4}.*")) {
            // not enough track data
            return;
        }

        // set the card info
        int idx = track1Data.indexOf('=') + 1;
        // The card number is everything between the sentinel and '='. For
        // "4111111111111111=2512..." this is "4111111111111111", shown as "<type> - 1111".
        String cardNum = track1Data.substring(0, idx - 1);
        posTransactionFpo.setInfo(CreditCardType.detect(cardNum).getName() + " - " + cardNum.substring(cardNum.length() - 4));

        // set the expiration date
        String expDate = track1Data.substring(idx, idx + 4);
        // Two-digit years are always placed in the 2000s, so "25" becomes 2025.
        String expYear = "20" + expDate.substring(0, 2);
        String expMonth = expDate.substring(2);

        Calendar expCal = Calendar.getInstance();
        expCal.set(Calendar.YEAR, Integer.valueOf(expYear));
        expCal.set(Calendar.DAY_OF_MONTH, 1);
        // Calendar months are zero-based, so "12" becomes 11. The year and month are replaced
        // and the day is set to the first; the time stays at the current moment.
        expCal.set(Calendar.MONTH, Integer.valueOf(expMonth) - 1);
        posTransactionFpo.setExpDate(expCal.getTime());
    }

    private void txtCardTokenActionPerformed() {
        // display card data when the enter key is pressed
        showCardData();
    }

    private void setCardNumVisible(boolean visible) {
        lblCardNum.setVisible(visible);
        txtCardNum.setVisible(visible);
        lblCardExp.setVisible(visible);
        txtExpDate.setVisible(visible);
    }

    private void txtCardTokenKeyTyped() {
        // display the card data if the card reader is enter without pressing enter
        if (readerThread != null && readerThread.isAlive()) {
            return;
        }

        readerThread = new Thread(() -> {
            // wait for a short period of time...
            try {
                // Waiting one second lets a card reader finish typing the swipe before the data is
                // parsed, without needing Enter.
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                // do nothing with the interrupted exception
            }

            // display the card data
            SwingUtilities.invokeLater(this::showCardData);
        });

        /// start the thread
        readerThread.start();
    }

    private void showCardData() {
        // make the card number fields visible
        setCardNumVisible(true);

        // parse the entered card data
        setCardInfo();

        // display the card data
        txtCardNum.setText(posTransactionFpo.getInfo());
        // If nothing was ever parsed, the expiry date may be null here.
        txtExpDate.setText(Util.format(posTransactionFpo.getExpDate(), 6));
    }

    private void rbnCardEntryActionPerformed() {
        boolean directEntry = rbnDirectEntry.isSelected();

        // show only the correct card entry UI
        txtCardToken.setEnabled(!directEntry);
        pnlCardToken.setVisible(!directEntry);
        pnlCardEntry.setEnabled(directEntry);
        pnlCardEntry.setVisible(directEntry);
        chkStoreCardOnFile.setEnabled(directEntry);
        // The checkbox follows the entry mode. When showStoreCardOnFile is false, switching to
        // Direct Entry still makes it visible, but it is ignored when storeCardOnFile is computed.
        chkStoreCardOnFile.setVisible(directEntry);

        // request focus for the correct panel
        if (directEntry) {
            pnlCardEntry.requestFocusInWindow();
        } else {
            txtCardToken.requestFocusInWindow();
        }
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        rbnDirectEntry = new JRadioButton();
        pnlCardEntry = new CardEntryPanel();
        chkStoreCardOnFile = new JCheckBox();
        JRadioButton rbnDevice = new JRadioButton();
        pnlCardToken = new JPanel();
        JLabel lblCardToken = new JLabel();
        txtCardToken = new FBTextField();
        lblCardNum = new JLabel();
        txtCardNum = new JLabel();
        lblCardExp = new JLabel();
        txtExpDate = new JLabel();
        JPanel vSpacer1 = new JPanel(null);
        JLabel lblProcessing = new JLabel();

        // ======== this ========
        setName("this");
        setLayout(new GridBagLayout());
        ((GridBagLayout) getLayout()).columnWeights = new double[]{1.0};
        ((GridBagLayout) getLayout()).rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0};

        // ---- rbnDirectEntry ----
        rbnDirectEntry.setText("Direct Entry");
        rbnDirectEntry.setSelected(true);
        rbnDirectEntry.setName("rbnDirectEntry");
        rbnDirectEntry.addActionListener(e -> rbnCardEntryActionPerformed());
        add(rbnDirectEntry, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        // ---- pnlCardEntry ----
        pnlCardEntry.setName("pnlCardEntry");
        add(pnlCardEntry, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 15, 5, 5), 0, 0));

        // ---- chkStoreCardOnFile ----
        chkStoreCardOnFile.setText("Store Card on File");
        chkStoreCardOnFile.setSelected(true);
        chkStoreCardOnFile.setName("chkStoreCardOnFile");
        add(chkStoreCardOnFile, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 5, 0), 0, 0));

        // ---- rbnDevice ----
        rbnDevice.setText("Use Device");
        rbnDevice.setName("rbnDevice");
        rbnDevice.addActionListener(e -> rbnCardEntryActionPerformed());
        add(rbnDevice, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));

        // ======== pnlCardToken ========
        pnlCardToken.setName("pnlCardToken");
        pnlCardToken.setLayout(new GridBagLayout());
        ((GridBagLayout) pnlCardToken.getLayout()).columnWeights = new double[]{0.0, 1.0};

        // ---- lblCardToken ----
        lblCardToken.setText("Card Token:");
        lblCardToken.setName("lblNameOnCard");
        pnlCardToken.add(lblCardToken, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        // ---- txtCardToken ----
        txtCardToken.setMinimumSize(new Dimension(150, 20));
        txtCardToken.setName("POSCheckoutCreditNameOnCardtxt");
        txtCardToken.setPreferredSize(new Dimension(150, 20));
        txtCardToken.addActionListener(e -> txtCardTokenActionPerformed());
        txtCardToken.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                txtCardTokenKeyTyped();
            }
        });
        pnlCardToken.add(txtCardToken, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

        // ---- lblCardNum ----
        lblCardNum.setText("Card Number:");
        lblCardNum.setName("lblCardNum");
        pnlCardToken.add(lblCardNum, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

        // ---- txtCardNum ----
        txtCardNum.setName("txtCardNum");
        pnlCardToken.add(txtCardNum, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        // ---- lblCardExp ----
        lblCardExp.setText("Exp Date:");
        lblCardExp.setName("lblCardExp");
        pnlCardToken.add(lblCardExp, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

        // ---- txtExpDate ----
        txtExpDate.setName("txtExpDate");
        pnlCardToken.add(txtExpDate, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(pnlCardToken, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 15, 5, 5), 0, 0));

        // ---- vSpacer1 ----
        vSpacer1.setName("vSpacer1");
        add(vSpacer1, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        // ---- lblProcessing ----
        lblProcessing.setText("Processing card through Clover Connect");
        lblProcessing.setForeground(new Color(1, 155, 50));
        lblProcessing.setName("lblProcessing");
        add(lblProcessing, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents

        // button group
        ButtonGroup grpCardEntry = new ButtonGroup();
        // The radio buttons are grouped so that exactly one entry mode is selected at a time.
        grpCardEntry.add(rbnDirectEntry);
        grpCardEntry.add(rbnDevice);
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JRadioButton rbnDirectEntry;
    private CardEntryPanel pnlCardEntry;
    private JCheckBox chkStoreCardOnFile;
    private JPanel pnlCardToken;
    private FBTextField txtCardToken;
    private JLabel lblCardNum;
    private JLabel txtCardNum;
    private JLabel lblCardExp;
    private JLabel txtExpDate;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
