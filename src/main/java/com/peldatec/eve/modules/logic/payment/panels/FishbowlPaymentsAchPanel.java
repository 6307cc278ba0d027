/*
 * Shows the gateway's hosted payment page in an embedded browser view and takes a bank payment in
 * two steps. Before each page load it puts the page token, the bill-to order details and two
 * callbacks on window. validateData then calls the page's tokenize() and waits on a shared lock
 * until a callback stores a token or an error. processPayment must follow a successful
 * validateData, because it sends that stored token through the gateway as an ACH transaction for
 * the absolute amount.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbo.impl.payment.CreditCard;
import com.dortevia.fbo.impl.payment.PaymentAddress;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.gui.util.GenericBouncyDialog;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.PaymentTypeConst;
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

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Takes a bank (ACH) payment through the hosted payment page of the gateway. The page collects
 * the bank account and turns it into a token; the token is then charged through the gateway like
 * a card, with the payment type ACH. No bank account is stored on file.
 */
public class FishbowlPaymentsAchPanel extends PaymentPanel {

    private SO so;
    private PaymentGateway paymentGateway;
    private PosTransactionFpo posTransactionFpo;

    private FishbowlBrowser browser;

    /**
     * Set by the page callbacks on a browser thread and read by validateData after the wait;
     * validateData clears both before each attempt.
     */
    private String token;
    private String errors;
    /**
     * Monitor shared by block and wake, the one place where the waiting thread and the callback
     * thread meet.
     */
    private final Object lock = new Object();

    public FishbowlPaymentsAchPanel(PosTransactionFpo posTransactionFpo, SO so, PaymentGateway paymentGateway) {
        this.posTransactionFpo = posTransactionFpo;
        this.so = so;
        this.paymentGateway = paymentGateway;

        initComponents();

        // The browser is made after the Swing components, and its cache is cleared before anything
        // is loaded.
        browser = new FishbowlBrowser();
        browser.clearCache();

        // Runs on each frame load, before the page's scripts, so the page finds the payment
        // token, the order details and both handlers on window.
        browser.injectJs(params -> {
            JsObject window = (JsObject) params.frame().executeJavaScript("window");
            addPaymentToken(window);
            addOrderDetails(window);
            addTokenizeHandler(window);
            return InjectJsCallback.Response.proceed();
        });

        // The script injection is registered above before the page is loaded at the end of the
        // constructor, so even the first load finds the window values.
        BrowserView browserView = browser.getBrowserView();
        browser.setContentParent(browserView);
        add(browserView, BorderLayout.CENTER);
        // The hosted page takes both cards and bank accounts; orderDetails.method picks the bank
        // form.
        browser.loadUrl(URLConst.FB_FISHBOWL_PAYMENTS_CREDIT_CARD_PANEL.getUrl());
    }

    private void addPaymentToken(JsObject window) {
        // The hosted page token is the other value of the credentials. The gateway must already
        // have credentials when a page loads.
        window.putProperty("paymentToken", paymentGateway.getCredentials().getOther());
    }

    private void addOrderDetails(JsObject window) {
        AddressFpo billToAddress = so.getBillTo();

        // Evaluating an empty object literal in the frame makes a JavaScript object in that frame,
        // which is then filled and put on window.
        JsObject orderDetails = (JsObject) window.frame().executeJavaScript("({})");
        // The attention line fills both the first and the last name.
        orderDetails.putProperty("firstname", billToAddress.getAttn());
        orderDetails.putProperty("lastname", billToAddress.getAttn());
        orderDetails.putProperty("phone", so.getSoFpo().getPhone());
        orderDetails.putProperty("company", so.getCompanyName());

        // Only the first two lines of the street are sent.
        String[] streets = billToAddress.getStreet().split("\n");
        // A street without a line break gives one element, so address_2 is set only when a second
        // line exists.
        orderDetails.putProperty("address_1", streets[0]);
        if (streets.length > 1) {
            orderDetails.putProperty("address_2", streets[1]);
        }
        orderDetails.putProperty("address_city", billToAddress.getCity());
        // With no state, address_state stays unset. The page then reports a missing state, and the
        // error handler turns that into a message that asks the user to update the Bill To
        // address.
        if (billToAddress.getState() != null) {
            orderDetails.putProperty("address_state", billToAddress.getState().getCode());
        }
        if (billToAddress.getCountry() != null) {
            // The stored country code is converted to a three-letter code before it goes to the
            // page.
            orderDetails.putProperty("address_country", Util.convertTo3LetterCountryCode(billToAddress.getCountry().getCode()));
        }
        orderDetails.putProperty("address_zip", billToAddress.getZip());
        orderDetails.putProperty("method", "bank");
        orderDetails.putProperty("match_customer", false);

        window.putProperty("orderDetails", orderDetails);
    }

    private void addTokenizeHandler(JsObject window) {
        // Runs on a browser thread; validateData reads the result after wake().
        window.putProperty("handleTokenize", (JsFunctionCallback) params -> {
            // The first argument is the token. An empty token becomes an error, so validateData
            // fails instead of charging nothing.
            token = (String) params[0];
            if (Util.isEmpty(token)) {
                errors = "Error processing ACH.";
            }
            // Both callbacks call wake, so the waiting validateData returns before its 20-second
            // limit whatever the outcome.
            wake();
            return null;
        });

        window.putProperty("handleTokenizeError", (JsFunctionCallback) params -> {
            // A missing message gets the generic ACH error, and the page's missing-state message
            // is swapped for one that names the address to update.
            errors = (String) params[0];
            if (Util.isEmpty(errors)) {
                errors = "Error processing ACH.";
            }
            if (errors.equals("The address state field must have a value.")) {
                errors = "The Bill To address requires a state. Please close the payment wizard, update the address and try again.";
            }
            wake();
            return null;
        });
    }

    @Override
    public void validateData() throws FbiException {
        // Both results are reset so an earlier attempt cannot decide this one.
        errors = "";
        token = "";

        // The dialog runs the tokenize call and the wait. The results are read only after it
        // returns, and the checks below depend on that.
        new GenericBouncyDialog("Processing", "Processing ACH", null, () -> {
            browser.executeJs("tokenize()");
            block();
        });

        // A page error wins over a token and reaches the user as the exception text.
        if (!Util.isEmpty(errors)) {
            throw new FbiException(errors);
        }
        // No error and no token means that the page did not answer in time.
        if (Util.isEmpty(token)) {
            // The log records a timeout, while the user only sees a generic message.
            FBLogger.error("Could not process payment: ACH tokenize timeout.");
            throw new FbiException("Could not process payment.");
        }
    }

    /**
     * Waits up to 20 seconds for the page to answer through one of the handlers.
     */
    private void block() {
        // wait requires holding the lock and gives it up while waiting, so the callback thread can
        // enter wake.
        synchronized (lock) {
            try {
                lock.wait(TimeUnit.SECONDS.toMillis(20));
            } catch (InterruptedException e) {
                // The caller finds the token still empty.
            }
        }
    }

    private void wake() {
        synchronized (lock) {
            // notify wakes a single waiter, which is enough because only block waits on this lock.
            lock.notify();
        }
    }

    @Override
    public void processPayment() throws FbiException {
        AddressFpo billToAddress = so.getBillTo();
        // A missing state or country is passed on as a null code.
        String billStateCode = billToAddress.getState() == null ? null : billToAddress.getState().getCode();
        String billCountryCode = billToAddress.getCountry() == null ? null : billToAddress.getCountry().getCode();
        // The whole multi-line street goes into one field, with null for the second street line,
        // unlike the two-line split sent to the page.
        PaymentAddress billingAddress = new PaymentAddress(billToAddress.getName(), billToAddress.getStreet(), null,
                billToAddress.getCity(), billStateCode, billToAddress.getZip(), billCountryCode);

        AddressFpo shipToAddress = so.getShipTo();
        String shipStateCode = shipToAddress.getState() == null ? null : shipToAddress.getState().getCode();
        String shipCountryCode = shipToAddress.getCountry() == null ? null : shipToAddress.getCountry().getCode();
        PaymentAddress shippingAddress = new PaymentAddress(shipToAddress.getName(), shipToAddress.getStreet(), null,
                shipToAddress.getCity(), shipStateCode, shipToAddress.getZip(), shipCountryCode);

        // A negative amount is a refund of its absolute value.
        PaymentProcessingTypeConst processingType = posTransactionFpo.getAmount().isNegative()
                ? PaymentProcessingTypeConst.REFUND
                : PaymentProcessingTypeConst.SALE;

        // Built from the token that the last successful validateData stored.
        PaymentTransaction transaction = new PaymentTransaction();
        // Only the absolute amount goes to the gateway, and the sign survives only in the
        // processing type. For -40.00 the gateway gets 40.00 as a REFUND.
        transaction.setAmount(posTransactionFpo.getAmount().abs());
        transaction.setBillingAddress(billingAddress);
        transaction.setShippingAddress(shippingAddress);
        transaction.setInvoiceNum(so.getSoFpo().getNum());
        transaction.setTaxAmount(so.getCurrencyTotalTax());
        transaction.setEmail(so.getSoFpo().getEmail());
        transaction.setName(so.getCustomer().getName());
        transaction.setPaymentType(PaymentTypeConst.ACH);
        // The page's token travels in the card-number slot; a bank account has no expiry.
        transaction.setCreditCard(new CreditCard(token, 0, 0));
        transaction.setCreateProfile(false);

        try {
            PaymentResponse paymentResponse = paymentGateway.processCreditCard(transaction, null, null, null, processingType, so);
            // The returned transaction id and the last four digits from getMisc are written to the
            // POS transaction before the success message is shown.
            posTransactionFpo.setTransactionId(paymentResponse.getTransactionId());
            posTransactionFpo.setInfo("Account # Last Four: " + paymentResponse.getMisc());
            UtilGui.showMessageDialog("ACH payment processed.", "Success", JOptionPane.INFORMATION_MESSAGE);
        } catch (FBException e) {
            // Gateway failures come back as FbiException with the same message, so the caller sees
            // the gateway's text.
            throw new FbiException(e.getMessage(), e);
        }
    }

    /**
     * Releases the embedded browser; the panel cannot take a payment afterwards.
     */
    public void close() {
        browser.close();
    }

    private void initComponents() {
        JPanel panel1 = new JPanel();
        JTextArea lblProcessing = new JTextArea();

        setName("this");
        setLayout(new BorderLayout());

        panel1.setName("panel1");
        // The extra column and row with weight 1.0E-4 let the real first column and row take all
        // the spare space in GridBagLayout.
        panel1.setLayout(new GridBagLayout());
        ((GridBagLayout) panel1.getLayout()).columnWidths = new int[]{0, 0};
        ((GridBagLayout) panel1.getLayout()).rowHeights = new int[]{0, 0};
        ((GridBagLayout) panel1.getLayout()).columnWeights = new double[]{1.0, 1.0E-4};
        ((GridBagLayout) panel1.getLayout()).rowWeights = new double[]{1.0, 1.0E-4};

        lblProcessing.setText("Processing ACH through " + paymentGateway.getName());
        lblProcessing.setWrapStyleWord(true);
        // A read-only, transparent text area that wraps serves as a label that can wrap a long
        // gateway name.
        lblProcessing.setLineWrap(true);
        lblProcessing.setEditable(false);
        lblProcessing.setOpaque(false);
        lblProcessing.setFont(new Font("Segoe UI", Font.BOLD, 14));
        lblProcessing.setForeground(new Color(1, 155, 50));
        lblProcessing.setName("lblProcessing");
        panel1.add(lblProcessing, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(10, 5, 0, 0), 0, 0));

        // The status text sits below the browser view, which fills the center.
        add(panel1, BorderLayout.SOUTH);
    }
}
