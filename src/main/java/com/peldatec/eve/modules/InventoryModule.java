/*
 * Serves inventory requests from clients. Each method marked ClientCalled reads its inputs from
 * the request EVEvent, hands the work to one of the injected logic or manager beans, and returns
 * either a response built by EVEventUtil.createResponse or an exception event carrying an error
 * code or message. The class holds no state of its own beyond the injected beans, so calls can
 * come in any order. Lookups by location group start from the current user's groups and can be
 * narrowed to one group with limitToLocationGroup. The part-list search runs a second time,
 * treating the part number as a UPC, when the first search finds nothing.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.data.inventory.InvQtys;
import com.peldatec.common.data.inventory.InventoryDetailsData;
import com.peldatec.common.data.inventory.MoveData;
import com.peldatec.common.data.inventory.TagRowData;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.inventory.DuplicateSerialNumberException;
import com.peldatec.common.exceptions.inventory.DuplicateTagNumberException;
import com.peldatec.common.exceptions.inventory.InsufficientInventoryException;
import com.peldatec.common.exceptions.inventory.TagNotFoundException;
import com.peldatec.common.exceptions.location.IncompatibleLocationException;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.logic.InventoryManager;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.eve.modules.logic.inventory.LogicPart;
import com.peldatec.eve.modules.logic.inventory.LogicPartTracking;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.inventory.InventoryQuantities;
import com.dortevia.fbdata.inventory.InventorySearch;
import com.dortevia.fbdata.inventory.ProductSearchImpl;
import com.dortevia.fbdata.part.PartCostFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.impl.inventory.AutoPoData;
import com.dortevia.fbo.inventory.InvQty;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

/**
 * Registered with Spring as both a service and a controller, and its collaborators are injected
 * into the fields below. The no-argument constructor tags the instance with the INVENTORY module
 * details.
 */
@Service
@Controller
public class InventoryModule extends BaseModule{

	/** BEGIN DATE KEY */
	public static final String KEY_BEG_DATE ="Begin Date";
	/** CYCLE DATE KEY */
	public static final String KEY_CYCLE_DATE = "Cycle Date";
	/** END DATE KEY */
	public static final String KEY_END_DATE = "EndDate";
	/** PART TAG ACTION DATE KEY */
	public static final String KEY_ACTION_DATE = "ActionDate";
	/** CUSTOMER ID KEY */
	public static final String KEY_CUSTOMER_ID = "CustomerID";
	/** GET GROUP DETAILS KEY */
	public static final String KEY_GET_GRP_DETAILS = "Get Group Details";
	/** LOCATION ID KEY */
	public static final String KEY_LOCATION_ID = "LocationID";
	/** LOCATION KEY */
	public static final String KEY_LOCATION = "Location";
	/** LOCATION GROUP ID KEY */
	public static final String KEY_LOC_GRP_ID = "LocationGroupID";
	/** LOCATION NAME KEY */
	public static final String KEY_LOCATION_NAME = "LocationName";
	/** MOVE INVENTORY KEY */
	public static final String KEY_MOVE_DATA = "Move Data";
	/** NON SERIAL KEY */
	public static final String KEY_NO_SERIALS = "No Serials";
	/** NOTE KEY */
	public static final String KEY_NOTE = "Note";
	/** DATE KEY */
	public static final String KEY_DATE = "Date";
	/** PART TAG PART KEY */
	public static final String KEY_PART = "Part";
	/** PART TAG PARTS KEY */
	public static final String KEY_PARTS = "Parts";
	/** PART TAG PART DESC KEY */
	public static final String KEY_PART_DESC = "Part Description";
	/** PART TAG PART ID KEY */
	public static final String KEY_PART_ID = "Part ID";
	/** PART TAG PART DATA KEY */
	public static final String KEY_PART_DATA = "Part Data";
	/** PART TAG PART NUM KEY */
	public static final String KEY_PART_NUM = "Part Num";
	/** PART TAG COST KEY */
	public static final String KEY_PARTCOST_VALUE = "Part Cost Value";
	/** PRODUCT ID KEY */
	public static final String KEY_PRODUCT_ID = "Product ID";
	/** QTY ALLOCATED */
	public static final String KEY_QTY_ALLOCATED="QuantityAllocated";
	/** QTY ALLOCATED SO */
	public static final String KEY_QTY_ALLOCATED_SO="QuantityAllocatedSO";
	/** QTY ALLOCATED PO */
	public static final String KEY_QTY_ALLOCATED_PO="QuantityAllocatedPO";
	/** QTY ALLOCATED WO */
	public static final String KEY_QTY_ALLOCATED_WO="QuantityAllocatedWO";
	/** QTY ALLOCATED TO */
	public static final String KEY_QTY_ALLOCATED_TO="QuantityAllocatedTO";
	/** QTY AVAILABLE KEY */
	public static final String KEY_QTY_AVAILABLE= "QuantityAvailable";
	/** QTY COMMITTED */
	public static final String KEY_QTY_COMMITTED= "QuantityCommitted";
	/** QTY LG LIST */
	public static final String KEY_QTY_LG_LIST= "QuantityLGList";
	/** QTY NOT AVAILABLE KEY */
	public static final String KEY_QTY_NOT_AVAIL = "QuantityNotAvailable";
	/** QTY NOT AVAILABLE TO PICK KEY */
	public static final String KEY_QTY_NOT_AVAIL_TO_PICK = "QuantityNotAvailableToPick";
	/** QTY EXTRA AVAILABLE KEY */
	public static final String KEY_QTY_EXTRA_AVAIL ="QuantityExtraAvailable";
	/** QTY WIP KEY */
	public static final String KEY_QTY_WIP = "QuantityWIP";
	/** QTY ON HAND KEY */
	public static final String KEY_QTY_ON_HAND = "QuantityOnHand";
	/** QTY ON ORDER KEY */
	public static final String KEY_QTY_ON_ORDER = "QuantityOnOrder";
	/** QTY ON ORDER PO KEY */
	public static final String KEY_QTY_ON_ORDER_PO = "QuantityOnPurchaseOrder";
	/** QTY ON ORDER SO KEY */
	public static final String KEY_QTY_ON_ORDER_SO = "QuantityOnSalesOrder";
	/** QTY ON ORDER WO KEY */
	public static final String KEY_QTY_ON_ORDER_WO = "QuantityOnWorkOrder";
	/** QTY ON ORDER TO KEY */
	public static final String KEY_QTY_ON_ORDER_TO = "QuantityOnTransferOrder";
	/** QUANTITY KEY */
	public static final String KEY_QUANTITY = "Quantity";
	/** COST KEY */
	public static final String KEY_COST = "Cost";
	/** SERIAL LIST KEY */
	public static final String KEY_SERIAL_LIST = "Serial List";
	/** SERIAL NUMBERS KEY */
	public static final String KEY_SERIAL_NUMS = "Serial Numbers";
	/** TAG KEY */
	public static final String KEY_TAG = "Tag";
	/** TAG DATA KEY */
	public static final String KEY_TAG_DATA = "TagData";
	/** PART TAG TAG ID KEY */
	public static final String KEY_TAG_ID = "TagID";
	/** TAG LIST KEY */
	public static final String KEY_TAG_LIST = "TagList";
	/** PART TAG TAG NUM KEY */
	public static final String KEY_TAG_NUM = "TagNum";
	/** PART TAG DATE CREATED KEY */
	public static final String KEY_TAG_DATE_CREATED = "TagDateCreated";
	/** UOM CONV FROM KEY */
	public static final String KEY_UOM_CONV_FROM = "UOMFrom";
	/** UOM CONV TO KEY */
	public static final String KEY_UOM_CONV_TO = "UOMTo";
	/** UOM ID KEY */
	public static final String KEY_UOM_ID = "UOMID";
	/** SHOW ZEROS KEY */
	public static final String KEY_SHOW_ZEROS = "showZeros";
	/** PART COGS KEY */
	public static final String KEY_PART_COGS_DATA = "partCogsRecord";
	/** PREVIOUS COGS KEY */
	public static final String KEY_PREV_COGS = "previousCogsValue";
	/** CURRENT COGS KEY */
	public static final String KEY_CURRENT_COGS = "currentCogsValue";
	/** QB CLASS ID KEY */
	public static final String KEY_QBCLASSID = "qbClassID";
	/** WORK ORDER ID KEY */
	public static final String KEY_WO_ID = "WOID";
	/** WORK ORDER NUM KEY */
	public static final String KEY_WO_NUM = "WONum";
	/** INVQTYS KEY */
	public static final String KEY_INVQTYS = "invQtys";
	/** SHOW VENDOR PART KEY */
	public static final String KEY_SHOW_VENDOR_PART = "showVendorPart";
	/** MATCH VENDOR KEY */
	public static final String KEY_MATCH_VENDOR = "matchVendor";
	/** UPC KEY */
	public static final String KEY_UPC = "partUPC";	
	/** COST LAYERS KEY */
	public static final String KEY_COST_LAYERS = "costLayers";
	/** AVERAGE COST KEY */
	public static final String KEY_AVG_COST = "avgCost";	
	/** STANDARD COST KEY */
	public static final String KEY_STD_COST = "stdCost";	
	/** TOTAL COST KEY */
	public static final String KEY_TOTAL_COST = "totalCost";	
	/** INVENTORY HAS ACCESS KEY */
	public static final String KEY_HAS_ACCESS = "hasAccess";
	/** TRACKING KEYS */
	public static final String KEY_TRACKING = "tracking";
	/** OLD TRACKING IN REPEAT GROUP KEY */
	public static final String KEY_OLD_TRACKING = "oldTracking";
	
    public static final String KEY_INVENTORY_LOG = "inventoryLog";
	
	/**
	 * Key for the list of per-location or per-part quantities returned by getQtyInfoByLocation and
	 * getInventoryNumbers.
	 */
	public static final String KEY_INVENTORY_QTYS = "InventoryQtys";
	
	/**
	 * Boolean read by cycleByLocation and passed straight to the logic layer along with the cycle
	 * data.
	 */
	public static final String KEY_CREATE_NEW = "createNew";
	/**
	 * The source location arrives as a whole Location object, while the destination under the next
	 * key is only an int id that moveInventory resolves through inventoryManager.
	 */
	public static final String KEY_SOURCE_LOCATION = "sourceLocation";
	public static final String KEY_DESTINATION_LOCATION = "destinationLocation";
	/**
	 * Flag read by getAutoPO and passed through to the auto-PO run.
	 */
	public static final String KEY_PER_LOCATION_GROUP = "perLocationGroup";

	/**
	 * Holds the same string as KEY_QBCLASSID, so both constants name one and the same entry in an
	 * event.
	 */
	public static final String KEY_REPORT_QB_CLASS_ID = "qbClassID";
	/**
	 * Differs from KEY_LOC_GRP_ID only in letter case ("locationGroupID" against
	 * "LocationGroupID"), so the two constants read different entries; getAutoPO uses this one.
	 */
	public static final String KEY_REPORT_LOCATION_GROUP_ID = "locationGroupID";
	
	/** INVENTORY ERROR BASE CODE */
	public static final int ERR_BASE = -16631492;
	/** DUPLICATE SERIAL NUMBER ERROR CODE */
	public static final int ERR_DUP_SERIAL = ERR_BASE + 1;
	/** BAD LOCATION NUMBER ERROR CODE */
	public static final int ERR_BAD_LOCATION = ERR_BASE + 4;
	/** DUPLICATE TAG NUMBER ERROR CODE */
	public static final int ERR_DUP_TAG_NUM = ERR_BASE + 7;
	
	public static final int SERIAL_LIMIT = 500;
	
	/**
	 * The injected collaborators are shared by all request methods. Most work goes through
	 * logicInventory, and logicLocationGroup supplies the user's location groups that scope the
	 * quantity queries and searches.
	 */
	@Autowired
	private LogicLocationGroup logicLocationGroup;
	@Autowired
	private LogicInventory logicInventory;
	@Autowired
	private LogicSysProperties logicSysProperties;
	@Autowired
	private LogicPartTracking logicPartTracking;
	@Autowired
	private LogicPart logicPart;
	@Autowired
	private CostManager costManager;
	@Autowired
	private InventoryManager inventoryManager;
	@Autowired
	private ObjectManager objectManager;

	/**
	 * Sets the module identity once at construction, before Spring injects any field.
	 */
	public InventoryModule(){
		setModuleDetails(Module.INVENTORY);
	}
	
	@ClientCalled(methodName = MethodConst.INVENTORY_USER_HAS_ACCESS)
	public EVEvent userHasAccess(EVEvent event) {
		// The requested group id is checked directly against the user's access, and the boolean
		// result is returned under KEY_HAS_ACCESS.
		int locationGroupId = event.getInt(KEY_LOC_GRP_ID);
		boolean hasAccess = logicInventory.userHasAccess(locationGroupId);
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		response.add(KEY_HAS_ACCESS, hasAccess);
		return response;
	}

	@ClientCalled(methodName = MethodConst.ADD_INVENTORY_TAG)
	public EVEvent addInventoryTag(EVEvent event) {
		EVEvent e = EVEventUtil.createResponse(event, MSG_RESPONSE);
		try{
			Tag tag;
			
			tag = event.getObject(KEY_TAG, Tag.class);

			Quantity qty = (Quantity)event.get(KEY_QUANTITY);

			Money totalCost = event.getMoney(KEY_PARTCOST_VALUE);

			// Stays null when the request has no serial list, and the logic call receives that
			// null as it is.
			ArrayList<SerialBox> serialList = null;

			if(event.contains(KEY_SERIAL_LIST)){
				serialList = (ArrayList<SerialBox>)event.getObject(KEY_SERIAL_LIST);
			}

			// Both unit-of-measure ids are passed through so the logic layer can convert the given
			// quantity between them.
			int cvtFromUom = event.getInt(KEY_UOM_CONV_FROM);
			int cvtToUom = event.getInt(KEY_UOM_CONV_TO);

			// A missing note becomes an empty string rather than null.
			String note = event.contains(KEY_NOTE) ? event.getString(KEY_NOTE) : "";
			Date date = event.getDate(KEY_ACTION_DATE);
			int customerId = event.getInt(KEY_CUSTOMER_ID);
			int classId = event.getInt(KEY_QBCLASSID);
			
			
			// The logic call returns the resulting quantity on hand. The same Tag instance that
			// was passed in is then sent back under KEY_TAG at the next step.
			Quantity qoh = logicInventory.addInventoryTag(tag, qty, totalCost, serialList, cvtFromUom, cvtToUom, note, date, customerId, classId);

			e.add(KEY_QTY_ON_HAND, qoh);
			e.addObject(KEY_TAG, tag);
				
		}
		catch(DuplicateSerialNumberException dsne){
			return EVEventUtil.exceptionEvent(event, ERR_DUP_SERIAL, new String[]{dsne.getMessage()}, dsne);
		}
		catch(IncompatibleLocationException ile){
			return EVEventUtil.exceptionEvent(event, ERR_BAD_LOCATION, ile);
		}
		catch(FBException fb){
			return EVEventUtil.exceptionEvent(event, fb);
		}
		return e;
	}

	@ClientCalled(methodName = MethodConst.GET_INVENTORY_QTY_INFO)
	public EVEvent getQtyInfo(EVEvent event) {
		int partId;

		// Without a part ID, the part is resolved from the cached product
		if(event.contains(KEY_PART_ID))
			partId = event.getInt(KEY_PART_ID);
		else
		{
			int prodID = event.getInt(KEY_PRODUCT_ID);
			ProductSearchImpl product = CacheListType.PRODUCT.getFbData(prodID);
			// An unknown product id ends the request with PRODUCT_NOT_FOUND before any quantity
			// lookup is made.
			if(product == null)
				return EVEventUtil.exceptionEvent(event, new FbiException(FbiMessage.PRODUCT_NOT_FOUND));
			partId = product.getPartID();	
		}
			
		// Group details are requested only when the key is present and also true; a missing key
		// counts as false.
		boolean getGrpDetails = event.contains(KEY_GET_GRP_DETAILS) && event.getBoolean(KEY_GET_GRP_DETAILS);
		Map<String, Object> returnVal = logicInventory.getQtyInfo(partId, logicLocationGroup.getUserLocationGroups(), getGrpDetails);
		
		// A null result from the logic layer produces a plain OK response with no quantity entries
		// at all.
		if(returnVal == null){
			return EVEventUtil.createResponse(event, MSG_RESPONSE);
		}
		else{
			EVEvent e = EVEventUtil.createResponse(event, MSG_RESPONSE);
			try {
				// The map's "booleanflag" entry decides whether the per-location-group list is
				// included.
				if((Boolean)returnVal.get("booleanflag")){
					e.addList(KEY_QTY_LG_LIST, (ArrayList)returnVal.get("QuantityLGList"));
				}
				// The map is read with string literals that equal the values of the matching KEY_
				// constants. For example, "QuantityOnHand" is the value of KEY_QTY_ON_HAND.
				// Changing a constant's value therefore changes the response key but not the
				// lookup into the map.
				e.add(KEY_QTY_ON_HAND, returnVal.get("QuantityOnHand"));
				e.add(KEY_QTY_ALLOCATED, returnVal.get("QuantityAllocated"));
				e.add(KEY_QTY_ALLOCATED_SO, returnVal.get("QuantityAllocatedSO"));
				e.add(KEY_QTY_ALLOCATED_PO, returnVal.get("QuantityAllocatedPO"));
				e.add(KEY_QTY_ALLOCATED_WO, returnVal.get("QuantityAllocatedWO"));
				e.add(KEY_QTY_ALLOCATED_TO, returnVal.get("QuantityAllocatedTO"));
				e.add(KEY_QTY_AVAILABLE, returnVal.get("QuantityAvailable"));
				e.add(KEY_QTY_NOT_AVAIL, returnVal.get("QuantityNotAvailable"));
				e.add(KEY_QTY_NOT_AVAIL_TO_PICK, returnVal.get("QuantityNotAvailableToPick"));
				e.add(KEY_QTY_EXTRA_AVAIL, returnVal.get("QuantityExtraAvailable"));
				e.add(KEY_QTY_WIP, returnVal.get("QuantityWIP"));
				e.add(KEY_QTY_COMMITTED, returnVal.get("QuantityCommitted"));
				e.add(KEY_QTY_ON_ORDER_PO, returnVal.get("QuantityOnPurchaseOrder"));
				e.add(KEY_QTY_ON_ORDER_SO, returnVal.get("QuantityOnSalesOrder"));
				e.add(KEY_QTY_ON_ORDER_WO, returnVal.get("QuantityOnWorkOrder"));
				e.add(KEY_QTY_ON_ORDER_TO, returnVal.get("QuantityOnTransferOrder"));
				e.add(KEY_QTY_ON_ORDER, returnVal.get("QuantityOnOrder"));
			} catch (InvalidTypeException ite) {
				return EVEventUtil.exceptionEvent(event, ite);
			}
			return e;
		}
	}

	@ClientCalled(methodName = MethodConst.GET_INVENTORY_QTY_AVAILABLETOSALE)
	public EVEvent getQtyAvailableToSale(EVEvent event) {
		EVEvent e;
		int partId = event.getInt(KEY_PART_ID);
		int uomId = event.getInt(KEY_UOM_ID);
		Integer[] locGrps;

		Quantity availQty;
		
		// Starts from all of the user's location groups. When the request names a group, the set
		// is cut to that group alone. Example: user groups [3, 5, 8] with LocationGroupID 5 become
		// [5], while 9 becomes an empty array, so no group is queried.
		locGrps = logicLocationGroup.getUserLocationGroups();
		if(event.contains(KEY_LOC_GRP_ID))
			locGrps = limitToLocationGroup(locGrps, event.getInt(KEY_LOC_GRP_ID));
	
		// The available-to-sale quantity is returned in the requested unit of measure under
		// KEY_QTY_AVAILABLE.
		availQty = logicInventory.getQtyAvailableToSale(partId, uomId, locGrps);
		e = EVEventUtil.createResponse(event, MSG_RESPONSE);
		e.add(KEY_QTY_AVAILABLE, availQty);
		return e;
	}
	
	@ClientCalled(methodName = MethodConst.GET_INVENTORY_QTY_AVAILABLETOPICK)
	public EVEvent getQtyAvailableToPick(EVEvent event) {
		EVEvent e;
		int partId = event.getInt(KEY_PART_ID);
		int uomId = event.getInt(KEY_UOM_ID);
		Integer[] locGrps;

		Quantity availQty;
		
		// Scopes groups exactly as getQtyAvailableToSale does; only the logic method differs,
		// giving the quantity available to pick rather than to sell.
		locGrps = logicLocationGroup.getUserLocationGroups();
		if(event.contains(KEY_LOC_GRP_ID))
			locGrps = limitToLocationGroup(locGrps, event.getInt(KEY_LOC_GRP_ID));
	
		// The pick quantity is returned under KEY_QTY_AVAILABLE, the same key the sale variant
		// uses.
		availQty = logicInventory.getQtyAvailableToPick(partId, uomId, locGrps);
		e = EVEventUtil.createResponse(event, MSG_RESPONSE);
		e.add(KEY_QTY_AVAILABLE, availQty);
		return e;
	}

	/**
	 * This method will return the next tag number.
	 * 
	 * @param request the client's request
	 * 
	 * @return a response containing the next tag number
	 */
	@ClientCalled(methodName = MethodConst.GET_NEXT_INVENTORY_TAG_NUM)
	public EVEvent getNextTagNum(EVEvent request) {
		long newTagNum = logicInventory.getNextTagNum();
		EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.add(KEY_TAG_NUM, newTagNum);

		return response;
	}
	
	/**
	 * This method will increment the next value of the given part tracking for the part.
	 * 
	 * @param request the client's request
	 * 
	 * @return an OK response
	 */
	@ClientCalled(methodName = MethodConst.UPDATE_NEXT_VALUE_INVENTORY)
	public EVEvent getUpdateNextValue(EVEvent request){
		
		// The tracking to advance is sent by the client as a PartTracking object and is used
		// together with the part id.
		PartTracking tracking=request.getObject(KEY_TRACKING,PartTracking.class);
		int partId = request.getInt(KEY_PART_ID);
		logicInventory.incrementPartTracking(tracking, partId);
		return EVEventUtil.createResponse(request, MSG_RESPONSE);
	}
	
	@ClientCalled(methodName = MethodConst.GET_INVENTORY_QTY_BY_LOCATION)
	public EVEvent getQtyInfoByLocation(EVEvent event) {		
		List<InvQty> qtyList;
		int partId = event.getInt(KEY_PART_ID);
		
		try{
			// With a location id only that location's quantities are returned; without one, the
			// part's quantities are returned for every location. This method applies no
			// location-group scoping.
			if(event.contains(KEY_LOCATION_ID)){
				int locationId = event.getInt(KEY_LOCATION_ID);
				qtyList = logicInventory.getQtyInfo(partId, locationId);
			}
			else
				qtyList = logicInventory.getQtyInfo(partId);
			EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
			response.addList(KEY_INVENTORY_QTYS, qtyList);
			return response;
		}	
		catch (FbiException fbe){
			return EVEventUtil.exceptionEvent(event, fbe);
		}
	}

	@ClientCalled(methodName = MethodConst.GET_INVENTORY_COSTING_DETAILS)
	public EVEvent getCostingDetails(EVEvent event) {
		int partID;
		if(event.contains(KEY_PART_ID)){
			partID = event.getInt(KEY_PART_ID);
		}else{
			// When no part id is sent, it is taken from the cached product record for the given
			// product id.
			int prodID = event.getInt(KEY_PRODUCT_ID);
			partID = CacheListType.PRODUCT.getFbData(prodID).getPartID();
		}
		Map<String,Object> map = logicInventory.getCostingDetails(partID);

		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

		// The logic map uses the same KEY_ constants as the response, so each value is copied
		// under its own key. The cost layers go out as a table rather than as a key object.
		response.addKeyObject(KEY_PART_NUM, map.get(KEY_PART_NUM));		
		response.addKeyObject(KEY_QTY_ON_HAND, map.get(KEY_QTY_ON_HAND));		
		response.addKeyObject(KEY_AVG_COST, map.get(KEY_AVG_COST));		
		response.addKeyObject(KEY_TOTAL_COST, map.get(KEY_TOTAL_COST));		
		response.addKeyObject(KEY_STD_COST, map.get(KEY_STD_COST));
		
		response.addTable(KEY_COST_LAYERS, (ArrayList)map.get(KEY_COST_LAYERS));

		return response;
	}			

	/**
	 * This method will return a set of information regarding inventory quantities for the
	 * specified part in the user's location groups between the given dates.
	 * @param event - the EVEvent containing the request
	 * @return a response containing the inventory quantities
	 */
	@ClientCalled(methodName = MethodConst.GET_INVENTORY_QTYS)
	public EVEvent getInvQtys(EVEvent event) {
		int partId = event.getInt(KEY_PART_ID);
		
		// A part id of zero or less is rejected with error code 1 before any lookup.
		if(partId <= 0)
			return EVEventUtil.exceptionEvent(event, 1);
		
		Date beg = event.getDate(KEY_BEG_DATE);
		Date end = event.getDate(KEY_END_DATE);
		// Quantities are gathered for the user's location groups within the begin and end dates
		// and returned together as one InvQtys object.
		InvQtys iqs = logicInventory.getInvQtys(partId, logicLocationGroup.getUserLocationGroups(), beg, end);
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		response.addObject(KEY_INVQTYS, iqs);
		
		return response;
	}

	/**
	 * This method retrieves details of an inventory item for the specified part ID 
	 * @param event - EVEvent representing the client's request to this method
	 * @return a response containing the tracking, quantity, tag and part data.
	 */
	@ClientCalled(methodName = MethodConst.GET_INVENTORY_DETAILS)
	public EVEvent getInventoryDetails(EVEvent event) {
		int partId = event.getInt(KEY_PART_ID);
		// A missing tag id becomes 0, which is passed to the logic layer and echoed back under
		// KEY_TAG_ID.
		long tagId = event.contains(KEY_TAG_ID) ? event.getLong(KEY_TAG_ID) : 0;
		InventoryDetailsData inventoryDetails;
		try{
			inventoryDetails = logicInventory.getInventoryDetails(partId, logicLocationGroup.getUserLocationGroups(), tagId);
		}
		catch(FbiException fbe){
			return EVEventUtil.exceptionEvent(event, fbe);
		}
		
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		response.add(KEY_QTY_AVAILABLE, inventoryDetails.getQuantityAvailable());
		response.addObject(KEY_PART_DATA, inventoryDetails.getPartData());
		response.addList(KEY_TAG_LIST, inventoryDetails.getTagList());
		response.add(KEY_TAG_ID, tagId);
		response.addList(KeyConst.PART_TRACKING_LIST, inventoryDetails.getPartTrackingList());
		// The serial list is added only when it is non-empty, so clients must treat a missing
		// KEY_SERIAL_LIST entry as meaning no serials.
		if(!Util.isEmpty(inventoryDetails.getSerialList()))
			response.addList(KEY_SERIAL_LIST, inventoryDetails.getSerialList());
		return response;
	}

	/**
	 * This method sets the costing method.
	 * @param request - EVEVent containing the request
	 * @return EVEVent with the results
	 */
	@ClientCalled(methodName = MethodConst.CHANGE_INVENTORY_COSTING_METHOD)
	public EVEvent changeCostingMethod(EVEvent request) {
		
		String costMethod = request.getObject(KeyConst.COST_METHOD, String.class);
		
		// The costing-method system property is written first, and then the logic layer is told to
		// change the costing method to the same value.
		Map<Object, String> properties = Collections.singletonMap(SystemPropertyConst.ACCOUNTING_COSTING_METHOD.getName(), costMethod);			
		logicSysProperties.setProperties(properties, false, false);	
			
		logicInventory.changeCostingMethod(costMethod);
		return EVEventUtil.createResponse(request, MSG_RESPONSE);
	}
	
	/**
	 * This method returns a list of inventory parts based on the search information
	 * set in the request.
	 * @param request - EVEvent containing the user's request
	 * @return a list of parts with details
	 */
	@ClientCalled(methodName = MethodConst.GET_INVENTORY_PART_LIST)
	public EVEvent getInventoryPartList(EVEvent request) {
		EVEvent response = getInventoryPartListResults(request);
		int rc = response.getInt(KeyConst.RESULT_COUNT);
		// If we have no results, then try searching the part number as a UPC
		if(rc == 0){
			String partNum = request.getString(KEY_PART_NUM);
			// This changes the caller's request event in place. After the retry it holds an empty
			// part number and the old value under KEY_UPC.
			request.add(KEY_PART_NUM, "");
			request.add(KEY_UPC, partNum);
			response = getInventoryPartListResults(request);			
		}
		return response;
	}
	
	/**
	 * Check to see if the tag number is currently used or not
	 * 
	 * @param request the client's request
	 * 
	 * @return Response with code OK if NOT USED
	 */
	@ClientCalled(methodName = MethodConst.CHECK_INVENTORY_TAG_NUM)
	public EVEvent checkTagNum(EVEvent request) {
		
		long tagNum = (request.getLong(KEY_TAG_NUM));
		String[] returnString = logicInventory.isTagNumUsed(tagNum);
		// A non-empty result means the tag number is already in use. Its strings become the
		// message arguments of the ERR_DUP_TAG_NUM error, while an empty array yields an OK
		// response.
		if(returnString.length>0)
			return EVEventUtil.exceptionEvent(request, ERR_DUP_TAG_NUM, returnString);
		else
			return EVEventUtil.createResponse(request, MSG_RESPONSE);
		
	}
	
	@ClientCalled(methodName = MethodConst.GET_INVENTORY_NUMBERS)
	public EVEvent getInventoryNumbers(EVEvent request) {
		@SuppressWarnings("unchecked")
		List<Integer> partIdList = request.getList(KEY_PARTS, Integer.class);
		// A request without a parts list is answered with an error before any location-group
		// lookup.
		if(partIdList == null)
			return EVEventUtil.exceptionEvent(request, new FBException("Unable to find part IDs"));
			
		//Get a list of ids for the user's location groups
		List<Integer> locationGroupList = logicLocationGroup.getUserLocationGroupList();
		
		// Quantities are gathered for every listed part id, limited to the user's location groups,
		// which are fetched here as a List rather than an array.
		List<InventoryQuantities> inventoryQtys = logicInventory.getInventoryNumbers(partIdList, locationGroupList);
		
		EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.addList(KEY_INVENTORY_QTYS, inventoryQtys);
		return response;
	}
	
	@ClientCalled(methodName = MethodConst.GET_INVENTORY_PART_RECORD)
	public EVEvent getPartRecord(EVEvent event) {
		int partId = event.getInt(KEY_PART_ID);
		PartFpo partFpo = logicPart.getPartFpo(partId);
		// The tracking list is fetched even for a missing part but is sent back only when the part
		// exists; a missing part yields error code 1.
		List<PartTracking> selectedTracking = logicPartTracking.getPartTracking(partId, false);
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		if(partFpo != null){
			response.addObject(KEY_PART, partFpo);
			response.addList(KeyConst.PART_TRACKING_LIST, selectedTracking);
		}
		else{
			response = EVEventUtil.exceptionEvent(event, 1);
		}
		return response;
	}

	/**
	 * This method takes in the tracking and the tag.  It will check to see if this tracking is committed.
	 * 
	 * @param event
	 * @return an error response if the tracking is committed, otherwise an OK response
	 */
	@ClientCalled(methodName = MethodConst.CHECK_INVENTORY_SERIAL_COMMITTED)
	public EVEvent checkForCommittedSerialNumber(EVEvent event){
		Tracking tracking = event.getObject(KEY_TRACKING,Tracking.class);
		
		Tag tag = event.getObject(KEY_TAG,Tag.class);
		
		try {
			// The logic layer reports a committed tracking value by throwing FBException, which
			// becomes the error response; returning normally means the value is not committed.
			logicInventory.checkForCommittedNumber(tracking, tag);		
		} catch (FBException fbe) {
			return EVEventUtil.exceptionEvent(event, fbe);
		}
		return EVEventUtil.createResponse(event, MSG_RESPONSE);
	}
	
	@ClientCalled(methodName = MethodConst.MOVE_INVENTORY_TAG)
	public EVEvent moveInventoryTag(EVEvent event){
		MoveData moveData = event.getObject(KEY_MOVE_DATA, MoveData.class);
		
		// The destination is looked up before the move so that its name is available for the
		// duplicate-tag message. It stays null if getLocationOld returned null or threw.
		Location destinationLocation = null;
		try{
			destinationLocation = objectManager.getLocationOld(moveData.getDstLocID());
			logicInventory.moveInventoryTag(moveData);
			return EVEventUtil.createResponse(event, MSG_RESPONSE);
		}
		catch(TagNotFoundException tnfe){
			return EVEventUtil.exceptionEvent(event, 1, tnfe);
		}
		catch(DuplicateTagNumberException dtn){
			// Example: moving into destination tag 1042 at a location named "Main" gives
			// ERR_DUP_TAG_NUM with arguments ["1042", "Main"]. Without a resolved location, only
			// the bare exception is returned.
			if(destinationLocation != null)
				return EVEventUtil.exceptionEvent(event, ERR_DUP_TAG_NUM,new String[]{Long.toString(moveData.getDstTagNum()), destinationLocation.getName()}, dtn);
			else
				return EVEventUtil.exceptionEvent(event, dtn);
		}
		catch(Exception e){
			return EVEventUtil.exceptionEvent(event, e);
		}
	}

	@ClientCalled(methodName = MethodConst.SCRAP_INVENTORY_TAG)
	public EVEvent scrapInventoryTag(EVEvent event) {
		// The literal "TagID" equals the value of KEY_TAG_ID.
		long tagId = event.getLong("TagID");
		String note = event.contains(KEY_NOTE) ? event.getString(KEY_NOTE) : "";
		Quantity qty = (Quantity)event.get(KEY_QUANTITY);
		// Read without a contains check, unlike addInventoryTag, so whatever getObject returns for
		// a missing key is passed to the logic layer.
		ArrayList<SerialBox> specifiedSerials = (ArrayList<SerialBox>)event.getObject(KEY_SERIAL_LIST);
		// The scrap date is read from the Cycle Date key, not from KEY_ACTION_DATE or KEY_DATE.
		Date scrapDate = event.getDate(KEY_CYCLE_DATE);
		int customerId = event.getInt(KEY_CUSTOMER_ID);
		int classID = event.getInt(KEY_QBCLASSID);
		
		try {
			logicInventory.scrapInventoryTag(tagId, note, qty, specifiedSerials, scrapDate, customerId, classID);
			return EVEventUtil.createResponse(event, MSG_RESPONSE);
		} catch (InsufficientInventoryException iie) {
			return EVEventUtil.exceptionEvent(event, iie);
		} catch (FBException | FbiException fb) {
			return EVEventUtil.exceptionEvent(event, fb);
		}
	}
	
	@ClientCalled(methodName = MethodConst.CYCLE_INVENTORY_TAG)
	public EVEvent cycleTag(EVEvent event){
		long tagId = event.getLong(KEY_TAG_ID);
		Date cycleDate = event.getDate(KEY_ACTION_DATE);	
		Quantity qty = (Quantity)event.get(KEY_QUANTITY);
		int customerId = event.getInt(KEY_CUSTOMER_ID);
		int classID= event.getInt(KEY_QBCLASSID);
		Tag tag;

		if(tagId>0){//If tagId has a value of 0 then this is a part that has not been used in this location yet and the Tag object was created in the module already
			tag = objectManager.getTag(tagId);
			// A positive tag id that matches no tag yields TAG_NOT_FOUND formatted with that id.
			if(tag == null){
				return EVEventUtil.exceptionEvent(event, UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, Long.valueOf(tagId)));
			}
		}
		else{
			tag = event.getObject(KEY_TAG, Tag.class);
		}
			
		ArrayList<SerialBox> serialList = null;
		
		// Serials are read only for serialized tags, so a serial list sent for a non-serialized
		// tag is ignored and null is passed on.
		if (tag.isSerialized() && event.contains(KEY_SERIAL_LIST)) {
			serialList = (ArrayList<SerialBox>)event.getObject(KEY_SERIAL_LIST);
		}
		
		String note = "";
		if(event.contains(KEY_NOTE))
			note = event.getString(KEY_NOTE).trim();
		
		// Stays null when no cost is sent, and the logic layer receives that null as the unit
		// cost.
		Money unitCost = null;
		if(event.contains(KEY_PARTCOST_VALUE))
			unitCost = event.getMoney(KEY_PARTCOST_VALUE);
		
		try{
			logicInventory.cycleTag(cycleDate, qty, tag, serialList, note, unitCost, customerId, classID);
			EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
			// The tag is sent back after the cycle, including a tag that was built by the client
			// when the tag id was 0.
			response.addObject(KEY_TAG, tag);
			return response;
		}
		catch(TagNotFoundException tnfe){
			return EVEventUtil.exceptionEvent(event, 1, tnfe);
		}
		catch(DuplicateSerialNumberException e){
			return EVEventUtil.exceptionEvent(event, ERR_DUP_SERIAL,new String[]{e.getMessage()}, e);
		}
		catch(Exception e){
			return EVEventUtil.exceptionEvent(event, e);
		}
	}
	
	@ClientCalled(methodName = MethodConst.MODIFY_INVENTORY_TAG)
	public EVEvent modifyInventoryTag(EVEvent event){
		try{
			TagRowData tagData = event.getObject(KEY_TAG_DATA, TagRowData.class);
			// Only the tag id and tracking are taken from the TagRowData; its other fields are not
			// used here.
			logicInventory.modifyInventoryTag(tagData.getTagId(), tagData.getTracking());
		}	
		catch (FBException | FbiException fb){
			return EVEventUtil.exceptionEvent(event,fb);
		}
		return EVEventUtil.createResponse(event, MSG_RESPONSE);
	}	
	
	@ClientCalled(methodName = MethodConst.MODIFY_INVENTORY_TRACKING)
	public EVEvent modifyTracking(EVEvent event){
		try{
			int partId = event.getInt(KEY_PART_ID);
			int locationId = event.getInt(KEY_LOCATION_ID);
			// Both the old and the new tracking are sent, so the logic layer can find the existing
			// values at the part's location and replace them. The work order id is passed along
			// with them.
			Tracking oldTracking = event.getObject(KEY_OLD_TRACKING,Tracking.class);				
			Tracking tracking = event.getObject(KEY_TRACKING,Tracking.class);
			int woId = event.getInt(KEY_WO_ID);
			logicInventory.modifyTracking(partId, locationId, oldTracking, tracking, woId);
		}	
		catch (FBException | FbiException fb){
			return EVEventUtil.exceptionEvent(event,fb);
		}
		return EVEventUtil.createResponse(event, MSG_RESPONSE);
	}	
	
	@ClientCalled(methodName = MethodConst.IS_INVENTORY_SERIAL_VALID)
	public EVEvent isSerialValid(EVEvent event) {
		@SuppressWarnings("unchecked")
		List<SerialBox> serialList = event.getList(KEY_SERIAL_NUMS, SerialBox.class);
		int partId = event.getInt(KEY_PART_ID);
		
		// The logic layer returns the serials it treats as invalid for the part. They are sent
		// back under the same KEY_SERIAL_NUMS key that the input arrived under.
		List<SerialNum> invalidSerialNums = logicInventory.isSerialValid(serialList,partId);
		
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		response.addList(KEY_SERIAL_NUMS, invalidSerialNums);
		return response;
	}
			
	@ClientCalled(methodName = MethodConst.GET_INVENTORY_AUTO_PO)
	public EVEvent getAutoPO(EVEvent event) {
		boolean showVp = event.getBoolean(KEY_SHOW_VENDOR_PART);
		Integer vId = event.getIntValue(KeyConst.VENDOR_ID.getString());
		// Vendor matching applies only when it is asked for and a vendor id is present. For
		// example, matchVendor true with no vendor id gives false.
		boolean matchVendors = (event.getBoolean(KEY_MATCH_VENDOR)) && (vId != null);
		boolean showAll = event.getBoolean(KEY_SHOW_ZEROS);
		Boolean configurable = event.getBooleanValue(KeyConst.CONFIGURABLE.getString());
		Boolean alwaysManufacture = event.getBooleanValue(KeyConst.ALWAYS_MANUFACTURE.getString());
		Integer qbClassId = event.getIntValue(KEY_QBCLASSID);
		Integer locationGroupId = event.getIntValue(KEY_REPORT_LOCATION_GROUP_ID);
		Date begDate = event.getDate(KEY_BEG_DATE);
		Date endDate = event.getDate(KEY_END_DATE);
		boolean perLocationGroup = event.getBoolean(KEY_PER_LOCATION_GROUP);
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		try{
			// All filters are passed through unchanged. Wrapper-typed values such as vId,
			// qbClassId and locationGroupId reach the logic layer as Integer or Boolean objects
			// rather than primitives.
			List<AutoPoData> autoPoList = logicInventory.runAutoPo(showVp, vId, matchVendors, showAll, configurable, alwaysManufacture, qbClassId, locationGroupId, begDate, endDate, perLocationGroup);
			response.addList(KeyConst.AUTO_PO_DATA, autoPoList);
		}
		catch (FbiException se) {
			if(se.getFbiMessage() == FbiMessage.RESPONSE_INVALID) {//should only happen if the report comes back empty.
				// In this case the response is still OK but carries reportIsEmpty set to true and
				// no AUTO_PO_DATA list.
				response.add("reportIsEmpty", true);
			}
			else {
				return EVEventUtil.exceptionEvent(event, se);
			}
		}    						
		return response;		
	}
	
	/**
	 * This method retrieves the COGS record for the specified part 
	 * @param event - EVEvent representing the client's request to this method
	 * @return a response containing the COGS record, if any
	 */
	@ClientCalled(methodName = MethodConst.GET_INVENTORY_PART_COGS)
	public EVEvent getPartCOGS(EVEvent event) {
		int partId = event.getInt(KEY_PART_ID);
		
		PartCostFpo partCostFpo = logicInventory.getPartCogs(partId);
		
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);		
		response.addObject(KEY_PART_COGS_DATA, partCostFpo);		
		return response;		
	}
	
	@ClientCalled(methodName = MethodConst.SAVE_INVENTORY_PART_COGS)
	public EVEvent savePartCOGS(EVEvent event) {
		PartCostFpo partCostFpo = event.getObject(KEY_PART_COGS_DATA, PartCostFpo.class);		
		// The object returned by the save replaces the one that arrived, and the saved version is
		// what the client receives.
		partCostFpo = logicInventory.savePartCogs(partCostFpo);
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);		
		response.addObject(KEY_PART_COGS_DATA, partCostFpo);		
		return response;		
	}
	
	/*
	 * This method will return total part cost as defined by CostManager.getPartCost method.*/
	@ClientCalled(methodName = MethodConst.GET_INVENTORY_PART_COST)
	public EVEvent getPartCost(EVEvent event) {
		int partId = event.getInt(KEY_PART_ID);
		int uomId = event.getInt(KEY_UOM_ID);
		
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		// The cost is computed for the part in the requested unit of measure and returned under
		// KEY_PARTCOST_VALUE.
		response.add(KEY_PARTCOST_VALUE,costManager.getPartCost(partId, uomId));		
		return response;		
	}
	
	@ClientCalled(methodName = MethodConst.GET_INVENTORY_PART_LOCATION_TAGS)
	public EVEvent getPartLocationTags(EVEvent event) {
		int partId = event.getInt(KEY_PART_ID);
		int locationId = event.getInt(KEY_LOCATION_ID);
		
		// A missing tag id becomes 0 before it is passed to the logic layer.
		long tagId = event.contains(KEY_TAG_ID) ? event.getLong(KEY_TAG_ID) : 0;
		// Serials are included unless the request contains a "No Serials" entry at all; that
		// entry's value is never read.
		boolean hasSerials = !event.contains(KEY_NO_SERIALS);
		
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		try{
			// Element 0 holds the tag list. Element 1, the serial list, is read only when serials
			// were requested.
			Collection<?>[] returnValues = logicInventory.getPartLocationTags(partId, locationId, tagId, hasSerials);
			response.addObject(KEY_TAG_LIST, (ArrayList)returnValues[0]);
			if(hasSerials)
				response.addObject(KEY_SERIAL_LIST, (ArrayList)returnValues[1]);
		}
		catch(FbiException fbe){
			// An FbiException is logged, and the OK response goes back without tag or serial
			// lists.
			FBLogger.error(fbe.getMessage(), fbe);
		}
		return response;		
	}
	
	@ClientCalled(methodName = MethodConst.GET_INVENTORY_PART_ALL_TAGS)
	public EVEvent getPartAllTags(EVEvent event) {
		String partNumber = event.getString(KEY_PART_NUM);
		
		try{
			// Tags are fetched by part number, with null passed as the second argument.
			List<Tag> tagList = objectManager.getTagsByPart(partNumber, null);

			EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
			response.addList(KEY_TAG_LIST, tagList);
			return response;		
		}
		catch(FbiException fbe){
			return EVEventUtil.exceptionEvent(event, fbe);
		}
	}			
	
	@ClientCalled(methodName = MethodConst.GET_INVENTORY_TAG)
	public EVEvent getTag(EVEvent event) {
		Long tagId = event.getLongValue(KEY_TAG_ID);
		Long tagNum = event.getLongValue(KEY_TAG_NUM);
		
		// Either the tag id or the tag number may be sent. Element 0 of the result is the part as
		// PartFpo and element 1 is the Tag, and null means nothing was found.
		Object[] returnVals = logicInventory.getTag(tagId, tagNum);
		if(returnVals == null)
			return EVEventUtil.exceptionEvent(event, UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, tagId));
			
		Tag tag = (Tag)returnVals[1];	
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		response.addObject(KEY_PART, (PartFpo)returnVals[0]);
		// The location name is added separately from the tag's own location, next to the tag
		// object itself.
		response.add(KEY_LOCATION_NAME, tag.getLocation().getName());
		response.addObject(KEY_TAG, tag);
		return response;		
	}
	
	@ClientCalled(methodName = MethodConst.GET_INVENTORY_LOCATION_TAG)
	public EVEvent getLocationTagObject(EVEvent event) {
		Integer locationId = event.getIntValue(KEY_LOCATION_ID);
		Long tagNum = event.getLongValue(KEY_TAG_NUM);
		
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		
		Tag tag = logicInventory.getLocationTagObject(locationId, tagNum);
		if(tag != null){
			response.addObject(KEY_TAG, tag);
			return response;		
		}

		// The not-found message is formatted with the location id rather than the tag number.
		return EVEventUtil.exceptionEvent(event, UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, locationId));
	}
	/*
	 * This method will set the inventory qty of a part in a location/tag to a new value.  
	 */
	@ClientCalled(methodName = MethodConst.INVENTORY_CYCLE_BY_LOCATION)
	public EVEvent cycleByLocation(EVEvent request) {
		int partId = request.getInt(KEY_PART_ID);
		int locationId = request.getInt(KEY_LOCATION_ID);
		Date cycleDate = request.getDate(KEY_CYCLE_DATE);
		Quantity qty = request.getQuantity(KEY_QUANTITY);
		Money cost = request.getMoney(KEY_COST);
		String note = request.getString(KEY_NOTE);
		int customerId = request.getInt(KEY_CUSTOMER_ID);
		int classId = request.getInt(KEY_QBCLASSID);
		String woNum = request.getString(KEY_WO_NUM);
		
		// The tracking values identify, or set, the tracked inventory being counted at the
		// location.
		Tracking tracking = request.getObject(KEY_TRACKING, Tracking.class);	
		
		boolean createNew = request.getBoolean(KEY_CREATE_NEW);
		
		try{
			// The whole cycle is done by the logic layer. A thrown FBException is logged and
			// returned as an exception event.
			logicInventory.cycleByLocation(cycleDate, qty, cost, locationId, partId, tracking, note, customerId, classId, createNew, woNum);
			
			return EVEventUtil.createResponse(request, MSG_RESPONSE);
		}catch(FBException e){
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(request, e);
		}
		
	}
	
	/*
	 * This method will move a quantity of a part from one location to another
	 */
	@ClientCalled(methodName = MethodConst.MOVE_INVENTORY)
	public EVEvent moveInventory(EVEvent request) {
		Location sourceLocation = request.getObject(KEY_SOURCE_LOCATION, Location.class);
		int destLocationId = request.getInt(KEY_DESTINATION_LOCATION);
		Part part = request.getObject(KEY_PART, Part.class);
		Quantity quantity = request.getQuantity(KEY_QUANTITY);
		Tracking tracking = request.getObject(KEY_TRACKING, Tracking.class);
		String note = request.getString(KEY_NOTE);
		int woId = request.getInt(KEY_WO_ID);
		Date dateCreated = request.getObject(KEY_TAG_DATE_CREATED, Date.class);
		
		try {
			// The destination comes from its id through inventoryManager, while the source, part
			// and tracking are used just as they were sent. A failed lookup throws FbiException
			// and takes the same error path as a failed move.
			Location destinationLocation = inventoryManager.getLocation(destLocationId);
			inventoryManager.move(sourceLocation, destinationLocation, part, quantity,
					tracking, note, woId, dateCreated);
			return EVEventUtil.createResponse(request, MSG_RESPONSE);
		} catch(FbiException e){
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(request, e);
		}
	}
	
	/*
	 * This method will allow for scraping part inventory
	 */
	@ClientCalled(methodName = MethodConst.SCRAP_INVENTORY)
	public EVEvent scrapInventory(EVEvent request) {
		Location location = request.getObject(KEY_LOCATION, Location.class);
		Part part = request.getObject(KEY_PART, Part.class);
		Quantity quantity = request.getQuantity(KEY_QUANTITY);
		Tracking tracking = request.getObject(KEY_TRACKING, Tracking.class);
		String note = request.getString(KEY_NOTE);
		int customerId = request.getInt(KEY_CUSTOMER_ID);
		int classId = request.getInt(KEY_QBCLASSID);
		// The scrap date is read from the plain Date key, whereas scrapInventoryTag uses the Cycle
		// Date key.
		Date date = request.getDate(KEY_DATE);
		
		
		try {
			logicInventory.scrapInventory(location, part, quantity,
					tracking, note, customerId, classId, date);
			return EVEventUtil.createResponse(request, MSG_RESPONSE);
		} catch(FBException | FbiException e){
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(request, e);
		}
	}
	
	private EVEvent getInventoryPartListResults(EVEvent event){
		String partNum = event.getString(KEY_PART_NUM);
		// A missing description becomes null; the other text filters are read without a contains
		// check.
		String partDesc = event.contains(KEY_PART_DESC) ? event.getString(KEY_PART_DESC) : null;
		String partUpc = event.getString(KEY_UPC);
		String partAbc = event.getString(KeyConst.PART_ABC);
		int locationId = event.getInt(KEY_LOCATION_ID); 
		int locationGroupId = event.getInt(KEY_LOC_GRP_ID);
		// startRecord and recordCount select the page of rows, while RESULT_COUNT in the response
		// holds the count reported by the search.
		int startRecord = event.getInt(KeyConst.START_INDEX);
		int recordCount = event.getInt(KeyConst.RECORD_COUNT);
		@SuppressWarnings("unchecked")
		List<CustomField> customFields = (ArrayList<CustomField>)event.getObject(KeyConst.CUSTOM_FIELDS);
		@SuppressWarnings("unchecked")
		List<TrackingItem> trackingItemList = (ArrayList<TrackingItem>)event.getObject(KEY_TRACKING);
		boolean showZeroQuantities = event.getBoolean(KeyConst.SHOW_ZERO_QUANTITIES);
		
		// Three-state filter: SHOW_ACTIVE true gives true, otherwise SHOW_INACTIVE true gives
		// false, and otherwise the value stays null, meaning no active filter. When both flags are
		// true, active wins.
		Boolean activeFlag = null;
		if(event.contains(KeyConst.SHOW_ACTIVE) && event.getBoolean(KeyConst.SHOW_ACTIVE))
			activeFlag = true;
		else if(event.contains(KeyConst.SHOW_INACTIVE) && event.getBoolean(KeyConst.SHOW_INACTIVE))
			activeFlag = false;
		
		
		Integer[] locationGroupIds = logicLocationGroup.getUserLocationGroups();
		
		// Only a positive group id narrows the search, so an id of 0 or a missing key searches all
		// of the user's groups. This differs from the quantity methods, which narrow whenever the
		// key is present.
		if(locationGroupId > 0)
			locationGroupIds = limitToLocationGroup(locationGroupIds, locationGroupId);	
		
		SearchResultsTransformer<InventorySearch> results = logicInventory.getInventoryBySearchParameters(partNum, partDesc, partUpc, partAbc, locationId, locationGroupIds, showZeroQuantities, activeFlag, trackingItemList, customFields, startRecord, recordCount);
		
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		// getInventoryPartList reads this count to decide whether to retry the search as a UPC
		// lookup.
		response.add(KeyConst.RESULT_COUNT, results.getCount());
		response.addList(KeyConst.SEARCH_RESULTS, results.getResultList());
		return response;
	}
	
	/**
	 * Returns a one-element array holding the requested id only if it is among the user's groups.
	 * Otherwise it returns an empty array, never null, so an unlisted group matches nothing. Null
	 * entries and a null input array are skipped. Example: [2, 4, 7] with 4 gives [4], and with 5
	 * gives [].
	 */
	private static Integer[] limitToLocationGroup(Integer[] userLocationGroups, int locationGroupId){
		if(userLocationGroups != null){
			for(Integer id : userLocationGroups){
				if(id != null && id.intValue() == locationGroupId)
					return new Integer[]{id};
			}
		}
		return new Integer[0];
	}
}
