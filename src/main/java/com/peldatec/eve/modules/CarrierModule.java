/*
 * Serves client requests to list, read, update and delete carriers, and keeps two server-wide
 * caches, carriers and carrier services, keyed by id. onInit fills each cache from LogicCarrier
 * only when it is empty, so it is loaded once rather than on each init. The LIST_CARRIER and
 * LIST_CARRIER_SERVICE requests send back the whole cached list, and getCarrier looks a carrier up
 * by name from the same cache. Most replies are built directly as EVEventImpl from the request's
 * destination and source with MSG_RESPONSE and NORMAL.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.extra.LogicCarrier;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.shipping.CarrierFpo;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;
import com.dortevia.fbo.Carrier;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class CarrierModule extends BaseModule {

  /**
   * Event keys for carrier id, name filter and active-flag filter.
   */
  public static final String KEY_ID = "ID";
  public static final String KEY_NAME = "name";
  public static final String KEY_ACTIVE_FLAG = "activeFlag";

  @Autowired
  private LogicCarrier logicCarrier;

  @Autowired
  private LogicMemo logicMemo;

  public CarrierModule() {
    setModuleDetails(Module.CARRIER);
  }

  @Override
  public void onInit() {
    super.onInit();
    setupCarrierCache();
    setupCarrierServiceCache();
  }

  @ClientCalled(methodName = MethodConst.GET_CARRIER_LIST)
  public EVEvent getCarrierList(EVEvent event) {
    String name = event.getString(KEY_NAME);
    // The name and active-flag filters and the paging start and count go straight to LogicCarrier.
    // The response holds that page plus the full match count, so the client can page through the
    // results.
    int activeFlagFilter = event.getInt(KEY_ACTIVE_FLAG);
    int start = event.getInt(KeyConst.START_INDEX);
    int count = event.getInt(KeyConst.RECORD_COUNT);

    SearchResults<CarrierSearch> carrierList = logicCarrier.getCarrierList(name, activeFlagFilter, start, count);

    EVEvent response = new EVEventImpl(event.getDestination(), event.getSource(), MSG_RESPONSE, NORMAL);
    response.add(KeyConst.RESULT_COUNT, carrierList.getFullCount());
    response.addList(KeyConst.SEARCH_RESULTS, carrierList.getList());

    return response;
  }

  @ClientCalled(methodName = MethodConst.GET_CARRIER_DETAILS)
  public EVEvent getCarrierDetails(EVEvent event) {
    EVEvent response = new EVEventImpl(event.getDestination(), event.getSource(), MSG_RESPONSE, NORMAL);

    int carrierId = event.getInt(KEY_ID);

    // Memos are looked up by the id on the loaded carrier, while services use the requested id.
    Carrier carrier = logicCarrier.getCarrierDetails(carrierId);
    response.addObject(KeyConst.CARRIER, carrier);
    response.addList(KeyConst.MEMO_LIST, logicMemo.getMemoList(RecordTypeConst.CARRIER, carrier.getID()));
    response.addList(KeyConst.CARRIER_SERVICE_LIST, logicCarrier.getServiceList(carrierId));

    return response;
  }

  @ClientCalled(methodName = MethodConst.UPDATE_CARRIER)
  public EVEvent updateCarrier(EVEvent event) {
    // The memo arrays are cast straight from the event objects. memos and deletes are handed to
    // updateCarrier with the carrier and its service list.
    MemoFpo[] memos = (MemoFpo[]) event.getObject(KeyConst.MEMOS);
    MemoFpo[] deletes = (MemoFpo[]) event.getObject(KeyConst.MEMOS_DELETE);
    List<CarrierServiceFpo> serviceList = event.getList(KeyConst.CARRIER_SERVICE_LIST, CarrierServiceFpo.class);
    Carrier carrier = event.getObject(KeyConst.CARRIER, Carrier.class);

    CarrierFpo carrierFpo = logicCarrier.updateCarrier(carrier, memos, deletes, serviceList);
    // The service list is read back using the id of the saved carrier, so the response shows the
    // stored services rather than the ones sent. The saved CarrierFpo is converted back to a
    // Carrier for the reply.
    List<CarrierServiceFpo> updatedServiceList = logicCarrier.getServiceList(carrierFpo.getId());

    EVEvent response = new EVEventImpl(event.getDestination(), event.getSource(), MSG_RESPONSE, NORMAL);
    response.addObject(KeyConst.CARRIER, logicCarrier.convertCarrier(carrierFpo));
    response.addList(KeyConst.MEMO_LIST, logicMemo.getMemoList(RecordTypeConst.CARRIER, carrierFpo.getId()));
    response.addList(KeyConst.CARRIER_SERVICE_LIST, updatedServiceList);

    return response;
  }

  @ClientCalled(methodName = MethodConst.DELETE_CARRIER_ITEM)
  public EVEvent deleteCarrier(EVEvent event) {
    int carrierId = event.getInt(KEY_ID);

    // deleteCarrier's result decides the reply. A null result returns exception 12 with no
    // arguments. A non-empty string returns exception 12 with that string as its only argument. An
    // empty string means success, for example "" gives a plain response.
    String modName = logicCarrier.deleteCarrier(carrierId);

    if (modName == null) {
      return EVEventUtil.exceptionEvent(event, 12);
    }

    if (!modName.isEmpty()) {
      return EVEventUtil.exceptionEvent(event, 12,
          new String[] { modName });
    }

    return new EVEventImpl(event.getDestination(), event.getSource(), MSG_RESPONSE, NORMAL);
  }

  @VisibleForTesting
  public static void setCarrierList(Map<Integer, CarrierSearch> listCarrierData) {
    // Clears the carrier cache before putAll, so the cache then holds exactly the given entries.
    ServerCache.clearServerCache(CacheListType.CARRIER);
    ServerCache.getServerCache(CacheListType.CARRIER).putAll(listCarrierData);
  }

  @ClientCalled(methodName = MethodConst.LIST_CARRIER)
  public EVEvent getListCarrier(EVEvent event) {
    // Answers as MSG_COMMAND rather than MSG_RESPONSE, with the whole cached carrier list
    // compressed under "FBD_WholeList".
    EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);

    response.addZip("FBD_WholeList", CacheListType.CARRIER.getList());

    return response;
  }

  @ClientCalled(methodName = MethodConst.LIST_CARRIER_SERVICE)
  public EVEvent getListCarrierService(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);

    response.addZip("FBD_WholeList", CacheListType.CARRIER_SERVICE.getList());

    return response;
  }

  public static CarrierSearch getCarrier(String name) {
    // Case-insensitive match on CarrierSearch name over the cached carriers.
    return CacheListType.CARRIER.getByPropertyIgnoreCase(name, CarrierSearch::getName);
  }

  /**
   * Synchronized on this module instance. If the cache already has entries it returns without
   * querying. Otherwise each carrier is stored under its id, and a later entry with the same id
   * overwrites an earlier one.
   */
  private synchronized void setupCarrierCache() {
    Map<Integer, CarrierSearch> serverCache = ServerCache.getServerCache(CacheListType.CARRIER);
    if (!Util.isEmpty(serverCache)) {
      return;
    }
    List<CarrierSearch> carrierList = logicCarrier.getCarrierListData("", 0, 0, 0);
    for (CarrierSearch carrierSearch : carrierList) {
      serverCache.put(carrierSearch.getId(), carrierSearch);
    }
  }

  private synchronized void setupCarrierServiceCache() {
    Map<Integer, CarrierServiceFpo> serverCache = ServerCache.getServerCache(CacheListType.CARRIER_SERVICE);
    if (!Util.isEmpty(serverCache)) {
      return;
    }
    // Fills the service cache the same way from LogicCarrier's full service list, but only when it
    // is empty.
    for (CarrierServiceFpo service : logicCarrier.getServiceFullList()) {
      serverCache.put(service.getId(), service);
    }

  }
}
