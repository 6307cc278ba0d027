package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.receiving.LogicReceiving;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.inventory.XoFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.receiving.ReceiptFpo;
import com.dortevia.fbdata.receiving.ReceiptItemFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.warehouse.ReceivingSearch;
import com.dortevia.fbo.receiving.ReceiveItem;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.exception.ExceptionMainForce;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

/**
 * Receiving client module events.
 */
@Service
@Controller
public class ReceivingModule extends BaseModule {

    /**
     * Key for getting/setting the Location ID
     */
    public static final String KEY_LOCATION_ID = "Location ID";

    /**
     * Key for getting/setting the Location Table
     */
    public static final String KEY_LOCATION_TABLE = "Location Table";

    /**
     * Key for getting/setting the Part
     */
    public static final String KEY_PART = "Part";

    /**
     * Key for getting/setting the Part ID
     */
    public static final String KEY_PART_ID = "PartID";

    /**
     * Key for getting/setting the Purchase Order
     */
    public static final String KEY_PO = "Purchase Order";

    /**
     * Key for getting/setting the Receipt.
     */
    public static final String KEY_RECEIPT = "Receipt";

    /**
     * Key for getting/setting Receipt Item Details
     */
    public static final String KEY_RECEIPT_ITEM_DETAILS = "ReceiptItemDetails";

    /**
     * Key for getting/setting the Receipt ID
     */
    public static final String KEY_RECEIPT_ID = "ReceiptID";

    /**
     * Key for getting/setting the Receipt Status ID
     */
    public static final String KEY_RCPT_STATUS_ID = "Receipt Status ID";

    /**
     * Key for getting/setting the Sales Order.
     */
    public static final String KEY_SO = "Sales Order";

    /**
     * Key for getting/setting the TO Order.
     */
    public static final String KEY_TO = "TO";

    /**
     * Key for getting/setting the Tracking
     */
    public static final String KEY_TRACKING = "tracking";

    /**
     * Key for getting/setting the Vendor Name
     */
    public static final String KEY_VENDOR_NAME = "Vendor Name";

    /**
     * Key for getting/setting the Void Result
     */
    public static final String KEY_VOID_RESULT = "Void Result";

    /**
     * Key for Receipt group search ID
     */
    public static final String KEY_LOCATION_GROUP_ID = "locationGroupID";

    /**
     * Key for Receipt order type search.
     */
    public static final String KEY_ORDER_TYPE = "OrderType";

    /**
     * Key for Receipt order ID search.
     */
    public static final String KEY_ORDER_ID = "OrderID";

    /**
     * Key for receipt status search.
     */
    public static final String KEY_RECEIPT_STATUS = "Status";

    /**
     * Key for date billed search.
     */
    public static final String KEY_DATE_BILLED = "dateBilled";

    /**
     * Key for beginning date issued search.
     */
    public static final String KEY_DATE_ISSUED_BEGIN = "dateIssued";

    /**
     * Key for ending date issued search
     */
    public static final String KEY_DATE_ISSUED_END = "dateIssuedEnd";

    /**
     * Key for beginning date fulfillment search.
     */
    public static final String KEY_DATE_FULFILLMENT_BEGIN = "dateFulfillment";

    /**
     * Key for ending date fulfillment search.
     */
    public static final String KEY_DATE_FULFILLMENT_END = "dateFulfillmentEnd";

    /**
     * Key for beginning date received search.
     */
    public static final String KEY_DATE_RECEIVED_BEGIN = "dateReceived";

    /**
     * Key for ending date received search.
     */
    public static final String KEY_DATE_RECEIVED_END = "dateReceivedEnd";

    /**
     * Key for reconcile begin search.
     */
    public static final String KEY_DATE_RECONCILED_BEGIN = "dateReconciled";

    /**
     * Key for reconcile end search.
     */
    public static final String KEY_DATE_RECONCILED_END = "dateReconciledEnd";

    /**Key for part num search.
     */
    public static final String KEY_PART_NUM = "partNum";

    /**Key for part description search.
     */
    public static final String KEY_PART_DESC = "partDesc";

    /**Key for to location group search.
     *
     */
    public static final String KEY_TO_LOC_GROUP = "toLocationGroup";

    /**
     * Key from location group search.
     */
    public static final String KEY_FROM_LOC_GROUP = "fromLocationGroup";

    /**
     * Key for void to status for voiding reciept items.
     */
    public static final String KEY_VOID_STATUS = "voidItemToStatus";

    /**
     * Key for item list calls.
     */
    public static final String KEY_LIST = "itemList";

    /**
     * Key for QuickBooks Reference No.
     */
    public static final String KEY_REF_NO = "QBRefNo";

    /**
     * Key for getting/setting the landed cost type
     */
    public static final String KEY_LANDED_COST_TYPE = "LandedCostType";

    /**
     * value of KEY_LANDED_COST_TYPE for landed cost type "None".
     */
    public static final String KEY_LANDED_COST_NONE = "None";

    /**
     * value of KEY_LANDED_COST_TYPE for landed cost type "Weight".
     */
    public static final String KEY_LANDED_COST_WEIGHT = "Weight";

    /**
     * value of KEY_LANDED_COST_TYPE for landed cost type "Size".
     */
    public static final String KEY_LANDED_COST_SIZE = "Size";

    /**
     * value of KEY_LANDED_COST_TYPE for landed cost type "Cost"
     */
    public static final String KEY_LANDED_COST_COST = "Cost";

    /**
     * value of KEY_LANDED_COST_TYPE for landed cost type "Manually"
     */
    public static final String KEY_LANDED_COST_MANUAL = "Manually";

    /**
     * value of KEY_LANDED_COST_TYPE for landed cost type "Quantity"
     */
    public static final String KEY_LANDED_COST_QUANTITY = "Quantity";

    @Autowired
    private CostManager costManager;
    @Autowired
    private LogicReceiving logicReceiving;

    /**
     * Default constructor
     */
    public ReceivingModule() {
        super();
        // Registers this instance under the receiving module before any client call is dispatched
        // to it.
        setModuleDetails(Module.RECEIVING);
    }

    /**
     * Setter for the logicReceiving field.
     *
     * @param logicReceiving The receiving logic module.
     */
    public void setLogicReceiving(LogicReceiving logicReceiving) {
        // Allows the receiving logic to be swapped out, for example with a test double, in place
        // of the autowired bean.
        this.logicReceiving = logicReceiving;
    }

    /**
     * Get the list of receipts.
     *
     * @param event The client event
     *
     * @return The list of receipts.
     */
    @ClientCalled(methodName = MethodConst.RECEIVING_GET_LIST)
    public EVEvent getList(EVEvent event) {
        String orderNum = event.getString(KeyConst.ORDER_NUM);
        int orderType = event.getInt(KEY_ORDER_TYPE);
        int receiptStatus = event.getInt(KEY_RCPT_STATUS_ID);
        int startRecord = event.getInt(KeyConst.START_INDEX);
        int recordCount = event.getInt(KeyConst.RECORD_COUNT);
        Date dateIssuedBegin = event.getDate(KEY_DATE_ISSUED_BEGIN);
        Date dateIssuedEnd = event.getDate(KEY_DATE_ISSUED_END);
        Date dateFulfilledBegin = event.getDate(KEY_DATE_FULFILLMENT_BEGIN);
        Date dateFulfilledEnd = event.getDate(KEY_DATE_FULFILLMENT_END);
        Date dateReceivedBegin = event.getDate(KEY_DATE_RECEIVED_BEGIN);
        Date dateReceivedEnd = event.getDate(KEY_DATE_RECEIVED_END);
        Date dateReconciledBegin = event.getDate(KEY_DATE_RECONCILED_BEGIN);
        Date dateReconciledEnd = event.getDate(KEY_DATE_RECONCILED_END);
        String partNum = event.getString(KEY_PART_NUM);
        String partDesc = event.getString(KEY_PART_DESC);
        int locGroupId = event.getInt(KeyConst.LOCATION_GROUP_ID);
        // "rmaNum" and "name" are read as literal keys and have no constants in this class.
        String rmaNum = event.getString("rmaNum");
        String vendorName = event.getString("name");
        SearchResults<ReceivingSearch> receiveSearch = logicReceiving.getList(orderNum, orderType, receiptStatus, startRecord,
                        recordCount, dateIssuedBegin, dateIssuedEnd, dateFulfilledBegin, dateFulfilledEnd, dateReceivedBegin,
                        dateReceivedEnd, dateReconciledBegin, dateReconciledEnd, partNum, partDesc, locGroupId, rmaNum, vendorName);
        // The message type 102 is the normal response type used by every handler in this module.
        // The 201 checked in receiveOrder marks an error response.
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // The full count is the total number of matches, while the list holds only the page
        // selected by startRecord and recordCount. The client needs both to page through results.
        response.add(KeyConst.RESULT_COUNT, receiveSearch.getFullCount());
        response.addList(KeyConst.SEARCH_RESULTS, receiveSearch.getList());
        return response;
    }

    /**
     * Fulfill Items on a Receipt
     *
     * @param event The client event
     *
     * @return EVEvent
     */
    @ClientCalled(methodName = MethodConst.RECEIVING_FULFILL_ITEMS)
    public EVEvent fulfillItems(EVEvent event) {
        try {
            List<ReceiveItem> fulfillList = event.getList(KEY_RECEIPT_ITEM_DETAILS, ReceiveItem.class);
            // Only the first item of the list is checked. If its receipt item no longer exists,
            // the whole request is refused as out of date before anything is fulfilled. Ids of 0
            // or below are new items and are not looked up.
            if (!fulfillList.isEmpty()) {
                int receiptItemId = fulfillList.get(0).getID();
                if (receiptItemId > 0) {
                    ReceiptItemFpo receiptItemFpo = logicReceiving.getReceiptItem(receiptItemId);
                    if (receiptItemFpo == null) {
                        throw new FbiException(FbiMessage.RECEIPT_NOT_UP_TO_DATE);
                    }
                }
            }
            // An empty list skips the check and is still handed to the logic layer.
            logicReceiving.fulfillItems(fulfillList);
        }
        catch (FBException | FbiException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e);
        }
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    /**
     * Reconcile Items on a Receipt
     *
     * @param event The client event
     *
     * @return EVEvent
     */
    @ClientCalled(methodName = MethodConst.RECONCILE_ITEMS)
    public EVEvent reconcileItems(EVEvent event){
        List<ReceiveItem> reconcileList = event.getList(KEY_RECEIPT_ITEM_DETAILS, ReceiveItem.class);
        try {
            // Same staleness check as in fulfillItems: only the first item's id is looked up, and
            // only when it is positive.
            if (!reconcileList.isEmpty()) {
                int receiptItemId = reconcileList.get(0).getID();
                if (receiptItemId > 0) {
                    ReceiptItemFpo receiptItemFpo = logicReceiving.getReceiptItem(receiptItemId);
                    if (receiptItemFpo == null) {
                        throw new FbiException(FbiMessage.RECEIPT_NOT_UP_TO_DATE);
                    }
                }
            }
            logicReceiving.reconcileItems(reconcileList);
        } catch (FbiException fbe) {
            FBLogger.error(fbe.getMessage(), fbe);
            return EVEventUtil.exceptionEvent(event, fbe);
        }
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    /**
     * Given a list of receipt items, return the item ids for items which are not reconcilable.
     * @param event The Client Event
     * @return The event containing the list of receiptItem ids (can be empty)
     */
    @ClientCalled(methodName = MethodConst.FIND_CONSUMED_ITEMS)
    public EVEvent findConsumedItems(EVEvent event) {
        // A set is used so each id appears once, even if the same receive item is sent more than
        // once. An empty list yields an empty set.
        HashSet<Integer> items = new HashSet<Integer>();

        List <ReceiveItem> reconcileList = event.getList(KEY_RECEIPT_ITEM_DETAILS, ReceiveItem.class);
        for (ReceiveItem receiveItem : reconcileList) {
            // The cost manager decides reconcilability. Items it rejects are reported so the
            // client can leave them out before calling reconcile.
            if (!costManager.isReconcilable(receiveItem))
                items.add(receiveItem.getID());
        }

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addObject(KeyConst.ITEMS, items);
        return response;
    }

    /**
     * Receive Items on a Receipt
     *
     * @param event The client event
     *
     * @return EVEvent
     */
    @ClientCalled(methodName = MethodConst.RECEIVE_ITEMS)
    public EVEvent receiveItems(EVEvent event){
        List<ReceiveItem> receiveList = event.getList(KEY_RECEIPT_ITEM_DETAILS, ReceiveItem.class);
        try {
            // Same staleness check on the first item before the items are updated and received.
            if (!receiveList.isEmpty()) {
                int receiptItemId = receiveList.get(0).getID();
                if (receiptItemId > 0) {
                    ReceiptItemFpo receiptItemFpo = logicReceiving.getReceiptItem(receiptItemId);
                    if (receiptItemFpo == null) {
                        throw new FbiException(FbiMessage.RECEIPT_NOT_UP_TO_DATE);
                    }
                }
            }
            logicReceiving.updateAndReceiveItems(receiveList);
        }
        catch (FBException | FbiException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e);
        }
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    /**
     * Reject Item on a Receipt
     *
     * @param event The client event
     *
     * @return EVEvent
     */
    @ClientCalled(methodName = MethodConst.REJECT_ITEM)
    public EVEvent rejectItem(EVEvent event) {
        int receiveItemId = event.getInt(KeyConst.ID);
        Quantity qtyReject = event.getQuantity(KeyConst.QUANTITY);
        int responsibleId = event.getInt(KeyConst.REJECT_RESPONSIBLE);
        String reason = event.getString(KeyConst.REJECT_REASON);
        // Tracking data is optional in the event and may be null here. No exceptions are caught,
        // so failures in rejectItem propagate to the caller.
        Tracking tracking = event.getObject(KeyConst.TRACKING_DATA, Tracking.class);
        logicReceiving.rejectItem(receiveItemId, qtyReject, responsibleId, reason, tracking);
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    /**
     * Receive all items associated with an order. This is just an alternative to doing all the individual receives from
     * the client.
     *
     * @param event The client event
     *
     * @return An event of type result giving the Receipt ID.
     */
    @ClientCalled(methodName = MethodConst.RECEIVE_ORDER)
    public EVEvent receiveOrder(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        int orderId = event.getInt(KEY_ORDER_ID);
        int typeId = event.getInt(KEY_ORDER_TYPE);
        int locationGroupId = event.getInt(KEY_LOCATION_GROUP_ID);
        ReceiptFpo receiptFpo = logicReceiving.getReceipt(orderId, typeId, locationGroupId);
        // The key is written as the literal "ReceiptID", which matches KEY_RECEIPT_ID;
        // getReceiptDetails reads it back through that constant, so the two must stay equal.
        response.add("ReceiptID", receiptFpo.getId());

        // The response already carries the new "ReceiptID", so it is passed back in as the request
        // to load the receipt's details and line items. None of KEY_PO, KEY_SO or KEY_TO is set on
        // it, so the lookup falls through to the receipt id branch.
        EVEvent detailResponse = getReceiptDetails(response);
        // A 201 message type from the detail lookup is returned to the client as is, so nothing is
        // received when the receipt details could not be built.
        if (detailResponse.getMessageType() == MSG_EXCEPTION)
            return detailResponse;

        try {
            int locationId = event.getInt(KEY_LOCATION_ID);
            // The items received are the line items taken from the detail response, not anything
            // sent by the client. Every line goes to the one location given in the request.
            List<ReceiveItem> lineItems = detailResponse.getList(KEY_RECEIPT_ITEM_DETAILS, ReceiveItem.class);
            logicReceiving.receiveOrder(locationId, lineItems);
        }
        catch (FbiException | FBException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e);
        }
        // On success the caller gets the first response, which holds only the receipt id, not the
        // item details that were loaded.
        return response;
    }

    /**
     * Get the information which is needed in order to construct a receive screen. Note that the event should contain
     * either a ReceiptID or else a valid entry in the Purchase Order, Sales Order or TO field.
     *
     * @param event The client event
     *
     * @return EVEvent
     */
    @ClientCalled(methodName = MethodConst.GET_RECEIPT_DETAILS)
    public EVEvent getReceiptDetails(EVEvent event) {
        ReceiptFpo receiptFpo;
        // The keys are checked in a fixed order: PO, then SO, then TO, then the receipt id. If an
        // event carries more than one key, only the first match is used.
        if (event.contains(KEY_PO)) {
            receiptFpo = logicReceiving.getReceiptByOrder(event.getInt(KEY_PO), OrderTypeConst.PO);
        }
        else if (event.contains(KEY_SO)) {
            receiptFpo = logicReceiving.getReceiptByOrder(event.getInt(KEY_SO), OrderTypeConst.SO);
        }
        else if (event.contains(KEY_TO)) {
            receiptFpo = logicReceiving.getReceiptByOrder(event.getInt(KEY_TO), OrderTypeConst.TO);
        }
        else {
            receiptFpo = logicReceiving.getReceipt(event.getInt(KEY_RECEIPT_ID));
        }

        // A missing receipt returns an exception event built from the code 1 rather than from a
        // thrown exception.
        if (receiptFpo == null)
                return EVEventUtil.exceptionEvent(event, 1);

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        try {
            Map<String, Object> receiptDetails = logicReceiving.getReceiptDetails(receiptFpo);
            response.addObject(KEY_RECEIPT, receiptFpo);
            response.addObject(KEY_PO, (PurchaseOrderFpo) receiptDetails.get(KEY_PO));
            response.add(KEY_VENDOR_NAME, (String) receiptDetails.get(KEY_VENDOR_NAME));
            response.addObject(KEY_SO, (SalesOrderFpo)receiptDetails.get(KEY_SO));
            response.addObject(KEY_TO, (XoFpo)receiptDetails.get(KEY_TO));
            response.add(KEY_TO_LOC_GROUP, (String)receiptDetails.get(KEY_TO_LOC_GROUP));
            response.add(KEY_FROM_LOC_GROUP, (String)receiptDetails.get(KEY_FROM_LOC_GROUP));
            // The casts assume the logic layer fills the map with these exact types under these
            // keys. A wrong type throws ClassCastException, which the catch below does not handle.
            response.addList(KEY_RECEIPT_ITEM_DETAILS, (ArrayList) receiptDetails.get(KEY_RECEIPT_ITEM_DETAILS));
            // If the map has no order type, the unboxing throws NullPointerException. Callers
            // therefore rely on KEY_ORDER_TYPE always being present.
            response.add(KEY_ORDER_TYPE, ((Integer)receiptDetails.get(KEY_ORDER_TYPE)).intValue());
        }
        catch (FBException | FbiException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

    /**
     * Calculate Landed Cost for a set of Receive Items
     *
     * @param event The client event
     *
     * @return EVEvent
     */
    @ClientCalled(methodName = MethodConst.CALCULATE_LANDED_COST)
    public EVEvent calculateLandedCost(EVEvent event) {

        // receive detail object to create receipts from
        ReceiveItem anchorReceiveItem = (ReceiveItem) event.getObject(KEY_RECEIPT_ITEM_DETAILS);
        // list of receive details to be used to receive / calculate cost
        List<ReceiveItem> itemList = event.getList(KEY_LIST, ReceiveItem.class);
        // Expected values are the KEY_LANDED_COST_* constants, such as "Weight" or "Quantity".
        String landedCostType = event.getString(KEY_LANDED_COST_TYPE);
        CurrencyFpo currencyFpo = event.getObject(KeyConst.CURRENCY, CurrencyFpo.class);
        // A missing currency is replaced by a default CurrencyFpo so the logic layer always
        // receives a non-null currency.
        if (currencyFpo == null) {
            currencyFpo = new CurrencyFpo();
        }
        try {
            // The anchor item and the item list are passed separately. The returned list is what
            // goes back to the client, not the list that was sent in.
            List<ReceiveItem> receiptList = logicReceiving.calculateLandedCost(anchorReceiveItem, itemList, landedCostType, currencyFpo);
            EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
            response.addList(KEY_LIST, receiptList);
            return response;
        }
        catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e);
        }
    }

    /**
     * Creates a new set of receipts given a list of items
     *
     * @param event The client event
     *
     * @return EVEvent
     */
    @ClientCalled(methodName = MethodConst.CREATE_RECEIPTS)
    public EVEvent createNewReceipts(EVEvent event) {
        List<ReceiveItem> receiveItemList = event.getList(KEY_LIST, ReceiveItem.class);
        // The response returns the same list objects that were passed to createNewReceipts, so any
        // changes the logic layer makes to those items show up in the reply.
        logicReceiving.createNewReceipts(receiveItemList);
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addList(KEY_LIST, receiveItemList);
        return response;
    }

    /**
     * Voids the selected items.
     *
     * @param event The client event
     *
     * @return EVEvent
     */
    @ClientCalled(methodName = MethodConst.RECEIVING_VOID_ITEMS)
    public EVEvent voidItems(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        try {
            // The list holds receipt item ids, read as Integers under the details key that other
            // calls use for ReceiveItem objects.
            List<Integer> voidList = event.getList(KEY_RECEIPT_ITEM_DETAILS, Integer.class);
            int voidToStatus  = event.getInt(KEY_VOID_STATUS);
            logicReceiving.voidItems(voidList, voidToStatus);

            // A void result of 0 is only set after voidItems returns without throwing. On failure
            // an exception event is returned instead.
            response.add(KEY_VOID_RESULT, 0);
            return response;
        }
        catch (FBException | FbiException |ExceptionMainForce e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e);
        }
    }
}
