package com.peldatec.eve.modules.logic.misc;

import com.peldatec.eve.modules.ImplController;
import com.dortevia.fbdata.misc.OrderHistoryFpo;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.annotation.transactional.FbTransactional;

import java.util.Calendar;

import org.springframework.stereotype.Service;

/**
 * Writes Order_History rows. The COMMENT_* strings are the stored comment texts.
 */
@Service
public class LogicOrderHistory extends ImplController {
    public static final String COMMENT_ORDER_CREATED = "Created";
    public static final String COMMENT_ORDER_REQUEST = "Request";
    public static final String COMMENT_ORDER_UNREQUEST = "Unrequest";
    public static final String COMMENT_ORDER_ISSUE = "Issued";
    public static final String COMMENT_ORDER_UNISSUE = "Unissued";
    public static final String COMMENT_ORDER_VOID = "Voided";
    public static final String COMMENT_ORDER_FULFILLED = "Fulfilled";
    /**
     * "{0}" is a placeholder that the caller fills in before passing the comment.
     */
    public static final String COMMENT_PICK_CREATED = "Pick ({0}) Created";
    public static final String COMMENT_PICK_DELETED = "Pick ({0}) Deleted";
    public static final String COMMENT_SHIP_CREATED = "Shipment Created";
    public static final String COMMENT_SHIP_SHIPPED = "Shipment Shipped";

    // Receiving history items
    public static final String COMMENT_RECEIPT_CREATED = "Receipt Created";
    public static final String COMMENT_RECEIPT_RECEIVED = "Receipt Received";
    public static final String COMMENT_RECEIPT_RECONCILED = "Receipt Reconciled";
    public static final String COMMENT_RECEIPT_FULFILLED = "Receipt Fulfilled";

    /**
     * Creates a new record in the Order_History table
     *
     * @param orderTypeId The ID of the OrderType being executed
     * @param orderId     The ID of the order the action was performed on
     * @param comment     The comment to be entered into the record
     */
    @FbTransactional
    public void createOrderHistory(int orderTypeId, int orderId, String comment) {
        // A table id and record id of 0 mean no linked record.
        createOrderHistory(orderTypeId, orderId, comment, 0, 0);
    }

    /**
     * Creates a new record in the Order_History table
     *
     * @param orderTypeId The ID of the OrderType being executed
     * @param orderId     The ID of the order the action was performed on
     * @param tableId     Table ID of record (dependent on orderTypeId)
     * @param recordId    Record ID of record (dependent on orderTypeId)
     * @param comment     The comment to be entered into the record
     */
    @FbTransactional
    public void createOrderHistory(int orderTypeId, int orderId, String comment, int tableId, int recordId) {
        // When the system property is true, nothing is written and no error is raised. Callers get
        // no sign that the write was skipped.
        if (SystemPropertyConst.ORDER_MANAGER_ORDER_HISTORY_OFF.getBoolean()) {
            //  System Setting to NOT write to the Order History Table
            return;
        }

        createOrderHistoryFpo(orderTypeId, orderId, comment, tableId, recordId);
    }

    /**
     * Execute the history operation
     *
     * @param orderTypeId int
     * @param orderId     int
     * @param tableId     int
     * @param recordId    int
     * @param comment     String
     */
    @FbTransactional
    public void createOrderHistoryFpo(int orderTypeId, int orderId, String comment, int tableId, int recordId) {
        OrderHistoryFpo orderHistoryFpo = new OrderHistoryFpo();
        // The timestamp is taken when the row is built, not when the action happened.
        orderHistoryFpo.setDateCreated(Calendar.getInstance().getTime());
        orderHistoryFpo.setComment(comment);
        orderHistoryFpo.setOrderId(orderId);
        orderHistoryFpo.setOrderTypeId(orderTypeId);
        orderHistoryFpo.setRecordId(recordId);
        orderHistoryFpo.setTableId(tableId);
        // The row is attributed to whichever user is current for this controller.
        orderHistoryFpo.setUserId(getUserID());
        getOrderHistoryRepository().save(orderHistoryFpo);
    }
}
