/*
 * Answers client requests about units of measure and their conversions. Each handler reads keys
 * from the incoming event, delegates to LogicUom (or UOMUtil for a single unit) and packs the
 * result into a response event. Two server caches, units and conversions, each keyed by record id,
 * are filled at init and rebuilt by listUomBigRefresh. The list handlers send those caches whole.
 * Because each fill method does nothing once its cache holds entries, a rebuild must clear the
 * cache before filling it.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.setup.LogicUom;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.misc.UomConversionFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbo.UOM;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.util.logging.FBLogger;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class UOMModule extends BaseModule {

    /**
     * Event keys shared with the client; KEY_UOM_FPO and KEY_COMBO_DATA also index the result maps
     * returned by LogicUom.
     */
    public static final String KEY_UOM = "uom";
    public static final String KEY_UOM_ID = "uomID";
    public static final String KEY_UOM_FPO = "uomFPO";
    public static final String KEY_CODE = "code";
    public static final String KEY_DESC = "uomDescription";
    public static final String KEY_ACTIVE = "uomActive";
    public static final String KEY_NAME = "name";
    public static final String KEY_TYPE = "type";
    public static final String KEY_COMBO_DATA = "uomComboData";
    public static final String KEY_UNIQUE = "unique";
    public static final String KEY_QUANTITY = "quantity";
    public static final String KEY_VALID = "valid";

    public static final int UOM_EACH_ID = 1;
    public static final int UOM_HOUR_ID = 4;

    @Autowired
    private LogicUom logicUom;

    /**
     * Registers this module under Module.UOM before any handler or init runs.
     */
    public UOMModule() {
        setModuleDetails(Module.UOM);
    }

    /**
     * Runs the parent init first, then fills the unit cache and then the conversion cache; each
     * fill returns at once if its cache is already populated.
     */
    @Override
    public void onInit() {
        super.onInit();
        setupUomCache();
        setupConversionCache();
    }

    @ClientCalled(methodName = MethodConst.UOM_IS_CODE_UNIQUE)
    public EVEvent isCodeUnique(EVEvent event) {
        String code = event.getString(KEY_CODE);
        // Destination and source are swapped so the reply is addressed back to the requester.
        EVEvent response = new EVEventImpl(event.getDestination(),
                event.getSource(), MSG_COMMAND, NORMAL);
        response.add(KEY_UNIQUE, logicUom.isCodeUnique(code));
        return response;
    }

    @ClientCalled(methodName = MethodConst.UOM_IS_NAME_UNIQUE)
    public EVEvent isNameUnique(EVEvent event) {
        String name = event.getString(KEY_NAME);
        EVEvent response = new EVEventImpl(event.getDestination(),
                event.getSource(), MSG_COMMAND, NORMAL);
        response.add(KEY_UNIQUE, logicUom.isNameUnique(name));
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_UOM_DETAILS)
    public EVEvent getUOMDetails(EVEvent event) {
        // A missing id returns error code 7 with the key name as its argument, before getInt is
        // reached.
        if (!event.contains(KEY_UOM_ID)) {
            return EVEventUtil.exceptionEvent(event, 7, new String[]{KEY_UOM_ID});
        }
        int uomId = event.getInt(KEY_UOM_ID);
        try {
            Map<String, Object> data = logicUom.getUomDetails(uomId);
            EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
            // The logic layer's map uses plain string keys, so the conversion lists are looked up
            // through getString() but added under the KeyConst itself.
            response.addObject(KEY_UOM_FPO, (UomFpo) data.get(KEY_UOM_FPO));
            response.addList(KEY_COMBO_DATA, (List) data.get(KEY_COMBO_DATA));
            response.addMap(KeyConst.CONVERT_TO_LIST, (Map) data.get(KeyConst.CONVERT_TO_LIST.getString()));
            response.addMap(KeyConst.CONVERT_FROM_LIST, (Map) data.get(KeyConst.CONVERT_FROM_LIST.getString()));
            return response;
        } catch (FBException e) {
            return EVEventUtil.exceptionEvent(event, e);
        }
    }

    @ClientCalled(methodName = MethodConst.UOM_GET_SEARCH_LIST)
    public EVEvent getUOMSearchList(EVEvent event) {
        // Start index and record count form the paging window and go to the logic layer unchanged,
        // along with the text, type and active filters.
        int start = event.getInt(KeyConst.START_INDEX);
        int count = event.getInt(KeyConst.RECORD_COUNT);
        String uomName = event.getStringForce(KEY_NAME);
        String uomAbbrev = event.getStringForce(KEY_CODE);
        String uomDesc = event.getStringForce(KEY_DESC);
        int uomType = event.getInt(KEY_TYPE);
        String uomActive = event.getStringForce(KEY_ACTIVE);

        //call the logic classes method
        SearchResultsTransformer<UomFpo> resultList = this.logicUom.getUomSearchList(start, count, uomName, uomAbbrev,
                uomDesc, uomType, uomActive);

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // The total match count is sent apart from the page so the client can page, e.g. start 20,
        // count 10 of 57 results.
        response.add(KeyConst.RESULT_COUNT, resultList.getCount());
        response.addList(KeyConst.SEARCH_RESULTS, resultList.getResultList());
        return response;
    }

    @ClientCalled(methodName = MethodConst.DELETE_UOM)
    public EVEvent deleteUOM(EVEvent event) {
        if (!event.contains(KEY_UOM_FPO)) {
            return EVEventUtil.exceptionEvent(event, 7,
                    new String[]{KEY_UOM_FPO});
        }

        // Only the id of the sent object is used to delete the record.
        UomFpo uomFpo = (UomFpo) event.getObject(KEY_UOM_FPO);
        try {
            logicUom.deleteUom(uomFpo.getId());
            return EVEventUtil.createResponse(event, MSG_RESPONSE);
        } catch (FBException e) {
            // Failures are logged here and returned as exception events rather than thrown.
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e);
        }
    }

    @ClientCalled(methodName = MethodConst.UPDATE_UOM)
    public EVEvent updateUOM(EVEvent event) {
        if (!event.contains(KEY_UOM_FPO)) {
            return EVEventUtil.exceptionEvent(event, 7,
                    new String[]{KEY_UOM_FPO});
        }
        UomFpo uomFpo = (UomFpo) event.getObject(KEY_UOM_FPO);
        // Conversion edits arrive as maps keyed by Integer, one for conversions to this unit's
        // targets and one for conversions into it.
        Map<Integer, UomConversionFpo> toUomList = event.getMap(KeyConst.CONVERT_TO_LIST, Integer.class, UomConversionFpo.class);
        Map<Integer, UomConversionFpo> fromUomList = event.getMap(KeyConst.CONVERT_FROM_LIST, Integer.class, UomConversionFpo.class);
        try {
            // The response has the same shape as getUOMDetails, so the client can redisplay the
            // saved unit, combo data and both conversion maps.
            Map<String, Object> data = logicUom.updateUom(uomFpo, toUomList, fromUomList);
            EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
            UomFpo temp = (UomFpo) data.get(KEY_UOM_FPO);
            response.addObject(KEY_UOM_FPO, temp);
            response.addList(KEY_COMBO_DATA, (List) data.get(KEY_COMBO_DATA));
            response.addMap(KeyConst.CONVERT_TO_LIST, (Map) data.get(KeyConst.CONVERT_TO_LIST.getString()));
            response.addMap(KeyConst.CONVERT_FROM_LIST, (Map) data.get(KeyConst.CONVERT_FROM_LIST.getString()));
            return response;
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e);
        }
    }

    /**
     * Make sure the event has a UOMID attribute for this event to work.
     */
    @ClientCalled(methodName = MethodConst.GET_UOM)
    public EVEvent getUom(EVEvent event) {
        // Unlike the other handlers, a missing id yields a MSG_EXCEPTION event with a text message
        // instead of error code 7.
        if (!(event.contains(KEY_UOM_ID))) { //if event attribute does not contain a uomId
            EVEvent error = EVEventUtil.createResponse(event, MSG_EXCEPTION); //sends error response event
            error.add(KeyConst.MESSAGE, "Not enough information to obtain UOM.");
            FBLogger.error("Not enough information to obtain UOM.");
            return error;
        }
        int uomId = event.getInt(KEY_UOM_ID); //pulls uomId out of the event and stores it in an int
        UOM uom = UOMUtil.getUom(uomId, true); //gets uom using UOMUtil.getUom() and the uomId stored in "event"
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addObject(KEY_UOM, uom); //adds object for UOM to response event
        return response;
    }

    @ClientCalled(methodName = MethodConst.IS_CONVERSION_VALID)
    public EVEvent isConversionValid(EVEvent event) {

        // Target unit id, source unit name and quantity are read without presence checks and
        // passed together to the validity check.
        int targetUomId = event.getInt(KEY_UOM_ID);

        String sourceUomName = event.getString(KEY_NAME);

        Quantity quantity = event.getQuantity(KEY_QUANTITY);

        Boolean valid = logicUom.isConversionValid(targetUomId, sourceUomName, quantity);

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

        // The logic layer's Boolean is returned as-is under "valid".
        response.add(KEY_VALID, valid);

        return response;
    }

    @ClientCalled(methodName = MethodConst.LIST_UOM)
    public EVEvent getListUOM(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
        FBLogger.info("UOMModule.getListUOM");
        // Sends the entire cached unit list zipped under a fixed key; it reflects the cache as
        // last filled, not a fresh query.
        response.addZip("FBD_WholeList", CacheListType.UOM.getList());
        return response;
    }

    @ClientCalled(methodName = MethodConst.LIST_UOM_CONVERSION)
    public EVEvent getListUOMConv(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
        FBLogger.info("UOMModule.getListUOMConv");
        response.addZip("FBD_WholeList", CacheListType.UOM_CONVERSION.getList());
        return response;
    }

    /**
     * Clearing comes first because setupUomCache skips a non-empty cache; the refill is then
     * pushed out by refreshCache, and conversions are rebuilt the same way afterwards.
     */
    public void listUomBigRefresh() {
        ServerCache.clearServerCache(CacheListType.UOM);
        setupUomCache();
        ServerCache.refreshCache(CacheListType.UOM);
        listUomConversionBigRefresh();
    }

    private void listUomConversionBigRefresh() {
        ServerCache.clearServerCache(CacheListType.UOM_CONVERSION);
        setupConversionCache();
        ServerCache.refreshCache(CacheListType.UOM_CONVERSION);
    }

    /**
     * Synchronized so concurrent init and refresh calls cannot both see an empty cache and load
     * twice.
     */
    private synchronized void setupUomCache() {
        Map<Integer, UomFpo> serverCache = ServerCache.getServerCache(CacheListType.UOM);
        if (!Util.isEmpty(serverCache)) {
            return;
        }
        // Entries are written into the map returned by getServerCache, so that map must be the
        // live cache; a duplicate id keeps the later record.
        List<UomFpo> uomFPOList = this.logicUom.getAllUoms();

        for (UomFpo rec : uomFPOList) {
            serverCache.put(rec.getId(), rec);
        }
    }

    private synchronized void setupConversionCache() {

        Map<Integer, UomConversionFpo> serverCache = ServerCache.getServerCache(CacheListType.UOM_CONVERSION);

        // An already populated cache is left untouched, so only a prior clear forces a reload.
        if (!Util.isEmpty(serverCache)) {
            return;
        }

        List<UomConversionFpo> conversionList = this.logicUom.getAllUomConversions();

        for (UomConversionFpo rec : conversionList) {
            // Each record is copied field by field into a new object, so the cached entry is a
            // separate instance from the one the logic layer returned.
            UomConversionFpo uomConversion = new UomConversionFpo();
            uomConversion.setDescription(rec.getDescription());
            uomConversion.setFactor(rec.getFactor());
            uomConversion.setFromUomId(rec.getFromUomId());
            uomConversion.setId(rec.getId());
            uomConversion.setMultiply(rec.getMultiply());
            uomConversion.setToUomId(rec.getToUomId());
            serverCache.put(uomConversion.getId(), uomConversion);
        }
    }
}
