/*
 * Exposes manufacture order operations to clients as annotated handlers, each taking a request
 * event and returning a response event created from it. Handlers read their arguments by key
 * constants, pass the work to the manufacturing logic component or, for loading whole MOs, to the
 * object manager, and write the results back under keys. The two injected collaborators are the
 * only shared state, and no handler depends on another having run first. Seven of the fourteen
 * handlers catch exceptions, log them and return an exception event. The others return the logic
 * result directly, and getDefaultManufacturingLocationId throws on bad input.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.manufacturing.LogicManufactureOrder;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.AuditRecord;
import com.dortevia.fbdata.manufacture.AutoMOTable;
import com.dortevia.fbdata.manufacture.MOSearch;
import com.dortevia.fbdata.manufacturing.ManufactureOrderItemFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.impl.wo.MOItem;
import com.dortevia.fbo.wo.MO;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainForce;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

/**
 * Client-callable module for manufacture orders. Each handler reads its arguments from the request
 * event and replies with a response event built from it, using status 102 on success and 201 on
 * handled errors.
 */
@Service
@Controller
public class MOModule extends BaseModule {

    /////////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////////
    public static final String SEARCH_MULTI_BOMS = "Multiple BOMs";

    public static final String CUSTOM_BOM_NAME = "Custom BOM";

    /**
     * These keys name the fields read from requests and written to responses. KEY_MO_LG is the
     * location group input both for the search filter and for the default location lookup.
     * KEY_MO_ITEMS is both read and echoed back by calculateProjectedCost.
     */
    public static final String KEY_MO = "mo";
    public static final String KEY_MO_ID = "moID";
    public static final String KEY_MO_NUM = "moNum";
    public static final String KEY_MO_STATUS = "moStatus";
    public static final String KEY_MO_USER = "moUser";
    public static final String KEY_MO_LG = "moLocGroup";
    public static final String KEY_MO_LOC = "moLoc";
    public static final String KEY_MO_BOM_NUM = "moBOMNum";
    public static final String KEY_MO_SO_NUM = "moSONum";
    public static final String KEY_MO_DATE_ISSUED_S = "moStartIssued";
    public static final String KEY_MO_DATE_ISSUED_E = "moEndIssued";
    public static final String KEY_MO_DATE_SCHEDULED_S = "moStartScheduled";
    public static final String KEY_MO_DATE_SCHEDULED_E = "moEndScheduled";
    public static final String KEY_MO_DATE_FULFILLED_S = "moStartFulfilled";
    public static final String KEY_MO_DATE_FULFILLED_E = "moEndFulfilled";
    public static final String KEY_MO_ITEM = "moItem";
    public static final String KEY_MO_ITEM_TYPE = "moItemType";
    public static final String KEY_MO_ITEM_PART_NUM = "moItemPartNum";
    public static final String KEY_MO_ITEM_PART_DES = "moItemPartDes";
    public static final String KEY_SO_NUM = "SONum";
    public static final String KEY_WO_NUM = "WONum";
    public static final String KEY_WO_ID = "WOID";
    public static final String KEY_MO_ITEMS = "moItems";
    public static final String KEY_LEAD_TIME = "leadTime";
    public static final String KEY_CREATE_ANYWAY = "createAnywayFlag";
    public static final String KEY_MO_TO_PO_OPTION = "MO TO PO Option";
    public static final String KEY_RELOAD_MO = "reloadMO";
    public static final String KEY_AUTO_MO_INCLUDE_NO_ROP = "includeNoROP";
    public static final String KEY_AUTO_MO_INCLUDE_CONFIGURABLE = "includeConfigurable";
    public static final String KEY_AUTO_MO_DATE_START = "autoMODateStart";
    public static final String KEY_AUTO_MO_DATE_END = "autoMODateEnd";
    public static final String KEY_AUTO_MO_LOC_GROUP = "autoMOLocGroup";
    public static final String KEY_AUTO_MO_CLASS = "autoMOClass";

    /**
     * These option codes are read from KEY_MO_TO_PO_OPTION in moToPo and passed to the logic layer
     * unchanged.
     */
    public static final int OPTION_MO_TO_PO_ALL_ITEMS = 10;
    public static final int OPTION_MO_TO_PO_SHORT_ITEMS_QTY_SHORT = 20;
    public static final int OPTION_MO_TO_PO_SHORT_ITEMS_QTY_FROM_MO = 30;

    public static final String DISTRIBUTE_WEIGHTED = "Weighted";
    public static final String DISTRIBUTE_EVENLY = "Evenly";

    public static final String ERR_UNISSUE_STATUS = "The Manufacture Order status must be Entered in order to be Deleted.";

    /**
     * Used only to load a full MO by MO number, MO id, work order number or work order id: in
     * getMo, and in the reload path of saveMo.
     */
    @Autowired
    private ObjectManager objectManager;

    /**
     * Does every other piece of work: searching, deleting, saving, costing, lead time, linking,
     * audit lookups and MO-to-PO conversion. Field injection fills it, and
     * setLogicManufactureOrder can overwrite it afterwards.
     */
    @Autowired
    private LogicManufactureOrder logicManufactureOrder;

    /**
     * Registers this module under Module.MO and ties it to the MO record type's table id.
     */
    public MOModule() {
        setModuleDetails(Module.MO);
        setTableId(RecordTypeConst.MO.getId());
    }

    /**
     * This setter lets the logic dependency be replaced without autowiring.
     */
    public void setLogicManufactureOrder(LogicManufactureOrder logicManufactureOrder) { this.logicManufactureOrder = logicManufactureOrder; }

    @ClientCalled(methodName = MethodConst.GET_MO_SEARCH_LIST)
    public EVEvent getMoSearchList(EVEvent event) {
        // Neither paging value is range-checked here. Any int read from the request is forwarded
        // to the logic layer.
        int start = event.getInt(KeyConst.START_INDEX);
        int count = event.getInt(KeyConst.RECORD_COUNT);
        int moId = event.getInt(KEY_MO_ID);
        // The text filters are read with getStringForce. soNum, at the end, is the only string
        // read with plain getString.
        String moNum = event.getStringForce(KEY_MO_NUM);
        String moStatus = event.getStringForce(KEY_MO_STATUS);
        String moUser = event.getStringForce(KEY_MO_USER);
        String moLocGroup = event.getStringForce(KEY_MO_LG);
        String moBomNum = event.getStringForce(KEY_MO_BOM_NUM);
        String woCategory = event.getStringForce(KeyConst.WO_CATEGORY.getString());
        // Each date range is a pair of separate start and end keys for issued, scheduled and
        // fulfilled dates. The fulfilled keys feed moFinishedStart and moFinishedEnd in the logic
        // call.
        Date moIssuedStart = event.getDate(KEY_MO_DATE_ISSUED_S);
        Date moIssuedEnd = event.getDate(KEY_MO_DATE_ISSUED_E);
        Date moScheduledStart = event.getDate(KEY_MO_DATE_SCHEDULED_S);
        Date moScheduledEnd = event.getDate(KEY_MO_DATE_SCHEDULED_E);
        Date moFinishedStart = event.getDate(KEY_MO_DATE_FULFILLED_S);
        Date moFinishedEnd = event.getDate(KEY_MO_DATE_FULFILLED_E);
        String containPartNum = event.getStringForce(KEY_MO_ITEM_PART_NUM);
        String containPartDesc = event.getStringForce(KEY_MO_ITEM_PART_DES);
        String containPartItemType = event.getStringForce(KEY_MO_ITEM_TYPE);
        // Custom field criteria arrive as a typed list and are forwarded as read.
        List<CustomField> customFields = event.getList(KeyConst.CUSTOM_FIELDS, CustomField.class);
        String soNum = event.getString(KEY_MO_SO_NUM);

        // start and count page the result set. RESULT_COUNT reports the full match count, not the
        // size of the returned page.
        SearchResults<MOSearch> temp = logicManufactureOrder.getMoSearchList(start, count, moId, moNum, moStatus, moUser, moLocGroup, moBomNum, woCategory,
                moIssuedStart, moIssuedEnd, moScheduledStart, moScheduledEnd, moFinishedStart, moFinishedEnd, containPartNum, containPartDesc, containPartItemType,
                customFields, soNum);

        // The full count and the page list go under separate keys, so the client can page through
        // results with start and count.
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.add(KeyConst.RESULT_COUNT, temp.getFullCount());
        response.addList(KeyConst.SEARCH_RESULTS, temp.getList());
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_MO)
    public EVEvent getMo(EVEvent event) {
        // The success response is built before the lookup so it can collect the MO and audit
        // record. On any caught exception it is dropped, and a separate exception event is
        // returned instead.
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        MO mo;
        try {
            // look the MO up by whichever identifier was sent
            if (event.contains(KEY_MO_NUM)) {
                // The order of these checks sets precedence when several keys are present: MO
                // number, then MO id, then WO number, then WO id. For example, a request carrying
                // both moID and WONum loads by moID.
                String moNum = event.getString(KEY_MO_NUM);
                mo = objectManager.getMo(moNum);
            } else if (event.contains(KEY_MO_ID)) {
                int moId = event.getInt(KEY_MO_ID);
                mo = objectManager.getMo(moId);
            } else if (event.contains(KEY_WO_NUM)) {
                String woNum = event.getString(KEY_WO_NUM);
                mo = objectManager.getMoByWoNum(woNum);
            } else if (event.contains(KEY_WO_ID)) {
                int woId = event.getInt(KEY_WO_ID);
                mo = objectManager.getMoByWoId(woId);
            } else {
                // FBException is caught below, so a request with none of the four keys gets a 201
                // response rather than an exception.
                throw new FBException("Not enough information to obtain Manufacture Order.");
            }

            // When the lookup finds nothing, the audit record is skipped, but addObject is still
            // called with the null mo and the response is a success.
            if (mo != null) {
                AuditRecord auditRecord = logicManufactureOrder.getCreatedAuditRecord(mo.getID());
                response.addObject(KeyConst.AUDIT_RECORD, auditRecord);
            }
            response.addObject(KEY_MO, mo);
        } catch (FbiException e) {
            // Report the error
            EVEvent error = EVEventUtil.createResponse(event, MSG_EXCEPTION);
            // Only FbiException carries a status code, so only this branch adds errorCode.
            error.add("errorCode", e.getStatusCode());
            error.add(KeyConst.MESSAGE, e.getMessage());
            FBLogger.error(e.getMessage(), e);
            return error;
        } catch (FBException e) {
            // This branch covers the FBException thrown above when no identifier key is present,
            // and any FBException from the calls in the try. Its reply has a message but no
            // errorCode.
            EVEvent error = EVEventUtil.createResponse(event, MSG_EXCEPTION);
            error.add(KeyConst.MESSAGE, e.getMessage());
            FBLogger.error(e.getMessage(), e);
            return error;
        }
        return response;
    }

    @ClientCalled(methodName = MethodConst.DELETE_MO)
    public EVEvent deleteMo(EVEvent event) {
        try {
            // No id check is made in this handler. The id goes straight to deleteMo.
            int moId = event.getInt(KEY_MO_ID);

            logicManufactureOrder.deleteMo(moId);
            // The success reply carries no payload. The client learns only that no FBException was
            // raised.
            return EVEventUtil.createResponse(event, MSG_RESPONSE);
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e);
        }
    }

    @ClientCalled(methodName = MethodConst.DELETE_MO_ITEMS)
    public EVEvent deleteMoItems(EVEvent event) {
        // The items sent by the client are used only for their ids. Each is reloaded through
        // getMoItem, so the deletion acts on the objects the logic layer returns, not on the
        // client's copies.
        List<ManufactureOrderItemFpo> moItemList = new ArrayList<>();

        // This loop sits outside the try block, so only exceptions from deleteMoItems and the
        // response creation reach the catch below.
        for (MOItem moItem : event.getList(KEY_MO_ITEM, MOItem.class)) {
            moItemList.add(logicManufactureOrder.getMoItem(moItem.getID()));
        }

        try {
            // An empty request list still reaches deleteMoItems, with an empty list.
            logicManufactureOrder.deleteMoItems(moItemList, true);
            return EVEventUtil.createResponse(event, MSG_RESPONSE);
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e);
        }
    }

    @ClientCalled(methodName = MethodConst.MO_UNLINK_SO)
    public EVEvent unlinkSo(EVEvent event) {
        int moId = event.getInt(MOModule.KEY_MO_ID);
        int soItemId = event.getInt(KeyConst.SO_ITEM_ID);

        // The request is rejected only when both ids are missing. One valid id, either the MO or
        // the sales order item, is enough to proceed.
        if (moId < 1 && soItemId < 1) {
            return EVEventUtil.exceptionEvent(event, new FBException("Unable to Find MO."));
        }

        // Both ids are forwarded as read, even when one is below 1. For example, moID 0 with SO
        // item id 7 passes the check and calls unlinkSo(0, 7). No catch surrounds this call.
        logicManufactureOrder.unlinkSo(moId, soItemId);
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.GET_MO_LEAD_TIME)
    public EVEvent getLeadTime(EVEvent event) {
        // The item list from the request is passed whole. The reply holds just the int that
        // getLeadTime returns, under KEY_LEAD_TIME.
        List<MOItem> moItemList = event.getList(KEY_MO_ITEMS, MOItem.class);

        int leadTime = logicManufactureOrder.getLeadTime(moItemList);

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.add(KEY_LEAD_TIME, leadTime);

        return response;
    }

    @ClientCalled(methodName = MethodConst.MO_GET_LINKED_REPAIR_ITEMS)
    public EVEvent getLinkedRepairItems(EVEvent event) {
        // KeyConst.IDS is read as a list of parent ids and written back as the id-to-id map
        // returned by the logic layer, so one key carries different shapes in each direction.
        List<Integer> parentIdList = event.getList(KeyConst.IDS, Integer.class);

        Map<Integer, Integer> parentIdMap = logicManufactureOrder.getLinkedRepairItems(parentIdList);

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addMap(KeyConst.IDS, parentIdMap);

        return response;
    }

    @ClientCalled(methodName = MethodConst.MO_UNLINK_SO_ITEMS)
    public EVEvent unlinkSoItems(EVEvent event) {
        try {
            // The item id comes from ORDER_ITEM_ID, not from the SO_ITEM_ID key that unlinkSo
            // reads.
            int soItemId = event.getInt(KeyConst.ORDER_ITEM_ID);

            // A non-positive id means no sales order item was sent. This is reported as a "unable
            // to find" error for that object type.
            if (soItemId < 1) {
                return EVEventUtil.exceptionEvent(event, new ExceptionMainForce(CodeObjectConst.SALES_ORDER_ITEM, CodeErrorConst.DB_UNABLE_TO_FIND));
            }

            // Unlike unlinkSo, this call takes only the sales order item id, and an FBException
            // from it is logged and returned as an exception event.
            logicManufactureOrder.unlinkSoItems(soItemId);
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e);
        }

        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.GET_MANUFACTURE_LOC)
    public EVEvent getDefaultManufacturingLocationId(EVEvent event) {
        // The group id is read from KEY_MO_LG, the same key used for the location group filter in
        // getMoSearchList. The answer goes back under KEY_MO_LOC.
        int locationGroupId = event.getInt(KEY_MO_LG);

        // This throws directly instead of returning an exception event, unlike the other handlers.
        if (locationGroupId < 1) {
            throw new IllegalArgumentException("Unable to find location.");
        }

        // For example, group id 3 passes the check and the location id returned for it is sent as
        // is. A group id of 0 or below never reaches the logic layer.
        int locationId = logicManufactureOrder.getDefaultManufacturingLocationId(locationGroupId);

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.add(KEY_MO_LOC, locationId);

        return response;
    }

    @ClientCalled(methodName = MethodConst.DUPLICATE_MO)
    public EVEvent duplicateMo(EVEvent event) {
        try {
            int moId = event.getInt(KEY_MO_ID);

            // A null result means the source MO was not found. The copy's creation audit record is
            // returned along with it.
            MO newMo = logicManufactureOrder.duplicateMo(moId);

            if (newMo == null) {
                // This overload takes a plain message string instead of an exception object, so no
                // error code comes from an exception here.
                return EVEventUtil.exceptionEvent(event, "Unable to find MO");
            }

            EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
            response.addObject(KEY_MO, newMo);

            AuditRecord auditRecord = logicManufactureOrder.getCreatedAuditRecord(newMo.getID());
            response.addObject(KeyConst.AUDIT_RECORD, auditRecord);

            return response;
        } catch (FbiException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e);
        }

    }

    @ClientCalled(methodName = MethodConst.CALC_MO_PROJECTED_COST)
    public EVEvent calculateProjectedCost(EVEvent request) {
        // The same item list is echoed back after costing, so any changes the logic layer makes to
        // those items reach the client.
        List<MOItem> moItemList = request.getList(KEY_MO_ITEMS, MOItem.class);

        // The Money result is added as an object under COST, next to the item list, which goes
        // back under the same key it was read from.
        Money projectedCost = logicManufactureOrder.calculateProjectedCost(moItemList);

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addObject(KeyConst.COST, projectedCost);
        response.addList(KEY_MO_ITEMS, moItemList);

        return response;
    }

    @ClientCalled(methodName = MethodConst.SAVE_MO)
    public EVEvent saveMo(EVEvent event) {
		// A request with neither KEY_MO nor MO_AUTO_LIST falls through both branches and gets this
		// empty success response. The batch branch also returns it empty.
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

		try {
            // KEY_MO takes precedence: when both keys are present, only the single MO is saved.
            if (event.contains(KEY_MO)) {
                MO mo = event.getObject(KEY_MO, MO.class);
                boolean reload = event.getBoolean(KEY_RELOAD_MO);

                if (mo == null) {
                    throw new FbiException("No Manufacture Order passed to Server");
                }

                // The id returned by the save drives both the failure check below and the reload.
                int moId = logicManufactureOrder.saveMo(mo);

                // A non-positive id from the save is treated as a failure and reported with the MO
                // save error message.
                if (moId <= 0) {
                    // The same message constant supplies the exception's code argument and, once
                    // formatted, its text.
                    throw new FbiException(FbiMessage.MO_SAVE_ERROR, UtilFbiMessage.formatMessage(FbiMessage.MO_SAVE_ERROR));
                }

                // The MO is re-read from storage only when the client asks for a reload. Otherwise
                // the response carries no MO.
                if (reload) {
                    // The client gets the MO as objectManager loads it by the saved id, not the
                    // object it sent.
                    response.addObject(KEY_MO, objectManager.getMo(moId));
                    AuditRecord auditRecord = logicManufactureOrder.getCreatedAuditRecord(moId);
                    response.addObject(KeyConst.AUDIT_RECORD, auditRecord);
                }
            } else if (event.contains(KeyConst.MO_AUTO_LIST)) {
                List<MO> moList = event.getList(KeyConst.MO_AUTO_LIST, MO.class);

                // Save each MO
                for (MO mo : moList) {
                    // Unlike the single-MO branch, the returned ids are not checked and no reload
                    // is offered. A thrown FbiException ends the loop at that MO and goes to the
                    // catch.
                    logicManufactureOrder.saveMo(mo);
                }
            }
        } catch (FbiException e) {
            // The error is logged first, then returned with errorCode and message, the same shape
            // as getMo's FbiException branch.
            FBLogger.error(e.getMessage(), e);
            EVEvent error = EVEventUtil.createResponse(event, MSG_EXCEPTION);
            error.add("errorCode", e.getStatusCode());
            error.add(KeyConst.MESSAGE, e.getMessage());
            return error;
        }

        return response;
    }

    @ClientCalled(methodName = MethodConst.AUTO_MO_GET_LIST)
    public EVEvent getAutoMoList(EVEvent request) {
        // The flags and ids are read without checks. A location group or class id of 0 is
        // forwarded to getAutoMoList as is.
        boolean isIncludeNoRop = request.getBoolean(KEY_AUTO_MO_INCLUDE_NO_ROP);
        boolean isIncludeConfigurable = request.getBoolean(KEY_AUTO_MO_INCLUDE_CONFIGURABLE);
        Date dateStart = request.getDate(KEY_AUTO_MO_DATE_START);
        Date dateEnd = request.getDate(KEY_AUTO_MO_DATE_END);
        int locationGroupId = request.getInt(KEY_AUTO_MO_LOC_GROUP);
        int classId = request.getInt(KEY_AUTO_MO_CLASS);

        // Call the logic method to get the list
        List<AutoMOTable> autoMoList = logicManufactureOrder.getAutoMoList(isIncludeNoRop, isIncludeConfigurable, dateStart, dateEnd, locationGroupId, classId);

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        // The rows go back under MO_AUTO_LIST. saveMo reads that same key for its batch branch,
        // but as MO objects, while this list holds AutoMOTable rows.
        response.addList(KeyConst.MO_AUTO_LIST, autoMoList);
        return response;
    }

    @ClientCalled(methodName = MethodConst.MO_TO_PO)
    public EVEvent moToPo(EVEvent request) {
        // moToPoOption is forwarded unchecked. The OPTION_MO_TO_PO_* constants define the values
        // 10, 20 and 30.
        int moId = request.getInt(KEY_MO_ID);
        boolean createAnyway = request.getBoolean(KEY_CREATE_ANYWAY);
        int moToPoOption = request.getInt(KEY_MO_TO_PO_OPTION);

        String poNum;
        try {
            poNum = logicManufactureOrder.moToPo(moId, createAnyway, moToPoOption);

            EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
            // The string that moToPo returns is sent under the literal key "num", not under a
            // KeyConst constant.
            response.add("num", poNum);

            return response;
        } catch (FBException e) {
            // Code 14 is returned as the code and its parameters, without logging, so the client
            // can act on it. This may be a prompt that leads to a retry with createAnywayFlag set.
            if (e.getCode() == 14) {
                // The parameters from e.getParams() travel with the code, so the client can build
                // its own message from the same values.
                return EVEventUtil.exceptionEvent(request, e.getCode(), e.getParams());
            } else {
                FBLogger.error(e.getMessage(), e);
                return EVEventUtil.exceptionEvent(request, e);
            }
        } catch (FbiException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(request, e);
        }
    }

}
