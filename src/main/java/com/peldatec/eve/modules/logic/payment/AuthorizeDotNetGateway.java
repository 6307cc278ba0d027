/*
 * Connects the payment module to Authorize.Net through its Java SDK. processCreditCard routes
 * sale, authorization, refund, capture and void to methods that each fill a
 * TransactionRequestType. Every one of those methods ends in processTransaction, which sends the
 * request and turns the reply into a PaymentResponse or an FBException. Keyed sales,
 * authorizations, refunds and e-checks share buildTransaction for amount, bill-to, card and
 * invoice data, while capture and void send only the type and an earlier transaction id. Before
 * each send, processTransaction sets the SDK's static environment and merchant login from this
 * gateway's credentials, so credentials must be set before any processing call.
 */
package com.peldatec.eve.modules.logic.payment;

import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.payment.data.PaymentGatewayFeatureConst;
import com.peldatec.eve.modules.logic.payment.panels.AuthorizeDotNetECheckPanel;
import com.peldatec.eve.modules.logic.payment.panels.AuthorizeDotNetSetupPanel;
import com.peldatec.util.Money;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.fbo.impl.payment.ECheck;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.payment.PaymentProcessingTypeConst;
import com.dortevia.util.logging.FBLogger;

import java.math.RoundingMode;

import javax.swing.ImageIcon;

import net.authorize.Environment;
import net.authorize.api.contract.v1.BankAccountType;
import net.authorize.api.contract.v1.BankAccountTypeEnum;
import net.authorize.api.contract.v1.CreateTransactionRequest;
import net.authorize.api.contract.v1.CreateTransactionResponse;
import net.authorize.api.contract.v1.CreditCardType;
import net.authorize.api.contract.v1.CustomerAddressType;
import net.authorize.api.contract.v1.MerchantAuthenticationType;
import net.authorize.api.contract.v1.MessageTypeEnum;
import net.authorize.api.contract.v1.MessagesType;
import net.authorize.api.contract.v1.OrderType;
import net.authorize.api.contract.v1.PaymentType;
import net.authorize.api.contract.v1.TransactionRequestType;
import net.authorize.api.contract.v1.TransactionResponse;
import net.authorize.api.contract.v1.TransactionTypeEnum;
import net.authorize.api.controller.CreateTransactionController;
import net.authorize.api.controller.base.ApiOperationBase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AuthorizeDotNetGateway extends PaymentGateway {
  public static final int ACCOUNT_TYPE_CARD_PRESENT = 1;
  public static final int ACCOUNT_TYPE_CARD_NOT_PRESENT = 2;

  private static final Logger LOGGER = FBLogger.getLogger(AuthorizeDotNetGateway.class);

  public static final String DEV_APP_LOGIN = "YOUR_DEV_APP_LOGIN";
  public static final String DEV_CONN_TICKET = "YOUR_DEV_CONN_TICKET";

  /**
   * Fills the gateway's listing data: name, description, links, the connect-button image loaded
   * from the classpath and the setup panel class. It also declares the e-check feature together
   * with the panel class whose data processECheck reads.
   */
  public AuthorizeDotNetGateway() {
    setName("Authorize.Net");
    setDescription("Authorize.Net provides Internet Protocol (IP) payment gateway services that enable merchants to authorize, settle and manage credit card or electronic check transactions anytime, anywhere.");
    setWebsiteUrl(URLConst.EXT_MS_AN.getUrl());
    setSignUpUrl(URLConst.FB_MS_AN.getUrl());
    setConnectButton(new ImageIcon(getClass().getResource("/other/gateways/authorize.png")));
    setSetupPanel(AuthorizeDotNetSetupPanel.class);
    setFeatures(PaymentGatewayFeatureConst.ECHECK);
    seteCheckPanel(AuthorizeDotNetECheckPanel.class);
  }

  /**
   * Calls the default constructor first so the listing data is in place, then stores the
   * credentials that processTransaction later reads as login and transaction key.
   */
  public AuthorizeDotNetGateway(PaymentGatewayCredentials credentials) {
    this();
    setCredentials(credentials);
  }

  /**
   * Sale and authorization need the keyed card data, refund needs both card data and the original
   * transaction id, and capture and void need only the id. A missing input throws FBException
   * before any request is built. Any other methodType falls to default and returns null without
   * contacting the gateway.
   */
  @Override
  public PaymentResponse processCreditCard(PaymentTransaction keyed, String transactionId, String authCode, Money originalTransactionAmount,
          PaymentProcessingTypeConst methodType, SO so) throws FBException {
    PaymentResponse paymentResponse = null;
    switch (methodType) {
    case SALE:
      if (keyed != null) {
        paymentResponse = saleKeyed(keyed, so);
      } else
        throw new FBException("Unable to process transaction. Missing transaction method.");
      break;
    case AUTHORIZATION:
      if (keyed != null) {
        paymentResponse = authorizationKeyed(keyed);
      } else
        throw new FBException("Unable to process transaction. Missing transaction method.");
      break;
    case REFUND:
      if (keyed != null && !Util.isEmpty(transactionId)) {
        paymentResponse = refundKeyed(keyed, transactionId);
      } else
        throw new FBException("Unable to process transaction. Missing transaction to refund. Please process your refund through the Payment Viewer module.");
      break;
    case CAPTURE:
      if (!Util.isEmpty(transactionId)) {
        paymentResponse = captureByTransaction(transactionId);
      } else
        throw new FBException("Unable to process transaction. Missing transaction id to capture.");
      break;
    case VOID:
      if (!Util.isEmpty(transactionId)) {
        paymentResponse = voidByTransaction(transactionId);
      } else
        throw new FBException("Unable to process transaction. Missing transaction id to void.");
      break;
    default:
      break;
    }
    return paymentResponse;
  }

  /**
   * AUTH_ONLY reserves the amount without settling it; captureByTransaction settles it later using
   * the transaction id returned here.
   */
  public PaymentResponse authorizationKeyed(PaymentTransaction transaction) throws FBException {
    TransactionRequestType transactionRequest = buildTransaction(transaction, TransactionTypeEnum.AUTH_ONLY_TRANSACTION);
    return processTransaction(transactionRequest);
  }

  public PaymentResponse saleKeyed(PaymentTransaction transaction, SO so) throws FBException {
    TransactionRequestType transactionRequest = buildTransaction(transaction, TransactionTypeEnum.AUTH_CAPTURE_TRANSACTION);
    return processTransaction(transactionRequest);
  }

  /**
   * Sends only the transaction type and the reference id; no amount, card, bill-to or invoice data
   * is set on this request.
   */
  public PaymentResponse captureByTransaction(String transactionId) throws FBException {
    TransactionRequestType transactionRequest = new TransactionRequestType();
    transactionRequest.setTransactionType(TransactionTypeEnum.PRIOR_AUTH_CAPTURE_TRANSACTION.value());
    transactionRequest.setRefTransId(transactionId);

    return processTransaction(transactionRequest);
  }

  /**
   * Like capture, this refers to the earlier transaction only by its id and carries no card or
   * amount data.
   */
  public PaymentResponse voidByTransaction(String transactionId) throws FBException {
    TransactionRequestType transactionRequest = new TransactionRequestType();
    transactionRequest.setTransactionType(TransactionTypeEnum.VOID_TRANSACTION.value());
    transactionRequest.setRefTransId(transactionId);

    return processTransaction(transactionRequest);
  }

  /**
   * Builds the full card request as for a sale, then adds the original transaction id so the
   * refund is tied to it; processCreditCard checks that both are present.
   */
  public PaymentResponse refundKeyed(PaymentTransaction transaction, String transactionId) throws FBException {
    TransactionRequestType transactionRequest = buildTransaction(transaction, TransactionTypeEnum.REFUND_TRANSACTION);
    transactionRequest.setRefTransId(transactionId);

    return processTransaction(transactionRequest);
  }

  @Override
  public PaymentResponse processECheck(PaymentTransaction transaction, SO so) throws FBException {
    // An e-check is a sale paid from the bank account the e-check panel took instead of a card.
    TransactionRequestType transactionRequest = buildTransaction(transaction, TransactionTypeEnum.AUTH_CAPTURE_TRANSACTION);
    ECheck eCheck = transaction.getECheck();
    BankAccountType bankAccount = new BankAccountType();
    // the panel sends the account type as Authorize.Net names it, e.g. "businessChecking"
    bankAccount.setAccountType(BankAccountTypeEnum.fromValue(eCheck.getAccountType()));
    bankAccount.setRoutingNumber(eCheck.getRoutingNumber());
    bankAccount.setAccountNumber(eCheck.getAccountNumber());
    bankAccount.setNameOnAccount(eCheck.getNameOnAccount());
    // getPayment() returns the PaymentType that buildTransaction always sets, so the bank account
    // goes into that same payment object.
    transactionRequest.getPayment().setBankAccount(bankAccount);

    return processTransaction(transactionRequest);
  }

  private TransactionRequestType buildTransaction(PaymentTransaction transaction, TransactionTypeEnum transactionType) {
    TransactionRequestType transactionRequest = new TransactionRequestType();
    // Rounds the amount up to whole cents with CEILING, toward positive infinity: 10.001 becomes
    // 10.01 and -10.005 becomes -10.00, while an amount already in cents is unchanged.
    transactionRequest.setAmount(transaction.getAmount().bigDecimalValue().setScale(2, RoundingMode.CEILING));
    transactionRequest.setTransactionType(transactionType.value());

    CustomerAddressType customerAddress = buildCustomerAddress(transaction);
    // buildCustomerAddress returns null when it found no email, street address or name, and in
    // that case no bill-to is sent.
    if (customerAddress != null) {
      transactionRequest.setBillTo(customerAddress);
    }

    // Populate credit card information; an e-check has no card and gets its bank account instead
    PaymentType paymentType = new PaymentType();
    if (transaction.getCreditCard() != null) {
      CreditCardType creditCardType = new CreditCardType();
      creditCardType.setCardNumber(transaction.getCreditCard().getNumber());
      creditCardType.setCardCode(transaction.getCsc());
      creditCardType.setExpirationDate(transaction.getCreditCard().getExpirationString());
      paymentType.setCreditCard(creditCardType);
    }
    transactionRequest.setPayment(paymentType);

    // Set invoice information
    OrderType orderType = new OrderType();
    orderType.setInvoiceNumber(transaction.getInvoiceNum());
    transactionRequest.setOrder(orderType);

    return transactionRequest;
  }

  /**
   * Collects email, billing address and first and last name into one bill-to record, using
   * hasCustomerAddress to track whether any part was filled.
   */
  private CustomerAddressType buildCustomerAddress(PaymentTransaction transaction) {
    boolean hasCustomerAddress = false;
    CustomerAddressType customerAddress = new CustomerAddressType();
    
    if (!Util.isEmpty(transaction.getEmail())) {
      customerAddress.setEmail(transaction.getEmail());
      hasCustomerAddress = true;
    }
   
    // The billing address counts only when its street line is non-empty; city, state, zip and
    // country are then copied as they are, even if blank.
    if (transaction.getBillingAddress() != null && !Util.isEmpty(transaction.getBillingAddress().getStreetAddress())) {
      customerAddress.setAddress(transaction.getBillingAddress().getStreetAddress());
      customerAddress.setCity(transaction.getBillingAddress().getCity());
      customerAddress.setState(transaction.getBillingAddress().getState());
      customerAddress.setZip(transaction.getBillingAddress().getZip());
      customerAddress.setCountry(transaction.getBillingAddress().getCountry());
      hasCustomerAddress = true;
    }
    
    String nameOnCard = transaction.getName();
    if (!Util.isEmpty(nameOnCard)) {
      // Splits on single spaces and keeps only the first and last pieces. For example, "Mary Ann
      // Smith" gives Mary and Smith, while a one-word name like "Cher" sets both first and last
      // name to Cher.
      String[] names = nameOnCard.split(" ");
      customerAddress.setFirstName(names[0]);
      customerAddress.setLastName(names[names.length - 1]);
      hasCustomerAddress = true;
    }
    
    if (hasCustomerAddress)
      return customerAddress;
    else
      return null;
  }

  private PaymentResponse processTransaction(TransactionRequestType transactionRequest) throws FBException {
    // Set API environment to test only if in development
    if (SystemPropertyConst.FB_DEV_TESTING.getBoolean()) {
      ApiOperationBase.setEnvironment(Environment.SANDBOX);
    } else
      // the service address comes from the server settings (see URLConst)
      ApiOperationBase.setEnvironment(Environment.createEnvironment(URLConst.EXT_MS_AN_API.getUrl(), URLConst.EXT_MS_AN_API.getUrl()));

    // Set merchant credentials
    MerchantAuthenticationType merchantAuthenticationType = new MerchantAuthenticationType();
    merchantAuthenticationType.setName(getCredentials().getLogin());
    merchantAuthenticationType.setTransactionKey(getCredentials().getSecret());
    // setEnvironment and setMerchantAuthentication are static on ApiOperationBase, so every
    // request re-sets them from this gateway's current credentials before it executes.
    ApiOperationBase.setMerchantAuthentication(merchantAuthenticationType);

    // Build request wrapper
    CreateTransactionRequest apiRequest = new CreateTransactionRequest();
    apiRequest.setTransactionRequest(transactionRequest);

    // Perform request using controller api
    CreateTransactionController controller = new CreateTransactionController(apiRequest);
    // After execute() the outcome is read from getApiResponse(), and when that is null, from
    // getResults().
    controller.execute();

    // Get transaction response
    CreateTransactionResponse apiResponse = controller.getApiResponse();
    // Three outcomes are handled: no response at all, an overall OK result, or a non-OK result.
    // Every path except an OK result with transaction messages ends in an FBException.
    if (apiResponse == null) {
      if (!Util.isEmpty(controller.getResults()))
        throw new FBException("Failed to process transaction.\n" + controller.getResults().get(0));
      else
        throw new FBException("No response from Authorize.Net API request.");
    } else if (apiResponse.getMessages().getResultCode() == MessageTypeEnum.OK) {
      TransactionResponse result = apiResponse.getTransactionResponse();
      // An OK envelope is not enough on its own; the code treats transaction messages as success.
      // It returns the transaction id, auth code, account number and the first message's
      // description.
      if (result.getMessages() != null) {
        return new PaymentResponse(result.getTransId(), result.getAuthCode(), result.getAccountNumber(),
                result.getMessages().getMessage().get(0).getDescription());
      } else {
        LOGGER.log(Level.ERROR, "Authorize.Net - Failed Transaction.");
        // Only the first listed error is logged and reported; with none listed, the caller gets a
        // generic failure message.
        if (apiResponse.getTransactionResponse().getErrors() != null) {
          TransactionResponse.Errors.Error error = apiResponse.getTransactionResponse().getErrors().getError().get(0);
          LOGGER.log(Level.ERROR, "Authorize.Net - Error Code: " + error.getErrorCode());
          LOGGER.log(Level.ERROR, "Authorize.Net - Error message: " + error.getErrorText());
          throw new FBException("Failed to process transaction.\n" + "Error Code: " + error.getErrorCode() + "\n" + "Error Message: " + error.getErrorText());
        } else {
          throw new FBException("Failed to process transaction. An unknown error occurred.");
        }
      }
    } else {
      LOGGER.log(Level.ERROR, "Authorize.Net - Failed Transaction.");
      // For a non-OK result the transaction-level error is used first. When the transaction
      // response or its errors are absent, the first top-level message code and text are reported
      // instead.
      if (apiResponse.getTransactionResponse() != null && apiResponse.getTransactionResponse().getErrors() != null) {
        TransactionResponse.Errors.Error error = apiResponse.getTransactionResponse().getErrors().getError().get(0);
        LOGGER.log(Level.ERROR, "Authorize.Net - Error Code: " + error.getErrorCode());
        LOGGER.log(Level.ERROR, "Authorize.Net - Error message: " + error.getErrorText());
        throw new FBException("Failed to process transaction.\n" + "Error Code: " + error.getErrorCode() + "\n" + "Error Message: " + error.getErrorText());
      } else {
        MessagesType.Message message = apiResponse.getMessages().getMessage().get(0);
        LOGGER.log(Level.ERROR, "Authorize.Net - Error Code: " + message.getCode());
        LOGGER.log(Level.ERROR, "Authorize.Net - Error message: " + message.getText());
        throw new FBException("Failed to process transaction.\n" + "Error Code: " + message.getCode() + "\n" + "Error Message: " + message.getText());
      }
    }
  }
}
