package com.peldatec.eve.modules.logic.payment;

import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.payment.data.PaymentGatewayFeatureConst;
import com.peldatec.security.Encryptor;
import com.peldatec.util.Money;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.entity.sales.PosTransactionRepository;
import com.dortevia.entity.sales.SalesOrderRepository;
import com.dortevia.fbdata.payment.PaymentGatewayFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbo.impl.payment.PaymentProfile;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.sdk.constants.PaymentTypeConst;
import com.dortevia.sdk.constants.payment.PaymentProcessingTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.ImageIcon;

/**
 * Subclass this abstract class to build a payment gateway connector within Fishbowl.
 * Make sure to populate all the getters and setters in your constructor(s).
 */
public abstract class PaymentGateway implements Serializable {


  /* Static */


  private static final Encryptor ENCRYPTOR = Encryptor.getInstance();


  /* Global */


  /**
   * Defaults to false
   */
  private boolean isDeprecated = false;

  /**
   * E.g. "Stripe"
   */
  private String name;

  /**
   * E.g. "Process credit card payments through Stripe"
   */
  private String description;

  /**
   * E.g. "https://stripe.com"
   */
  private String websiteUrl;

  /**
   * E.g. "https://dashboard.stripe.com/register"
   */
  private String signUpUrl;

  /**
   * Optional: hides this gateway.
   */
  private boolean hidden;

  /**
   * Optional: use this button to override the default "Connect +" button
   */
  private ImageIcon connectButton;

  /**
   * Optional: a place to keep the gateway credentials. You can decide how this is used.
   * When the gateway is built from its database record, the stored credentials are
   * decrypted and set here.
   */
  private PaymentGatewayCredentials credentials;

  /**
   * Class object for your custom setup and configuration panel.
   */
  private Class setupPanel;

  /**
   * Class object for your custom payment panel.
   */
  private Class paymentPanel;

  /**
   * Class object for your custom electronic check panel.
   */
  private Class eCheckPanel;

  /**
   * Features supported by this gateway, sorted by name. Use setFeatures to specify them.
   */
  private List<PaymentGatewayFeatureConst> features;


  public PaymentGateway() {
    // Placeholder name and description; subclasses set their own values after this runs.
    setName("Payment Gateway");
    setDescription("Integrate with your gateway to process payments through Fishbowl.");
  }


    /* Methods */


  /**
   * Marks this gateway as deprecated.
   *
   * @param deprecated true to mark the gateway deprecated
   */
  public void setDeprecated(boolean deprecated) {
    isDeprecated = deprecated;
  }


  /**
   * Whether this gateway has been marked deprecated.
   *
   * @return false if not marked deprecated
   */
  public boolean isDeprecated() {
    return isDeprecated;
  }


  public String getName() {
    return name;
  }


  public void setName(String name) {
    this.name = name;
  }


  public String getDescription() {
    return description;
  }


  public void setDescription(String description) {
    this.description = description;
  }


  public String getWebsiteUrl() {
    return websiteUrl;
  }


  public void setWebsiteUrl(String websiteUrl) {
    this.websiteUrl = websiteUrl;
  }


  public String getSignUpUrl() {
    return signUpUrl;
  }


  /**
   * Provide a sign up URL for the client if they are ready to work on setting
   * up their merchant account.
   *
   * @param signUpUrl sign up URL
   */
  public void setSignUpUrl(String signUpUrl) {
    this.signUpUrl = signUpUrl;
  }


  public boolean isHidden() {
    return hidden;
  }


  /**
   * Hides this gateway.
   *
   * @param hidden true to hide the gateway
   */
  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }


  public ImageIcon getConnectButton() {
    return connectButton;
  }


  /**
   * Optional: if you'd like to brand our button.
   *
   * @param connectButton custom connect button icon
   */
  public void setConnectButton(ImageIcon connectButton) {
    this.connectButton = connectButton;
  }


  /**
   * @return the gateway credentials
   */
  public PaymentGatewayCredentials getCredentials() {
    return credentials;
  }


  /**
   * Sets the gateway credentials. When the gateway is built from its database record,
   * the credentials are already decrypted when passed here.
   *
   * @param credentials the gateway credentials
   */
  public void setCredentials(PaymentGatewayCredentials credentials) {
    this.credentials = credentials;
  }


  /**
   * Return your custom setup panel class here.
   *
   * @return <T extends AbstractValidatedPanel>
   */
  public Class getSetupPanel() {
    return setupPanel;
  }


  /**
   * Set your custom setup panel class here.
   *
   * @param setupPanel <T extends AbstractValidatedPanel>
   */
  public void setSetupPanel(Class setupPanel) {
    this.setupPanel = setupPanel;
  }


  /**
   * @return <T extends PaymentPanel>, or null when the gateway gives no payment panel
   */
  public Class getPaymentPanel() {
    return paymentPanel;
  }


  /**
   * Set your custom payment panel class here.
   *
   * @param paymentPanel <T extends PaymentPanel>
   */
  public void setPaymentPanel(Class paymentPanel) {
    this.paymentPanel = paymentPanel;
  }


  /**
   * @return <T extends PaymentPanel>, or null when the gateway gives no electronic check panel
   */
  public Class geteCheckPanel() {
    return eCheckPanel;
  }


  /**
   * Set your custom electronic check panel class here.
   *
   * @param eCheckPanel <T extends PaymentPanel>
   */
  public void seteCheckPanel(Class eCheckPanel) {
    this.eCheckPanel = eCheckPanel;
  }


  /**
   * Returns the panel class used for the given payment type. Null by default.
   *
   * @param paymentType the payment type
   *
   * @return <T extends AbstractSalesOrderPaymentPanel>
   */
  @SuppressWarnings("unused")
  public Class getPaymentPanelType(PaymentTypeConst paymentType) throws FbiException {
    // Null means the gateway gives no custom panel for this payment type.
    return null;
  }


  /**
   * The features this gateway supports.
   *
   * @return feature list
   */
  public List<PaymentGatewayFeatureConst> getFeatures() {
     // May be null if setFeatures was never called; the returned list is the live one, so changes
     // to it change what hasFeature reports.
     return this.features;
  }


  /**
   * Set the features that the gateway can perform. They are kept sorted by name.
   *
   * @param features all of them
   */
  public void setFeatures(PaymentGatewayFeatureConst...features) {
    // The varargs array is copied into a new list, so later changes to the caller's array do not
    // reach the features; passing no arguments leaves an empty list rather than null.
    this.features = new ArrayList<>(Arrays.asList(features));
    // Sorting by name keeps the order stable for display, whatever order the subclass listed them
    // in; a null entry would fail here.
    this.features.sort(Comparator.comparing(PaymentGatewayFeatureConst::getName));
  }


  /**
   * Whether the gateway supports the given feature.
   *
   * @param feature to find
   *
   * @return true if the feature is supported
   */
  public boolean hasFeature(PaymentGatewayFeatureConst feature) {
    // Features stay null until setFeatures is called, so a gateway that never sets them supports
    // nothing.
    if (features == null) return false;
    return features.contains(feature);
  }


  /**
   * Sometimes payment gateways have an account status that has meaning to your
   * implementation. Implement to make some use of this method.
   *
   * @throws FBException if the status cannot be determined
   */
  @SuppressWarnings("unused")
  public void determineAccountStatus() throws FBException {

  }


  /**
   * Text describing the account status.
   *
   * @return plain text
   */
  public String getAccountStatusText() {
    // Null means there is no status text to show.
    return null;
  }


  /**
   * Sometimes payment gateways have an account status that has meaning to your
   * implementation. If it does, then return a text describing the underwriting status of
   * your user's account.
   *
   * @return the underwriting status, or null
   */
  public String getUnderwritingStatus() { return null; }


  /**
   * You may add underwriting notes to the gateway module.
   *
   * @return the underwriting notes, or null
   */
  public String getUnderwritingNotes() {
    return null;
  }


  /**
   * If you have a status that means they need to follow up on something,
   * these instructions should guide your users. Otherwise return null.
   *
   * @return additional info, or null
   */
  public String getAdditionalInfo() {
    // Null means no follow-up instructions.
    return null;
  }


  /**
   * If having anything extra is important, like some steps
   * about what to do next or some additional criteria you need,
   * then link to it here.
   *
   * @return link to the additional info, or null
   */
  public URLConst getAdditionalInfoLink() {
    // Null means no link to extra information.
    return null;
  }


    public String createPaymentLink(SO salesOrder) throws FBException {
        // Null means this gateway does not create payment links.
        return null;
    }
    
    public boolean updatePaymentLink(SO salesOrder, Supplier<Boolean> saveSo) throws FBException {
        // False means no link was updated; saveSo is not called by default.
        return false;
    }

    /**
     * Updates the order's existing payment link to the order as it stands now.
     *
     * @return true if the gateway updated the link; false by default
     */
    public boolean updatePaymentLink(SO salesOrder) throws FBException {
        return false;
    }

    /**
     * @return true if the gateway can update a payment link it created; false by default
     */
    public boolean supportsPaymentLinkUpdate() {
        return false;
    }

    /**
     * The amount still due on the sales order: its total price less what has been paid.
     *
     * @param salesOrder the sales order
     *
     * @return the balance due
     */
    public Money getSalesOrderBalance(SO salesOrder) {
        return salesOrder.getTotalPrice().subtract(salesOrder.getTotalPaid());
    }


  /**
   * Imports payments from the gateway.
   *
   * @param paymentRepository where this data will live
   * @param soRepository to update the so status if needed
   * @param lastRun transaction date to import from
   *
   * @return imported payments
   *
   * @throws FBException could not connect, authorize, or read data
   * @throws URISyntaxException would happen if the gateway url is malformed
   */
  @SuppressWarnings("unused")
  public List<PosTransactionFpo> importGatewayPayments(
    PosTransactionRepository paymentRepository,
    SalesOrderRepository soRepository,
    Date lastRun
  ) throws FBException, URISyntaxException {
    // Null, not an empty list, means nothing was imported.
    return null;
  }


  /**
   * Receives the LogicPaymentGateway reference when the gateway is built.
   * Does nothing by default.
   *
   * @param logicPaymentGateway the logic payment gateway
   */
  public void setLogicPaymentGateway(LogicPaymentGateway logicPaymentGateway) {

  }



      /* Modules Options */


  /**
   * Whether the gateway has module options.
   *
   * @return true if the gateway supports card on file
   */
  public boolean hasModuleOptions() {
    // module options are available when card on file is supported
    return this.hasFeature(PaymentGatewayFeatureConst.CARD_ON_FILE);
  }


  /**
   * @return true if you would like to extend the modules options section
   */
  public boolean hasSettingsPanel() {
    // False keeps the default module options section.
    return false;
  }



      /* Payment Methods */


  /**
   * Process credit cards. Supports sale, refund, void.
   *
   * @param transaction with details, sometimes the payment id, sometimes the card etc.
   * @param paymentTransactionId the original transaction id to void or refund
   * @param originalTransactionAuthCode the auth code of the original transaction
   * @param originalTransactionAmount the amount of the original transaction
   * @param methodType which txn method to run
   * @param so The sales order, not needed for all types of transactions
   *
   * @return the gateway response, or null for other method types
   */
  public PaymentResponse processCreditCard(
    PaymentTransaction transaction,
    String paymentTransactionId,
    String originalTransactionAuthCode,
    Money originalTransactionAmount,
    PaymentProcessingTypeConst methodType,
    SO so
  ) throws FBException {
    // Stays null only when no case matches; each matched case either assigns a response or throws.
    PaymentResponse paymentResponse = null;

    // A null methodType throws NullPointerException from the switch itself; any type other than
    // SALE, REFUND or VOID falls through and returns null.
    switch (methodType) {
      case SALE:
        // A keyed sale needs the transaction to carry the card or payment data; without it the
        // call fails instead of reaching the gateway.
        if (transaction != null)
          paymentResponse = this.saleKeyed(transaction, so);
        else
          throw new FBException("Unable to process transaction. Missing transaction method.");
        break;

      case REFUND:
        // A refund needs both the new transaction and the id of the one being refunded; the auth
        // code and original amount are passed on unchecked and may be null.
        if (transaction != null && !Util.isEmpty(paymentTransactionId))
          paymentResponse = this.refundTransaction(transaction, paymentTransactionId, originalTransactionAuthCode, originalTransactionAmount);
        else
          throw new FBException("Unable to process transaction. Missing transaction to refund." +
            " Please choose the Refund Credit Card method or process your refund through the Payment Viewer module.");
        break;

      case VOID:
        // Only the transaction id is required for a void, so transaction may be null when it
        // reaches voidByTransaction.
        if (!Util.isEmpty(paymentTransactionId))
          paymentResponse = this.voidByTransaction(transaction, paymentTransactionId, originalTransactionAuthCode);
        else
          throw new FBException("Unable to process transaction. Missing transaction id to void.");
          break;
    }

    return paymentResponse;
  }

  /**
   * Process credit cards without the original transaction's amount. Supports sale, refund, void
   * as {@link #processCreditCard(PaymentTransaction, String, String, Money, PaymentProcessingTypeConst, SO)}
   * does, with no original amount.
   *
   * @param transaction with details, sometimes the payment id, sometimes the card etc.
   * @param transactionId the original transaction id to void or refund
   * @param authCode the auth code of the original transaction
   * @param methodType which txn method to run
   * @param so The sales order, not needed for all types of transactions
   *
   * @return the gateway response, or null for other method types
   */
  public PaymentResponse processCreditCard(
    PaymentTransaction transaction,
    String transactionId,
    String authCode,
    PaymentProcessingTypeConst methodType,
    SO so
  ) throws FBException {
    return this.processCreditCard(transaction, transactionId, authCode, null, methodType, so);
  }

  /**
   * Called by processCreditCard for SALE only when transaction is not null.
   */
  public abstract PaymentResponse saleKeyed(PaymentTransaction transaction, SO so) throws FBException;
  /**
   * Called for REFUND only with a non-null transaction and a non-empty transaction id. Gateways
   * that need no original amount override {@link #refundTransaction(PaymentTransaction, String, String)}
   * instead, which this calls by default.
   */
  public PaymentResponse refundTransaction(PaymentTransaction transaction, String transactionId, String originalTransactionAuthCode, Money originalTransactionAmount) throws FBException {
    return this.refundTransaction(transaction, transactionId, originalTransactionAuthCode);
  }
  /**
   * Called for VOID only with a non-empty transaction id; transaction may be null. Gateways that
   * need only the transaction id override {@link #voidByTransaction(String, String)} instead,
   * which this calls by default.
   */
  public PaymentResponse voidByTransaction(PaymentTransaction transaction, String paymentTransactionId, String originalTransactionAuthCode) throws FBException {
    return this.voidByTransaction(paymentTransactionId, originalTransactionAuthCode);
  }

  /**
   * Refunds a transaction by its id. Gateways that refund through the gateway override this or
   * the four-argument form; otherwise the refund is refused.
   *
   * @throws FBException always, unless overridden
   */
  public PaymentResponse refundTransaction(PaymentTransaction transaction, String transactionId, String authCode) throws FBException {
    throw new FBException("Unable to refund transaction. Please use your payment gateway's portal.");
  }

  /**
   * Voids a transaction by its id. Gateways that void through the gateway override this or the
   * three-argument form; otherwise the void is refused.
   *
   * @throws FBException always, unless overridden
   */
  public PaymentResponse voidByTransaction(String transactionId, String authCode) throws FBException {
    throw new FBException("Unable to void transaction. Please use your payment gateway's portal.");
  }

  /**
   * Process an electronic check.
   *
   * @param transaction encapsulates all data needed to make payment
   * @param so the sales order
   *
   * @return gateway response
   *
   * @throws FBException if the payment fails
   */
  public PaymentResponse processECheck(PaymentTransaction transaction, SO so) throws FBException {
    // Null means electronic checks are not handled by this gateway.
    return null;
  }

  /**
   * Process a payment for a card on file.
   *
   * @param transaction delivering the necessary data to your gateway implementation
   * @param paymentProfile the card on file
   *
   * @return gateway response
   *
   * @throws FBException if the payment fails
   */
  public PaymentResponse processCardOnFile(PaymentTransaction transaction, PaymentProfile paymentProfile) throws FBException {
    // Null means card-on-file payments are not handled here even if CARD_ON_FILE is listed.
    return null;
  }

  /**
   * Process a payment for a card on file, for the given sales order. Gateways that need no
   * order override {@link #processCardOnFile(PaymentTransaction, PaymentProfile)}, which this
   * calls by default.
   *
   * @param transaction delivering the necessary data to your gateway implementation
   * @param paymentProfile the card on file
   * @param so the sales order paid
   *
   * @return gateway response
   *
   * @throws FBException if the payment fails
   */
  public PaymentResponse processCardOnFile(PaymentTransaction transaction, PaymentProfile paymentProfile, SO so) throws FBException {
    return this.processCardOnFile(transaction, paymentProfile);
  }

  /**
   * Remove a card on file associated to a card profile. Gateways must act to remove the
   * token.
   *
   * @param paymentProfile that will be removed from the gateway
   */
  @SuppressWarnings("unused")
  public void removeCardOnFile(PaymentProfile paymentProfile) {
  }

  /**
   * Remove a wallet payment associated to a payment profile. Gateways that store wallet payments
   * must act to remove the token.
   *
   * @param paymentProfile that will be removed from the gateway
   */
  @SuppressWarnings("unused")
  public void removeWalletPayment(PaymentProfile paymentProfile) {
  }



        /* Statics */


  /**
   * Builds a gateway instance from its database record
   *
   * @param gatewayFpo db data
   * @param logicPaymentGateway the logic payment gateway to pass to the instance
   *
   * @return payment gateway
   */
  public static PaymentGateway build(PaymentGatewayFpo gatewayFpo, LogicPaymentGateway logicPaymentGateway) {

    // load class
    PaymentGateway paymentGateway;
    try {
      Class gatewayClass = Class.forName(gatewayFpo.getJavaClass());
      // The class must be a PaymentGateway subclass with an accessible no-argument constructor; a
      // missing class, an abstract class or an inaccessible constructor ends up in the
      // ExceptionMainFree below, while a class of another type fails the cast with
      // ClassCastException, which is not caught here.
      paymentGateway = (PaymentGateway)gatewayClass.newInstance();
      // The logic reference is handed over before the credentials are set, so an override of
      // setLogicPaymentGateway sees null credentials.
      paymentGateway.setLogicPaymentGateway(logicPaymentGateway);
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
      // Failing to load is unchecked, so callers of build need no throws clause; the gateway name
      // and the cause are passed along for the message.
      throw new ExceptionMainFree(
        CodeObjectConst.PAYMENT_GATEWAY,
        CodeErrorConst.FREE_MESSAGE,
        new Object[] {
          "Unable to load payment gateway class for " + gatewayFpo.getName(), e
        }
      );
    }

    // credentials are stored encrypted; decrypt them for the gateway
    String login = ENCRYPTOR.decrypt(gatewayFpo.getLogin());
    // All four stored fields go through the same Encryptor instance; how a null or empty stored
    // value comes back is up to Encryptor.
    String secret = ENCRYPTOR.decrypt(gatewayFpo.getSecret());
    String other = ENCRYPTOR.decrypt(gatewayFpo.getOther());
    String other2 = ENCRYPTOR.decrypt(gatewayFpo.getOther2());

    // The expiration date is stored unencrypted and is copied as it is.
    PaymentGatewayCredentials credentials = new PaymentGatewayCredentials(
      login,
      secret,
      other,
      other2,
      gatewayFpo.getDateExpiration()
    );
    // Credentials are set once, after the instance exists, which replaces anything the subclass
    // constructor may have put there.
    paymentGateway.setCredentials(credentials);
    return paymentGateway;
  }

}
