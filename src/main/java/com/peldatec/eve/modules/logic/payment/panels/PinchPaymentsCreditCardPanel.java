/*
 * Shows an embedded browser page that collects a credit card and turns it into a gateway token,
 * then charges that token for a sales order. The constructor puts order defaults and two
 * JavaScript callbacks on the page's window before loading it. validateData asks the page to
 * tokenize and blocks the calling thread on a shared lock until a callback fills the card fields
 * and calls wake, or until 20 seconds pass. processPayment must run after validateData has
 * succeeded. It combines those card fields with the order's bill-to and ship-to addresses into a
 * SALE transaction and copies the gateway's response into the POS transaction.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.eve.modules.logic.payment.PinchPaymentsGateway;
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

public class PinchPaymentsCreditCardPanel extends PaymentPanel {
    /**
     * Worked out once in the constructor and checked again in processPayment before a card profile
     * is requested.
     */
    private boolean showStoreCardOnFile;
    private SO so;
    private PinchPaymentsGateway paymentGateway;
    private PosTransactionFpo posTransactionFpo;
    private FishbowlBrowser browser;
    /**
     * This field and the six after it are written only by the handleTokenize callback and read
     * later by processPayment.
     */
    private String token;
    private String expiryMonth;
    private String expiryYear;
    private String nameOnCard;
    private String billingAddress;
    private String postalCode;
    private String countryCode;
    /**
     * validateData resets this to an empty string, and either callback may set it; any non-empty
     * text makes validateData throw with it as the message.
     */
    private String errors;
    /**
     * Monitor shared by block and wake, so the tokenize call can hand off from the JavaScript
     * callback thread to the waiting thread.
     */
    private final Object lock = new Object();

    /**
     * Builds only the Swing components; the browser, order, gateway and card fields all stay
     * unset.
     */
    public PinchPaymentsCreditCardPanel() {
        initComponents();
    }

    public PinchPaymentsCreditCardPanel(PosTransactionFpo posTransactionFpo, SO so, PaymentGateway paymentGateway) {
        this.posTransactionFpo = posTransactionFpo;
        this.so = so;
        // The gateway must actually be a PinchPaymentsGateway, or this cast throws
        // ClassCastException.
        this.paymentGateway = (PinchPaymentsGateway) paymentGateway;
        initComponents();
        browser = new FishbowlBrowser();
        browser.clearCache();
        // JxBrowser runs this callback before the frame's own scripts, so orderDetails,
        // handleTokenize and handleTokenizeError already exist when the loaded page reads them.
        browser.injectJs(injectParams -> {
            InjectJsCallback.Params params = injectParams;
            JsObject window = (JsObject) params.frame().executeJavaScript("window");
            addOrderDetails(window);
            addTokenizeHandler(window);
            return InjectJsCallback.Response.proceed();
        });
        BrowserView browserView = browser.getBrowserView();
        browser.setContentParent(browserView);
        add(browserView, BorderLayout.CENTER);
        browser.loadUrl(URLConst.FB_PINCH_PAYMENTS_CREDIT_CARD_PANEL.getUrl());
        // The store-card checkbox shows only when all three hold; a point-of-sale order, for
        // example, never offers it even if the property and the gateway feature are on.
        showStoreCardOnFile = SystemPropertyConst.FISHBOWL_PAYMENTS_USE_CARD_ON_FILE.getBoolean()
                && paymentGateway.hasFeature(PaymentGatewayFeatureConst.CARD_ON_FILE)
                && so.getType() != SOTypeConst.POINT_OF_SALE;
        chkStoreCardOnFile.setVisible(showStoreCardOnFile);
    }

    /**
     * Creates an empty object in the page by evaluating "({})", fills it with the publishable key
     * from the credentials' other value, bill-to defaults and four flags that tell the page which
     * fields are required, and publishes it as window.orderDetails.
     */
    private void addOrderDetails(JsObject window) {
        AddressFpo billToAddress = so.getBillTo();
        JsObject orderDetails = (JsObject) window.frame().executeJavaScript("({})");
        orderDetails.putProperty("publishableKey", paymentGateway.getCredentials().getOther());
        orderDetails.putProperty("nameOnCard", billToAddress.getAttn());
        if (billToAddress.getStreet() != null) {
            // Collapses every run of whitespace, newlines included, into one space, so "12 Main
            // St\n  Unit 4" becomes "12 Main St Unit 4".
            orderDetails.putProperty("address", billToAddress.getStreet().replaceAll("(?s)\\s+", " "));
        }
        if (billToAddress.getCountry() != null) {
            // The page receives a three-letter country code, converted from the bill-to country's
            // code.
            orderDetails.putProperty("address_country", Util.convertTo3LetterCountryCode(billToAddress.getCountry().getCode()));
        }
        orderDetails.putProperty("address_zip", billToAddress.getZip());
        orderDetails.putProperty("showNoc", SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_NAME_ON_CARD.getBoolean());
        orderDetails.putProperty("showBillingAddr", SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_ADDRESS.getBoolean());
        orderDetails.putProperty("showPostalCode", SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_POSTAL_CODE.getBoolean());
        orderDetails.putProperty("showCountryCode", SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_COUNTRY_CODE.getBoolean());
        window.putProperty("orderDetails", orderDetails);
    }

    private void addTokenizeHandler(JsObject window) {
        // The page must pass seven strings in this fixed order: token, expiry month, expiry year,
        // name on card, billing address, postal code, country code.
        window.putProperty("handleTokenize", (JsFunctionCallback) params -> {
            token = (String) params[0];
            expiryMonth = (String) params[1];
            expiryYear = (String) params[2];
            nameOnCard = (String) params[3];
            billingAddress = (String) params[4];
            postalCode = (String) params[5];
            countryCode = (String) params[6];
            // Assignment rather than append, so a missing token starts the message list.
            if (Util.isEmpty(token)) {
                errors = "Error processing credit card.";
            }
            if (SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_NAME_ON_CARD.getBoolean()
                    && Util.isEmpty(nameOnCard)) {
                // A newline goes in only when errors already has text; with name and postal code
                // both missing the result is "You must provide a Name On Card.\nYou must provide a
                // Postal code.".
                errors += (Util.isEmpty(errors) ? "" : "\n") + "You must provide a Name On Card.";
            }
            if (SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_ADDRESS.getBoolean()
                    && Util.isEmpty(billingAddress)) {
                errors += (Util.isEmpty(errors) ? "" : "\n") + "You must provide a Billing address.";
            }
            if (SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_POSTAL_CODE.getBoolean()
                    && Util.isEmpty(postalCode)) {
                errors += (Util.isEmpty(errors) ? "" : "\n") + "You must provide a Postal code.";
            }
            if (SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_COUNTRY_CODE.getBoolean()
                    && Util.isEmpty(countryCode)) {
                errors += (Util.isEmpty(errors) ? "" : "\n") + "You must provide a Country code.";
            }
            // Runs after every field is written, so the thread released from block sees all of
            // them once it re-acquires the lock.
            wake();
            return null;
        });
        // Page-reported failure; an empty message is replaced by a generic one so validateData
        // still throws.
        window.putProperty("handleTokenizeError", (JsFunctionCallback) params -> {
            errors = (String) params[0];
            if (Util.isEmpty(errors)) {
                errors = "Error processing credit card.";
            }
            wake();
            return null;
        });
    }

    /**
     * The outcome is read from the fields the callbacks set: any error text throws it, and an
     * empty token with no errors means no callback arrived within the wait, which is logged as a
     * timeout.
     */
    @Override
    public void validateData() throws FbiException {
        errors = "";
        token = "";
        new GenericBouncyDialog("Processing", "Processing card", null, () -> {
            // The script's return value is ignored; the result arrives only through handleTokenize
            // or handleTokenizeError.
            browser.executeJs("tokenize()", x -> {});
            block();
        });
        if (!Util.isEmpty(errors)) {
            throw new FbiException(errors);
        } else if (Util.isEmpty(token)) {
            FBLogger.error("Could not process payment: Credit card tokenize timeout.");
            throw new FbiException("Could not process payment.");
        }
    }

    /**
     * Waits at most 20 seconds (20000 ms), returning early when wake notifies the lock; an
     * interrupt also ends the wait, without an error.
     */
    public void block() {
        synchronized (lock) {
            try {
                lock.wait(TimeUnit.SECONDS.toMillis(20));
            }
            catch (InterruptedException ignored) {}
        }
    }

    public void wake() {
        synchronized (lock) {
            // notify releases a single waiting thread, which matches the one block call made per
            // validateData.
            lock.notify();
        }
    }

    @Override
    public void processPayment() throws FbiException {
        // Rejected up front; zero passes, and the amount sent later is the absolute value.
        if (posTransactionFpo.getAmount().isNegative()) {
            throw new FbiException("Amount cannot be negative.");
        }

        AddressFpo billToAddress = so.getBillTo();

        String billStateCode = null;
        if (billToAddress.getState() != null) {
            billStateCode = billToAddress.getState().getCode();
        }

        // Values typed into the payment form win over the order's bill-to address, which only
        // fills gaps.
        String resolvedCountryCode = countryCode;
        // If a country code wasn't entered into the payment gateway form, use the address
        if (Util.isEmpty(resolvedCountryCode) && billToAddress.getCountry() != null) {
            resolvedCountryCode = billToAddress.getCountry().getCode();
        }

        // For example, an empty billingAddress from the form falls back to the bill-to street, and
        // likewise for the postal code.
        String street = Util.isEmpty(billingAddress) ? billToAddress.getStreet() : billingAddress;
        String zipCode = Util.isEmpty(postalCode) ? billToAddress.getZip() : postalCode;

        PaymentAddress billingAddr = new PaymentAddress(
                billToAddress.getName(), street, null,
                billToAddress.getCity(), billStateCode, zipCode, resolvedCountryCode);


        AddressFpo shipToAddress = so.getShipTo();

        String shipStateCode = null;
        if (shipToAddress.getState() != null) {
            shipStateCode = shipToAddress.getState().getCode();
        }
        String shipCountryCode = null;
        if (shipToAddress.getCountry() != null) {
            shipCountryCode = shipToAddress.getCountry().getCode();
        }

        PaymentAddress shippingAddress = new PaymentAddress(
                shipToAddress.getName(), shipToAddress.getStreet(), null,
                shipToAddress.getCity(), shipStateCode, shipToAddress.getZip(), shipCountryCode);

        PaymentTransaction transaction = new PaymentTransaction();
        // abs() leaves the non-negative amount checked above unchanged.
        transaction.setAmount(posTransactionFpo.getAmount().abs());
        transaction.setBillingAddress(billingAddr);
        transaction.setShippingAddress(shippingAddress);
        transaction.setInvoiceNum(so.getSoFpo().getNum());
        transaction.setTaxAmount(so.getCurrencyTotalTax());
        transaction.setEmail(so.getSoFpo().getEmail());
        // Prefer the entered name on card to the customer name
        transaction.setName(Util.isEmpty(nameOnCard) ? so.getCustomer().getName() : nameOnCard);
        transaction.setPaymentType(PaymentTypeConst.CREDIT_CARD);

        // parseInt throws NumberFormatException on a null or non-numeric expiry, so a successful
        // validateData must come first.
        CreditCard creditCard = new CreditCard(token, Integer.parseInt(expiryMonth), Integer.parseInt(expiryYear));
        transaction.setCreditCard(creditCard);

        // The checkbox starts selected, so when it is shown the card is stored unless the user
        // clears it.
        boolean useCardOnFile = showStoreCardOnFile && chkStoreCardOnFile.isVisible() && chkStoreCardOnFile.isSelected();
        transaction.setCreateProfile(useCardOnFile);

        try {
            PaymentResponse paymentResponse = paymentGateway.processCreditCard(transaction, null, null,
                    null, PaymentProcessingTypeConst.SALE, so);

            posTransactionFpo.setTransactionId(paymentResponse.getTransactionId());
            // When a profile is created, this info is replaced below by the stored card's own
            // info.
            posTransactionFpo.setInfo("Card # Last Four: " + paymentResponse.getMisc());
            posTransactionFpo.setAuthCode(paymentResponse.getAuthCode());

            if (transaction.isCreateProfile()) {
                // The expiry date and info come from the card-on-file record in the gateway
                // response; saveCardOnFile is then handed that response and the POS transaction.
                posTransactionFpo.setExpDate(paymentResponse.getPaymentProfile().getCardOnFileFpo().getExpDate());
                posTransactionFpo.setInfo(paymentResponse.getPaymentProfile().getCardOnFileFpo().getInfo());

                saveCardOnFile(paymentResponse, posTransactionFpo);
            }
            addMessage("Credit card processed.");
        }
        catch (FBException e) {
            // Gateway failures are rethrown as FbiException with the same message, keeping the
            // original as the cause.
            throw new FbiException(e.getMessage(), e);
        }

    }

    public boolean isLabelVisible() {
        return lblProcessing.isVisible();
    }

    public void setLabelVisible(boolean showLabel) {
        lblProcessing.setVisible(showLabel);
    }

    @Override
    public void close() {
        // Releases the embedded browser created in the constructor.
        browser.close();
    }

    /**
     * The checkbox (row 0) and processing text (row 1) sit in panel1 along the bottom edge; the
     * constructor adds the browser view to the center.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        panel1 = new JPanel();
        chkStoreCardOnFile = new JCheckBox();
        lblProcessing = new JTextArea();

        //======== this ========
        setName("this");
        setLayout(new BorderLayout());

        //======== panel1 ========
        {
            panel1.setName("panel1");
            panel1.setLayout(new GridBagLayout());
            ((GridBagLayout)panel1.getLayout()).columnWidths = new int[] {0, 0};
            ((GridBagLayout)panel1.getLayout()).rowHeights = new int[] {0, 0, 0};
            ((GridBagLayout)panel1.getLayout()).columnWeights = new double[] {1.0, 0.0001};
            ((GridBagLayout)panel1.getLayout()).rowWeights = new double[] {1.0, 1.0, 0.0001};

            //---- chkStoreCardOnFile ----
            chkStoreCardOnFile.setText("Store Card on File");
            // Default tick that processPayment reads through isSelected.
            chkStoreCardOnFile.setSelected(true);
            chkStoreCardOnFile.setName("chkStoreCardOnFile");
            panel1.add(chkStoreCardOnFile, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

            //---- lblProcessing ----
            lblProcessing.setText("Processing card through Pinch Payments");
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
        }
        add(panel1, BorderLayout.SOUTH);
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPanel panel1;
    private JCheckBox chkStoreCardOnFile;
    private JTextArea lblProcessing;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
