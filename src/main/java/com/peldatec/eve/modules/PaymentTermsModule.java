package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.setup.LogicPaymentTerms;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.TermsSearch;
import com.dortevia.fbo.impl.setup.PaymentTerms;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.Map;

import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

/**
 * Module that answers client calls for payment terms and keeps the server-side payment terms cache
 * filled from the repository.
 */
@Service
@Controller
public class PaymentTermsModule extends BaseModule {

  @Autowired
  private LogicPaymentTerms logicPaymentTerms;

  public PaymentTermsModule() {
    setModuleDetails(Module.PAYMENT_TERMS);
  }

  @Override
  public void onInit() {
    super.onInit();
    // The cache is loaded once at startup so later list and lookup calls can read from it without
    // going to the repository.
    setupCache();
  }

  /**
   * Get the full list of Payment Terms
   *
   * @param event The request event
   * @return Event containing the whole cached Payment Terms list
   */
  @ClientCalled(methodName = MethodConst.LIST_PAYMENT_TERMS)
  public EVEvent getListTerms(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
    // The whole list comes from the cache, not a search, so terms saved since the last cache load
    // show up only after the cache is refreshed.
    response.addZip("FBD_WholeList", CacheListType.PAYMENT_TERM.getList());
    return response;
  }

  /**
   * Get a list of Payment Terms matching the search specs
   *
   * @param event The EVEvent containing required parameters
   * @return Response event with the result count and the search results
   */
  @ClientCalled(methodName = MethodConst.GET_PAYMENT_TERMS_LIST)
  public EVEvent getTermsList(EVEvent event) {
    String name = event.getString("termsName");
    int activeFlagFilter = event.getInt("activeFlag");
    int start = event.getInt(KeyConst.START_INDEX);
    int count = event.getInt(KeyConst.RECORD_COUNT);

    // The start index and record count are passed through unchanged, so any paging limits are
    // applied by the logic layer.
    SearchResults<TermsSearch> data = this.logicPaymentTerms.getTermsList(name, activeFlagFilter, start, count);

    EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
    // The result count is the full match count, not the size of this page, so the client can work
    // out how many pages there are.
    response.add(KeyConst.RESULT_COUNT, data.getFullCount());
    response.addList(KeyConst.SEARCH_RESULTS, data.getList());
    return response;
  }

  /**
   * Get the details of the Payment Terms with the given id
   *
   * @param event The EVEvent containing the terms id
   * @return Response event with the terms
   */
  @ClientCalled(methodName = MethodConst.GET_PAYMENT_TERMS)
  public EVEvent getTermsDetails(EVEvent event) {
    int id = event.getInt("id");
    PaymentTerms terms = this.logicPaymentTerms.getTermsDetails(id);
    EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
    response.addObject("Terms", terms);
    return response;
  }

  /**
   * Create and Update terms
   *
   * @param event The event containing the terms to create
   * @return Error code for failed operation or Success
   */
  @ClientCalled(methodName = MethodConst.UPDATE_PAYMENT_TERMS)
  public EVEvent updateTerms(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
    PaymentTerms terms;
    try {
      // A failure while reading the terms or while saving them is turned into an error event
      // rather than being thrown.
      terms = event.getObject("Terms", PaymentTerms.class);
      terms = this.logicPaymentTerms.updateTerms(terms);
      response.addObject("Terms", terms);
      return response;
    } catch (FBException c) {
      return EVEventUtil.exceptionEvent(event, c);
    }
  }

  /**
   * Delete a terms
   *
   * @param event The event containing the id of the terms to delete
   * @return Error code for failed operation or Success
   */
  @ClientCalled(methodName = MethodConst.DELETE_PAYMENT_TERMS)
  public EVEvent deleteTerms(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
    int id;
    try {
      id = event.getInt("id");
      this.logicPaymentTerms.deleteTerms(id);
    } catch (ConstraintViolationException c) {
      throw new ExceptionMainFree(CodeObjectConst.PAYMENT_TERM, CodeErrorConst.DB_DEPENDENCIES, c);
    } catch (DataIntegrityViolationException d) {
      // Spring may wrap the Hibernate constraint violation. Only that wrapped case is mapped to a
      // dependency error; other integrity failures are rethrown unchanged.
      if (d.getCause() instanceof ConstraintViolationException) {
        throw new ExceptionMainFree(CodeObjectConst.PAYMENT_TERM, CodeErrorConst.DB_DEPENDENCIES, d);
      } else {
        throw d;
      }
    } catch (FBException c) {
      // This message match only works if the text is exactly "Error Code: 12". That case gets an
      // event built from the bare code 12, and every other failure carries the exception itself.
      if (c.getMessage().equals("Error Code: 12")) {
        return EVEventUtil.exceptionEvent(event, 12);
      }
      response = EVEventUtil.exceptionEvent(event, c);
    }
    return response;
  }

  /**
   * isNameUnique Will return true if a terms with the specified name doesn't already exist
   *
   * @param event The event identifying the Name to be searched for
   * @return The event with the termsName inserted: a boolean true is not existing, false if already exists
   */
  @ClientCalled(methodName = MethodConst.UNIQUE_PAYMENT_TERMS_NAME)
  public EVEvent isNameUnique(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
    String name = event.getString("termsName");
    // The result is sent back under the same key used for the request, "termsName", but it holds a
    // boolean, not the name.
    response.add("termsName", this.logicPaymentTerms.isNameUnique(name));
    return response;
  }

  /**
   * Static so callers without a module instance can use it. It reads only the cache, so the value
   * is correct only after the cache has been loaded.
   */
  public static int getDefaultPaymentTermsID() {
    PaymentTermsFpo terms = CacheListType.PAYMENT_TERM.getByProperty(PaymentTermsFpo::isDefaultTerm);
    if (terms != null) {
      return terms.getId();
    }
    // When no cached terms are marked as default, including when the cache is empty, id 1 is
    // returned.
    return 1;
  }

  /**
   * Synchronized so that two callers cannot both find the cache empty and fill it at the same
   * time. If the cache already holds entries it is left as it is, so a reload needs a clear first.
   */
  private synchronized void setupCache() {
    Map<Integer, PaymentTermsFpo> serverCache = ServerCache.getServerCache(CacheListType.PAYMENT_TERM);

    if (!Util.isEmpty(serverCache)) {
      return; // cache already setup
    }

    for (PaymentTermsFpo userFPO : this.getPaymentTermsRepository().findAll()) {
      serverCache.put(userFPO.getId(), userFPO);
    }

  }

  public static PaymentTermsFpo getPaymentTerms(String name) {
    if (Util.isEmpty(name)) {
      return null;
    }

    // The name match ignores case. An empty or null name returns null before the cache is
    // searched.
    return CacheListType.PAYMENT_TERM.getByPropertyIgnoreCase(name, PaymentTermsFpo::getName);
  }

  public void listTermsBigRefresh() {
    // The clear must come first, because setupCache skips filling whenever the cache already has
    // entries. refreshCache runs after the reload, so it sees the new contents.
    ServerCache.clearServerCache(CacheListType.PAYMENT_TERM);
    setupCache();
    ServerCache.refreshCache(CacheListType.PAYMENT_TERM);
  }
}
