/*
 * Takes a card payment for a sales order. It hosts a page in an embedded browser that turns the
 * card into a token, then charges that token through the gateway, optionally saving it as a card
 * on file. The constructor injects credentials, order details with prefilled bill-to values and
 * field flags, and two callbacks into the page's window. validateData asks the page to tokenize
 * and waits on a shared lock until a callback stores the token, expiration and entered details, or
 * an error. processPayment then builds a sale from those values, falling back to the order's
 * bill-to address wherever the page returned nothing, so validateData must succeed first.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.eve.modules.logic.payment.RunPaymentsGateway;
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
import com.dortevia.util.logging.FBLogger;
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

public class RunPaymentsCreditCardPanel extends PaymentPanel {
    /**
     * Decided once in the constructor; processPayment asks for a stored profile only when this
     * flag is set and the checkbox is both visible and selected.
     */
    private boolean showStoreCardOnFile;
    private SO so;
    private RunPaymentsGateway paymentGateway;
    private PosTransactionFpo posTransactionFpo;
    private FishbowlBrowser browser;
    private String token;
    /**
     * processPayment parses the first four characters and the remainder as integers.
     */
    private String expiration;
    /**
     * These four override name, street, zip and country from the bill-to address in processPayment
     * whenever the page returned them non-empty.
     */
    private String nameOnCard;
    private String billingAddress;
    private String postalCode;
    private String countryCode;
    private String errors;
    /**
     * Monitor shared by block and wake, so the thread waiting in validateData resumes as soon as a
     * page callback fires.
     */
    private final Object lock = new Object();

    public RunPaymentsCreditCardPanel() {
        initComponents();
    }

    /**
     * Only this constructor creates the browser and sets the order and gateway; the cast requires
     * a RunPaymentsGateway.
     */
    public RunPaymentsCreditCardPanel(PosTransactionFpo posTransactionFpo, SO so, PaymentGateway paymentGateway) {
        this.posTransactionFpo = posTransactionFpo;
        this.so = so;
        this.paymentGateway = (RunPaymentsGateway) paymentGateway;
        initComponents();
        browser = new FishbowlBrowser();

        browser.clearCache();
        // The injection callback runs before the page's own scripts, so the page finds
        // paymentToken, orderDetails and both handlers already on window.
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

        browser.loadUrl(URLConst.FB_RUN_PAYMENTS_CREDIT_CARD_PANEL.getUrl());

        // The store-card checkbox is shown only when all three hold: the system property enables
        // card on file, the gateway reports that feature, and the order is not point of sale.
        showStoreCardOnFile = SystemPropertyConst.FISHBOWL_PAYMENTS_USE_CARD_ON_FILE.getBoolean()
                && paymentGateway.hasFeature(PaymentGatewayFeatureConst.CARD_ON_FILE)
                && so.getType() != SOTypeConst.POINT_OF_SALE;
        chkStoreCardOnFile.setVisible(showStoreCardOnFile);
    }

    private void addPaymentToken(JsObject window) {
        window.putProperty("paymentToken", paymentGateway.getCredentials().getOther());
    }

    private void addOrderDetails(JsObject window) {
        AddressFpo billToAddress = so.getBillTo();
        JsObject orderDetails = (JsObject) window.frame().executeJavaScript("({})");
        orderDetails.putProperty("merchantId", paymentGateway.getMerchantId());
        orderDetails.putProperty("publicKey", paymentGateway.getCredentials().getOther2());
        // Prefills the page. The attention line becomes the name on card, and street whitespace
        // runs, newlines included, collapse to one space ("12 Main St\n  Suite 4" becomes "12 Main
        // St Suite 4"). The country is converted to a three-letter code; street and country are
        // skipped when null.
        orderDetails.putProperty("nameOnCard", billToAddress.getAttn());
        if (billToAddress.getStreet() != null) {
            orderDetails.putProperty("address", billToAddress.getStreet().replaceAll("(?s)\\s+", " "));
        }
        if (billToAddress.getCountry() != null) {
            orderDetails.putProperty("address_country", Util.convertTo3LetterCountryCode(billToAddress.getCountry().getCode()));
        }
        orderDetails.putProperty("address_zip", billToAddress.getZip());
        orderDetails.putProperty("order_id", so.getSoFpo().getId());
        // The four show flags mirror the required-field system properties that handleTokenize
        // checks, so the page can display the fields the callback later demands.
        orderDetails.putProperty("showNoc", SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_NAME_ON_CARD.getBoolean());
        orderDetails.putProperty("showBillingAddr", SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_ADDRESS.getBoolean());
        orderDetails.putProperty("showPostalCode", SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_POSTAL_CODE.getBoolean());
        orderDetails.putProperty("showCountryCode", SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_COUNTRY_CODE.getBoolean());
        window.putProperty("orderDetails", orderDetails);
    }

    private void addTokenizeHandler(JsObject window) {
        // The page passes six values in order: token, expiration, name on card, street, postal
        // code, country code.
        window.putProperty("handleTokenize", (JsFunctionCallback) params -> {

            token = (String) params[0];
            expiration = (String) params[1];
            nameOnCard = (String) params[2];
            billingAddress = (String) params[3];
            postalCode = (String) params[4];
            countryCode = (String) params[5];

            // A missing token or expiration records the generic error. Each required field that
            // came back empty then appends its own line. With a valid token and both name and
            // postal code required but empty, the result is "You must provide a Name On Card." and
            // "You must provide a Postal code." separated by a newline.
            if (Util.isEmpty(token) || Util.isEmpty(expiration)) {
                errors = "Error processing credit card.";
            }
            if (SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_NAME_ON_CARD.getBoolean() && Util.isEmpty(nameOnCard)) {
                errors += (Util.isEmpty(errors) ? "" : "\n") + "You must provide a Name On Card.";
            }
            if (SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_ADDRESS.getBoolean() && Util.isEmpty(billingAddress)) {
                errors += (Util.isEmpty(errors) ? "" : "\n") + "You must provide a Billing address.";
            }
            if (SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_POSTAL_CODE.getBoolean() && Util.isEmpty(postalCode)) {
                errors += (Util.isEmpty(errors) ? "" : "\n") + "You must provide a Postal code.";
            }
            if (SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_COUNTRY_CODE.getBoolean() && Util.isEmpty(countryCode)) {
                errors += (Util.isEmpty(errors) ? "" : "\n") + "You must provide a Country code.";
            }
            wake();
            return null;
        });
        window.putProperty("handleTokenizeError", (JsFunctionCallback) params -> {
            // A missing or empty message from the page falls back to the generic text.
            errors = (String) params[0];
            if (Util.isEmpty(errors)) {
                errors = "Error processing credit card.";
            }
            // This one exact page message is replaced with instructions to fix the order, since
            // processPayment takes the state only from the bill-to address.
            if (errors.equals("The address state field must have a value.")) {
                errors = "The Bill To address requires a state. Please close the payment wizard, update the address and try again.";
            }
            wake();
            return null;
        });
    }

    @Override
    public void validateData() throws FbiException {
        // Both fields are reset so results from an earlier attempt cannot satisfy this one, and
        // the += appends in handleTokenize start from empty text.
        errors = "";
        token = "";

        new GenericBouncyDialog("Processing", "Processing card", null, () -> {
            // tokenize() is started in the page without waiting for its result; block holds this
            // task until a callback wakes it or 20 seconds pass, then stopPolling() is sent to the
            // page.
            browser.executeJs("tokenize()", x -> {});
            block();
            browser.executeJs("stopPolling()", x -> {});
        });
        // A recorded error wins over a token; an empty token with no error means no callback
        // arrived in time, which is logged as a timeout and reported generically.
        if (!Util.isEmpty(errors)) {
            throw new FbiException(errors);
        }
        if (Util.isEmpty(token)) {
            FBLogger.error("Could not process payment: Credit card tokenize timeout.");
            throw new FbiException("Could not process payment.");
        }
    }

    /**
     * Waits on the lock for at most 20 seconds; an interrupt ends the wait early and is swallowed.
     */
    public void block() {
        synchronized (lock) {
            try {
                lock.wait(TimeUnit.SECONDS.toMillis(20));
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
    }

    /**
     * Releases one thread waiting in block; both page callbacks call it after storing their
     * results.
     */
    public void wake() {
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void processPayment() throws FbiException {
        // Only sales are sent, so a negative amount is rejected before any address work rather
        // than turned into a refund.
        if (posTransactionFpo.getAmount().isNegative()) {
            throw new FbiException("Amount cannot be negative.");
        }

        AddressFpo billToAddress = so.getBillTo();
        String billStateCode = null;
        if (billToAddress.getState() != null) {
            billStateCode = billToAddress.getState().getCode();
        }
        // Page-entered country, street and postal code take priority; each falls back to the
        // bill-to value when empty, and the country falls back only when the bill-to address has
        // one.
        String countryCode = this.countryCode;
        if (Util.isEmpty(countryCode) && billToAddress.getCountry() != null) {
            countryCode = billToAddress.getCountry().getCode();
        }

        String street = Util.isEmpty(this.billingAddress) ? billToAddress.getStreet() : this.billingAddress;
        String zipCode = Util.isEmpty(this.postalCode) ? billToAddress.getZip() : this.postalCode;

        PaymentAddress billingAddress = new PaymentAddress(billToAddress.getName(), street, null, billToAddress.getCity(), billStateCode, zipCode, countryCode);
        AddressFpo shipToAddress = so.getShipTo();
        String shipStateCode = null;
        if (shipToAddress.getState() != null) {
            shipStateCode = shipToAddress.getState().getCode();
        }
        String shipCountryCode = null;
        if (shipToAddress.getCountry() != null) {
            shipCountryCode = shipToAddress.getCountry().getCode();
        }
        PaymentAddress shippingAddress = new PaymentAddress(shipToAddress.getName(), shipToAddress.getStreet(), null, shipToAddress.getCity(),
                shipStateCode, shipToAddress.getZip(), shipCountryCode);

        PaymentTransaction transaction = new PaymentTransaction();
        transaction.setAmount(posTransactionFpo.getAmount().abs());
        transaction.setBillingAddress(billingAddress);
        transaction.setShippingAddress(shippingAddress);
        transaction.setInvoiceNum(so.getSoFpo().getNum());
        transaction.setTaxAmount(so.getCurrencyTotalTax());
        transaction.setEmail(so.getSoFpo().getEmail());

        // The page's name on card is used when present, otherwise the customer's name.
        transaction.setName(Util.isEmpty(this.nameOnCard) ? so.getCustomer().getName() : this.nameOnCard);
        transaction.setPaymentType(PaymentTypeConst.CREDIT_CARD);
        // The expiration is split after its fourth character: for "202612" the second constructor
        // argument is 12 and the third 2026. A shorter or non-numeric value throws here.
        CreditCard creditCard = new CreditCard(token, Integer.parseInt(expiration.substring(4)), Integer.parseInt(expiration.substring(0, 4)));
        transaction.setCreditCard(creditCard);
        // Checking visibility as well as the flag keeps the checkbox from creating a profile when
        // it is hidden but still selected, and it starts selected.
        boolean useCardOnFile = this.showStoreCardOnFile && chkStoreCardOnFile.isVisible() && chkStoreCardOnFile.isSelected();
        transaction.setCreateProfile(useCardOnFile);
        try {
            PaymentResponse paymentResponse = paymentGateway.processCreditCard(transaction, null, null, null, PaymentProcessingTypeConst.SALE, so);
            posTransactionFpo.setTransactionId(paymentResponse.getTransactionId());
            posTransactionFpo.setInfo("Card # Last Four: " + paymentResponse.getMisc());
            posTransactionFpo.setAuthCode(paymentResponse.getAuthCode());
            // When a profile was created, the stored card's expiration date and info replace the
            // last-four text set just above, and saveCardOnFile then records it from the response.
            if (transaction.isCreateProfile()) {
                posTransactionFpo.setExpDate(paymentResponse.getPaymentProfile().getCardOnFileFpo().getExpDate());
                posTransactionFpo.setInfo(paymentResponse.getPaymentProfile().getCardOnFileFpo().getInfo());
                saveCardOnFile(paymentResponse, posTransactionFpo);
            }
            addMessage("Credit card processed.");
        } catch (FBException e) {
            // Gateway errors are rewrapped as FbiException with the same message.
            throw new FbiException(e.getMessage(), e);
        }
    }

    /**
     * Lets the host query whether the status text is shown, independent of the rest of the panel.
     */
    public boolean isLabelVisible() {
        return this.lblProcessing.isVisible();
    }

    /**
     * Lets the host hide or show the status text without affecting the checkbox or browser.
     */
    public void setLabelVisible(boolean showLabel) {
        this.lblProcessing.setVisible(showLabel);
    }

    @Override
    public void close() {
        browser.close();
    }

    /**
     * Lays out the checkbox in the top row and the status text below it, in a panel docked at the
     * bottom; the constructor adds the browser view at the center.
     */
    private void initComponents() {
        panel1 = new JPanel();
        chkStoreCardOnFile = new JCheckBox();
        lblProcessing = new JTextArea();

        setName("this");
        setLayout(new BorderLayout());

        panel1.setName("panel1");
        panel1.setLayout(new GridBagLayout());
        ((GridBagLayout) panel1.getLayout()).columnWidths = new int[]{0, 0};
        ((GridBagLayout) panel1.getLayout()).rowHeights = new int[]{0, 0, 0};
        ((GridBagLayout) panel1.getLayout()).columnWeights = new double[]{1.0, 1.0E-4};
        ((GridBagLayout) panel1.getLayout()).rowWeights = new double[]{1.0, 1.0, 1.0E-4};

        chkStoreCardOnFile.setText("Store Card on File");
        chkStoreCardOnFile.setSelected(true);
        chkStoreCardOnFile.setName("chkStoreCardOnFile");
        panel1.add(chkStoreCardOnFile, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        lblProcessing.setText("Processing card through Run Payments");
        lblProcessing.setWrapStyleWord(true);
        lblProcessing.setLineWrap(true);
        lblProcessing.setEditable(false);
        lblProcessing.setOpaque(false);
        lblProcessing.setFont(new Font("Segoe UI", Font.BOLD, 14));
        lblProcessing.setForeground(new Color(105266));
        lblProcessing.setName("lblProcessing");
        panel1.add(lblProcessing, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(10, 5, 0, 0), 0, 0));

        add(panel1, BorderLayout.SOUTH);
    }

    private JPanel panel1;
    private JCheckBox chkStoreCardOnFile;
    private JTextArea lblProcessing;

}
