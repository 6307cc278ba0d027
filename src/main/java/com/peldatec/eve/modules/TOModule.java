package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.inventory.LogicTransferOrder;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.warehouse.TOSearch;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.orders.TransferOrder;
import com.dortevia.fbo.orders.TransferOrderItem;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.to.TOTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

/**
 * This module handles {@link TransferOrder} requests. It extends
 * {@link BaseModule} so it can be registered and found when events are
 * received. The constructor sets the {@link Module} this module belongs to.
 * Methods marked with the {@link ClientCalled} annotation take an EVEvent as
 * the parameter and return an EVEvent; the annotation holds the name the
 * method is called with through EVEvent.
 */

@Service
@Controller
public class TOModule extends BaseModule {
	/**
	 * Keys under which transfer order values travel in an EVEvent. The client and this module must
	 * use the same strings, so renaming one breaks the exchange without any compile error.
	 */
	public static final String KEY_TO = "TO";
	public static final String KEY_TO_ID = "TOID";
	public static final String KEY_TO_NUM = "TONumber";
	public static final String KEY_TO_STATUS = "TOStatus";
	public static final String KEY_TO_TYPE = "TOType";
	public static final String KEY_TO_USER = "TOUser";
	public static final String KEY_TO_FROM_LG = "TOFromLocationGroup";
	public static final String KEY_TO_TO_LG = "TOToLocationGroup";
	public static final String KEY_TO_DATE_ISSUED = "TOIssued";
	/**
	 * The _S and _E keys bound each date filter in the search list. A missing date reaches the
	 * logic layer as whatever event.getDate returns for an absent key.
	 */
	public static final String KEY_TO_DATE_ISSUED_S = "TOStartIssued";
	public static final String KEY_TO_DATE_ISSUED_E = "TOEndIssued";
	public static final String KEY_TO_DATE_SCHEDULED = "TOFulfillment";
	public static final String KEY_TO_DATE_SCHEDULED_S = "TOStartFulfillment";
	public static final String KEY_TO_DATE_SCHEDULED_E = "TOEndFulfillment";
	public static final String KEY_TO_DATE_RECEIVED = "TOReceived";
	public static final String KEY_TO_DATE_RECEIVED_S = "TOStartReceived";
	public static final String KEY_TO_DATE_RECEIVED_E = "TOEndReceived";

	/**
	 * These keys belong to populateTO only. KEY_TO_LOCATION is read for putaway, and the replenish
	 * keys are read for every other TO type.
	 */
	public static final String KEY_TO_LOCATION = "TOLocation";
	public static final String KEY_REPLENISH_SHOW_ZEROS = "showZeroROPs";
	public static final String KEY_REPLENISH_SHOW_MANUFACTURE = "showAlwaysManufacture";
	public static final String KEY_REPLENISH_SHOW_CONFIGURABLE = "showConfigurable";
	public static final String KEY_REPLENISH_DATE_START = "dateStart";
	public static final String KEY_REPLENISH_DATE_END = "dateEnd";

	public static final String KEY_TO_ITEMS = "TOItems";
	public static final String KEY_TO_ITEM_ID = "TOItemID";
	public static final String KEY_TO_ITEM_PART_NUM = "TOItemPartNum";
	public static final String KEY_TO_ITEM_PART_DES = "TOItemPartDescription";

	/**
	 * TRANSIT_LG_FROM and TRANSIT_LG_TO are int codes with matching display strings in
	 * TRANSIT_LG_FROM_STR and TRANSIT_LG_TO_STR. Keep each pair in step.
	 */
	public static final int TRANSIT_LG_FROM = 1;
	public static final int TRANSIT_LG_TO = 2;
	public static final String TRANSIT_LG_FROM_STR = "From";
	public static final String TRANSIT_LG_TO_STR = "To";
	public static final String TRANSIT_LOCATION_NAME = "Transit";
	public static final String TRANSIT_LOCATION_DESCRIPTION = "This Location is used for storing Inventory that has been shipped by a Transfer Order. "
			+ "It holds the inventory between Shipping from one Location and receiving into the new Location.";
	@Autowired
	private LogicTransferOrder logicTransferOrder;
	@Autowired
	private ObjectManager objectManager;

	/**
	 * The constructor sets up some basic settings that every Module needs to
	 * have. First set the ModuleDetails that this module is related to and
	 * second set the Table Id. The Table Id is set with a particular
	 * RecordTypeConst by calling the method getId().
	 */
	public TOModule() {
		setModuleDetails(Module.TRANSFER_ORDER);
		// The table id comes from RecordTypeConst.XO and not from a constant named for transfer
		// orders. Keep it unless the record type the module is tied to changes.
		setTableId(RecordTypeConst.XO.getId());
	}

	/**
	 * Closes a transfer order short and returns the reloaded order, so the client sees the state
	 * left by closeShortTo.
	 */
	@ClientCalled(methodName = MethodConst.CLOSE_SHORT_TO)
	public EVEvent closeShortTO(EVEvent event) {
		try {
			int toId = event.getInt(KEY_TO_ID);
			// An id of zero or below is rejected before any logic call. An absent TOID therefore
			// fails here rather than in the logic layer.
			if (toId <= 0) {
				throw new FbiException(FbiMessage.TO_SAVE_ERROR, UtilFbiMessage.formatMessage(FbiMessage.TO_SAVE_ERROR));
			}
			logicTransferOrder.closeShortTo(toId);
			// 102 is the success status used by every handler in this module. Error paths return
			// 201 or an exception event instead.
			EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
			// The order is read back after closing, so the response reflects what was stored and
			// not the request.
			response.addObject(KEY_TO, this.objectManager.getTransferOrder(toId));
			return response;
		} catch (FBException | FbiException e) {
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(event, e);
		}
	}

	/**
	 * This method is used for deleting Transfer Orders. The parameter that has
	 * to be passed is a Transfer Order Id as an integer.
	 * 
	 * @param event
	 *            A EVEvent
	 * @return A response EVEvent
	 */
	@ClientCalled(methodName = MethodConst.DELETE_TO)
	public EVEvent deleteTO(EVEvent event) {
		try {
			// There is no id check here, so a zero or negative id goes straight to deleteTo. Only
			// FBException is caught, and any other exception leaves the handler.
			this.logicTransferOrder.deleteTo(event.getInt(KEY_TO_ID));
			return EVEventUtil.createResponse(event, MSG_RESPONSE);
		} catch (FBException e) {
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(event, e);
		}
	}

	/**
	 * This method is used for acquiring a Transfer Orders search list. The
	 * parameters that have to be passed are a start as an integer, a record
	 * count as an integer, a TO number as a String,
	 * TO status as a String, a TO type as a String, a TO user as a String,
	 * a TO from location group as a String, a TO to location group as a String,
	 * start and end dates as Dates, a contained part number and part description
	 * as Strings, custom fields and an order by.
	 */
	@ClientCalled(methodName = MethodConst.TO_GET_SEARCH_LIST)
	public EVEvent getTOSearchList(EVEvent event) {
		// Every filter is read from the event and passed on unchanged. The logic layer alone
		// decides how empty strings or absent dates narrow the search.
		int start = event.getInt(KeyConst.START_INDEX);
		int count = event.getInt(KeyConst.RECORD_COUNT);
		String toNum = event.getStringForce(KEY_TO_NUM);
		String toStatus = event.getStringForce(KEY_TO_STATUS);
		String toType = event.getStringForce(KEY_TO_TYPE);
		String toUser = event.getStringForce(KEY_TO_USER);
		String toFromLocationGroup = event.getStringForce(KEY_TO_FROM_LG);
		String toToLocationGroup = event.getStringForce(KEY_TO_TO_LG);
		Date dateIssuedStart = event.getDate(KEY_TO_DATE_ISSUED_S);
		Date dateIssuedEnd = event.getDate(KEY_TO_DATE_ISSUED_E);
		Date dateScheduledStart = event.getDate(KEY_TO_DATE_SCHEDULED_S);
		Date dateScheduledEnd = event.getDate(KEY_TO_DATE_SCHEDULED_E);
		Date dateReceivedStart = event.getDate(KEY_TO_DATE_RECEIVED_S);
		Date dateReceivedEnd = event.getDate(KEY_TO_DATE_RECEIVED_E);
		String containPartNum = event.getStringForce(KEY_TO_ITEM_PART_NUM);
		String containPartDesc = event.getStringForce(KEY_TO_ITEM_PART_DES);
		List<CustomField> customFields = event.getList(KeyConst.CUSTOM_FIELDS, CustomField.class);
		String sortBy = event.getString(KeyConst.ORDER_BY);
		// The logic call takes toType before toStatus, which is the reverse of the order in which
		// they are read above. Keep that argument order when editing.
		SearchResults<TOSearch> searchResults = this.logicTransferOrder.getTOSearchList(start, count, toNum, toType,
				toStatus, toUser, toFromLocationGroup, toToLocationGroup, dateIssuedStart, dateIssuedEnd,
				dateScheduledStart, dateScheduledEnd, dateReceivedStart, dateReceivedEnd, containPartNum,
				containPartDesc, customFields, sortBy);
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		// RESULT_COUNT carries the full match count from getFullCount, and SEARCH_RESULTS carries
		// only the page chosen by start and count. The client needs both for paging.
		response.add(KeyConst.RESULT_COUNT, searchResults.getFullCount());
		response.addList(KeyConst.SEARCH_RESULTS, searchResults.getList());
		return response;
	}

	/**
	 * This method is used for populating Transfer Orders with parts.
	 * The parameter that has to be passed is a TO type as an integer.
	 */
	@ClientCalled(methodName = MethodConst.POPULATE_TO)
	public EVEvent populateTO(EVEvent event) {
		// The success response is built up front and only returned if no FbiException is thrown.
		// On error a separate 201 response is sent instead.
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		int toType = event.getInt(KEY_TO_TYPE);
		try {
			// Only the putaway type uses a single location. Every other type id falls to the
			// replenish branch, which works on the destination location group.
			if (toType == TOTypeConst.PUTAWAY.getId()) {
				int locationId = event.getInt(KEY_TO_LOCATION);
				ArrayList<TransferOrderItem> items = this.logicTransferOrder.populateToForPutaway(locationId);
				response.addObject(KEY_TO_ITEMS, items);
			} else {
				int locationGroupId = event.getInt(KEY_TO_TO_LG);
				boolean showZeroRops = event.getBoolean(KEY_REPLENISH_SHOW_ZEROS);
				boolean showAlwaysManufacture = event.getBoolean(KEY_REPLENISH_SHOW_MANUFACTURE);
				boolean showConfigurable = event.getBoolean(KEY_REPLENISH_SHOW_CONFIGURABLE);
				Date dateStart = event.getDate(KEY_REPLENISH_DATE_START);
				Date dateEnd = event.getDate(KEY_REPLENISH_DATE_END);
				ArrayList<TransferOrderItem> items = this.logicTransferOrder.populateToForReplenish(locationGroupId,
						showZeroRops, showAlwaysManufacture, showConfigurable, dateStart, dateEnd);
				response.addObject(KEY_TO_ITEMS, items);
			}
			return response;
		} catch (FbiException e) {
			// This path reports FbiException with its status code as errorCode. Any other
			// exception thrown by the logic calls leaves the handler uncaught.
			EVEvent error = EVEventUtil.createResponse(event, MSG_EXCEPTION);
			error.add("errorCode", e.getStatusCode());
			error.add(KeyConst.MESSAGE, e.getMessage());
			FBLogger.error(e.getMessage(), e);
			return error;
		}
	}

	/**
	 * This method is used for saving Transfer Orders. The parameter that has
	 * to be passed is the Transfer Order to save.
	 * 
	 * @param event
	 *            A EVEvent
	 * @return A response EVEvent holding the saved Transfer Order
	 */
	@ClientCalled(methodName = MethodConst.SAVE_TO)
	public EVEvent saveTO(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		try {
			// The cast assumes the client sent a TransferOrder under KEY_TO. Null is rejected just
			// below, but a different type would throw ClassCastException.
			TransferOrder to = (TransferOrder) event.getObject(KEY_TO);
			if (to == null) {
				throw new FBException("No Transfer Order passed to Server");
			}
			// The number must be unique apart from the order's own id, so re-saving an existing
			// order keeps its number. ExceptionMainFree is not caught below, so a duplicate number
			// leaves this handler as that exception.
			if (!logicTransferOrder.isValidToNum(to.getTransferOrderNum(), to.getID())) {
				throw new ExceptionMainFree(CodeObjectConst.TRANSFER_ORDER, CodeErrorConst.DUPLICATE_NUM,
						new Object[] { to.getTransferOrderNum() });
			}
			// Zero or below from saveTo means nothing was stored. That is reported with the same
			// message used by the other handlers.
			int toId = this.logicTransferOrder.saveTo(to);
			if (toId <= 0) {
				throw new FbiException(FbiMessage.TO_SAVE_ERROR, UtilFbiMessage.formatMessage(FbiMessage.TO_SAVE_ERROR));
			}
			// The saved order is reloaded by the new id, so the client gets the stored state with
			// any values the server assigned.
			response.addObject(KEY_TO, this.objectManager.getTransferOrder(toId));
			return response;
		} catch (FbiException e) {
			EVEvent error = EVEventUtil.createResponse(event, MSG_EXCEPTION);
			error.add("errorCode", e.getStatusCode());
			error.add(KeyConst.MESSAGE, e.getMessage());
			FBLogger.error(e.getMessage(), e);
			return error;
		} catch (FBException e) {
			EVEvent error = EVEventUtil.createResponse(event, MSG_EXCEPTION);
			error.add(KeyConst.MESSAGE, e.getMessage());
			FBLogger.error(e.getMessage(), e);
			return error;
		}
	}

	/**
	 * This method is used for unissuing Transfer Orders. The parameter that has
	 * to be passed is a Transfer Order Id as an integer.
	 * 
	 * @param event
	 *            A EVEvent
	 * @return A response EVEvent
	 */
	@ClientCalled(methodName = MethodConst.UNISSUE_TO)
	public EVEvent unissueTO(EVEvent event) {
		int toId = event.getInt(KEY_TO_ID);
		try {
			// This message comes from getMessage, not from formatMessage as in closeShortTO and
			// saveTO. Callers may see different text for the same error.
			if (toId <= 0) {
				throw new FbiException(FbiMessage.TO_SAVE_ERROR, FbiMessage.TO_SAVE_ERROR.getMessage());
			}
			this.logicTransferOrder.unissueTo(toId);
			EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
			response.addObject(KEY_TO, this.objectManager.getTransferOrder(toId));
			return response;
		} catch (FBException | FbiException e) {
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(event, e);
		}
	}

	/**
	 * This method is used for voiding Transfer Orders. The parameter that has
	 * to be passed is a Transfer Order Id as an integer.
	 * 
	 * @param event
	 *            A EVEvent
	 * @return A response EVEvent
	 */
	@ClientCalled(methodName = MethodConst.VOID_TO)
	public EVEvent voidTO(EVEvent event) {
		int toId = event.getInt(KEY_TO_ID);
		try {
			if (toId <= 0) {
				throw new FbiException(FbiMessage.TO_SAVE_ERROR, FbiMessage.TO_SAVE_ERROR.getMessage());
			}
			// Like unissue, voiding reloads the order afterward so the response shows the voided
			// status.
			this.logicTransferOrder.voidTo(toId);
			EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
			response.addObject(KEY_TO, this.objectManager.getTransferOrder(toId));
			return response;
		} catch (FBException | FbiException e) {
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(event, e);
		}
	}

	/**
	 * This method is using the events information to retrieve a Transfer Order
	 * from the data source.
	 * 
	 * 
	 * @param event
	 *            A EVEvent
	 * @return A response EVEvent
	 */
	@ClientCalled(methodName = MethodConst.GET_TO)
	public EVEvent getTO(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		try {
			TransferOrder to = null;
			// The TO number takes precedence over the id when both are present. If neither is
			// present, an FBException is sent back as a 201 response.
			if (event.contains(KEY_TO_NUM)) {
				String toNum = event.getString(KEY_TO_NUM);
				to = this.objectManager.getTransferOrder(toNum);
			} else if (event.contains(KEY_TO_ID)) {
				int toId = event.getInt(KEY_TO_ID);
				to = this.objectManager.getTransferOrder(toId);
			} else {
				throw new FBException("Not enough information to obtain Transfer Order.");
			}
			response.addObject(KEY_TO, to);
			return response;
		} catch (FbiException sapiE) {
			EVEvent error = EVEventUtil.createResponse(event, MSG_EXCEPTION);
			error.add("errorCode", sapiE.getStatusCode());
			error.add(KeyConst.MESSAGE, sapiE.getMessage());
			FBLogger.error(sapiE.getMessage(), sapiE);
			return error;
		} catch (FBException e) {
			EVEvent error = EVEventUtil.createResponse(event, MSG_EXCEPTION);
			error.add(KeyConst.MESSAGE, e.getMessage());
			FBLogger.error(e.getMessage(), e);
			return error;
		}
	}
}
