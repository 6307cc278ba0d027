/*
 * Takes an ACH payment for a sales order. It hosts a web page in an embedded browser that turns
 * the bank account into a token, then sends that token through the gateway. The constructor
 * injects credentials, order details and two callback functions into the page's window.
 * validateData asks the page to tokenize and waits on a shared lock until a callback stores the
 * token or an error. processPayment then builds a transaction from the order's addresses and that
 * token, so it depends on validateData having succeeded first.
 */
package com.peldatec.eve.modules.logic.payment.panels;

import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.eve.modules.logic.payment.RunPaymentsGateway;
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

import javax.swing.JPanel;
import javax.swing.JTextArea;

public class RunPaymentsAchPanel extends PaymentPanel {
    private SO so;
    private RunPaymentsGateway paymentGateway;
    private PosTransactionFpo posTransactionFpo;
    private FishbowlBrowser browser;
    /**
     * Set by the page's handleTokenize callback and read by processPayment; reset to empty at the
     * start of each validateData.
     */
    private String token;
    private String firstName;
    private String lastName;
    private String phone;
    /**
     * Empty means no failure; any non-empty text left after tokenizing becomes the message of the
     * exception validateData throws.
     */
    private String errors;
    /**
     * Monitor shared by block and wake, so the waiting thread resumes as soon as a page callback
     * fires.
     */
    private final Object lock = new Object();

    /**
     * Builds only the Swing layout; browser, order and gateway stay unset, so validation,
     * processing and close all rely on the three-argument constructor.
     */
    public RunPaymentsAchPanel() {
        initComponents();
    }

    public RunPaymentsAchPanel(PosTransactionFpo posTransactionFpo, SO so, PaymentGateway paymentGateway) {
        this.posTransactionFpo = posTransactionFpo;
        this.so = so;
        // The cast requires the supplied gateway to be a RunPaymentsGateway; any other type throws
        // ClassCastException here.
        this.paymentGateway = (RunPaymentsGateway) paymentGateway;
        initComponents();
        browser = new FishbowlBrowser();

        browser.clearCache();
        // The injection callback runs when a frame's document is created, before the page's own
        // scripts, so the page finds paymentToken, orderDetails and both handlers already on
        // window; the load then proceeds unchanged.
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

        browser.loadUrl(URLConst.getRunPaymentsAchEnvironmentUrl());
    }

    private void addPaymentToken(JsObject window) {
        window.putProperty("paymentToken", paymentGateway.getCredentials().getOther());
    }

    private void addOrderDetails(JsObject window) {
        // Evaluating an empty object literal creates a plain JavaScript object inside the page's
        // frame, which can then be filled and attached to window.
        JsObject orderDetails = (JsObject) window.frame().executeJavaScript("({})");
        orderDetails.putProperty("merchantId", paymentGateway.getAchMerchantId());
        orderDetails.putProperty("publicKey", paymentGateway.getCredentials().getOther2());
        window.putProperty("orderDetails", orderDetails);
    }

    private void addTokenizeHandler(JsObject window) {
        // The page calls this with the token as its first argument; an empty token records the
        // generic error, so validateData throws that message instead of the timeout one.
        window.putProperty("handleTokenize", (JsFunctionCallback) params -> {

            token = (String) params[0];
            if (Util.isEmpty(token)) {
                errors = "Error processing ACH.";
            }
            wake();
            return null;
        });
        // The page calls this on failure with a message as its first argument; a missing or empty
        // message falls back to the generic text.
        window.putProperty("handleTokenizeError", (JsFunctionCallback) params -> {
            errors = (String) params[0];
            if (Util.isEmpty(errors)) {
                errors = "Error processing ACH.";
            }
            wake();
            return null;
        });
    }

    /**
     * Waits on the lock for at most 20 seconds (20000 ms); an interrupt ends the wait early and is
     * swallowed, leaving validateData to judge the outcome from token and errors alone.
     */
    private void block() {
        synchronized (lock) {
            try {
                lock.wait(TimeUnit.SECONDS.toMillis(20));
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
    }

    /**
     * Releases one thread waiting in block; both page callbacks call it after setting token or
     * errors.
     */
    private void wake() {
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void validateData() throws FbiException {
        // Both fields are reset so results from an earlier attempt cannot satisfy this one.
        errors = "";
        token = "";

        new GenericBouncyDialog("Processing", "Processing ACH", null, () -> {
            // tokenize() is started in the page without waiting for its result; block then holds
            // this task until a callback wakes it or 20 seconds pass, after which stopPolling() is
            // sent to the page.
            browser.executeJs("tokenize()", x -> {});
            block();
            browser.executeJs("stopPolling()", x -> {});
        });
        // A recorded error wins over a token; an empty token with no error means no callback
        // arrived in time, which is logged as a timeout and reported with a generic message.
        if (!Util.isEmpty(errors)) {
            throw new FbiException(errors);
        }
        if (Util.isEmpty(token)) {
            FBLogger.error("Could not process payment: ACH tokenize timeout.");
            throw new FbiException("Could not process payment.");
        }
    }

    @Override
    public void processPayment() throws FbiException {
        // Bill-to and ship-to state and country are reduced to their codes and left null when the
        // address has none; the second street line is always passed as null.
        AddressFpo billToAddress = so.getBillTo();
        String billStateCode = null;
        if (billToAddress.getState() != null) {
            billStateCode = billToAddress.getState().getCode();
        }
        String billCountryCode = null;
        if (billToAddress.getCountry() != null) {
            billCountryCode = billToAddress.getCountry().getCode();
        }
        PaymentAddress billingAddress = new PaymentAddress(billToAddress.getName(), billToAddress.getStreet(), null, billToAddress.getCity(), billStateCode, billToAddress.getZip(), billCountryCode);
        AddressFpo shipToAddress = so.getShipTo();
        String shipStateCode = null;
        if (shipToAddress.getState() != null) {
            shipStateCode = shipToAddress.getState().getCode();
        }
        String shipCountryCode = null;
        if (shipToAddress.getCountry() != null) {
            shipCountryCode = shipToAddress.getCountry().getCode();
        }
        PaymentAddress shippingAddress = new PaymentAddress(shipToAddress.getName(), shipToAddress.getStreet(), null, shipToAddress.getCity(), shipStateCode, shipToAddress.getZip(), shipCountryCode);

        // The sign of the amount picks the operation, and the gateway gets the absolute value:
        // -25.00 is sent as a 25.00 refund, and 25.00 as a 25.00 sale.
        PaymentProcessingTypeConst processingType;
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
        transaction.setPaymentType(PaymentTypeConst.ACH);
        // The bank token travels in the credit-card slot with both numeric fields zero, and the
        // expiration string is overridden to return null.
        CreditCard creditCard = new CreditCard(token, 0,0){
            @Override
            public String getExpirationString() {
                return null;
            }
        };
        transaction.setCreditCard(creditCard);
        transaction.setCreateProfile(false);
        try {
            // Gateway errors are rewrapped as FbiException with the same message; on success the
            // response's transaction id and its misc value, labelled as the last four digits, are
            // stored on the POS transaction.
            PaymentResponse paymentResponse = paymentGateway.processCreditCard(transaction, null, null, null, processingType, so);
            posTransactionFpo.setTransactionId(paymentResponse.getTransactionId());
            posTransactionFpo.setInfo("Account # Last Four: " + paymentResponse.getMisc());
            addMessage("ACH payment processed.");
        } catch (FBException e) {
            throw new FbiException(e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        browser.close();
    }

    /**
     * Puts the status text in the top row of a GridBag panel docked at the bottom; the constructor
     * adds the browser view at the center.
     */
    private void initComponents() {
        panel1 = new JPanel();
        lblProcessing = new JTextArea();

        setName("this");
        setLayout(new BorderLayout());

        panel1.setName("panel1");
        panel1.setLayout(new GridBagLayout());
        ((GridBagLayout) panel1.getLayout()).columnWidths = new int[]{0, 0};
        ((GridBagLayout) panel1.getLayout()).rowHeights = new int[]{0, 0, 0};
        ((GridBagLayout) panel1.getLayout()).columnWeights = new double[]{1.0, 1.0E-4};
        ((GridBagLayout) panel1.getLayout()).rowWeights = new double[]{0.0, 1.0, 1.0E-4};

        lblProcessing.setText("Processing ACH through Run Payments");
        lblProcessing.setWrapStyleWord(true);
        lblProcessing.setLineWrap(true);
        lblProcessing.setEditable(false);
        lblProcessing.setOpaque(false);
        lblProcessing.setFont(new Font("Segoe UI", Font.BOLD, 14));
        lblProcessing.setForeground(new Color(1, 155, 50));
        lblProcessing.setName("lblProcessing");
        panel1.add(lblProcessing, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(10, 5, 0, 0), 0, 0));

        add(panel1, BorderLayout.SOUTH);
    }

    private JPanel panel1;
    private JTextArea lblProcessing;

}
