/*
 * A Swing payment panel that shows a web page to turn a credit card into a token, then charges or
 * refunds the order through the payment gateway using that token. The constructor injects
 * JavaScript into the page: the gateway credential, the bill-to details, and two callbacks that
 * the page calls with either a token or an error. validateData runs tokenize() in the page and
 * blocks on a shared lock until a callback wakes it or 20 seconds pass, with the token and errors
 * fields carrying the result across threads. processPayment relies on the token left by a
 * successful validateData, and close releases the browser.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.eve.modules.logic.payment.data.PaymentGatewayFeatureConst;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbo.impl.payment.CreditCard;
import com.dortevia.fbo.impl.payment.PaymentAddress;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.gui.util.GenericBouncyDialog;
import com.dortevia.sdk.constants.PaymentTypeConst;
import com.dortevia.sdk.constants.SOTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.payment.PaymentProcessingTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.FishbowlBrowser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.js.JsFunctionCallback;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class FishbowlPaymentsCreditCardPanel extends PaymentPanel {
    private boolean showStoreCardOnFile;
    private SO so;
    private PaymentGateway paymentGateway;
    private PosTransactionFpo posTransactionFpo;

    private FishbowlBrowser browser;

    /**
     * Written by the browser callbacks and read by validateData and processPayment once block
     * returns; lock is the monitor that block waits on and wake notifies.
     */
    private String token;
    private String errors;
    private final Object lock = new Object();

    /**
     * Builds only the Swing layout, so browser, so, paymentGateway and posTransactionFpo all stay
     * null.
     */
    public FishbowlPaymentsCreditCardPanel(){
        initComponents();
    }

    public FishbowlPaymentsCreditCardPanel(PosTransactionFpo posTransactionFpo, SO so, PaymentGateway paymentGateway) {

        this.posTransactionFpo = posTransactionFpo;
        this.so = so;
        this.paymentGateway = paymentGateway;

        initComponents();

        browser = new FishbowlBrowser();
        browser.clearCache();

        // The callback receives the page's frame and puts three properties on its window object,
        // so paymentToken, orderDetails and the handler functions are in place for the page
        // scripts to use.
        browser.injectJs(params -> {
            JsObject window = (JsObject) params.frame().executeJavaScript("window");
            addPaymentToken(window);
            addOrderDetails(window);
            addTokenizeHandler(window);

            return InjectJsCallback.Response.proceed();
        });

        BrowserView browserView = browser.getBrowserView();
        browser.setContentParent(browserView);
        add(browserView, BorderLayout.CENTER);
        browser.loadUrl(URLConst.FB_FISHBOWL_PAYMENTS_CREDIT_CARD_PANEL.getUrl());

        // The checkbox shows only when all three hold: the system property is on, the gateway has
        // CARD_ON_FILE, and the order type is not POINT_OF_SALE. A point-of-sale order therefore
        // never offers card on file.
        showStoreCardOnFile = SystemPropertyConst.FISHBOWL_PAYMENTS_USE_CARD_ON_FILE.getBoolean() &&
                paymentGateway.hasFeature(PaymentGatewayFeatureConst.CARD_ON_FILE) &&
                so.getType() != SOTypeConst.POINT_OF_SALE;

        chkStoreCardOnFile.setVisible(showStoreCardOnFile);
    }

    private void addPaymentToken(JsObject window){
        // The credential's other value is what the page receives as paymentToken.
        window.putProperty("paymentToken", paymentGateway.getCredentials().getOther());
    }

    private void addOrderDetails(JsObject window){
        AddressFpo billToAddress = so.getBillTo();

        // Evaluating "({})" creates an empty JavaScript object in the page, which then receives
        // the order properties one by one.
        JsObject orderDetails = (JsObject) window.frame().executeJavaScript("({})");
        orderDetails.putProperty("firstname", billToAddress.getAttn());
        orderDetails.putProperty("lastname", billToAddress.getAttn());
        orderDetails.putProperty("phone", so.getSoFpo().getPhone());
        orderDetails.putProperty("company", so.getCompanyName());

        // The street is split on newlines: the first line goes to address_1, the second to
        // address_2, and any further lines are dropped. For example, "12 Main St\nSuite 4\nFloor
        // 2" gives address_1 "12 Main St" and address_2 "Suite 4".
        String [] streets = billToAddress.getStreet().split("\n");
        orderDetails.putProperty("address_1", streets[0]);
        if (streets.length > 1) {
            orderDetails.putProperty("address_2", streets[1]);
        }

        orderDetails.putProperty("address_city", billToAddress.getCity());

        // State and country are set only when present, so a missing state reaches the page's own
        // validation and comes back through handleTokenizeError.
        if (billToAddress.getState() != null) {
            orderDetails.putProperty("address_state", billToAddress.getState().getCode());
        }

        if (billToAddress.getCountry() != null) {
            // The page is given the three-letter form of the country code.
            orderDetails.putProperty("address_country", Util.convertTo3LetterCountryCode(billToAddress.getCountry().getCode()));
        }

        orderDetails.putProperty("address_zip", billToAddress.getZip());
        orderDetails.putProperty("method", "card");
        orderDetails.putProperty("match_customer", false);

        window.putProperty("orderDetails", orderDetails);
    }

    private void addTokenizeHandler(JsObject window) {
        // The page passes the token as the first argument. A null or empty token is recorded as a
        // generic error, and wake runs either way so that validateData stops waiting.
        window.putProperty("handleTokenize", (JsFunctionCallback) params -> {
            token = (String) params[0];
            if (Util.isEmpty(token)) {
                errors = "Error processing credit card.";
            }
            wake();
            return null;
        });

        // The page passes its error text as the first argument, with a generic message used when
        // that text is empty.
        window.putProperty("handleTokenizeError", (JsFunctionCallback) params -> {
            errors = (String) params[0];
            if (Util.isEmpty(errors)) {
                errors = "Error processing credit card.";
            }

            // replace the missing billing state error with a more useful message
            if (errors.equals("The address state field must have a value.")){
                errors = "The Bill To address requires a state. Please close the payment wizard, update the address and try again.";
            }

            wake();
            return null;
        });
    }

    @Override
    public void validateData() throws FbiException {
        // Both fields are cleared first so that a token or error from an earlier attempt cannot be
        // mistaken for this one's result.
        errors = "";
        token = "";

        // The dialog's task starts tokenize() in the page and then waits in block() for one of the
        // injected callbacks.
        new GenericBouncyDialog("Processing", "Processing card", null, () -> {
            browser.executeJs("tokenize()");
            block();
        });

        // Both fields still empty means that no callback ran before the wait ended, which is
        // reported as a processing error.
        if (Util.isEmpty(errors) && Util.isEmpty(token)) {
            errors = "Error processing credit card.";
        }

        if (!Util.isEmpty(errors)) {
            throw new FbiException(errors);
        }
    }

    /**
     * The wait is 20000 ms; wait releases lock while waiting, so wake can take the monitor from
     * the browser's callback thread.
     */
    public void block() {
        synchronized (lock) {
            try {
                // A timeout or interrupt returns silently with token and errors still empty;
                // validateData then treats the empty token as a failure.
                lock.wait(TimeUnit.SECONDS.toMillis(20));
            } catch (InterruptedException e) {
                //do nothing
            }
        }
    }

    /**
     * Wakes at most one waiter; only validateData's task waits on lock.
     */
    public void wake() {
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void processPayment() throws FbiException {
        // The bill-to and ship-to addresses are copied into gateway addresses, with a null state
        // or country becoming a null code rather than an exception.
        AddressFpo billToAddress = so.getBillTo();
        String billStateCode = null;
        if (billToAddress.getState() != null){
            billStateCode = billToAddress.getState().getCode();
        }
        String billCountryCode = null;
        if (billToAddress.getCountry() !=null){
            billCountryCode = billToAddress.getCountry().getCode();
        }
        // The whole street string, newlines included, goes in the street slot, and the following
        // slot is left null.
        PaymentAddress billingAddress = new PaymentAddress(billToAddress.getName(), billToAddress.getStreet(), null,
                billToAddress.getCity(), billStateCode, billToAddress.getZip(), billCountryCode);

        AddressFpo shipToAddress = so.getShipTo();
        String shipStateCode = null;
        if (shipToAddress.getState() != null){
            shipStateCode = shipToAddress.getState().getCode();
        }
        String shipCountryCode = null;
        if (shipToAddress.getCountry() != null){
            shipCountryCode = shipToAddress.getCountry().getCode();
        }
        PaymentAddress shippingAddress = new PaymentAddress(shipToAddress.getName(), shipToAddress.getStreet(), null,
                shipToAddress.getCity(), shipStateCode, shipToAddress.getZip(), shipCountryCode);

        PaymentProcessingTypeConst processingType;
        // The sign of the amount decides the operation and the absolute value is sent. For
        // example, -25.00 becomes a REFUND of 25.00, while 25.00 becomes a SALE of 25.00.
        if (posTransactionFpo.getAmount().isNegative()) {
            processingType = PaymentProcessingTypeConst.REFUND;
        } else {
            processingType = PaymentProcessingTypeConst.SALE;
        }

        PaymentTransaction transaction = new PaymentTransaction();
        transaction.setAmount(posTransactionFpo.getAmount().abs());
        transaction.setBillingAddress(billingAddress);
        transaction.setShippingAddress(shippingAddress);
        transaction.setInvoiceNum(so.getSoFpo().getNum());
        transaction.setTaxAmount(so.getCurrencyTotalTax());
        transaction.setEmail(so.getSoFpo().getEmail());
        transaction.setName(so.getCustomer().getName());
        transaction.setPaymentType(PaymentTypeConst.CREDIT_CARD);

        // The card holds only the token from validateData; no card number or expiry is kept in
        // this panel.
        CreditCard creditCard = new CreditCard(token, 0, 0);
        transaction.setCreditCard(creditCard);

        // All three conditions must hold. The checkbox starts selected, so when it is shown the
        // card is stored unless the user unchecks it.
        boolean useCardOnFile = showStoreCardOnFile &&
                                chkStoreCardOnFile.isVisible() &&
                                chkStoreCardOnFile.isSelected();
        transaction.setCreateProfile(useCardOnFile);

        try {
            PaymentResponse paymentResponse = paymentGateway.processCreditCard(transaction, null, null, null, processingType, so);

            posTransactionFpo.setTransactionId(paymentResponse.getTransactionId());
            // The last-four text from getMisc is set first and is replaced by the stored card's
            // info when a profile is created.
            posTransactionFpo.setInfo("Card # Last Four: " + paymentResponse.getMisc());
            posTransactionFpo.setAuthCode(paymentResponse.getAuthCode());

            if (transaction.isCreateProfile()) {
                // When a profile was requested, the expiry date and info come from the
                // card-on-file record in the response, and that response is then saved.
                posTransactionFpo.setExpDate(paymentResponse.getPaymentProfile().getCardOnFileFpo().getExpDate());
                posTransactionFpo.setInfo(paymentResponse.getPaymentProfile().getCardOnFileFpo().getInfo());
                saveCardOnFile(paymentResponse, posTransactionFpo);
            }

            addMessage("Credit card processed.");
        } catch (FBException e) {
            // Gateway failures are rethrown as FbiException, keeping their message and cause.
            throw new FbiException(e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        // Releases the browser created in the full constructor.
        browser.close();
    }

    /**
     * Builds the bottom strip: the store-card checkbox in row 0 and the processing label in row 1,
     * with the panel placed at SOUTH. The browser view goes at CENTER in the constructor.
     */
    private void initComponents() {
        panel1 = new JPanel();
        chkStoreCardOnFile = new JCheckBox();
        lblProcessing = new JTextArea();

        setName("this");
        setLayout(new BorderLayout());

        //======== panel1 ========
        {
            panel1.setName("panel1");
            panel1.setLayout(new GridBagLayout());
            ((GridBagLayout)panel1.getLayout()).columnWidths = new int[] {0, 0};
            ((GridBagLayout)panel1.getLayout()).rowHeights = new int[] {0, 0, 0};
            ((GridBagLayout)panel1.getLayout()).columnWeights = new double[] {1.0, 1.0E-4};
            ((GridBagLayout)panel1.getLayout()).rowWeights = new double[] {0.0, 1.0, 1.0E-4};

            //---- chkStoreCardOnFile ----
            chkStoreCardOnFile.setText("Store Card on File");
            // Selected by default, which makes storing the card the default whenever the checkbox
            // is visible.
            chkStoreCardOnFile.setSelected(true);
            chkStoreCardOnFile.setName("chkStoreCardOnFile");
            panel1.add(chkStoreCardOnFile, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

            //---- lblProcessing ----
            lblProcessing.setText("Processing card through Fishbowl Payments");
            lblProcessing.setWrapStyleWord(true);
            lblProcessing.setLineWrap(true);
            lblProcessing.setEditable(false);
            lblProcessing.setOpaque(false);
            // The read-only, transparent, wrapped text area serves as a multi-line label.
            lblProcessing.setFont(new Font("Segoe UI", Font.BOLD, 14));
            lblProcessing.setForeground(new Color(1, 155, 50));
            lblProcessing.setName("lblProcessing");
            panel1.add(lblProcessing, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(10, 5, 0, 0), 0, 0));
        }
        add(panel1, BorderLayout.SOUTH);
    }

    private JPanel panel1;
    private JCheckBox chkStoreCardOnFile;
    private JTextArea lblProcessing;

}
