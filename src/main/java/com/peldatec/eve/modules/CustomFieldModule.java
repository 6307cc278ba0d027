/*
 * Handles client requests for custom field definitions and custom lists, and keeps two server
 * caches of them. onInit runs the base init and then fills the field cache and the list cache,
 * each only if it is empty. Handlers read keys from the request, delegate to LogicCustomField or
 * to the base class's repositories, and build response events. Several of them log an FBException
 * and return it as an exception event. A definition on the BOM instruction item table has a twin
 * on the WO instruction table: updating or deleting the one also updates or deletes the other.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.data.util.CustomList;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.extra.LogicCustomField;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.RecordTypeSearch;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.custom.CustomListFpo;
import com.dortevia.fbdata.custom.CustomListItemFpo;
import com.dortevia.fbdata.setup.CustomListItemSearch;
import com.dortevia.fbdata.setup.CustomListSearch;
import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.exception.ExceptionMain;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class CustomFieldModule extends BaseModule {
    public static final String KEY_TABLE_ID = "tableID";
    public static final String KEY_CUSTOM_FIELD_DEFS = "customFieldDefs";
    public static final String KEY_RECORD = "customFieldRecord";
    public static final String KEY_ADJUST_AMOUNT = "adjustAmount";
    public static final String KEY_CUSTOM_FIELD_NAME = "customFieldName";
    public static final String KEY_CUSTOM_LIST_ID = "customListID";
    public static final String KEY_CUSTOM_LIST = "customList";
    public static final String KEY_CUSTOM_LIST_NAME = "customListName";
    public static final String KEY_CUSTOM_LISTS = "customLists";
    public static final String KEY_ACTIVE_ONLY_FLAG = "activeOnlyFlag";

    /**
     * These user-facing messages cover required fields left empty or not editable. The issue and
     * ship variants tell the user the order may still be saved.
     */
    public static final String ERROR_REQUIRED_FIELDS = "Please specify a value for all required custom field(s).";
    public static final String ERROR_REQUIRED_FIELDS_NOT_ACCESSIBLE =
        "Required custom field(s) need to be completed to save. You do not have sufficient rights to access these custom field(s). Please contact your administrator.";
    public static final String ERROR_REQUIRED_FIELDS_NOT_ACCESSIBLE_ISSUE =
        "Required custom field(s) need to be completed to issue this order. You do not have sufficient rights to access these custom field(s). The order may be saved, but you must contact your administrator to issue the order.";
    public static final String ERROR_REQUIRED_FIELDS_NOT_ACCESSIBLE_SHIP =
        "Required custom field(s) need to be completed to ship this order. You do not have sufficient rights to access these custom field(s). The order may be saved, but you must contact your administrator to ship the order.";
    public static final String ERROR_INSUFFICIENT_RIGHTS = "You do not have the access rights to edit this field.";
    public static final String ERROR_RF_TITLE = "Empty custom field(s)";
    public static final String ERROR_SELECT_LIST = "You must select a List for this type of custom field.";
    public static final String ERROR_CHANGING_TYPE =
        "There are already records with data stored using the original type.  Try creating a new custom field and inactivate this one.";
    public static final String EDIT_CUSTOM_FIELD = "-Edit Custom Field-";

    @Autowired
    private LogicCustomField logicCustomField;

    public CustomFieldModule() {
        setModuleDetails(Module.CUSTOM_FIELD);
    }

    @Override
    public void onInit() {
        // The base class's init runs before either cache is filled. The field cache is filled
        // before the list cache.
        super.onInit();
        setupCustomFieldCache();
        setupCustomFieldListCache();
    }

    @ClientCalled(methodName = MethodConst.GET_CUSTOM_FIELDS_DTO)
    public EVEvent getCustomFieldsDTO(EVEvent request) {
        int tableId = request.getInt(KEY_TABLE_ID);
        // The numeric table id from the client is turned into a RecordTypeConst before the lookup.
        ArrayList<CustomFieldFpo> customFieldTypes = logicCustomField.getCustomFields(RecordTypeConst.getConst(tableId));

        // An ExceptionMainFree raised while building the response is logged and returned as an
        // exception event. It is cast to ExceptionMain for the event helper.
        try {
            EVEvent response = EVEventUtil.createResponse(request, MSG_COMMAND);

            response.addObject(KEY_CUSTOM_FIELD_DEFS, customFieldTypes);
            return response;

        } catch (ExceptionMainFree e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(request, (ExceptionMain) e);
        }
    }

    @ClientCalled(methodName = MethodConst.GET_CUSTOM_FIELD)
    public EVEvent getCustomField(EVEvent request) {
        String customFieldName = request.getString(KEY_CUSTOM_FIELD_NAME);
        int tableId = request.getInt(KEY_TABLE_ID);

        CustomFieldFpo customFieldFpo = logicCustomField.getCustomField(customFieldName, RecordTypeConst.getConst(tableId));

        // If no definition matches the name and table, the client gets an exception event instead
        // of an empty response.
        if (customFieldFpo == null) {
            return EVEventUtil.exceptionEvent(request, new FBException("Custom Field Record not found."));
        }

        EVEvent response = EVEventUtil.createResponse(request, MSG_COMMAND);

        response.addObject(KEY_CUSTOM_FIELD_DEFS, customFieldFpo);

        return response;
    }

    @ClientCalled(methodName = MethodConst.UPDATE_CUSTOM_FIELD)
    public EVEvent update(EVEvent request) {
        CustomFieldFpo customFieldFpo = request.getObject(KEY_RECORD, CustomFieldFpo.class);
        EVEvent response = EVEventUtil.createResponse(request, MSG_COMMAND);
        try {
            // For a BOM instruction item definition, a copy retargeted to the WO instruction table
            // is saved first. The copy takes the id of the existing WO twin, found by this
            // definition's id, so the update replaces that twin. If no twin is found, the copy
            // keeps whatever id the copy constructor gave it.
            if (customFieldFpo.getTableId() == RecordTypeConst.BOM_INSTRUCTION_ITEM.getId()) {
                CustomFieldFpo woInstructionCustomFieldFpo = new CustomFieldFpo(customFieldFpo);
                woInstructionCustomFieldFpo.setTableId(RecordTypeConst.WO_INSTRUCTION.getId());
                final CustomFieldFpo originalWoInstructionCustomFieldFpo = getCustomFieldRepository().findWoInstruction(customFieldFpo.getId());
                if (originalWoInstructionCustomFieldFpo != null) {
                    woInstructionCustomFieldFpo.setId(originalWoInstructionCustomFieldFpo.getId());
                }
                logicCustomField.update(woInstructionCustomFieldFpo);
            }

            // The response holds the record returned by update for the original definition, not
            // the twin.
            response.addObject(KeyConst.CUSTOM_FIELD, logicCustomField.update(customFieldFpo));

            return response;
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(request, e);
        }
    }

    @ClientCalled(methodName = MethodConst.DELETE_CUSTOM_FIELD)
    public EVEvent delete(EVEvent request) {
        CustomFieldFpo customFieldFpo = request.getObject(KEY_RECORD, CustomFieldFpo.class);

        if (customFieldFpo.getTableId() == RecordTypeConst.BOM_INSTRUCTION_ITEM.getId()) {
            // Unlike update, delete finds the WO twin by name and WO table id. The twin is deleted
            // before the BOM definition.
            CustomFieldFpo woCustomFieldFpo = getCustomFieldRepository().findByNameTableId(customFieldFpo.getName(),
                                                                                           RecordTypeConst.WO_INSTRUCTION.getId());
            logicCustomField.deleteCustomField(woCustomFieldFpo);
        }

        logicCustomField.deleteCustomField(customFieldFpo);

        return EVEventUtil.createResponse(request, MSG_COMMAND);
    }

    @ClientCalled(methodName = MethodConst.ADJUST_SORTORDER_CUSTOM_FIELD)
    public EVEvent adjustSortOrder(EVEvent request) {
        CustomFieldFpo customFieldFpo = request.getObject(KEY_RECORD, CustomFieldFpo.class);
        // adjustAmount is passed unchanged to the logic layer, which moves the definition in the
        // sort order.
        int adjustAmount = request.getInt(KEY_ADJUST_AMOUNT);

        logicCustomField.adjustSortOrder(customFieldFpo, adjustAmount);

        // After the move, every definition for the same table is returned so the client can redraw
        // the new order.
        ArrayList<CustomFieldFpo> customFields = logicCustomField.getCustomFields(RecordTypeConst.getConst(customFieldFpo.getTableId()));

        EVEvent response = EVEventUtil.createResponse(request, MSG_COMMAND);
        response.addObject(KEY_CUSTOM_FIELD_DEFS, customFields);

        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_CUSTOMFIELD_SEARCH_LIST)
    public EVEvent getCustomFieldSearchList(EVEvent request) {

        // These paging values go through unchanged, and the response reports the full count as in
        // the other search handlers.
        int start = request.getInt(KeyConst.START_INDEX);
        int count = request.getInt(KeyConst.RECORD_COUNT);

        String name = request.getString(KeyConst.NAME);
        String description = request.getString(KeyConst.DESCRIPTION);
        int typeId = request.getInt(KeyConst.TYPE);
        int listId = request.getInt(KeyConst.LIST);
        // Both flags are read as boxed Booleans and passed as-is to the search.
        Boolean activeFlag = request.getBooleanValue(KeyConst.ACTIVE_FLAG);
        Boolean requiredFlag = request.getBooleanValue(KeyConst.REQUIRED_FLAG);

        SearchResults<RecordTypeSearch> searchResults = logicCustomField.getCustomFieldSearchList(name, description, typeId, listId, activeFlag, requiredFlag, start, count);

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.add(KeyConst.RESULT_COUNT, searchResults.getFullCount());
        response.addList(KeyConst.SEARCH_RESULTS, searchResults.getList());

        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_CUSTOM_FIELD_LIST)
    public EVEvent getCustomList(EVEvent request) {

        int listId;
        // An explicit list id takes precedence over a name. If a name is given and no list matches
        // it, listId becomes 0 and getCustomList(0) is still called. For example, a request with
        // only customListName="Colors" and no such list ends up as getCustomList(0).
        if (request.contains(KEY_CUSTOM_LIST_ID)) {
            listId = request.getInt(KEY_CUSTOM_LIST_ID);
        } else {
            String listName = request.getString(KEY_CUSTOM_LIST_NAME);
            CustomListFpo customListFpo = logicCustomField.getCustomList(listName);

            listId = (customListFpo != null) ? customListFpo.getId() : 0;
        }

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addObject(KEY_CUSTOM_LIST, logicCustomField.getCustomList(listId));

        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_CUSTOM_FIELD_LISTS)
    public EVEvent getCustomLists(EVEvent request) {
        List<CustomList> customLists = logicCustomField.getCustomLists();

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        // The list is cast to Serializable to fit addObject. The cast succeeds at runtime only if
        // the list the logic layer returns implements Serializable.
        response.addObject(KEY_CUSTOM_LISTS, (Serializable) customLists);

        return response;
    }

    @ClientCalled(methodName = MethodConst.DELETE_CUSTOM_FIELD_LIST)
    public EVEvent deleteCustomList(EVEvent request) {
        int listId = request.getInt(KEY_CUSTOM_LIST_ID);

        // A failed delete is logged and returned as an exception event. A successful one returns
        // an empty response.
        try {
            logicCustomField.deleteCustomList(listId);
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(request, e);
        }

        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.SAVE_CUSTOM_FIELD_LIST)
    public EVEvent saveCustomList(EVEvent request) {
        try {
            CustomList customList = request.getObject(KEY_CUSTOM_LIST, CustomList.class);

            EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
            // The client receives the list object that saveCustomList returns, not the one it
            // sent.
            response.addObject(KEY_CUSTOM_LIST, logicCustomField.saveCustomList(customList));

            return response;
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(request, e);
        }
    }

    @ClientCalled(methodName = MethodConst.GET_CUSTOM_FIELDS)
    public EVEvent getCustomFields(EVEvent request) {
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);

        // Unlike the handlers that read an int table id and convert it with getConst, this one
        // reads the RecordTypeConst object directly from the request.
        RecordTypeConst recordType = request.getObject(KeyConst.TABLE_ID, RecordTypeConst.class);
        // activeOnly is passed to the logic layer to limit the values to active fields.
        boolean activeOnly = request.getBoolean(KEY_ACTIVE_ONLY_FLAG);
        List<CustomField> customFields = logicCustomField.getCustomFieldValues(recordType, activeOnly);
        response.addList(KeyConst.CUSTOM_FIELDS, customFields);

        return response;
    }

    @ClientCalled(methodName = MethodConst.LIST_CUSTOM_FIELDS)
    public EVEvent getListCustomFields(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
        // Like the currency list, the cached field definitions are sent zipped under
        // "FBD_WholeList".
        response.addZip("FBD_WholeList", CacheListType.CUSTOM_FIELD.getList());
        return response;
    }

    @ClientCalled(methodName = MethodConst.LIST_CUSTOM_FIELD_LIST)
    public EVEvent getListCustomFieldList(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
        response.addZip("FBD_WholeList", CacheListType.CUSTOM_FIELD_LIST.getList());
        return response;
    }

    /**
     * Synchronized and run only when the cache is empty. It fills the cache with every stored
     * definition from the repository, keyed by definition id.
     */
    private synchronized void setupCustomFieldCache() {

        Map<Integer, CustomFieldFpo> serverCache = ServerCache.getServerCache(CacheListType.CUSTOM_FIELD);
        //is there anything in  the server cache if not populate it
        if (Util.isEmpty(serverCache)) {

            for (CustomFieldFpo customField : getCustomFieldRepository().findAll()) {
                serverCache.put(customField.getId(), customField);
            }

        }
    }

    /**
     * Each list is wrapped in a CustomListSearch and given its items before it is stored under the
     * list's id. This costs one item query per list, but only while the cache is empty.
     */
    private synchronized void setupCustomFieldListCache() {

        Map<Integer, CustomListSearch> serverCache = ServerCache.getServerCache(CacheListType.CUSTOM_FIELD_LIST);
        //is there anything in  the server cache if not populate it
        if (Util.isEmpty(serverCache)) {

            for (CustomListFpo customListFpo : getCustomListRepository().findAll()) {
                CustomListSearch customListSearch = new CustomListSearch(customListFpo);
                // The items are looked up with the id read back from the wrapper, and each item is
                // wrapped as a CustomListItemSearch before it is added.
                List<CustomListItemFpo> allByListId = getCustomListItemRepository().findAllByListId(customListSearch.getId());
                for(CustomListItemFpo item: allByListId){
                    customListSearch.addItem(new CustomListItemSearch(item));
                }
                serverCache.put(customListFpo.getId(), customListSearch);
            }
        }
    }


}
