/*
 * Swing panel that shows a web card form in an embedded browser, gets a card token from it, then
 * charges or refunds the sales order through the payment gateway. The constructor injects three
 * things into the page's window: the gateway's "other" credential, bill-to order details, and two
 * callbacks. validateData asks the page to tokenize and parks the calling thread on a shared lock
 * until a callback stores token or errors and wakes it, or 20 seconds pass. processPayment builds
 * the transaction from that stored token, so it must follow a successful validateData.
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
import com.dortevia.sdk.constants.payment.PaymentProcessingTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.FishbowlBrowser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.js.JsFunctionCallback;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class StaxCreditCardPanel extends PaymentPanel {

  private SO so;
  private PaymentGateway paymentGateway;
  private PosTransactionFpo posTransactionFpo;
  private FishbowlBrowser browser;

  /**
   * Written by the browser callbacks and read by validateData once block returns; both are reset
   * to empty before each attempt.
   */
  private String token, errors;

  /**
   * Monitor shared by block and wake so a tokenize callback can release the waiting thread.
   */
  private final Object lock = new Object();
  private JLabel lblProcessing;

  /**
   * Builds only the label; browser, order and gateway stay null, so validateData, processPayment
   * and close need the other constructor.
   */
  public StaxCreditCardPanel() {
    initComponents();
  }

  public StaxCreditCardPanel(PosTransactionFpo posTransactionFpo, SO so, PaymentGateway paymentGateway) {
    this.posTransactionFpo = posTransactionFpo;
    this.so = so;
    this.paymentGateway = paymentGateway;
    initComponents();
    browser = new FishbowlBrowser();
    browser.clearCache();
    // Runs on each JavaScript context creation and must answer proceed so loading continues.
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
    browser.loadUrl(URLConst.FB_FISHBOWL_PAY_STAX_CREDIT_CARD_PANEL.getUrl());
  }

  private void addPaymentToken(JsObject window) {
    window.putProperty("paymentToken", paymentGateway.getCredentials().getOther());
  }

  /**
   * A plain JS object is made by evaluating an object literal and then filled from the bill-to
   * address. Example: street "12 Main St\nSuite 4" gives address_1 "12 Main St" and address_2
   * "Suite 4"; any third line is dropped. State and country codes are added only when present.
   */
  private void addOrderDetails(JsObject window) {
    AddressFpo billToAddress = so.getBillTo();
    JsObject orderDetails = (JsObject) window.frame().executeJavaScript("({})");
    orderDetails.putProperty("firstname", billToAddress.getAttn());
    orderDetails.putProperty("lastname", billToAddress.getAttn());
    orderDetails.putProperty("phone", so.getSoFpo().getPhone());
    String[] streets = billToAddress.getStreet().split("\n");
    orderDetails.putProperty("address_1", streets[0]);
    if (streets.length > 1) {
      orderDetails.putProperty("address_2", streets[1]);
    }
    orderDetails.putProperty("address_city", billToAddress.getCity());
    if (billToAddress.getState() != null) {
      orderDetails.putProperty("address_state", billToAddress.getState().getCode());
    }
    if (billToAddress.getCountry() != null) {
      orderDetails.putProperty("address_country", billToAddress.getCountry().getCode());
    }
    orderDetails.putProperty("address_zip", billToAddress.getZip());
    orderDetails.putProperty("method", "card");
    window.putProperty("orderDetails", orderDetails);
  }

  private void addTokenizeHandler(JsObject window) {
    // Success callback: an empty token is recorded as an error so validateData throws.
    window.putProperty("handleTokenize", (JsFunctionCallback) params -> {
      token = (String) params[0];
      if (Util.isEmpty(token)) {
        errors = "Error processing credit card.";
      }
      wake();
      return null;
    });
    // Error callback: keeps the page's message, falling back to a generic one when it is empty.
    window.putProperty("handleTokenizeError", (JsFunctionCallback) params -> {
      errors = (String) params[0];
      if (Util.isEmpty(errors)) {
        errors = "Error processing credit card.";
      }
      wake();
      return null;
    });
  }

  @Override
  public void validateData() throws FbiException {
    // Cleared so a result from an earlier attempt cannot be mistaken for this one.
    errors = "";
    token = "";
    new GenericBouncyDialog("Processing", "Processing card", null, () -> {
      browser.executeJs("tokenize()");
      // Waits up to 20 seconds for a tokenize callback; a timeout with no token counts as a
      // failure.
      block();
      if (Util.isEmpty(errors) && Util.isEmpty(token)) {
        errors = "Error processing credit card.";
      }
    });
    // Checked after the dialog task completes; any non-empty error becomes the thrown message.
    if (!Util.isEmpty(errors)) {
      throw new FbiException(errors);
    }
  }

  /**
   * Returns after 20 seconds, on a notify from wake, or early on interrupt; callers tell these
   * apart only through token and errors.
   */
  public void block() {
    synchronized (lock) {
      try {
        lock.wait(TimeUnit.SECONDS.toMillis(20));
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * notify releases one thread waiting in block.
   */
  public void wake() {
    synchronized (lock) {
      lock.notify();
    }
  }

  @Override
  public void processPayment() throws FbiException {
    // Bill-to and ship-to are mapped the same way: state and country go in as codes, or null when
    // absent, and the full multi-line street fills the first street slot with the second left
    // null.
    AddressFpo billToAddress = so.getBillTo();
    String billStateCode = null;
    if (billToAddress.getState() != null) {
      billStateCode = billToAddress.getState().getCode();
    }
    String billCountryCode = null;
    if (billToAddress.getCountry() != null) {
      billCountryCode = billToAddress.getCountry().getCode();
    }
    PaymentAddress billingAddress = new PaymentAddress(billToAddress.getName(), billToAddress.getStreet(),
        null, billToAddress.getCity(), billStateCode, billToAddress.getZip(),
        billCountryCode);
    AddressFpo shipToAddress = so.getShipTo();
    String shipStateCode = null;
    if (shipToAddress.getState() != null) {
      shipStateCode = shipToAddress.getState().getCode();
    }
    String shipCountryCode = null;
    if (shipToAddress.getCountry() != null) {
      shipCountryCode = shipToAddress.getCountry().getCode();
    }
    PaymentAddress shippingAddress = new PaymentAddress(shipToAddress.getName(),
        shipToAddress.getStreet(), null, shipToAddress.getCity(),
        shipStateCode, shipToAddress.getZip(), shipCountryCode);
    PaymentProcessingTypeConst processingType;
    // The sign picks the operation and the gateway gets the absolute value; for example -25.00 is
    // sent as a 25.00 refund, 25.00 as a 25.00 sale.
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
    // The token from validateData goes in the card number position; the other two arguments are
    // zero.
    CreditCard creditCard = new CreditCard(token, 0, 0);
    transaction.setCreditCard(creditCard);
    try {
      // On success the gateway's transaction id, auth code and misc text are copied onto the POS
      // transaction; an FBException from the gateway is rethrown as FbiException with the same
      // message.
      PaymentResponse paymentResponse = paymentGateway.processCreditCard(transaction, null, null,
          processingType, so);
      posTransactionFpo.setTransactionId(paymentResponse.getTransactionId());
      posTransactionFpo.setAuthCode(paymentResponse.getAuthCode());
      posTransactionFpo.setInfo(paymentResponse.getMisc());
      UtilGui.showMessageDialog("Credit card processed.", "Success", JOptionPane.INFORMATION_MESSAGE);
    } catch (FBException e) {
      throw new FbiException(e.getMessage(), e);
    }
  }

  @Override
  public void close() {
    // Relies on the full constructor, since the no-arg one never creates the browser.
    browser.close();
  }

  /**
   * The label takes the south slot; the constructor places the browser view in the center.
   */
  private void initComponents() {
    lblProcessing = new JLabel();

    setName("this");
    setLayout(new BorderLayout());

    lblProcessing.setText("Processing card through Stax Pay");
    lblProcessing.setForeground(new Color(1, 155, 50));
    lblProcessing.setName("lblProcessing");
    add(lblProcessing, BorderLayout.SOUTH);
  }
}
