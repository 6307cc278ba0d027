package com.peldatec.eve.modules;

import com.peldatec.common.Module;
import com.dortevia.fbdata.misc.OrderHistoryFpo;
import com.dortevia.fbo.OrderHistory;
import com.dortevia.sdk.constants.SystemPropertyConst;

import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

/**
 * This module implements the methods defined in the MethodConst class for module: <b>OrderHistoryModule</b>. <b>Note:</b> Java Doc
 * for {@link Module} for module specific information.
 * <p/>
 * <table border=1>
 * <tr>
 * <td>Full Class Name:</td>
 * <td>com.peldatec.eve.modules.OrderHistoryModule</td>
 * </tr>
 * <tr>
 * <td>Class Name:</td>
 * <td>OrderHistoryModule</td>
 * </tr>
 * <tr>
 * <td>Package Name:</td>
 * <td>com.peldatec.eve.modules</td>
 * </tr>
 * <tr>
 * <td>Application:</td>
 * <td>EVE.jar</td>
 * </tr>
 * </table>
 *
 * @see com.peldatec.common.MethodConst
 * @see com.peldatec.common.Module
 */
@Service
@Controller
public class OrderHistoryModule extends BaseModule {
	/*****************************************************************************************************************************************
	 * VARIABLE DECLARATIONS
	 ****************************************************************************************************************************************/

	// ORDER COMMENTS
	public static final String COMMENT_ORDER_CREATED = "Created";
	public static final String COMMENT_ORDER_REQUEST = "Request";
	public static final String COMMENT_ORDER_UNREQUEST = "Unrequest";
	public static final String COMMENT_ORDER_ISSUE = "Issued";
	public static final String COMMENT_ORDER_UNISSUE = "Unissued";
	public static final String COMMENT_ORDER_VOID = "Voided";
	public static final String COMMENT_ORDER_FULFILLED = "Fulfilled";

	// PICK COMMENTS
	public static final String COMMENT_PICK_CREATED = "Pick ({0}) Created";
	public static final String COMMENT_PICK_DELETED = "Pick ({0}) Deleted";

	// SHIPMENT COMMENTS
	public static final String COMMENT_SHIP_CREATED = "Shipment Created";
	public static final String COMMENT_SHIP_SHIPPED = "Shipment Shipped";

	// RECEIPT COMMENTS
	public static final String COMMENT_RECEIPT_CREATED = "Receipt Created";
	public static final String COMMENT_RECEIPT_RECEIVED = "Receipt Received";
	public static final String COMMENT_RECEIPT_RECONCILED = "Receipt Reconciled";
	public static final String COMMENT_RECEIPT_FULFILLED = "Receipt Fulfilled";

	/*****************************************************************************************************************************************
	 * CONSTRUCTORS
	 ****************************************************************************************************************************************/

	public OrderHistoryModule() {
		setModuleDetails(Module.ORDER_HISTORY);
	}

	/*****************************************************************************************************************************************
	 * UTILITY METHODS
	 ****************************************************************************************************************************************/
	/**
	 * Create and save a new OrderHistory record. This version does not supply the tableID or recordID associated with the creation
	 * of the new record and is called by many other queries that can modify an order.
	 *
	 * @param orderTypeID the ID for the type of order associated with the history record
	 * @param orderID the ID for the order being modified
	 * @param comment a comment about the modification
	 */
	public void createOrderHistory(int orderTypeID, int orderID, String comment) {
		// 0 for both tableID and recordID marks a history row not tied to a specific table or
		// record.
		createOrderHistory(orderTypeID, orderID, comment, 0, 0);
	}

	/**
	 * Create and save a new OrderHistory record
	 *
	 * @param orderTypeID the ID for the type of order associated with the history record
	 * @param orderID the ID for the order being modified
	 * @param comment a comment about the modification
	 * @param tableID the ID for the table associated with the modification
	 * @param recordID the ID for the record associated with the modification
	 */
	public void createOrderHistory(int orderTypeID, int orderID, String comment, int tableID, int recordID) {
		// When the system property turns order history off, nothing is saved and no error is
		// raised, so callers cannot tell whether a row was written.
		if (SystemPropertyConst.ORDER_MANAGER_ORDER_HISTORY_OFF.getBoolean()) {
			return;
		}

		// Create OrderHistory
		OrderHistoryFpo orderHistoryFpo = new OrderHistoryFpo();
		// The timestamp is taken from the server clock when the call is made, not from the order.
		orderHistoryFpo.setDateCreated(Calendar.getInstance().getTime());
		orderHistoryFpo.setComment(comment);
		orderHistoryFpo.setOrderId(orderID);
		orderHistoryFpo.setOrderTypeId(orderTypeID);
		orderHistoryFpo.setRecordId(recordID);
		orderHistoryFpo.setTableId(tableID);
		orderHistoryFpo.setUserId(getUserID());

		getOrderHistoryRepository().save(orderHistoryFpo);
	}

	/**
	 * Sort a list of OrderHistory objects by their ID
	 *
	 * @param orderHistory the list of order history records being sorted
	 * @return the ordered list of order histories
	 */
	public static List<OrderHistory> sortOrderHistory(List<OrderHistory> orderHistory) {
		// Sorts the caller's list in place and returns the same instance, so the argument is
		// changed as well; IDs are compared in ascending order.
		orderHistory.sort(new OrderHistoryComparator());
		return orderHistory;
	}

	private static class OrderHistoryComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			OrderHistory oh1 = (OrderHistory) o1;
			OrderHistory oh2 = (OrderHistory) o2;
			Integer id1 = oh1.getID();
			Integer id2 = oh2.getID();
			// A null ID on either record throws NullPointerException during unboxing when
			// compareTo runs.
			return id1.compareTo(id2);
		}
	}
}
