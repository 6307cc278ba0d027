package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.data.postransaction.POSTransactionDetails;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.accounting.LogicPayment;
import com.peldatec.eve.modules.logic.accounting.LogicPaymentViewer;
import com.peldatec.eve.modules.logic.payment.LogicWallet;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.dortevia.fbdata.accounting.PaymentMethodFpo;
import com.dortevia.fbdata.accounting.PaymentSearch;
import com.dortevia.fbdata.accounting.PostFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

/**
 * Module that answers client calls for the payment viewer: transactions, payment methods and
 * deleting stored card numbers.
 */
@Service
@Controller
public class PaymentViewerModule extends BaseModule {

  /**
   * These values are map keys shared with the logic layer's result map, and the client uses them
   * as event keys, so changing one breaks both sides.
   */
  public static final String KEY_POS_TRANSACTION_ID = "id key";
  public static final String KEY_POST = "post record";
  public static final String KEY_POS = "pos record";

  @Autowired
  private LogicPayment logicPayment;

  @Autowired
  private LogicPaymentViewer logicPaymentViewer;

  @Autowired
  private LogicWallet logicWallet;

  public PaymentViewerModule() {
    setModuleDetails(Module.PAYMENT_VIEWER);
  }

  protected void setLogicPayment(LogicPayment logicPayment) {
    this.logicPayment = logicPayment;
  }

  /**
   * loadTransaction Will retrieve a transaction given a transaction ID
   *
   * @param event The event identifying the transaction to be loaded
   * @return The event with the loaded transaction
   */
  @ClientCalled(methodName = MethodConst.LOAD_PAYMENT_VIEWER)
  public EVEvent loadTransaction(EVEvent event) {
    int transactionId = event.getInt(KEY_POS_TRANSACTION_ID);

    Map<String, Object> retValues = logicPaymentViewer.loadTransaction(transactionId);
    // Assumes the logic layer always puts a POS record in the map; a missing one fails on the user
    // lookup below.
    PosTransactionFpo posfpo = (PosTransactionFpo) retValues.get(KEY_POS);

    // The display name comes from the cached user list for the transaction's user id. It is not
    // stored on the transaction itself.
    SysUserFpo sysUserFpo = CacheListType.USER.getFbData(posfpo.getUserId());
    EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
    response.addObject("customer", (CustomerFpo) retValues.get("customer"));
    // The logic layer's map is keyed by the string form of SO_RECORD, but the response uses the
    // key constant itself.
    response.addObject(KeyConst.SO_RECORD, (SalesOrderFpo) retValues.get(KeyConst.SO_RECORD.getString()));
    response.addObject(KEY_POS, (PosTransactionFpo) retValues.get(KEY_POS));
    response.addObject(KEY_POST, (PostFpo) retValues.get(KEY_POST));
    response.addObject("User Name", sysUserFpo.getDisplayName());
    return response;
  }

  /**
   * gets data about a transaction
   *
   * @param event - contains the transactionId in key TRANSACTION_ID
   * @return - sends back en EVEvent containing a POSTransaction dto
   */
  @ClientCalled(methodName = MethodConst.GET_PAYMENT_VIEWER)
  public EVEvent getTransaction(EVEvent event) {
    int transactionId = event.getInt(KeyConst.TRANSACTION_ID);

    EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
    response.addObject(KeyConst.POSTRANSACTION, this.logicPaymentViewer.getPosTransaction(transactionId));
    return response;
  }

  /**
   * Will delete a transaction
   *
   * @param event The event containing the TransID to delete
   * @return The return event
   */
  @ClientCalled(methodName = MethodConst.DELETE_PAYMENT_VIEWER)
  public EVEvent deleteTransaction(EVEvent event) {
    int transactionId = event.getInt(KEY_POS_TRANSACTION_ID);
    String merchantId = event.getString(KeyConst.MERCHANT_ID);
    try {
      this.logicPaymentViewer.deleteTransaction(transactionId, merchantId);
    } catch (FBException e) {
      return EVEventUtil.exceptionEvent(event, e);
    }
    return EVEventUtil.createResponse(event, MSG_RESPONSE);
  }

  /**
   * deletePaymentMethod
   *
   * @param request The request event containing the ID of the payment method in the standard ID key.
   * @return The response event.
   */
  @ClientCalled(methodName = MethodConst.DELETE_PAYMENT_VIEWER_METHOD)
  public EVEvent deletePaymentMethod(EVEvent request) {
    int paymentMethodId = request.getInt(KeyConst.ID);
    // Payment methods that are still in use are refused with a dependency error before any delete
    // is tried.
    if (this.logicPayment.isPaymentInUse(paymentMethodId)) {
      throw new ExceptionMainFree(CodeObjectConst.PAYMENT_METHOD, CodeErrorConst.DB_DEPENDENCIES);
    }
    this.logicPayment.deletePaymentMethod(paymentMethodId);
    return EVEventUtil.createResponse(request, MSG_RESPONSE);
  }

  @ClientCalled(methodName = MethodConst.DELETE_ALL_CC_NUMBERS_PAYMENT_VIEWER)
  public EVEvent deleteAllCCNumbers(EVEvent event) {
    // Clears every stored wallet entry, not just one customer's, and takes no parameters from the
    // event.
    this.logicWallet.deleteAll();

    return EVEventUtil.createResponse(event, MSG_RESPONSE);
  }

  /**
   * getPaymentMethod
   *
   * @param event The event containing the ID of the payment to return or the name of the payment method in the PAYMENT_METHOD_NAME key
   * @return The response event
   */
  @ClientCalled(methodName = MethodConst.GET_PAYMENT_VIEWER_METHOD)
  public EVEvent getPaymentMethod(EVEvent event) {
    PaymentMethodFpo paymentMethodFpo = null;
    // If both keys are present, the id wins. If neither is present, a null payment method is
    // returned along with a success response.
    if (event.contains(KeyConst.PAYMENT_METHOD_ID)) {
      int paymentMethodId = event.getInt(KeyConst.PAYMENT_METHOD_ID);
      paymentMethodFpo = this.logicPayment.getPaymentMethod(paymentMethodId);
    } else if (event.contains(KeyConst.PAYMENT_METHOD_NAME)) {
      String paymentMethodName = event.getString(KeyConst.PAYMENT_METHOD_NAME);
      paymentMethodFpo = this.logicPayment.getPaymentMethod(paymentMethodName);
    }
    EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
    response.addObject(KeyConst.PAYMENT_METHOD, paymentMethodFpo);
    return response;
  }

  /**
   * transactionSearch Will retrieve all transactions matching the specified search specs
   *
   * @param event The event containing the search specs
   * @return The event with the result count and the search results
   */
  @ClientCalled(methodName = MethodConst.SEARCH_PAYMENT_VIEWER)
  public EVEvent transactionSearch(EVEvent event) {
    Money lowerAmount = event.getMoney(KeyConst.LOWER_AMOUNT);
    Money upperAMount = event.getMoney(KeyConst.UPPER_AMOUNT);
    // The nullable Integer filters are read with getIntValue, presumably so that a missing key can
    // mean no filter, while the paging values use plain ints.
    Integer customerId = event.getIntValue(KeyConst.CUSTOMER_ID);
    Date endDate = event.getDate(KeyConst.DATE_END);
    Date startDate = event.getDate(KeyConst.DATE_START);
    Integer posted = event.getIntValue(KeyConst.POSTED);
    String soNum = event.getString(KeyConst.SO_NUM);
    Integer type = event.getIntValue(KeyConst.TYPE);
    boolean exactSoNum = event.getBoolean(KeyConst.SO_EXACT);

    int start = event.getInt(KeyConst.START_INDEX);
    int count = event.getInt(KeyConst.RECORD_COUNT);
    // Note the argument order: the end date is passed before the start date, to match the logic
    // method's parameters.
    SearchResults<PaymentSearch> retValues = this.logicPaymentViewer.transactionSearch(lowerAmount, upperAMount, customerId,
        endDate, startDate, posted, soNum, type, start, count, exactSoNum);
    EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
    response.add(KeyConst.RESULT_COUNT, retValues.getFullCount());
    response.addList(KeyConst.SEARCH_RESULTS, retValues.getList());
    return response;
  }

  /**
   * getPaymentMethods
   *
   * @param event The event containing a boolean flag for whether to include inactive payment methods. The key is stored in ACTIVE_FLAG.
   * @return The event will return the requested list of payment methods in the PAYMENT_METHOD key.
   */
  @ClientCalled(methodName = MethodConst.GET_PAYMENT_VIEWER_METHODS)
  public EVEvent getPaymentMethods(EVEvent event) {
    // In spite of the ACTIVE_FLAG key name, true here means include inactive methods.
    boolean showInactive = event.getBoolean(KeyConst.ACTIVE_FLAG);
    List<PaymentMethodFpo> paymentMethodList = this.logicPayment.getPaymentMethods(showInactive);
    EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
    response.addList(KeyConst.PAYMENT_METHOD, paymentMethodList);
    return response;
  }

  /**
   * savePaymentMethod
   *
   * @param event The event containing the payment method to add or change in the payment method key.
   * @return Success event response
   */
  @ClientCalled(methodName = MethodConst.SAVE_PAYMENT_VIEWER_METHOD)
  public EVEvent savePaymentMethod(EVEvent event) {
    PaymentMethodFpo paymentMethodFpo = event.getObject(KeyConst.PAYMENT_METHOD, PaymentMethodFpo.class);
    this.logicPayment.savePaymentMethod(paymentMethodFpo);
    return EVEventUtil.createResponse(event, MSG_RESPONSE);
  }

  /**
   * Get the posTransaction details for the sales order summary.
   *
   * @param event The event containing the SO ID to load payment transaction information for in the standard key.
   * @return Response event returning SUCCESS and the PosTransaction details in the POSTRANSACTION key.
   * @throws com.dortevia.util.exception.ExceptionMainFree
   */
  @ClientCalled(methodName = MethodConst.GET_POSTTRANSACTION_DETAILS_PAYMENT_VIEWER)
  public EVEvent getPosTransactionDetails(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
    // A missing sales order id is treated as an invalid state and thrown instead of being returned
    // as an error event.
    if (event.contains(KeyConst.SO_ID)) {
      int soId = event.getInt(KeyConst.SO_ID);
      POSTransactionDetails posTransactionDetails = this.logicPayment.getPOSTransaction(soId);
      response.addObject(KeyConst.POSTRANSACTION, posTransactionDetails);
    } else {
      throw new ExceptionMainFree(CodeObjectConst.SALES_ORDER, CodeErrorConst.INVALID_STATE);
    }
    return response;
  }
}
