/*
 * Handles client-called work order requests. Each handler pulls typed values from the request
 * event and delegates to LogicWorkOrder, or to ObjectManager for plain lookups. It returns a
 * response event built from the request, sometimes carrying saved or loaded orders back. Saving
 * and voiding accept either one order or a list, and getWo and getWoDetails look up an order by
 * number or id; the branch is chosen by which key the request contains. Some handlers turn
 * FbiException or FBException into an exception event, a few with the exception's status code; the
 * rest let exceptions propagate.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.manufacturing.LogicWorkOrder;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.manufacture.WOSearch;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.User;
import com.dortevia.fbo.impl.wo.WoDetails;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.wo.WO;
import com.dortevia.fbo.wo.WOItem;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

/**
 * WOModule is responsible for requests to retrieve/save Work Order and related information.
 */
@Service
@Controller
public class WOModule extends BaseModule {

    /**
     * Request and response keys. Each numbered date pair is read as the start and end of one date
     * range in the search.
     */
    public static final String KEY_WO_LIST = "WOList";
    public static final String KEY_WO = "WO";
    public static final String KEY_WO_PICK = "woPick";
    public static final String KEY_WO_START_PICK = "woPickStart";
    public static final String KEY_BOM_NUM = "BOMNum";
    public static final String KEY_BOM_DESC = "BOMDesc";    
    public static final String KEY_WO_ITEMS = "WOItems";
    public static final String KEY_WO_ID = "WOID";
    public static final String KEY_WO_STATUS = "WOStatus";
    public static final String KEY_WO_NUM = "WONum";
    public static final String KEY_MO_NUM = "MONum";
    public static final String KEY_DATE_STARTED1 = "dateStarted1";
    public static final String KEY_DATE_STARTED2 = "dateStarted2";
    public static final String KEY_DATE_SCHEDULED1 = "dateScheduled1";
    public static final String KEY_DATE_SCHEDULED2 = "dateScheduled2";
    public static final String KEY_DATE_FULFILLED1 = "dateFulfilled1";
    public static final String KEY_DATE_FULFILLED2 = "dateFulfilled2";
    public static final String KEY_SPLIT_WO = "SplitWO";
    public static final String KEY_UPDATE_PICK_LG = "UpdatePickLG";

    @Autowired
    private ObjectManager objectManager;
    @Autowired
    private LogicWorkOrder logicWorkOrder;

    /**
     * Registers this as the work order module; unlike other modules, no table id is set.
     */
    public WOModule() {
        this.setModuleDetails(Module.WORK_ORDER);
    }

    /**
     * Saves a Work Order search.
     * @param request EVEvent
     */
    @ClientCalled(methodName = MethodConst.SAVE_WO_SEARCH)
    public EVEvent saveWoSearch(EVEvent request) {

        EVEvent response = null;
        final WOSearch woSearch = request.getObject(KeyConst.WO, WOSearch.class);
        // The search object is saved as received, and nothing from it is returned.
        logicWorkOrder.saveWoSearch(woSearch);
        response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        return response;
    }

    /**
     * Saves a single Work Order or a list of Work Orders.
     * @param event EVEvent
     */
    @ClientCalled(methodName = MethodConst.SAVE_WO)
    public EVEvent saveWo(EVEvent event) {

        // The three flags are read before branching, so they apply to both the single-order path
        // and the list path.
        final boolean splitWo = event.getBoolean(KEY_SPLIT_WO);
        final boolean startPick = event.getBoolean(KEY_WO_START_PICK);
        final boolean updatePick = event.getBoolean(KEY_UPDATE_PICK_LG);
        try {
            // A single order wins over a list when both keys are present. If neither key is
            // present, nothing is saved and a plain response is still returned.
            if (event.contains(KEY_WO)) {
                // A pick is read and passed only on the single-order path.
                final Pick pick = event.getObject(KEY_WO_PICK, Pick.class);
                final WO wo = event.getObject(KEY_WO, WO.class);
                logicWorkOrder.saveWo(splitWo, startPick, updatePick, pick, wo);
            } else if (event.contains(KEY_WO_LIST)) {
                final List<WO> orders = event.getList(KEY_WO_LIST, WO.class);
                logicWorkOrder.saveWo(splitWo, startPick, updatePick, orders);
            }
        } catch (FbiException e) {
            FBLogger.error(e.getMessage(), e);
            // The exception's own status code is forwarded to the client.
            return EVEventUtil.exceptionEvent(event, e.getStatusCode(), e);
        }
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    /**
     * Voids Works Order or list of work orders.
     * @param event EVEvent
     */
    @ClientCalled(methodName = MethodConst.VOID_WO)
    public EVEvent voidWo(EVEvent event) {
        // The list path returns the updated orders and catches both exception types.
        if (event.contains(KEY_WO_LIST)) {
            List<WO> woList = event.getList(KEY_WO_LIST, WO.class);
            try {
                List<WO> updatedWOList = logicWorkOrder.voidWo(woList);
                EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
                response.addList(KEY_WO_LIST, updatedWOList);
                return response;
            } catch (FBException | FbiException e) {
                FBLogger.error(e.getMessage(), e);
                return EVEventUtil.exceptionEvent(event, e);
            }
        }

        // The single path reads the order from the generic id key, returns no order and catches
        // only FBException.
        int woId = event.getInt(KeyConst.ID);
        try {
            logicWorkOrder.voidWo(woId);
            return EVEventUtil.createResponse(event, MSG_RESPONSE);
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e);
        }
    }

    /**
     * Retrieves up-to-date work order item costs.
     * @param event EVEvent
     */
    @ClientCalled(methodName = MethodConst.GET_WO_ITEM_COSTS)
    public EVEvent getWoItemCosts(EVEvent event) {
        final List<WOItem> woItemList = event.getList(KEY_WO_ITEMS, WOItem.class);
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);                
        // The costed items go back under the same key the client used, so the client can replace
        // its items in place.
        response.addList(KEY_WO_ITEMS, logicWorkOrder.getWoItemCosts(woItemList));        
        return response;
    }

    /**
     * Retrieves a Work Order by its number or id.
     * @param event EVEvent
     */
    @ClientCalled(methodName = MethodConst.GET_WO)
    public EVEvent getWo(EVEvent event) {

        try {
            WO wo;
            // Lookup by number takes priority over lookup by id. With neither key, an FbiException
            // is thrown and caught just below, and its status code is returned.
            if (event.contains(KEY_WO_NUM)) {
                String woNum = event.getString(KEY_WO_NUM);
                wo = objectManager.getWo(woNum);
            } else if (event.contains(KEY_WO_ID)) {
                int woId = event.getInt(KEY_WO_ID);
                wo = objectManager.getWo(woId);
            } else {
                throw new FbiException("Not enough information to obtain Work Order.");
            }
            
            EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
            response.addObject(KEY_WO, wo);
            return response;
            
        } catch (FbiException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e.getStatusCode(), e);
        }

    }    
    
    @ClientCalled(methodName = MethodConst.GET_WO_DETAILS)
    public EVEvent getWoDetails(EVEvent event) {
        WoDetails woDetails;
        String woNumber;
        // Any request without the id key takes the number path, reading the number key.
        if (event.contains(KeyConst.ID)) {
            int woId = event.getInt(KeyConst.ID);
            woDetails = logicWorkOrder.getWoDetails(woId);
        } else {
            woNumber = event.getString(KeyConst.NUMBER);
            woDetails = logicWorkOrder.getWoDetails(woNumber);
        }        
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);        
        response.addObject(KeyConst.WO, woDetails);
        return response;
    }
    
    @ClientCalled(methodName = MethodConst.SAVE_WO_DETAILS)
    public EVEvent saveWoDetails(EVEvent event) {
        MemoFpo[] memos = event.getObject(KeyConst.MEMOS, MemoFpo[].class);
        MemoFpo[] memoDeletes = event.getObject(KeyConst.MEMOS_DELETE, MemoFpo[].class);        
        // Memos to add and memos to delete travel with the details in one save call. The response
        // returns the details as saved by the logic layer.
        WoDetails woDetails = logicWorkOrder.saveWoDetails(event.getObject(KeyConst.WO, WoDetails.class), memos, memoDeletes);
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);   
        response.addObject(KeyConst.WO, woDetails);
        return response;
    }

    @ClientCalled(methodName = MethodConst.START_WORK_ORDERS)
    public EVEvent startWorkOrders(EVEvent request) {
        List<Integer> woIdList = request.getList(KeyConst.IDS, Integer.class);        
        Date dateStarted = request.getDate(KeyConst.DATE_START);
        boolean startPick = request.getBoolean(KeyConst.START_PICK);
        try {
            // Starts every listed order with one start date and one pick flag. A failure here is
            // returned as an exception event without logging or a status code.
            logicWorkOrder.startWorkOrders(woIdList, dateStarted, startPick);
        } catch (FbiException e) {
            return EVEventUtil.exceptionEvent(request, e);
        }
        return EVEventUtil.createResponse(request, MSG_RESPONSE);           
    }

    @ClientCalled(methodName = MethodConst.SAVE_ASSIGNED_USERS)
    public EVEvent saveAssignedUsers(EVEvent event) {
        List<User> assignedUserList = event.getList(KeyConst.USERS, User.class);        
        List<Integer> woIdList = event.getList(KeyConst.IDS, Integer.class);
        // Hands the user list and the order ids to the logic layer together, then returns an empty
        // response.
        logicWorkOrder.saveAssignedUsers(assignedUserList, woIdList);
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.GET_WO_SEARCH_LIST)
    public EVEvent getWoSearchList(EVEvent event) {

        EVEvent response = null;
        final int start = event.getInt(KeyConst.START_INDEX);
        final int count = event.getInt(KeyConst.RECORD_COUNT);
        final String woNum = event.getStringForce(KEY_WO_NUM);
        final String moNum = event.getStringForce(KEY_MO_NUM);
        final String bomNum = event.getStringForce(KEY_BOM_NUM);
        final String bomDesc = event.getStringForce(KEY_BOM_DESC);
        final String woStatus = event.getStringForce(KEY_WO_STATUS);
        final String locationGroup = event.getStringForce(KeyConst.LOCATION_GROUP_ID);
        // This category key is an object, and its getString value is used as the event key.
        final String woCategory = event.getStringForce(KeyConst.WO_CATEGORY.getString());
        final Integer assignedUserId = event.getIntValue(KeyConst.USER_ID);
        final String priority = event.getStringForce(KeyConst.WO_PRIORITY);
        final Date startStarted = event.getDate(KEY_DATE_STARTED1);
        final Date endStarted = event.getDate(KEY_DATE_STARTED2);
        final Date startScheduled = event.getDate(KEY_DATE_SCHEDULED1);
        final Date endScheduled = event.getDate(KEY_DATE_SCHEDULED2);
        final Date startFinished = event.getDate(KEY_DATE_FULFILLED1);
        final Date endFinished = event.getDate(KEY_DATE_FULFILLED2);
        final List<CustomField> customFieldList = event.getList(KeyConst.CUSTOM_FIELDS, CustomField.class);
        final String sortBy = event.getString(KeyConst.ORDER_BY);

        // Arguments must follow the logic method's order: paging, text filters, assigned user,
        // priority, the three date ranges, custom fields and the sort field.
        final SearchResults<WOSearch> searchResults = logicWorkOrder.getWoSearchList(
                start, count,
                woNum, moNum, bomNum, bomDesc, woStatus, locationGroup,  woCategory, assignedUserId,
                priority, startStarted, endStarted, startScheduled, endScheduled, startFinished, endFinished,
                customFieldList, sortBy                
        );
        response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        
        // As with the vendor search, the full match count is sent alongside the page of results.
        response.add(KeyConst.RESULT_COUNT, searchResults.getFullCount());
        response.addList(KeyConst.SEARCH_RESULTS, searchResults.getList());
        return response;
    }
    }
