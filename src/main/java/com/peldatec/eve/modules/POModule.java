/*
 * Answers client requests about purchase orders and returns each result as a response event. Every
 * @ClientCalled handler reads named keys from the incoming EVEvent and hands the work to
 * LogicPurchaseOrder, or to LogicCompany, LogicSalesOrder or ObjectManager for a few calls. It
 * then packs the result into a response that EVEventUtil.createResponse builds with MSG_RESPONSE.
 * Failures go back to the client as exception events built from the request, so handlers do not
 * throw them. Handlers that change a PO reload its full details through addUpdatePoToEvent, so the
 * client gets the saved state. The plain save and the save-and-issue requests share updatePo and
 * differ only in a boolean flag.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.data.poitem.POItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounts.LogicCompany;
import com.peldatec.eve.modules.logic.purchasing.LogicPurchaseOrder;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.inventory.OnOrderItemsSearch;
import com.dortevia.fbdata.purchases.POSearch;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.VendorCostRule;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class POModule extends BaseModule {
    
    /**
     * These strings are the field names used inside request and response events, so clients must
     * send and read exactly these values; renaming one breaks every client that uses it.
     */
    public static final String KEY_BUYER = "buyer";
    /**
     * The value is used exactly as written, space included, both for reading PO ids and, in
     * getVendorPartIDs, for returning a list of part ids.
     */
    public static final String KEY_PO_ID = "po ID";
    public static final String KEY_PO_NUM = "num";
    public static final String KEY_PO_STATUS = "status";
    public static final String KEY_PO_TYPE = "type";
    public static final String KEY_PO = "po";
    public static final String KEY_POITEM_ID = "poItemID";
    public static final String KEY_PO_ITEMS = "poItems";
    public static final String KEY_PO_ITEMS_DELETE = "poItemsDelete";
    public static final String KEY_VENDOR_ID = "vendor";
    public static final String KEY_VENDOR_NAME = "vendorName";
    public static final String KEY_VENDOR_SO = "vendorSO";
    public static final String KEY_CUSTOMER_SO = "customerSO";
    public static final String KEY_ISSUED_FROM = "issuedFrom";
    public static final String KEY_ISSUED_TO = "issuedTo";
    public static final String KEY_PART_ID = "partID";
    public static final String KEY_PART_NUM = "partNum";
    public static final String KEY_PART_DESC = "partDesc";
    public static final String KEY_PART_DETAILS = "partDetails";
    public static final String KEY_QTY = "qty";
    public static final String KEY_REF_NO = "refNo";
    public static final String KEY_PART_TYPES = "partTypes";
    public static final String KEY_DATE_ISSUED = "dateIssued";
    public static final String KEY_DATE_SCHEDULED = "dateScheduled";
    public static final String KEY_DATE_COMPLETED = "dateCompleted";
    public static final String KEY_REMIT_ADDRESS = "remitAddress";
    public static final String KEY_PO_ITEM_NOTE = "poItemNote";
    public static final String KEY_LIMIT_USER = "poLimitToUser";

	/**
	 * Used as the message of the FBException that getPO and getPODetails produce when the request
	 * carries neither an id nor a number, or when no PO is found.
	 */
	public static final String PO_NOT_FOUND_MESSAGE = "Purchase Order Reference not found";
	
    /**
     * Error codes for this module are offsets from this base, so ERR_PO_ITEM_IN_USE is 2560;
     * deletePO sends ERR_BASE + 1, which is the same 2560.
     */
    public static final int ERR_BASE = 2559;
    public static final int ERR_PO_ITEM_IN_USE = ERR_BASE + 1;
    
    public static final String DUPE_ERROR_MESSAGE = "The specified PO Number already exists.";
    
    /**
     * updatePo uses this to load vendor cost rules for the vendor of the submitted PO.
     */
    @Autowired
    private ObjectManager objectManager;

    /***************************************************************************************************************************************
     * PROPERTIES
     **************************************************************************************************************************************/
    
    @Autowired
    private LogicPurchaseOrder logicPurchaseOrder;

	@Autowired
	private LogicCompany logicCompany;

	@Autowired
	private LogicSalesOrder logicSalesOrder;

    /***************************************************************************************************************************************
     * CONSTRUCTORS
     **************************************************************************************************************************************/


    public POModule() {
        // Registers the module identity and the PO record type table id at construction, before
        // injection, so neither step may rely on the injected logic fields.
        this.setModuleDetails(Module.PO);
        this.setTableId(RecordTypeConst.PO.getId());
    }

    /***************************************************************************************************************************************
     * GETTERS (AND SETTERS)
     **************************************************************************************************************************************/

    protected void setObjectManager(ObjectManager objectManager) {
        this.objectManager = objectManager;
    }

    public LogicPurchaseOrder getLogicPurchaseOrder() {
        return logicPurchaseOrder;
    }

    protected void setLogicPurchaseOrder(LogicPurchaseOrder logicPurchaseOrder) {
        this.logicPurchaseOrder = logicPurchaseOrder;
    }

    /***************************************************************************************************************************************
     * WEBSOCKET METHODS
     **************************************************************************************************************************************/

    /**
     * Clone PO.
     * Clones PO stated over the given PO ID.
     * @param request
     * @return
     */
    @ClientCalled(methodName = MethodConst.CLONE_PO)
    public EVEvent clone(EVEvent request) {
        // clonePo returns only the new PO number, and only that number goes back, so a client that
        // needs the cloned record must fetch it by number afterwards.
        int poId = request.getInt(KEY_PO_ID);
        String poNum = this.logicPurchaseOrder.clonePo(poId);

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.add(KEY_PO_NUM, poNum);

        return response;
    }

    /**
     * This returns a list of part IDs available for a vendor that the user can select.
     * @param request
     * @return response
     */
    @ClientCalled(methodName = MethodConst.GET_VENDOR_PART_IDS)
    public EVEvent getVendorPartIDs(EVEvent request) {
        // The vendor id selects the parts; the list is returned under KEY_PO_ID ("po ID"), not
        // under a part key, so clients read the ids from there.
        int vendorID = request.getInt(KEY_VENDOR_ID);
        ArrayList<Integer> partIdList = this.logicPurchaseOrder.getVendorPartIdList(vendorID);

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addObject(KEY_PO_ID, partIdList);

        return response;
    }

    /**
     * Returns SO that matches CustomerSO given.
     * @param request
     * @return response
     */
    @ClientCalled(methodName = MethodConst.GET_SO_FROM_CUSTOMER_SO)
    public EVEvent getSoFromCustomerSo(EVEvent request) {
		// The response is built first so it can be returned unchanged; when no SO matches the
		// customer SO, it simply lacks the SO_NUM key, and clients must check for the key rather
		// than expect a null value.
		EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
    	String customerSO = request.getString(KeyConst.SO_NUM);

		String soNum = this.logicSalesOrder.getSoFromCustomerSo(customerSO);

		if (soNum != null) {
			response.add(KeyConst.SO_NUM, soNum);
		}

        return response;
    }

    /***
     * This method get the default company data
     * @param event
     * @return
     */
	@ClientCalled(methodName = MethodConst.GET_COMPANY_DATA)
	public EVEvent getCompanyData(EVEvent event) {
        // addDefaultCompany returns an untyped map, and each cast below assumes the value type
        // under its key; a different type fails with a ClassCastException, which is not caught
        // here.
        Map<Object, Object> returnVal = this.logicCompany.addDefaultCompany();
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

		// The logo image is raw bytes, so it goes through addEncodedBytes instead of addObject.
		response.addEncodedBytes(KeyConst.IMAGE, (byte[]) returnVal.get(KeyConst.IMAGE));
		response.addList(KeyConst.MEMO_LIST, (ArrayList) returnVal.get(KeyConst.MEMO_LIST));
		response.addObject(KeyConst.COMPANY, (CompanyFpo) returnVal.get(KeyConst.COMPANY));
		response.addObject(KeyConst.ADDRESS, (ArrayList) returnVal.get(KeyConst.ADDRESS));
		return response;
	}

    /**
     * Deletes PO.
     * Deletes the given PO.
      * @param event
     * @return response
     */
    @ClientCalled(methodName = MethodConst.DELETE_PO)
    public EVEvent deletePO(EVEvent event) {
        // The response defaults to success; it is only replaced when deletion reports false or
        // throws.
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

        try {
            PurchaseOrderFpo po = (PurchaseOrderFpo) event.getObject(KEY_PO);
            // A false result from deletePo becomes error code ERR_BASE + 1, the value of
            // ERR_PO_ITEM_IN_USE, rather than an exception message.
            if (!this.logicPurchaseOrder.deletePo(po)) {
                response = EVEventUtil.exceptionEvent(event,ERR_BASE + 1);
            }
        } catch (FBException e) {
            return EVEventUtil.exceptionEvent(event, e);
        }

        return response;
    }

    /**
     * Voids PO.
     * Voids PO that matches the given PO.
      * @param event
     * @return response
     */
    @ClientCalled(methodName = MethodConst.VOID_PO)
    public EVEvent voidPO(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

        try {
            PurchaseOrderFpo po = (PurchaseOrderFpo) event.getObject(KEY_PO);
            // The PO is voided first and then reloaded by id, so the client receives the stored
            // state after voiding, not the object it sent.
            this.logicPurchaseOrder.voidPo(po);

            this.addUpdatePoToEvent(po.getId(), response);
        } catch (FBException e) {
            // Unlike deletePO, a failure here is logged before it is turned into an exception
            // event.
            FBLogger.error(e.getMessage(), e);

            return EVEventUtil.exceptionEvent(event, e);
        }

        return response;
    }

    /**
     * Closes short PO's.
     * Closes short the selected items of the given PO.
     * @param event
     * @return response
     */
    @ClientCalled(methodName = MethodConst.CLOSE_SHORT_PO_ITEM)
    public EVEvent closeShort(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

        try {
            PurchaseOrderFpo po = (PurchaseOrderFpo) event.getObject(KEY_PO);
            // These are the ids of the PO items the user selected; closeShort acts on them, and
            // then the whole PO is reloaded into the response.
            List<Integer> selectedIdsToCloseShort = event.getList(KeyConst.PO_ITEM_LIST, Integer.class);

            this.logicPurchaseOrder.closeShort(po, selectedIdsToCloseShort);

            this.addUpdatePoToEvent(po.getId(), response);
        } catch (FBException | FbiException e) {
            FBLogger.error(e.getMessage(), e);

            return EVEventUtil.exceptionEvent(event, e);
        }

        return response;
    }


    /**
     * Updates PO FPO and PO item list.
     * Updates PO FPO and PO item list in the database.
     * @param event
     * @return response
     */
    @ClientCalled(methodName = MethodConst.UPDATE_PO_ITEM)
    public EVEvent updatePO(EVEvent event) {
        // false saves the PO and its items without issuing it; see updatePo.
        return this.updatePo(event, false);
    }

    @ClientCalled(methodName = MethodConst.UPDATE_ISSUE_PO_ITEM)
    public EVEvent updateIssuePO(EVEvent event) {
        // Same save path as updatePO, but true makes the logic layer issue the PO as part of the
        // update.
        return this.updatePo(event, true);
    }

    @ClientCalled(methodName = MethodConst.UNISSUE_PO)
    public EVEvent unissuePO(EVEvent request) {
        int id = request.getInt(KEY_PO_ID);

        try {
            // After unissuing, the same request is passed to getPODetails, which reads KEY_PO_ID
            // again, so the reply carries the full refreshed details; getPODetails turns its own
            // FBException into an exception event, so this catch covers failures of unissuePo.
            this.logicPurchaseOrder.unissuePo(id);
            return this.getPODetails(request);
        } catch (FBException | FbiException e) {
            return EVEventUtil.exceptionEvent(request, e);
        }
    }

    /**
     * Gets Vendor ID.
     * Returns vendor ID of the PO matching the given number, or an error if that PO is not issued or a bid request.
     * @param event
     * @return response
     */
    @ClientCalled(methodName = MethodConst.GET_VENDOR_NAME)
    public EVEvent getVendorName(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

        String poNumber = event.getString(KEY_PO_NUM);
        PurchaseOrderFpo po = this.logicPurchaseOrder.findPoByNumber(poNumber);

        // An unknown number is not an error: the client gets vendor id 0 and must treat 0 as not
        // found.
        if (po == null) {
            response.add(KeyConst.VENDOR_ID, 0);
            return response;
        }

        // A PO that exists but is neither issued nor a bid request gets exception code 13 instead
        // of a vendor id; for example, an issued PO for vendor 42 returns 42.
        if (po.getStatusId() != POStatusConst.ISSUED.getId() && po.getStatusId() != POStatusConst.BID_REQUEST.getId())
            return EVEventUtil.exceptionEvent(event, 13);

        response.add(KeyConst.VENDOR_ID, po.getVendorId());
        return response;
    }

    /**
     * Returns next PO number to use
     * @param event
     * @return
     */
    @ClientCalled(methodName = MethodConst.GET_NEXT_PO_NUMBER)
    public EVEvent getNextNumber(EVEvent event) {
        // the type parameter is read but doesn't affect the result.
        event.getString(KeyConst.TYPE);

        // The number comes from the logic layer on every call, independent of the type that was
        // read above.
        String poNumber = this.logicPurchaseOrder.getNextPoNum();
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.add(KeyConst.ORDER_NUM, poNumber);

        return response;
    }

    /**
     * Returns a list of valid PO numbers
     * @param event
     * @return
     */
    @ClientCalled(methodName = MethodConst.GET_VALID_PO_NUMS)
    public EVEvent getValidPONums(EVEvent event) {
        // the type parameter is read but doesn't affect the result.
        event.getString(KeyConst.TYPE);
        // Each slot calls getNextPoNum once, in order; a quantity of 3 gives a three-element list,
        // and zero or a negative value gives an empty list.
        int quantity = event.getInt(KEY_QTY);
        List<String> validPoList = new ArrayList<>();
        for (int i = 0; i < quantity; i++) {
            validPoList.add(this.logicPurchaseOrder.getNextPoNum());
        }

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addList(KEY_PO_NUM, validPoList);

        return response;
    }

    /**
     * retrieves the PO search list filtering by the given params.
     */
    @ClientCalled(methodName = MethodConst.GET_PO_LIST)
    public EVEvent getPoSearchList(EVEvent event) {
        int startIndex = event.getInt(KeyConst.START_INDEX);
        int recordCount = event.getInt(KeyConst.RECORD_COUNT);
        String poNumber = event.getString(KEY_PO_NUM);
        // Type and status are read with getStringForce while the other filters use getString, so
        // the two accessors are not interchangeable here.
        String type = event.getStringForce(KEY_PO_TYPE);
        String vendorSo = event.getString(KEY_VENDOR_SO);
        String customerSo = event.getString(KEY_CUSTOMER_SO);
        String remitTo = event.getString(KeyConst.REMIT_TO);
        String shipTo = event.getString(KeyConst.SHIP_TO);
        String customerName = event.getString(KeyConst.CUSTOMER_NAME);
        Date issuedTo = event.getDate(KEY_ISSUED_TO);
        Date issuedFrom = event.getDate(KEY_ISSUED_FROM);
        Date completedTo = event.getDate(KeyConst.COMPLETED_TO);
        Date completedFrom = event.getDate(KeyConst.COMPLETED_FROM);
        boolean limitToUser = event.getBoolean(KEY_LIMIT_USER);
        int locationGroupId = event.getInt(KeyConst.LOCATION_GROUP_ID);
        List<CustomField> customFields = event.getList(KeyConst.CUSTOM_FIELDS, CustomField.class);
        String vendorName = event.getString(KEY_VENDOR_NAME);
        int buyerId = event.getInt(KEY_BUYER);
        String partNum = null;
        String partDescription = null;
        String partDetails = null;
        String vendorPartNum = null;
        // Part filtering is switched on when any one of the four part keys is present; then all
        // four are read, and when none is present all stay null and byPartInfo is passed as false.
        boolean byPartInfo = event.contains(KEY_PART_DESC) || event.contains(KEY_PART_NUM)
                || event.contains(KEY_PART_DETAILS) || event.contains(KeyConst.VENDOR_PART_NUM);
        if (byPartInfo) {
            partNum = event.getString(KEY_PART_NUM);
            partDescription = event.getString(KEY_PART_DESC);
            partDetails = event.getString(KEY_PART_DETAILS);
            vendorPartNum = event.getString(KeyConst.VENDOR_PART_NUM);
        }

        String status = event.getStringForce(KEY_PO_STATUS);
        // orderBy stays null unless the client sent ORDER_BY, leaving the order to the logic
        // layer.
        String orderBy = null;

        if (event.contains(KeyConst.ORDER_BY)) {
            orderBy = event.getString(KeyConst.ORDER_BY);
        }

        // The argument order must match the logic method's signature exactly; many neighbouring
        // parameters are Strings or Dates, so a swap compiles but filters on the wrong field.
        SearchResults<POSearch> searchResults = this.logicPurchaseOrder.getPoSearchList(startIndex, recordCount,
                poNumber, type, vendorSo, issuedTo, issuedFrom, completedTo, completedFrom, customFields, vendorName,
                partNum, partDescription, partDetails, byPartInfo, status, orderBy, limitToUser, customerSo,
                locationGroupId, vendorPartNum, buyerId, remitTo, shipTo, customerName);

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // The full match count is sent with the page of results, so the client can page with
        // START_INDEX and RECORD_COUNT.
        response.add(KeyConst.RESULT_COUNT, searchResults.getFullCount());
        response.addList(KeyConst.SEARCH_RESULTS, searchResults.getList());

        return response;
    }

    /**
     * Retrieves a list of open PO's for a given part.
     * @param request
     * @return
     */
    @ClientCalled(methodName = MethodConst.GET_NEXT_PART_ORDER)
    public EVEvent getNextPartOrder(EVEvent request) {
        Integer partId = request.getInt(KEY_PART_ID);
        int startIndex = request.getInt(KeyConst.START_INDEX);
        int recordCount = request.getInt(KeyConst.RECORD_COUNT);
        // Returns one page of on-order item rows for the part, together with the total count of
        // matches.
        SearchResults<OnOrderItemsSearch> searchResults = this.logicPurchaseOrder.getNextPartOrder(partId, startIndex, recordCount);

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.add(KeyConst.RESULT_COUNT, searchResults.getFullCount());
        response.addList(KeyConst.SEARCH_RESULTS, searchResults.getList());

        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_PO)
    public EVEvent getPO(EVEvent event) {
        Integer poId = null;
        String poNum = null;

        // The id wins when both id and number are present; exactly one of poId and poNum is
        // non-null when getPurchaseOrderFpo is called.
        if (event.contains(KEY_PO_ID)) {
            poId = event.getInt(KEY_PO_ID);
        }
        else if (event.contains(KEY_PO_NUM)) {
            poNum = event.getString(KEY_PO_NUM);
        }
        else {
            return EVEventUtil.exceptionEvent(event, new FBException(PO_NOT_FOUND_MESSAGE));
        }

        PurchaseOrderFpo poFpo = this.logicPurchaseOrder.getPurchaseOrderFpo(poId, poNum);

        if (poFpo == null) {
            return EVEventUtil.exceptionEvent(event, new FBException(PO_NOT_FOUND_MESSAGE));
        }

        // Items are loaded by the id of the PO that was found, so a lookup by number still gets
        // its items.
        List<PurchaseOrderItemFpo> poItemList = this.logicPurchaseOrder.getPoItems(poFpo.getId());

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addObject(KeyConst.PO, poFpo);
        response.addList(KeyConst.PO_ITEM_LIST, poItemList);
        // Payment terms are resolved from the cached PAYMENT_TERM list by the PO's terms id, not
        // loaded with the PO.
        response.addObject(KeyConst.PAYMENT_TERMS, CacheListType.PAYMENT_TERM.getFbData(poFpo.getPaymentTermsId()));

        return response;
    }

    /**
     * gets a PO with its details.
     */
    @ClientCalled(methodName = MethodConst.GET_PO_DETAILS)
    public EVEvent getPODetails(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

        try {
            Integer poId = null;
            String poNum = null;

            if (event.contains(KEY_PO_ID)) {
                poId = event.getInt(KEY_PO_ID);
            }
            else if (event.contains(KEY_PO_NUM)) {
                poNum = event.getString(KEY_PO_NUM);
            }
            else {
                // Missing keys are thrown into the catch below, so unlike getPO this case is
                // logged as well as returned as an exception event.
                throw new FBException(PO_NOT_FOUND_MESSAGE);
            }

            // getPoDetails returns one map holding the PO, its items, memos, part types and vendor
            // cost rules; the keys read below must match the ones it fills.
            Map<Object, Object> retValues = this.logicPurchaseOrder.getPoDetails(poId, poNum);

            response.addList(KeyConst.MEMO_LIST, (ArrayList) retValues.get(KeyConst.MEMO_LIST));
            response.addObject(KEY_PO, (PurchaseOrderFpo) retValues.get(KEY_PO));
            response.addObject(KEY_PO_ITEMS, (ArrayList) retValues.get(KEY_PO_ITEMS));
            response.addObject(KEY_PART_TYPES, (HashMap) retValues.get(KEY_PART_TYPES));
            // This key is a literal rather than a constant, so it must be kept in step with the
            // same literal in addUpdatePoToEvent, updatePo and the logic layer.
            response.addObject("vendorCostRules", (ArrayList) retValues.get("vendorCostRules"));
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e);
        }

        return response;
    }
    
    @ClientCalled(methodName = MethodConst.GET_CUSTOMER_FROM_DROP_SHIP)
    public EVEvent getCustomerFromDropShip(EVEvent request) {
    	EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
    	
    	// getIntValue yields the boxed PO item id passed to the drop-ship lookup; the customer id
    	// found is returned under CUSTOMER_ID.
    	Integer poItemId = request.getIntValue(KeyConst.PO_ITEM_ID);
    	response.add(KeyConst.CUSTOMER_ID, this.logicPurchaseOrder.getCustomerFromDropShip(poItemId));
    	
    	return response;
    }

    /***************************************************************************************************************************************
     * OTHER METHODS
     **************************************************************************************************************************************/

    // adds the items to the response for a PO detail set.
    private void addUpdatePoToEvent( int poId, EVEvent event) throws FBException {
        // Details are looked up by id only, with a null number; the response keys match
        // getPODetails, so clients parse both replies the same way.
        Map<Object, Object> retValues = this.logicPurchaseOrder.getPoDetails(poId, null);

        event.addList(KeyConst.MEMO_LIST, (ArrayList) retValues.get(KeyConst.MEMO_LIST));
        event.addObject(KEY_PO, (PurchaseOrderFpo) retValues.get(KEY_PO));
        event.addObject(KEY_PO_ITEMS, (ArrayList) retValues.get(KEY_PO_ITEMS));
        event.addObject(KEY_PART_TYPES, (HashMap) retValues.get(KEY_PART_TYPES));
        event.addObject("vendorCostRules", (ArrayList) retValues.get("vendorCostRules"));
    }

    // updates the po, issuing it when issue is true.
    private EVEvent updatePo(EVEvent event, boolean issue) {
        // The PO, the items to save, the items to delete and both memo arrays all come from the
        // request, and the casts assume the client sent these types.
        PurchaseOrderFpo poFpo = (PurchaseOrderFpo) event.getObject(KEY_PO);
        List<POItem> poItems = event.getList(KEY_PO_ITEMS, POItem.class);
        List<POItem> poItemsToDelete = event.getList(KEY_PO_ITEMS_DELETE, POItem.class);
        MemoFpo[] memos = (MemoFpo[]) event.getObject(KeyConst.MEMOS);
        MemoFpo[] deletes = (MemoFpo[]) event.getObject(KeyConst.MEMOS_DELETE);

        EVEvent response;
        try {
            // The logic layer saves everything in one call, issuing the PO when issue is true, and
            // returns the saved PO, items, memos and part types.
            Map<Object, Object> retValues = this.logicPurchaseOrder.updatePo(issue, poFpo, poItems, poItemsToDelete, memos, deletes);
            // Cost rules are loaded through ObjectManager for the vendor on the submitted PO, not
            // taken from the returned map as in the details path, and they are added with addList
            // instead of addObject.
            List<VendorCostRule> rules =  this.objectManager.getVendorCostRules(poFpo.getVendorId());
            response = EVEventUtil.createResponse(event, MSG_RESPONSE);

            response.addObject(KEY_PART_TYPES, (HashMap) retValues.get(KEY_PART_TYPES));
            response.addObject(KEY_PO, (PurchaseOrderFpo) retValues.get(KEY_PO));
            response.addObject(KEY_PO_ITEMS, (ArrayList) retValues.get(KEY_PO_ITEMS));
            response.addList(KeyConst.MEMO_LIST, (ArrayList) retValues.get(KeyConst.MEMO_LIST));
            response.addList("vendorCostRules", rules);
        } catch (FBException e) {
            response = EVEventUtil.exceptionEvent(event, e);
            // Only this path adds the numeric errorCode from the exception next to the exception
            // event, so clients can branch on the code after a failed save.
            response.add("errorCode", Integer.valueOf(e.getCode()));
        }

        return response;
    }

}
