/*
 * Serves the client-called sales order requests. Each handler reads keys from the incoming
 * EVEvent, hands the work to LogicSalesOrder, LogicQuickList, LogicOrders, LogicMemo or
 * CompanyModule, and wraps the outcome in a response built from the same request. Several handlers
 * catch FBException or FbiException, log it, and return an exception event. issueOrders and
 * hasSomethingBeenPosted throw ExceptionMainFree instead. Saving and issuing share one private
 * update path that differs only in its issue flag. Initialization fills the cash register server
 * cache once, and only when it is empty; getListRegister serves its list from
 * CacheListType.CASH_REGISTER.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.extra.LogicOrders;
import com.peldatec.eve.modules.logic.sales.LogicQuickList;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.brains.sales.PricingManager;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbdata.sales.QuickListItemFpo;
import com.dortevia.fbdata.sales.RegisterFpo;
import com.dortevia.fbdata.sales.SOSearch;
import com.dortevia.fbdata.sales.SOSearchParams;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbo.rma.RMA;
import com.dortevia.fbo.rma.RMAItemLink;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.so.PaidStatusConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.DefaultListItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class SOModule extends BaseModule {

	/**
	 * These strings are the keys read from requests and written into responses, so the client and
	 * this module must use identical text.
	 */
	public static final String KEY_SO_ID         = "soID";
	public static final String KEY_SO_NUM        = "num";
	public static final String KEY_SO_STATUS     = "status";
	public static final String KEY_SO_TYPE       = "sotype";
	public static final String KEY_SO_ITEM_TYPE  = "soItemType";

	public static final String KEY_PART_ID       = "partID";
	public static final String KEY_CUSTOMER_NAME = "customerName";
	public static final String KEY_CUSTOMER_PO   = "customerPO";

	/**
	 * Date-range bounds for getSOList. The fulfillment pair maps to first-ship dates and the
	 * fulfilled pair maps to completed dates.
	 */
	public static final String KEY_ISSUED_FROM          = "issuedFrom";
	public static final String KEY_ISSUED_TO            = "issuedTo";
	public static final String KEY_CREATED_FROM         = "createdFrom";
	public static final String KEY_CREATED_TO           = "createdTo";
	public static final String KEY_MODIFIED_FROM        = "modifiedFrom";
	public static final String KEY_MODIFIED_TO          = "modifiedTo";
	public static final String KEY_FULFILLMENT_FROM     = "fulfillmentFrom";
	public static final String KEY_FULFILLMENT_TO       = "fulfillmentTo";
	public static final String KEY_FULFILLED_FROM       = "fulfilledFrom";
	public static final String KEY_FULFILLED_TO         = "fulfilledTo";

	public static final String KEY_PRODUCT_NUM    = "productNum";
	public static final String KEY_POSTSTATUS     = "postStatus";
	public static final String KEY_PRODUCT_DESC   = "productDesc";
	public static final String KEY_PRODUCT_DETAIL = "productDetail";

	public static final String KEY_REGISTER = "register";
	/**
	 * updatePOSTransactions uses this one key both to read the incoming transactions and to return
	 * the saved ones.
	 */
	public static final String KEY_POSTRANSACTION = "postransacations";
	public static final String KEY_QL_NAMELIST = "qlNameList";
	public static final String KEY_QL_ALLLISTITEMS = "qlAllListItems";
	public static final String KEY_QL_DELETEITEMS  = "qlDeleteItems";

	public static final String KEY_QTY          = "qty";
	public static final String KEY_COGS         = "cogs";
	public static final String KEY_SALESMAN     = "salesman";
	public static final String KEY_CREATE_ANYWAY = "createAnywayFlag";
	public static final String KEY_LOCATION_GROUP = "locationGroup";

	public static final String KEY_BILLTO = "billToName";
	public static final String KEY_SHIPTO = "shipToName";

	public static final String KEY_PICK_BY_ORDER_ONLY = "pickByOrderOnly";
	public static final String KEY_TRACK_NUMBERS = "trackNumbers";

	/**
	 * Keys containing spaces are read by so2po (option), getSOList (limit user) and isDuplicateNum
	 * (order number), and written by getOrdersNeededOn.
	 */
	public static final String KEY_SO_TO_PO_OPTION = "SO TO PO Option";

	public static final String KEY_LIMIT_USER = "Limit User";
	public static final String KEY_ORDER_NUM = "Order Num";

	public static final String KEY_ORDERS_NEEDED_ON = "Orders Needed On";

	/**
	 * The yes and no flags go straight into SOSearchParams in getSOList.
	 */
	public static final String KEY_PRINT_YES = "printYes";
	public static final String KEY_PRINT_NO = "printNo";
	public static final String KEY_PRINT_STATUS = "printStatus";

	public static final String KEY_EMAIL_YES = "emailYes";
	public static final String KEY_EMAIL_NO = "emailNo";
	public static final String KEY_EMAIL_STATUS = "emailStatus";

	public static final String WARNING_MO =
			"If the Quantity / UOM is changed and the Manufacture Order has been issued,\n" +
			"then the Work Order quantity will NOT be updated.";

	public static final String ERROR_DUPLICATE_RATE = "The selected tax rate cannot be the same as the order's tax rate.";

	/**
	 * closeShort matches FBException messages of the form "Error Code: " plus one of these
	 * numbers. For example, the message "Error Code: 51" becomes an exception event carrying just
	 * 51.
	 */
	public static final int E_CLOSESHORT_SOITEM_PICKING   = 50;
	public static final int E_CLOSESHORT_SOITEM_PICKED    = 51;
	public static final int E_CLOSESHORT_SOITEM_BUILDING  = 53;

	/**
	 * Field-injected collaborators. logicSalesOrder backs almost every handler; the others serve
	 * memos, quick lists, needed-on orders and the default company.
	 */
	@Autowired
	private CompanyModule companyModule;
	@Autowired
	private LogicMemo logicMemo;
	@Autowired
	private LogicOrders logicOrders;
	@Autowired
	private LogicQuickList logicQuickList;
	@Autowired
	private LogicSalesOrder logicSalesOrder;

	/**
	 * Runs before Spring injects the fields, so it may set only the module identity and the SO
	 * record table id. It must not use any collaborator.
	 */
	public SOModule() {
		this.setModuleDetails(Module.SO);
		this.setTableId(RecordTypeConst.SO.getId());
	}

	/**
	 * Lets a subclass or same-package code replace the sales order logic that every handler
	 * delegates to.
	 */
	protected void setLogicSalesOrder(LogicSalesOrder logicSalesOrder) {
		this.logicSalesOrder = logicSalesOrder;
	}

	/**
	 * The base initialization runs first, then the register cache fill.
	 */
	@Override
	public void onInit() {
		super.onInit();
		setupRegisterCache();
	}

	/**
	 * The order number, status, start index and record count go into the SOSearchParams
	 * constructor; every other filter is set one by one from its key. RESULT_COUNT carries
	 * getFullCount(), which can exceed the rows placed in SEARCH_RESULTS when a page is requested.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	@ClientCalled(methodName = MethodConst.GET_SO_LIST)
	public EVEvent getSOList (EVEvent ev) {
		SOSearchParams params = new SOSearchParams(ev.getString(KEY_SO_NUM), ev.getStringForce(KEY_SO_STATUS), ev.getInt(KeyConst.START_INDEX), ev.getInt(KeyConst.RECORD_COUNT));

		params.setCustomerPONum(ev.getString(KEY_CUSTOMER_PO));
		params.setVendorPONum(ev.getString(KeyConst.VENDOR_PO));
		params.setCustomerName(ev.getString(KEY_CUSTOMER_NAME));
		params.setAccountNumber(ev.getString(KeyConst.ACCOUNT_NUMBER));

		params.setBillTo(ev.getString(KEY_BILLTO));
		params.setShipTo(ev.getString(KEY_SHIPTO));

		params.setProductNum(ev.getString(KEY_PRODUCT_NUM));
		params.setProductDesc(ev.getString(KEY_PRODUCT_DESC));
		params.setProductDetails(ev.getString(KEY_PRODUCT_DETAIL));
		params.setCustomerPartNum(ev.getString(KeyConst.CUSTOMER_PART));

		params.setSalesman(ev.getStringForce(KEY_SALESMAN));
		params.setCarrierId(ev.getInt(KeyConst.CARRIER));
		params.setStartMoney(ev.getMoney(KeyConst.SO_START_MONEY));
		params.setEndMoney(ev.getMoney(KeyConst.SO_END_MONEY));

		// Paid status is set only when the key is present. An absent key leaves the params default
		// instead of mapping a missing int through PaidStatusConst.
		if (ev.contains(KeyConst.PAID)) params.setPaidStatus(PaidStatusConst.getConst(ev.getInt(KeyConst.PAID)));

		// A null location group stays null; any other value is passed as its toString() text.
		Object locationIds = ev.get(KeyConst.LOCATION_GROUP_ID);
		if (locationIds == null) params.setLocGrp(null);
		else params.setLocGrp(locationIds.toString());

		params.setType(ev.getStringForce(KEY_SO_TYPE));
		params.setLimitToUser(ev.getBoolean(KEY_LIMIT_USER));

		params.setDateIssuedFrom(ev.getDate(KEY_ISSUED_FROM));
		params.setDateIssuedTo(ev.getDate(KEY_ISSUED_TO));
		params.setDateCreatedFrom(ev.getDate(KEY_CREATED_FROM));
		params.setDateCreatedTo(ev.getDate(KEY_CREATED_TO));
		params.setDateLastModifiedFrom(ev.getDate(KEY_MODIFIED_FROM));
		params.setDateLastModifiedTo(ev.getDate(KEY_MODIFIED_TO));
		params.setDateFirstShipFrom(ev.getDate(KEY_FULFILLMENT_FROM));
		params.setDateFirstShipTo(ev.getDate(KEY_FULFILLMENT_TO));
		params.setDateCompletedFrom(ev.getDate(KEY_FULFILLED_FROM));
		params.setDateCompletedTo(ev.getDate(KEY_FULFILLED_TO));

		params.setPrintYes(ev.getBoolean(KEY_PRINT_YES));
		params.setPrintNo(ev.getBoolean(KEY_PRINT_NO));
		params.setEmailYes(ev.getBoolean(KEY_EMAIL_YES));
		params.setEmailNo(ev.getBoolean(KEY_EMAIL_NO));

		// A raw cast: a custom-fields value that is not an ArrayList throws ClassCastException
		// here.
		params.setCustomFields((ArrayList)ev.getObject(KeyConst.CUSTOM_FIELDS));

		final SearchResults<SOSearch> data = logicSalesOrder.getSoList(params);

		EVEvent ret = EVEventUtil.createResponse(ev, MSG_RESPONSE);
		ret.add(KeyConst.RESULT_COUNT, data.getFullCount());
		ret.addList(KeyConst.SEARCH_RESULTS, data.getList());

		return ret;
	}

	/**
	 * Answers as a command message and takes the whole register list from
	 * CacheListType.CASH_REGISTER rather than from the logic layer.
	 */
	@ClientCalled(methodName = MethodConst.LIST_REGISTER)
	public EVEvent getListRegister(EVEvent ev)
	{
		final EVEvent ret = EVEventUtil.createResponse(ev, MSG_COMMAND);
		ret.addZip("FBD_WholeList", CacheListType.CASH_REGISTER.getList());
		return ret;
	}

	/**
	 * An order id takes precedence over an order number. A number is resolved to an id through
	 * getSoFpo. An unknown number, or neither key, raises SO_NOT_FOUND, which the catch below
	 * turns into an exception event. The response carries both the SO and its SalesOrderFpo.
	 */
	@ClientCalled(methodName = MethodConst.GET_SO_DETAILS)
	public EVEvent getSODetails(EVEvent ev) {
		try {

			int soId;
			if (ev.contains(KEY_SO_ID)) {
				soId = ev.getInt(KEY_SO_ID);
			} else if (ev.contains(KEY_SO_NUM)) {
				String soNum = ev.getString(KEY_SO_NUM);
				SalesOrderFpo soFpo = logicSalesOrder.getSoFpo(soNum);
				if (soFpo == null) {
					throw new FbiException(FbiMessage.SO_NOT_FOUND);
				}
				soId = soFpo.getId();
			} else {
				throw new FbiException(FbiMessage.SO_NOT_FOUND);
			}

			SO salesOrder = logicSalesOrder.getSoDetails(soId);
			EVEvent ret = EVEventUtil.createResponse(ev, MSG_RESPONSE);
			ret.addObject(KeyConst.SO_NEW, salesOrder);
			ret.addObject(KeyConst.SO_RECORD, salesOrder.getSoFpo());

			return ret;

		} catch (FbiException e) {
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(ev, e);
		}
	}

	/**
	 * Resolves the sales order item linked to the RMA item link sent by the client and returns it
	 * under SO_ITEM.
	 */
	@ClientCalled(methodName = MethodConst.GET_LINKED_RMA_ITEM)
	public EVEvent getLinkedRmaItem(EVEvent request) {

		final RMAItemLink rmaItemLink = request.getObject(KeyConst.RMA_ITEM_LINK, RMAItemLink.class);

		final SalesOrderItemFpo salesOrderItemFpo = logicSalesOrder.getRmaItem(rmaItemLink);

		final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.addObject(KeyConst.SO_ITEM, salesOrderItemFpo);

		return response;
	}

	/**
	 * The logic layer returns a map, but only its MEMO_LIST entry is copied into the response.
	 */
	@SuppressWarnings("rawtypes")
	@ClientCalled(methodName = MethodConst.GET_SO_DETAIL_ITEMS)
	public EVEvent getSODetailItems(EVEvent ev) {

		int soId = ev.getInt(KEY_SO_ID);

		Map<Object, ArrayList> data = logicSalesOrder.getSoDetailItems(soId);

		EVEvent ret = EVEventUtil.createResponse(ev, MSG_RESPONSE);
		ret.addList(KeyConst.MEMO_LIST, data.get(KeyConst.MEMO_LIST));

		return ret;
	}

	/**
	 * The product id arrives under the plain key "ID". Each value is pulled from the detail map by
	 * a fixed key and cast, so an entry of the wrong type throws ClassCastException.
	 */
	@ClientCalled(methodName = MethodConst.GET_SO_ITEM_DETAILS)
	public EVEvent getSOItemDetails(EVEvent ev) {

		int productId = ev.getInt("ID");
		int customerId = ev.getInt(KeyConst.CUSTOMER_ID);

		final Map<Object, Object> details = logicSalesOrder.getSoItemDetails(productId, customerId);

		final EVEvent response = EVEventUtil.createResponse(ev, MSG_RESPONSE);
		response.addObject("pricing manager", (PricingManager)details.get("pricing manager"));
		response.addObject("Product", (ProductFpo)details.get("Product"));
		response.addObject(KeyConst.PART, (PartFpo)details.get(KeyConst.PART));

		response.add("QuantityOnHand", (Quantity)details.get("QuantityOnHand"));
		response.add("QuantityAvailable", (Quantity)details.get("QuantityAvailable"));
		return response;
	}

	/**
	 * Item ids of 0 or below are rejected before any lookup. Track numbers are added only when the
	 * list is non-empty, so a response without KEY_TRACK_NUMBERS means there are none.
	 */
	@ClientCalled(methodName = MethodConst.GET_SO_ITEM_SHIP_TRACK)
	public EVEvent getSOItemShipTrack(EVEvent request) {

		final int soItemId = request.getInt(KeyConst.SO_ITEM_ID);

		if (soItemId < 1) {
			return EVEventUtil.exceptionEvent(request, "Unknown SO Item ID");
		}

		final ArrayList<String[]> trackNums = logicSalesOrder.getSoItemShipTrack(soItemId);

		final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		if (!Util.isEmpty(trackNums)) {
			response.addObject(KEY_TRACK_NUMBERS, trackNums);
		}
		return response;
	}

	/**
	 * Attaches this module to the SO before the logic layer saves it together with the optional
	 * "rma" object. The response returns the SO that setSoDetails gives back, not the one that was
	 * sent.
	 */
	@ClientCalled(methodName = MethodConst.SET_SO_DETAILS)
	public EVEvent setSODetails(EVEvent request) {

		SO so = request.getObject(KeyConst.SO_RECORD, SO.class);
		so.setEveModule(this);
		final RMA rma = request.getObject("rma", RMA.class);

		so = logicSalesOrder.setSoDetails(so, rma);

		final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.addObject(KeyConst.SO_RECORD, so);

		return response;
	}

	/**
	 * Looks up a register name by id and returns it under the same register key the id came in on.
	 */
	@ClientCalled(methodName = MethodConst.GET_REGISTER_NAME)
	public EVEvent getRegisterName(EVEvent request) {

		int register = request.getInt(KEY_REGISTER);

		final String registerName = logicSalesOrder.getRegisterName(register);

		final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.add(KEY_REGISTER, registerName);

		return response;
	}

	/**
	 * Checks whether the customer PO number sent under KEY_ORDER_NUM is unique for the given order
	 * id. A duplicate yields an exception event with code 11 and the number as its only parameter;
	 * a unique number yields an empty response.
	 */
	@ClientCalled(methodName = MethodConst.IS_DUPLICATE_SO_NUM)
	public EVEvent isDuplicateNum(EVEvent request) {

		int id = request.getInt(KEY_SO_ID);
		String customerPoNum = request.getString(KEY_ORDER_NUM);

		boolean isUnique = logicSalesOrder.isCustomerPoNumUnique(id, customerPoNum);
		if (!isUnique) {
			return EVEventUtil.exceptionEvent(request, 11, new String[] { customerPoNum });
		}
		return EVEventUtil.createResponse(request, MSG_RESPONSE);
	}

	/**
	 * Saves without issuing.
	 */
	@ClientCalled(methodName = MethodConst.SAVE_SO)
	public EVEvent updateSO(EVEvent ev) {
		return updateSO(ev, false);
	}

	/**
	 * Saves and issues the order in one step.
	 */
	@ClientCalled(methodName = MethodConst.ISSUE_SO)
	public EVEvent updateIssueSO(EVEvent ev) {
		return updateSO(ev, true);
	}

	/**
	 * Loads each order by id and issues it with updateSo(so, true, false). Failures are only
	 * collected, so for ids 5, 6 and 7 where 6 fails, orders 5 and 7 stay issued and the message
	 * names only the number of 6. A failure in getSoDetails is outside the try and ends the loop.
	 */
	@ClientCalled(methodName = MethodConst.ISSUE_SOS)
	public EVEvent issueOrders(EVEvent ev) {

		final StringBuilder errorMsg = new StringBuilder();
		for (Integer orderId : ev.getList(KeyConst.ORDER_IDS, Integer.class)) {
			SO so = logicSalesOrder.getSoDetails(orderId);
			try {
				logicSalesOrder.updateSo(so, true, false);
			} catch (FBException e) {
				// collect every failed order so all of them are reported together
				errorMsg.append("Error issuing SO number: ")
					.append(so.getSoFpo().getNum()).append(".\n");
				FBLogger.error(e.getMessage(), e);
			}
		}

		// throw this to the client
		if(!Util.isEmpty(errorMsg)) {
			// Unlike most handlers, this one throws to the client instead of returning an
			// exception event.
			throw new ExceptionMainFree(CodeObjectConst.SALES_ORDER, CodeErrorConst.FREE_MESSAGE, new Object[] {errorMsg.toString() });
		} else {
			return EVEventUtil.createResponse(ev, MSG_RESPONSE);
		}
	}

	/**
	 * Passes every id to the logic layer in a single call and returns an empty response.
	 */
	@ClientCalled(methodName = MethodConst.EXPIRE_SOS)
	public EVEvent expireOrders(EVEvent ev) {

		// Multiple orders
		final List<Integer> orderIdList = ev.getList(KeyConst.ORDER_IDS, Integer.class);
		logicSalesOrder.expireSalesOrders(orderIdList);

		return EVEventUtil.createResponse(ev, MSG_RESPONSE);
	}

	/**
	 * On success the close-short SO is returned under SO_NEW. FBException is mapped by its exact
	 * message text to one of the three close-short codes; any other message falls to the default
	 * branch and passes the whole exception back.
	 */
	@ClientCalled(methodName = MethodConst.CLOSE_SHORT_SO)
	public EVEvent closeShort(EVEvent ev) {

	    try {

	        final SO so = (SO) ev.getObject(KeyConst.SO_NEW);
	        final List<Integer> soItemIdList = ev.getList(KeyConst.SO_ITEM_LIST, Integer.class);

	        final SO closeShort = logicSalesOrder.closeShortSo(so, soItemIdList);

	        final EVEvent response = EVEventUtil.createResponse(ev, MSG_RESPONSE);
	        response.addObject(KeyConst.SO_NEW, closeShort);

	        return response;
	    } catch(FBException errCode) {
	    	EVEvent response;

	       // "Error Code: " plus a constant int folds to a compile-time string such as "Error
	       // Code: 50", which is why these values can serve as string case labels.
	       switch(errCode.getMessage()) {
		        case "Error Code: " + E_CLOSESHORT_SOITEM_PICKING :
		            FBLogger.error(errCode.getMessage(), errCode);
		            response = EVEventUtil.exceptionEvent(ev, E_CLOSESHORT_SOITEM_PICKING);
		            break;

		        case "Error Code: " + E_CLOSESHORT_SOITEM_PICKED :
		            FBLogger.error(errCode.getMessage(), errCode);
		            response = EVEventUtil.exceptionEvent(ev, E_CLOSESHORT_SOITEM_PICKED);
		            break;

		        case "Error Code: " + E_CLOSESHORT_SOITEM_BUILDING :
		            FBLogger.error(errCode.getMessage(), errCode);
		            response = EVEventUtil.exceptionEvent(ev, E_CLOSESHORT_SOITEM_BUILDING);
		            break;
		         default:
		        	 FBLogger.error(errCode.getMessage(), errCode);
					 response = EVEventUtil.exceptionEvent(ev, errCode);
		             break;
	       }

	        return response;
	    }
	}

	/**
	 * Cancels the SO sent under SO_NEW and returns the cancelled SO. A logic failure is logged and
	 * returned as an exception event.
	 */
	@ClientCalled(methodName = MethodConst.CANCEL_SO)
	public EVEvent cancelSo(EVEvent ev) {
		SO so = (SO)ev.getObject(KeyConst.SO_NEW);

		SO cancelSo;
		try {
			cancelSo = logicSalesOrder.cancelSo(so);
		} catch (FBException e) {
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(ev, e);
		}

		EVEvent ret = EVEventUtil.createResponse(ev, MSG_RESPONSE);
		ret.addObject(KeyConst.SO_NEW, cancelSo);
		return ret;
	}

	/**
	 * Works the same way as cancelSo, but calls voidSo and returns the voided SO.
	 */
	@ClientCalled(methodName = MethodConst.VOID_SO)
	public EVEvent voidSO(EVEvent ev) {

		SO so = (SO)ev.getObject(KeyConst.SO_NEW);

		SO voidSo;
		try {
			voidSo = logicSalesOrder.voidSo(so);
		} catch (FBException e) {
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(ev, e);
		}

		EVEvent ret = EVEventUtil.createResponse(ev, MSG_RESPONSE);
		ret.addObject(KeyConst.SO_NEW, voidSo);
		return ret;
	}

	/**
	 * On success only an empty response is sent, since the order no longer exists to return.
	 */
	@ClientCalled(methodName = MethodConst.DELETE_SO)
	public EVEvent deleteSO(EVEvent ev) {

		SO so = (SO)ev.getObject(KeyConst.SO_NEW);

		try {
			logicSalesOrder.deleteSo(so);
		} catch (FBException e) {
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(ev, e);
		}

		return EVEventUtil.createResponse(ev, MSG_RESPONSE);
	}

	/**
	 * The only initial data sent is the default company, which companyModule adds to the response.
	 */
	@ClientCalled(methodName = MethodConst.GET_SO_INIT_DATA)
	public EVEvent getInitData(EVEvent ev)
	{
		EVEvent ret = EVEventUtil.createResponse(ev, MSG_RESPONSE);
		companyModule.addDefaultCompany(ret);
		return ret;
	}

	/**
	 * Saves the register list item and answers as a command message carrying the resulting
	 * RegisterFpo.
	 */
	@ClientCalled(methodName = MethodConst.UPDATE_REGISTER)
	public EVEvent updateRegister(EVEvent ev) {

		final DefaultListItem register = (DefaultListItem) ev.getObject(KEY_REGISTER);

		final RegisterFpo registerFpo = logicSalesOrder.updateRegister(register);

		final EVEvent response = EVEventUtil.createResponse(ev, MSG_COMMAND);
		response.addObject(KeyConst.REGISTER, registerFpo);
		return response;
	}

	/**
	 * Deletes the register by id and answers as an empty command message.
	 */
	@ClientCalled(methodName = MethodConst.DELETE_REGISTER)
	public EVEvent deleteRegister(EVEvent ev) {

		final int registerId = ev.getInt(KEY_REGISTER);

		logicSalesOrder.deleteRegister(registerId);

		return EVEventUtil.createResponse(ev, MSG_COMMAND);
	}

	/**
	 * When no transactions are sent, the response is empty and nothing is saved. Otherwise the
	 * saved list returned by the logic layer is sent back under the same key.
	 */
	@ClientCalled(methodName = MethodConst.SAVE_PAYMENTS)
	public EVEvent updatePOSTransactions(EVEvent ev) {

		final EVEvent ret = EVEventUtil.createResponse(ev, MSG_RESPONSE);

		if (ev.contains(KEY_POSTRANSACTION)) {
			final List<PosTransactionFpo> posTransactions = ev.getList(KEY_POSTRANSACTION, PosTransactionFpo.class);
			ret.addList(KEY_POSTRANSACTION, logicSalesOrder.updatePosTransactions(posTransactions));
		}

		return ret;
	}

	/**
	 * Saves the SOSearch sent under KeyConst.SO and sends nothing back except the acknowledgement.
	 */
	@ClientCalled(methodName = MethodConst.SAVE_SO_SEARCH)
	public EVEvent saveSoSearch(EVEvent request) {

		final SOSearch soSearch = request.getObject(KeyConst.SO, SOSearch.class);

		// Save the SoSearch Object
		logicSalesOrder.saveSoSearch(soSearch);

		return EVEventUtil.createResponse(request, MSG_RESPONSE);

	}

	/**
	 * Creates a quick list for the customer under the given name and returns the new list id.
	 */
	@ClientCalled(methodName = MethodConst.QL_CREATE)
	public EVEvent createQuickList(EVEvent ev) {

		Integer  quickListId = logicQuickList.createQuickList(ev.getInt(KeyConst.CUSTOMER_ID), ev.getString(KeyConst.QL_NAME));

		EVEvent ret = EVEventUtil.createResponse(ev, MSG_RESPONSE);
		ret.add(KeyConst.QL_LIST_ID, quickListId);
		return ret;
	}

	/**
	 * Returns the names of the customer's available quick lists under KEY_QL_NAMELIST.
	 */
	@ClientCalled(methodName = MethodConst.QL_AVAILABLE)
	public EVEvent getAvailableQuickLists(EVEvent ev) {

		int customerId = ev.getInt(KeyConst.CUSTOMER_ID);

		EVEvent ret = EVEventUtil.createResponse(ev, MSG_RESPONSE);
		ret.addList(KEY_QL_NAMELIST, logicQuickList.getAvailableQuickLists(customerId));
		return ret;
	}

	/**
	 * A missing order id is rejected with INVALID_STATE before any lookup. Otherwise the posted
	 * flag is returned as a boolean under KEY_POSTSTATUS.
	 */
	@ClientCalled(methodName = MethodConst.SO_HAS_SOMETHING_BEEN_POSTED)
	public EVEvent hasSomethingBeenPosted(EVEvent ev) {

		if (!ev.contains(KEY_SO_ID))
			throw new ExceptionMainFree(CodeObjectConst.SALES_ORDER,
					CodeErrorConst.INVALID_STATE, new Object[0]);

		int soId = ev.getInt(KEY_SO_ID);

		boolean posted = logicSalesOrder.isSoPosted(soId);

		EVEvent ret = EVEventUtil.createResponse(ev, MSG_RESPONSE);
		ret.add(KEY_POSTSTATUS, posted);
		return ret;
	}

	/**
	 * Deletes the whole quick list by its id.
	 */
	@ClientCalled(methodName = MethodConst.QL_DELETE)
	public EVEvent deleteQuickList(EVEvent ev) {

		int listId = ev.getInt(KeyConst.QL_LIST_ID);

		logicQuickList.deleteQuickList(listId);

		return EVEventUtil.createResponse(ev, MSG_RESPONSE);
	}

	/**
	 * Adds the sent items to an existing quick list identified by its id.
	 */
	@ClientCalled(methodName = MethodConst.QL_APPEND)
	public EVEvent appendQuickList(EVEvent ev) {

		int listId = ev.getInt(KeyConst.QL_LIST_ID);
		List<QuickListItemFpo> qlItemList = ev.getList(KeyConst.QL_ITEMS, QuickListItemFpo.class);

		logicQuickList.appendQuickList(listId, qlItemList);

		return EVEventUtil.createResponse(ev, MSG_RESPONSE);
	}

	/**
	 * Returns every quick list of the customer, items included, as one object.
	 */
	@ClientCalled(methodName = MethodConst.QL_LOAD_ALL)
	public EVEvent loadAllQuickLists(EVEvent ev) {

		int customerId = ev.getInt(KeyConst.CUSTOMER_ID);

		EVEvent ret = EVEventUtil.createResponse(ev, MSG_RESPONSE);
		ret.addObject(KEY_QL_ALLLISTITEMS, logicQuickList.loadAllQuickLists(customerId));
		return ret;
	}

	/**
	 * Deletes quick list items by their ids, independent of which list holds them.
	 */
	@ClientCalled(methodName = MethodConst.QL_DELETE_ITEMS)
	public EVEvent deleteQuickListItems(EVEvent ev) {

		List<Integer> qlItemIdList = ev.getList(KEY_QL_DELETEITEMS, Integer.class);

		logicQuickList.deleteQuickListItems(qlItemIdList);

		return EVEventUtil.createResponse(ev, MSG_RESPONSE);
	}

	/**
	 * After a successful unissue the order is reloaded with the static loadSO, so the response
	 * reflects the stored state. A failure returns an exception event and skips the reload.
	 */
	@ClientCalled(methodName = MethodConst.UNISSUE_SO)
	public EVEvent unissueSO(EVEvent request) {

		int soId = request.getInt(KEY_SO_ID);

		try {
			logicSalesOrder.unissueSo(soId);
		} catch (FBException e) {
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(request, e);
		}

		final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		SO so = LogicSalesOrder.loadSO(soId, this); // Make it easy. we just want to reload.
		response.addObject(KeyConst.SO_NEW, so);

		return response;
	}

	/**
	 * Returns the new PO number under the order number key. The create-anyway flag and the option
	 * number are passed through unchanged.
	 */
	@ClientCalled(methodName = MethodConst.SO_TO_PO)
	public EVEvent so2po(EVEvent request) {
		int soId = request.getInt(KEY_SO_ID);
		boolean createAnyway = request.getBoolean(KEY_CREATE_ANYWAY);
		int soToPoOption = request.getInt(KEY_SO_TO_PO_OPTION);

		try {
			final String poNum = logicSalesOrder.so2po(soId, createAnyway, soToPoOption);

			final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
			response.add(KEY_SO_NUM, poNum);

			return response;
		} catch (FBException e) {
			// Code 14 is passed back with its params and without logging
			if (e.getCode() == 14) {
				return EVEventUtil.exceptionEvent(request, e.getCode(), e.getParams());
			} else {
				FBLogger.error(e.getMessage(), e);
				return EVEventUtil.exceptionEvent(request, e);
			}
		}
	}

	/**
	 * On failure this handler builds its own MSG_EXCEPTION response carrying only the message
	 * text, instead of using exceptionEvent. On success it copies nine fixed entries from the map
	 * into the response.
	 */
	@ClientCalled(methodName = MethodConst.GET_DROP_SHIP_DETAILS)
	public EVEvent getDropShipDetails(EVEvent ev) {

		int soItemId = ev.getInt(KeyConst.SO_ITEM_ID);

		final Map<String, Serializable> data;
		try {
			data = logicSalesOrder.getDropShipDetails(soItemId);
		} catch (FBException e) {
			EVEvent error = EVEventUtil.createResponse(ev, MSG_EXCEPTION);
			error.add(KeyConst.MESSAGE, e.getMessage());
			FBLogger.error(e.getMessage(), e);
			return error;
		}

		EVEvent ret = EVEventUtil.createResponse(ev, MSG_RESPONSE);
		ret.addKeyObject(KEY_SO_STATUS, data.get(KEY_SO_STATUS));
		ret.addKeyObject("po ID", data.get("po ID"));
		ret.addKeyObject(KEY_SO_NUM, data.get(KEY_SO_NUM));
		ret.addKeyObject("dateIssued", data.get("dateIssued"));
		ret.addKeyObject("dateScheduled", data.get("dateScheduled"));
		ret.addKeyObject("poItemNote", data.get("poItemNote"));
		ret.addKeyObject("dateCompleted", data.get("dateCompleted"));
		ret.addKeyObject("vendorName", data.get("vendorName"));
		ret.addKeyObject("remitAddress", data.get("remitAddress"));

		return ret;
	}

	/**
	 * Passes the order id and the item type value to cloneSo and returns the new order's number.
	 */
	@ClientCalled(methodName = MethodConst.CLONE_SO)
	public EVEvent clone(EVEvent request) {

		final int soId = request.getInt(KEY_SO_ID);
		final int soItemTypeId = request.getInt(KEY_SO_ITEM_TYPE);

		final String newSoNum = logicSalesOrder.cloneSo(soId, soItemTypeId);

		final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.add(KEY_SO_NUM, newSoNum);

		return response;
	}

	/**
	 * The requested number type comes from KeyConst.TYPE, and the next number is returned under
	 * ORDER_NUM.
	 */
	@ClientCalled(methodName = MethodConst.GET_NEXT_SO_NUMBER)
	public EVEvent getNextNumber(EVEvent ev) {

		final String property = ev.getString(KeyConst.TYPE);
		String poNumber = logicSalesOrder.getNextNumber(property);

		EVEvent ret = EVEventUtil.createResponse(ev, MSG_RESPONSE);
		ret.add(KeyConst.ORDER_NUM, poNumber);
		return ret;
	}

	/**
	 * Lists the orders that need the given part, using the orders logic rather than the sales
	 * order logic.
	 */
	@ClientCalled(methodName = MethodConst.GET_SOS_NEEDED_ON)
	public EVEvent getOrdersNeededOn(EVEvent ev) {

		final EVEvent ret = EVEventUtil.createResponse(ev, MSG_RESPONSE);

		Integer partID = ev.getInt(KeyConst.PART_ID);

		ret.addList(KEY_ORDERS_NEEDED_ON, logicOrders.getOrdersNeededOn(partID));

		return ret;
	}

	/**
	 * Shared by save and issue. Memo additions and deletions arrive as arrays and are passed with
	 * the SO. After the update the memo list is reloaded for the saved order's id. On failure, the
	 * numeric FBException code is added under "errorCode" next to the exception.
	 */
	private EVEvent updateSO(EVEvent ev, boolean issue) {

		SO so = (SO)ev.getObject(KeyConst.SO_NEW);
		boolean pickByOrderOnly = ev.getBoolean(KEY_PICK_BY_ORDER_ONLY);

		final MemoFpo[] memos = (MemoFpo[]) ev.getObject(KeyConst.MEMOS);
		final MemoFpo[] deletes = (MemoFpo[]) ev.getObject(KeyConst.MEMOS_DELETE);

		try {
			SO updatedSo = logicSalesOrder.updateSo(so, issue, pickByOrderOnly, memos, deletes);
			EVEvent ret = EVEventUtil.createResponse(ev, MSG_RESPONSE);
			ret.addList(KeyConst.MEMO_LIST, logicMemo.getMemoList(RecordTypeConst.SO, updatedSo.getSoFpo().getId()));
			ret.addObject(KeyConst.SO_NEW, updatedSo);
			return ret;
		} catch (FBException e) {
			FBLogger.error(e.getMessage(), e);
			EVEvent ret = EVEventUtil.exceptionEvent(ev, e);
			ret.add("errorCode", e.getCode());
			return ret;
		}
	}

	/**
	 * Synchronized on this module, so two concurrent calls cannot both fill the cache. A non-empty
	 * cache returns early. Registers are put into the map returned by ServerCache, keyed by id,
	 * filling the cache in place; a register with a repeated id replaces the earlier one.
	 */
	private synchronized void setupRegisterCache() {

		final Map<Integer, RegisterFpo> serverCache = ServerCache.getServerCache(CacheListType.CASH_REGISTER);
		if (!Util.isEmpty(serverCache)) return;

		List<RegisterFpo> registerList = logicSalesOrder.getRegisterList();
		for (RegisterFpo registerFpo : registerList) {
			serverCache.put(registerFpo.getId(), registerFpo);
		}
	}

}
