/*
 * Serves client-called vendor requests. Each handler reads keyed values from the incoming EVEvent
 * and passes them to LogicVendor, or to ObjectManager for cost rules, then packs the outcome into
 * a response event created from that request. On initialisation a server-side vendor cache, keyed
 * by vendor id, is filled from the vendor repository; listVendorsBigRefresh rebuilds it. Handlers
 * that catch FBException log it and return an exception event instead of rethrowing.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.purchasing.LogicVendor;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.purchases.VendorSearchImpl;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.VendorCostRule;
import com.dortevia.fbo.impl.part.VendorPartHelper;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

/**
 * VendorModule is responsible for requests to retrieve/save Vendors and related data information.
 */
@Service
@Controller
public class VendorModule extends BaseModule {

    /**
     * Event keys shared by requests and responses. The vendor part list value is also written out
     * as a literal in updateVendor, so changing it here alone would make that handler read a
     * different key than getVendorDetails writes.
     */
    public static final String KEY_VENDOR_ID = "vendor ID";
    public static final String KEY_VENDOR_NAME = "name";
    public static final String KEY_VENDOR_STATE = "state";
    public static final String KEY_VENDOR_CITY = "city";
    public static final String KEY_UNIQUE = "isUnique";
    public static final String KEY_VENDOR = "vendor";
    public static final String KEY_PART_LIST = "vendor part list";
    public static final String KEY_VENDOR_COST_RULES = "vendorCostRules";
    public static final String KEY_SHOW_ACTIVE = "Show Active";
    public static final String KEY_SHOW_INACTIVE = "Show Inactive";
    public static final String KEY_SHOW_ALL = "Show All";
    public static final String KEY_SHOW_ACTIVE_STATUS = "activeStatus";

    @Autowired
    private LogicVendor logicVendor;
    @Autowired
    private ObjectManager objectManager;

    /**
     * Registers the module as the vendor module and ties it to the vendor record type's table id.
     * This runs in the constructor, before Spring injects the fields.
     */
    public VendorModule() {
        this.setModuleDetails(Module.VENDOR);
        this.setTableId(RecordTypeConst.VENDOR.getId());
    }

    @Override
    public void onInit() {
        // Base initialisation runs first; only then is the vendor cache filled.
        super.onInit();
        this.setupCache();
    }

    /**
     * Reads the search filters, resolves the status flags and returns one page of matches together
     * with the full match count, so the client can page through results.
     */
    @ClientCalled(methodName = MethodConst.GET_VENDOR_LIST)
    public EVEvent getVendorList(EVEvent event) {

        String vendorName = event.getString(KEY_VENDOR_NAME);
        String vendorAccountNumber = event.getString(KeyConst.VENDOR_ACCOUNT_NUM);
        String city = event.getString(KEY_VENDOR_CITY);
        Integer stateId = event.getIntValue(KEY_VENDOR_STATE);
        Integer countryId = event.getIntValue(KeyConst.COUNTRY_ID);
        List<CustomField> customFields = event.getList(KeyConst.CUSTOM_FIELDS, CustomField.class);

        // Paging values are forwarded unchanged to the logic layer.
        int count = event.getInt(KeyConst.RECORD_COUNT);
        int start = event.getInt(KeyConst.START_INDEX);

        Boolean showActive = Boolean.FALSE,
                showInactive = Boolean.FALSE;        
        // Active takes precedence. If both flags are present and true, only showActive becomes
        // true. If neither flag is present or true, both stay false.
        if (event.contains(KEY_SHOW_ACTIVE) && event.getBoolean(KEY_SHOW_ACTIVE)) {
            showActive = Boolean.TRUE;
        } else if (event.contains(KEY_SHOW_INACTIVE) && event.getBoolean(KEY_SHOW_INACTIVE)) {
            showInactive = Boolean.TRUE;
        }
        
        SearchResults<VendorSearch> data = logicVendor.getVendorList(vendorName, vendorAccountNumber, city, stateId, countryId, showActive, showInactive, customFields, count, start);
        EVEvent result = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // The full count covers every match, not just the page in the search results list.
        result.add(KeyConst.RESULT_COUNT, data.getFullCount());
        result.addList(KeyConst.SEARCH_RESULTS, data.getList());
        return result;
    }

    /**
     * Save vendor Part
     */
    @ClientCalled(methodName = MethodConst.SAVE_VENDOR_PART)
    public EVEvent saveVendorPart(EVEvent event) {

        int partId = event.getInt(KeyConst.PART_ID);
        VendorPartHelper vph = (VendorPartHelper) event.getObject(KEY_VENDOR);
        // Wraps the single helper in an immutable one-element list, so one record goes through the
        // same bulk update path used for a part's vendors.
        logicVendor.updatePartVendors(Collections.singletonList(vph), partId);
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }
    
    /**
     * Retrieve Vendor Details
     * @param event EVEvent
     */
    @ClientCalled(methodName = MethodConst.GET_VENDOR_DETAILS)
    public EVEvent getVendorDetails(EVEvent event) {
        try {            
            int vendorId = -1;
            String vendorName = null;            
            // An id takes priority over a name. For an id lookup vendorName stays null; for a name
            // lookup vendorId stays -1. A request with neither key throws, and the catch below
            // returns that as an exception event.
            if (event.contains(KEY_VENDOR_ID)){
                vendorId = event.getInt(KEY_VENDOR_ID);                              
            } else if (event.contains(KEY_VENDOR_NAME)){
                vendorName = event.getString(KEY_VENDOR_NAME);                              
            } else {
                throw new FBException("Vendor Reference not found");
            }
            
            // The logic layer returns an untyped map; each entry is read back by the same key it
            // is sent under.
            Map data = logicVendor.getVendorDetails(vendorId, vendorName);
            VendorFpo vendorFpo = (VendorFpo) data.get(KEY_VENDOR);

            EVEvent result = EVEventUtil.createResponse(event, MSG_RESPONSE);
            result.addObject(KEY_VENDOR, vendorFpo);
            result.addObject(KEY_PART_LIST, (ArrayList) data.get(KEY_PART_LIST));
            result.addObject(KeyConst.ADDRESS, (ArrayList) data.get(KeyConst.ADDRESS));
            // Cost rules are fetched with the id of the loaded vendor rather than the requested
            // id, so a lookup by name still gets its cost rules.
            result.addObject(KEY_VENDOR_COST_RULES, objectManager.getVendorCostRules(vendorFpo.getId()));
            result.addList(KeyConst.MEMO_LIST, (ArrayList) data.get(KeyConst.MEMO_LIST));
            result.add(KeyConst.HAS_ORDERS, (Boolean) data.get(KeyConst.HAS_ORDERS));
            return result;
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e);
        }
    }    
    
    /**
     * Saves a vendor with its addresses, memos, parts and cost rules.
     * @param event EVEvent
     */
    @ClientCalled(methodName = MethodConst.UPDATE_VENDOR_ITEM)
    public EVEvent updateVendor(EVEvent event) {

        try {
            // Every part of the save is read as a raw cast from the event: vendor, addresses,
            // memos, memos to delete and cost rules.
            final VendorFpo vendor = (VendorFpo) event.getObject(VendorModule.KEY_VENDOR);
            final ArrayList<AddressFpo> addressList = (ArrayList) event.getObject(KeyConst.ADDRESS);
            final MemoFpo[] memos = (MemoFpo[]) event.getObject(KeyConst.MEMOS);
            final MemoFpo[] memoDeletes = (MemoFpo[]) event.getObject(KeyConst.MEMOS_DELETE);
            final ArrayList<VendorCostRule> vendorCostRuleList = (ArrayList<VendorCostRule>)  event.getObject(KEY_VENDOR_COST_RULES);
            
            ArrayList<VendorPartHelper> vendorPartList = null;
            // The part list is optional; when the key is absent the logic layer receives null for
            // it.
            if (event.contains("vendor part list")) {
                vendorPartList = (ArrayList) event.getObject("vendor part list");
            }

            Map data = logicVendor.updateVendor(vendor, addressList, memos, memoDeletes, vendorPartList, vendorCostRuleList);
            EVEvent result = EVEventUtil.createResponse(event, MSG_RESPONSE);
            // The response carries the vendor, addresses and part list from the save result, not
            // the objects the client sent. Memos and cost rules are not sent back.
            result.addObject(KEY_VENDOR, (VendorFpo) data.get(KEY_VENDOR));
            result.addObject(KeyConst.ADDRESS, (ArrayList) data.get(KeyConst.ADDRESS));
            result.addObject(KEY_PART_LIST, (ArrayList) data.get(KEY_PART_LIST));            
            return result;
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e);
        }
    }

    /**
     * Updates vendor Currency information.
     * @param event EVEvent
     */
    @ClientCalled(methodName = MethodConst.UPDATE_VENDOR_CURRENCY) 
    public EVEvent updateVendorCurrency(EVEvent event) {
        final int vendorId = event.getInt(KEY_VENDOR_ID);
        final int currencyId = event.getInt(KeyConst.CURRENCY_ID);
        final Double currencyRate = event.getDoubleValue(KeyConst.CURRENCY_RATE);
        // Stores the currency id and rate for the vendor and returns an empty response.
        logicVendor.saveVendorCurrency(vendorId, currencyId, currencyRate);
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    /**
     * Deletes Vendor
     * @param event EVEvent  
     */
    @ClientCalled(methodName = MethodConst.DELETE_VENDOR_ITEM)
    public EVEvent deleteVendor(EVEvent event) {
        final int vendorId = event.getInt(KEY_VENDOR_ID);
        try {
            logicVendor.deleteVendor(vendorId);
            return EVEventUtil.createResponse(event, MSG_RESPONSE);
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            // A failure whose message is exactly "Error Code: 12" is returned as numeric code 12.
            // Every other failure passes the exception itself to the exception event.
            if (e.getMessage().equals("Error Code: 12")) {
                return EVEventUtil.exceptionEvent(event, 12);
            }
            return EVEventUtil.exceptionEvent(event, e);
        }
    }

    /**
     * Retrieves list of addresses for a vendor
     * @param event EVEvent
     */
    @ClientCalled(methodName = MethodConst.GET_VENDOR_ADDRESSES)
    public EVEvent getVendorAddresses(EVEvent event) {
        final int vendorId = event.getInt(KEY_VENDOR_ID);
        EVEvent result = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // Returns the address list under the address key, as a list entry.
        result.addList(KeyConst.ADDRESS, logicVendor.getVendorAddressesObjects(vendorId));
        return result;
    }

    /**
     * Retrieves ArrayList of addresses for a vendor
     * @param event EVEvent
     */
    @ClientCalled(methodName = MethodConst.GET_VENDOR_ADDRESSES_OBJECTS)
    public EVEvent getVendorAddressesObjects(EVEvent event) {
        final int vendorId = event.getInt(KEY_VENDOR_ID);
        EVEvent result = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // Same logic call as getVendorAddresses, but the result is added as a single object under
        // the address list key.
        result.addObject(KeyConst.ADDRESS_LIST, (ArrayList<AddressFpo>) logicVendor.getVendorAddressesObjects(vendorId));
        return result;
    }

    /**
     * Checks if a vendor exists
     * @param event EVEvent
     */
    @ClientCalled(methodName = MethodConst.VENDOR_EXISTS)
    public EVEvent vendorExists(EVEvent event) {
        final EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // Checks the given name with 0 as the second argument and returns the outcome under
        // KEY_UNIQUE.
        response.add(KEY_UNIQUE, logicVendor.vendorExists(event.getString(KEY_VENDOR_NAME), 0));
        return response;
    }    
    
    /**
     * Retrieves the cached vendor list (used in lists).
     * @param event EVEvent
     */
    @ClientCalled(methodName = MethodConst.LIST_VENDORS)
    public EVEvent getListVendors(EVEvent event) {
        // Answers with a command message rather than a response, and ships the whole vendor cache
        // list as one zipped entry.
        final EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
        FBLogger.info("VendorModule.getListVendors");
        response.addZip("FBD_WholeList", CacheListType.VENDOR.getList());
        return response;
    }

    /**
     * Synchronized on the module instance, so concurrent callers cannot fill the cache at the same
     * time. It returns early when the cache already has entries, so it only ever populates an
     * empty cache.
     */
    private synchronized void setupCache() {
        Map<Integer, VendorSearch> serverCache = ServerCache.getServerCache(CacheListType.VENDOR);
        if (!Util.isEmpty(serverCache)) return;
        
        // Each stored vendor is wrapped as a search record and keyed by its id. A repeated id
        // overwrites the earlier entry.
        for (VendorFpo vendor: getVendorRepository().findAll()) {
            VendorSearch data = new VendorSearchImpl(vendor);
            serverCache.put(data.getId(), data);
        }       
    }

    /**
     * The order matters. Clearing first is required, because setupCache skips a non-empty cache.
     * The refresh runs only after the map has been refilled.
     */
    public void listVendorsBigRefresh() {
        ServerCache.clearServerCache(CacheListType.VENDOR);
        setupCache();
        ServerCache.refreshCache(CacheListType.VENDOR);
    }   
    
}
