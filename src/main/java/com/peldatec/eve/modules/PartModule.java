/*
 * Serves part and product requests from the client and keeps a server-side part list cache. Each
 * client-called method unpacks an EVEvent request, hands the values to LogicPart or another
 * collaborator, and packs the result into a response or exception event. The PART cache is filled
 * by setupCache at init and read by getListParts. listPartsBigRefresh rebuilds it, and
 * listPartsUpdate replaces single entries in it. Import and export work is passed to Import and
 * Export objects built around this module, together with the user's location groups.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.data.locationgroup.LGListItem;
import com.peldatec.common.data.partreorder.PartReorder;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.inventory.DuplicateSerialNumberException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.logic.inventory.LogicPart;
import com.peldatec.eve.modules.logic.inventory.LogicPartTracking;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.transformers.part.PartWithUomTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.impl.inventory.AutoAbcData;
import com.dortevia.fbo.impl.inventory.AutoRopData;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.importexport.Export;
import com.dortevia.importexport.Import;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

/**
 * The PartModule handles creation, manipulation and deletion of parts and
 * products.
 */
@Service
@Controller
public class PartModule extends BaseModule {

	// Services
	@Autowired
	private CostManager costManager;

	// Logic
	@Autowired
	private LogicLocationGroup logicLocationGroup;
	/**
	 * Does most of the request work, and also supplies the part, UOM and vendor-part data that
	 * setupCache and listPartsUpdate load into the cache.
	 */
	@Autowired
	private LogicPart logicPart;
	/**
	 * Used only by getPartTracking, and only when a positive part id was resolved; the other
	 * tracking reads and writes go through logicPart.
	 */
	@Autowired
	private LogicPartTracking logicPartTracking;

	/**
	 * Marks the instance as the part module and binds it to the part record type's table id, so
	 * both are set before init or any request.
	 */
	public PartModule() {
		super();
		setModuleDetails(Module.PART);
		setTableId(RecordTypeConst.PART.getId());
	}

	@Override
	public void onInit() {
		// Base initialisation runs before the cache is filled, so setupCache runs on a fully
		// initialised module and LIST_PARTS calls after startup find data.
		super.onInit();
		setupCache();
	}

	@ClientCalled(methodName = MethodConst.CHECK_PART_EXISTS)
	public EVEvent partExists(EVEvent event) {
		// The response's UNIQUE key holds exactly the boolean that logicPart.partExists returns
		// for this number, with no change made here.
		String partNum = event.getString(KeyConst.PART_NUM);
		boolean unique = logicPart.partExists(partNum);

		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		response.add(KeyConst.UNIQUE, unique);
		return response;
	}

	@ClientCalled(methodName = MethodConst.IMPORT_PART_INFO)
	public EVEvent importPartInfo(EVEvent request) {
		// Row data and import type are read under literal string keys, and the whole request map
		// is passed on as well, so the import can read any other options the client sent.
		Serializable rows = (request.getRawObject("Import Row Data"));
		String type = request.getString("Import Type");
		HashMap data = request.getData();

		// A failed import becomes an exception event; on success the client gets an empty
		// response.
		try {
			importPartInfo(rows, type, data);
		} catch (FBException e) {
			return EVEventUtil.exceptionEvent(request, e);
		}
		return EVEventUtil.createResponse(request, MSG_RESPONSE);
	}

	@ClientCalled(methodName = MethodConst.EXPORT_PART_INFO)
	public EVEvent exportPartInfo(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

		int type = event.getInt(KeyConst.EXPORT_TYPE);
		HashMap data = event.getData();
		// The export list can be null, and then the response has no EXPORT_DATA key at all, so
		// clients must allow for the key being absent.
		List<StringRowData> list = exportPartInfo(type, data);
		if (list != null) {
			response.addList(KeyConst.EXPORT_DATA, list);
		}
		return response;
	}

	@ClientCalled(methodName = MethodConst.EXPORT_HEADER_INFO)
	public EVEvent exportHeaderInfo(EVEvent event) {
		int type = event.getInt(KeyConst.EXPORT_TYPE);
		boolean isImport = event.getBoolean(KeyConst.IS_IMPORT);

		List<StringRowData> list;
		// IS_IMPORT picks import or export headers for the same type number, and both kinds are
		// returned under EXPORT_DATA.
		if (isImport) {
			list = importHeaderInfo(type);
		}
		else {
			list = exportHeaderInfo(type);
		}

		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		response.addList(KeyConst.EXPORT_DATA, list);

		return response;
	}

	@ClientCalled(methodName = MethodConst.UPDATE_PART_COST_SCHEDULE)
	public EVEvent updatePartCostSchedule(EVEvent event) {
		// The hour of day comes from the DATE_SPECIFIC key and is passed on with the active flag
		// without any range check here.
		int hourOfDay = event.getInt(KeyConst.DATE_SPECIFIC);
		boolean active = event.getBoolean(KeyConst.ACTIVE_FLAG);

		logicPart.updatePartCostSchedule(hourOfDay, active);

		return EVEventUtil.createResponse(event, MSG_RESPONSE);
	}

	@ClientCalled(methodName = MethodConst.GET_PART_INFO)
	public EVEvent getPartInfo(EVEvent event) {
		// get product info
		Integer productId = null;
		String productNum = null;
		// An id wins over a number: if both PRODUCT_ID and PRODUCT_NUM are sent, only the id is
		// used and productNum stays null. Parts follow the same rule below.
		if (event.contains(KeyConst.PRODUCT_ID)) {
			productId = event.getInt(KeyConst.PRODUCT_ID);
		}
		else if (event.contains(KeyConst.PRODUCT_NUM)) {
			productNum = event.getString(KeyConst.PRODUCT_NUM);
		}

		// get part info
		Integer partId = null;
		String partNum = null;
		if (event.contains(KeyConst.PART_ID)) {
			partId = event.getInt(KeyConst.PART_ID);
		}
		else if (event.contains(KeyConst.PART_NUM)) {
			partNum = event.getString(KeyConst.PART_NUM);
		}

		try {
			// run the logic
			Object[] returnVals = logicPart.getPartInfo(productId, productNum, partId, partNum);

			// get the returned values
			PartFpo partFpo = (PartFpo) returnVals[0];
			UOM uom = (UOM) returnVals[1];

			// create the response
			EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
			response.addObject(KeyConst.PART, partFpo);
			response.addObject(KeyConst.UOM, uom);

			return response;

		}
		catch (FBException e) {
			// Logged on the server before the client receives the exception event.
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(event, e);
		}
	}

	@ClientCalled(methodName = MethodConst.GET_PART)
	public EVEvent getPart(EVEvent event) {
		Integer partId = null;
		String partName = null;

		// When COST is true, the part's current unit cost from costManager is added to the
		// response as well.
		boolean getCost = event.getBoolean(KeyConst.COST);

		// get part info
		if (event.contains(KeyConst.PART_ID)) {
			partId = event.getInt(KeyConst.PART_ID);
		}
		else if (event.contains(KeyConst.PART_NUM)) {
			partName = event.getString(KeyConst.PART_NUM);
		}

		try {
			Part myPart = logicPart.getPart(partId, partName);
			EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
			response.addObject(KeyConst.PART, myPart);

			if (getCost) {
				// The cost is looked up by the ID of the part that was actually found, so a lookup
				// by number still gets the cost of the resolved record.
				response.add(KeyConst.COST, costManager.getCurrentUnitCost(myPart.getID()));
			}

			return response;

		}
		catch (FbiException e) {
			// Only FbiException is turned into an exception event here; other exceptions propagate
			// to the caller.
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(event, e);
		}

	}

	@ClientCalled(methodName = MethodConst.LIST_PARTS)
	public EVEvent getListParts(EVEvent event) {
		// Sent as a command rather than a response, and carries the whole cached part list zipped
		// under a literal key; no search criteria apply.
		EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
		FBLogger.info("PartModule.getListParts");

		// add the list to the response
		response.addZip("FBD_WholeList", CacheListType.PART.getList());
		return response;
	}

	@ClientCalled(methodName = MethodConst.GET_PART_LIST)
	public EVEvent getPartList(EVEvent event) {
		// Some criteria are always put, using whatever the event returns for them. Others are put
		// only when the client sent them, so the map holds those keys only on request.
		Map<KeyConst, Object> data = new HashMap<>();

		// part criteria
		data.put(KeyConst.PART_NUM, event.getString(KeyConst.PART_NUM));
		data.put(KeyConst.PART_DESCRIPTION, event.getString(KeyConst.PART_DESCRIPTION));
		data.put(KeyConst.TYPE, event.getInt(KeyConst.TYPE));
		data.put(KeyConst.PRODUCT_NUM, event.getString(KeyConst.PRODUCT_NUM));
		data.put(KeyConst.PRODUCT_DESCRIPTION, event.getString(KeyConst.PRODUCT_DESCRIPTION));
		// TYPES is an array filter that is present only when the client sent it, separate from the
		// single TYPE value above.
		if (event.contains(KeyConst.TYPES)) {
			data.put(KeyConst.TYPES, event.getArray(KeyConst.TYPES));
		}
		if (event.contains(KeyConst.FILTER_CONFIGURABLE)) {
			data.put(KeyConst.FILTER_CONFIGURABLE, event.getInt(KeyConst.FILTER_CONFIGURABLE));
		}
		if (event.contains(KeyConst.FILTER_ACTIVE)) {
			data.put(KeyConst.FILTER_ACTIVE, event.getBooleanValue(KeyConst.FILTER_ACTIVE));
		}
		if (event.contains(KeyConst.PART_DETAILS)) {
			data.put(KeyConst.PART_DETAILS, event.getString(KeyConst.PART_DETAILS));
		}

		// view selection
		if (event.contains(KeyConst.SHOW_ACTIVE)) {
			data.put(KeyConst.SHOW_ACTIVE, event.getBoolean(KeyConst.SHOW_ACTIVE));
		}
		if (event.contains(KeyConst.SHOW_INACTIVE)) {
			data.put(KeyConst.SHOW_INACTIVE, event.getBoolean(KeyConst.SHOW_INACTIVE));
		}
		if (event.contains(KeyConst.SHOW_ALL)) {
			data.put(KeyConst.SHOW_ALL, event.getBoolean(KeyConst.SHOW_ALL));
		}

		// additional part criteria
		data.put(KeyConst.ONLY_SHOW_VENDOR_PARTS, event.getBoolean(KeyConst.ONLY_SHOW_VENDOR_PARTS));
		data.put(KeyConst.HAS_BOM, event.getBoolean(KeyConst.HAS_BOM));
		data.put(KeyConst.UPC, event.getString(KeyConst.UPC));
		data.put(KeyConst.CUSTOM_FIELDS, event.getList(KeyConst.CUSTOM_FIELDS, CustomField.class));
		data.put(KeyConst.VENDOR_NUM, event.getString(KeyConst.VENDOR_NUM));
		data.put(KeyConst.VENDOR_ID, event.getInt(KeyConst.VENDOR_ID));
		if (event.contains(KeyConst.VENDOR_NAME)) {
			data.put(KeyConst.VENDOR_NAME, event.getString(KeyConst.VENDOR_NAME));
		}
		if (event.contains(KeyConst.PART_ABC)) {
			data.put(KeyConst.PART_ABC, event.getString(KeyConst.PART_ABC));
		}

		// batch criteria
		data.put(KeyConst.START_INDEX, event.getInt(KeyConst.START_INDEX));
		data.put(KeyConst.RECORD_COUNT, event.getInt(KeyConst.RECORD_COUNT));

		// run the logic
		SearchResults<PartSearchImpl> searchResults = logicPart.getPartList(data);

		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		// RESULT_COUNT carries the search's full count next to the returned batch, so the client
		// can size its paging.
		response.add(KeyConst.RESULT_COUNT, searchResults.getFullCount());
		response.addList(KeyConst.SEARCH_RESULTS, searchResults.getList());
		return response;
	}

	@ClientCalled(methodName = MethodConst.INACTIVATE_PARTS)
	public EVEvent inactivateParts(EVEvent event) {

		List<Integer> partIdList = event.getList(KeyConst.PART_IDS, Integer.class);
		boolean updateProducts = event.getBoolean(KeyConst.UPDATE_PRODUCT);

		// updateProducts tells the logic whether the parts' products are handled too; no result
		// other than the empty response is returned.
		logicPart.inactivateParts(partIdList, updateProducts);

		return EVEventUtil.createResponse(event, MSG_RESPONSE);

	}

	@ClientCalled(methodName = MethodConst.GET_DEFAULT_LOCATIONS)
	public EVEvent getDefaultLocations(EVEvent event) {
		List<Integer> partIdList = event.getList(KeyConst.PART_IDS, Integer.class);
		int locationGroupId = event.getInt(KeyConst.LOCATION_GROUP_ID);

		// Building a HashSet drops repeated ids, so ids 4, 4 and 9 are sent to the logic as 4 and
		// 9 only.
		Map<Integer, Location> defaultLocationMap = logicPart.getDefaultLocations(new HashSet<Integer>(partIdList),
				locationGroupId);

		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		response.addMap(KeyConst.LOCATION_LIST, defaultLocationMap);
		return response;
	}

	@ClientCalled(methodName = MethodConst.SET_AUTO_ABC)
	public EVEvent setAutoABC(EVEvent event) {
		// The payload must be an ArrayList of Object arrays; the cast checks only the list type,
		// not the contents of each element.
		List<Object[]> data = (ArrayList<Object[]>) event.getObject(KeyConst.PART_ABC);
		logicPart.setAutoAbc(data);
		return EVEventUtil.createResponse(event, MSG_RESPONSE);
	}

	@ClientCalled(methodName = MethodConst.SET_AUTO_ROP)
	public EVEvent setAutoROP(EVEvent event) {
		List<Object[]> data = (ArrayList<Object[]>) event.getObject(KeyConst.ROP);
		logicPart.setAutoRop(data);
		return EVEventUtil.createResponse(event, MSG_RESPONSE);
	}

	@ClientCalled(methodName = MethodConst.REMOVE_ALL_PART_REORDER)
	public EVEvent removeAllPartReorder(EVEvent event) {
		logicPart.removeAllPartReorder();
		return EVEventUtil.createResponse(event, MSG_RESPONSE);
	}

	@ClientCalled(methodName = MethodConst.GET_AUTO_ABC)
	public EVEvent getAutoABC(EVEvent event) {
		boolean useSales = event.getBoolean(KeyConst.PART_ABC_USE_SALES);
		boolean useManufacture = event.getBoolean(KeyConst.PART_ABC_USE_MANUF);
		Date startDate = event.getDate(KeyConst.DATE_START);
		Date endDate = event.getDate(KeyConst.DATE_END);

		// The last two arguments are always -1 and null from this entry point; only the sales,
		// manufacture and date choices come from the client.
		List<AutoAbcData> ropData = logicPart.getAutoAbc(useSales, useManufacture, startDate, endDate, -1, null);
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		response.addList(KeyConst.PART_ABC, ropData);
		return response;

	}

	@ClientCalled(methodName = MethodConst.GET_AUTO_ROP)
	public EVEvent getAutoROP(EVEvent event) {
		// get the data
		ArrayList<LGListItem> lgItemList = null;
		// Both the location-group and part lists are optional and are passed as null when the
		// client leaves them out.
		if (event.contains(KeyConst.ROP_LOC_GROUP_LIST)) {
			lgItemList = (ArrayList<LGListItem>) event.getObject(KeyConst.ROP_LOC_GROUP_LIST);
		}

		ArrayList<PartSearchImpl> partList = null;
		if (event.contains(KeyConst.ROP_PART_LIST)) {
			partList = (ArrayList<PartSearchImpl>) event.getObject(KeyConst.ROP_PART_LIST);
		}
		Date startDate = event.getDate(KeyConst.DATE_START);
		Date endDate = event.getDate(KeyConst.DATE_END);

		Double fcPercent = null;
		Date fcStart = null;
		Date fcEnd = null;
		// A forecast percent takes precedence over a forecast date range; with neither key
		// present, fcPercent, fcStart and fcEnd all reach the logic as null.
		if (event.contains(KeyConst.ROP_FORECAST_PERCENT)) {
			fcPercent = event.getDouble(KeyConst.ROP_FORECAST_PERCENT);
		}
		else if (event.contains(KeyConst.ROP_FORECAST_START)) {
			fcStart = event.getDate(KeyConst.ROP_FORECAST_START);
			fcEnd = event.getDate(KeyConst.ROP_FORECAST_END);
		}
		// The four ROP settings are read unconditionally and boxed to Integer for the logic call.
		Integer leadTime = event.getInt(KeyConst.ROP_LEAD_TIME);
		Integer safetyStock = event.getInt(KeyConst.ROP_SAFETY_STOCK);
		Integer basicStock = event.getInt(KeyConst.ROP_BASIC_STOCK);
		Integer orderInterval = event.getInt(KeyConst.ROP_ORDER_INTERVAL);

		// run the logic
		List<AutoRopData> ropData = logicPart.getAutoRop(lgItemList, partList, startDate, endDate, fcPercent, fcStart,
				fcEnd, leadTime, safetyStock, basicStock, orderInterval);

		// create the response event
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		response.addList(KeyConst.ROP, ropData);
		return response;

	}

	@ClientCalled(methodName = MethodConst.CHECK_PART_UOM)
	public EVEvent checkUOM(EVEvent request) {
		EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);

		// get data from event
		int partId = request.getInt(KeyConst.PART_ID);
		int newUomId = request.getInt(KeyConst.UOM_ID);

		try {
			// The third argument is fixed to true for this check. When no exception is thrown, the
			// client is told that the conversion is possible.
			logicPart.checkUom(partId, newUomId, true);
			response.add(KeyConst.CANNOT_CONVERT_UOM, false);

		}
		catch (FbiException se) {
			// problem occurred, need to add a message to the user
			response.add(KeyConst.MESSAGE, se.getMessage());

			switch (se.getFbiMessage()) {
				// No break: this case adds the fixed PRODUCT_NUM value and then falls into the
				// next case, so CANNOT_CONVERT_UOM is also set to true.
				case UOM_CANNOT_CONVERT_RESET_PRODUCT_NUM:
					response.add(KeyConst.PRODUCT_NUM, "value00");
				case UOM_CANNOT_CONVERT:
					response.add(KeyConst.CANNOT_CONVERT_UOM, true);
					break;
				default:
					// Any other message replaces the whole response with an exception event, which
					// drops the MESSAGE key added above.
					response = EVEventUtil.exceptionEvent(request, se);
			}
		}

		return response;
	}

	@ClientCalled(methodName = MethodConst.CHANGE_PART_UOM)
	public EVEvent changeUOM(EVEvent request) {
		// get data from event
		int partId = request.getInt(KeyConst.PART_ID);
		int newUomId = request.getInt(KeyConst.UOM_ID);

		logicPart.changeUom(partId, newUomId);

		// The same request is reused for the detail lookup. It has PART_ID, so the part is found
		// by id unless the request also holds PRODUCT_ID or PRODUCT_NUM, which are checked first
		// there.
		return getPartDetails(request);
	}

	@ClientCalled(methodName = MethodConst.GET_PART_TRACKING)
	public EVEvent getPartTracking(EVEvent request) {
		// Stays 0 when neither key is sent or when the part number matches no part, and 0 then
		// selects the call without an id below.
		int partId = 0;
		if (request.contains(KeyConst.PART_ID)) {
			partId = request.getInt(KeyConst.PART_ID);
		}
		else if (request.contains(KeyConst.PART_NUM)) {
			String partNum = request.getString(KeyConst.PART_NUM);
			PartFpo part = logicPart.getPartFpo(partNum);
			if (part != null) {
				partId = part.getId();
			}

		}
		// Usage counts are requested by default and are skipped only when PART_TRACKING_USAGE is
		// sent as false.
		boolean getUsageCount = true;
		if (request.contains(KeyConst.PART_TRACKING_USAGE)) {
			getUsageCount = request.getBoolean(KeyConst.PART_TRACKING_USAGE);
		}

		List<PartTracking> partTrackingList;
		// Only a positive id goes to logicPartTracking for one part; otherwise logicPart's
		// overload without a part id is used.
		if (partId > 0) {
			partTrackingList = logicPartTracking.getPartTracking(partId, getUsageCount);
		}
		else {
			partTrackingList = logicPart.getPartTracking(getUsageCount);
		}

		// create response event
		EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.addList(KeyConst.PART_TRACKING_LIST, partTrackingList);
		return response;
	}

	@ClientCalled(methodName = MethodConst.SAVE_PART_TRACKING)
	public EVEvent savePartTracking(EVEvent request) {

		try {
			// Read as a raw object and cast, so the client must send an ArrayList; the delete
			// handler below uses the typed getList instead.
			List<PartTracking> partTrackingList = (ArrayList<PartTracking>) request
					.getObject(KeyConst.PART_TRACKING_LIST);

			logicPart.savePartTracking(partTrackingList);
		}
		catch (FbiException e) {
			return EVEventUtil.exceptionEvent(request, e);
		}

		return EVEventUtil.createResponse(request, MSG_RESPONSE);
	}

	@ClientCalled(methodName = MethodConst.CHECK_PART_TRACKING_DELETE)
	public EVEvent checkTrackingDelete(EVEvent request) {

		try {
			List<PartTracking> partTrackingList = request.getList(KeyConst.PART_TRACKING_LIST, PartTracking.class);

			// The tracking list is passed to deletePartTracking; a failure there comes back as an
			// exception event, success as an empty response.
			logicPart.deletePartTracking(partTrackingList);
		}
		catch (FbiException e) {
			return EVEventUtil.exceptionEvent(request, e);
		}

		return EVEventUtil.createResponse(request, MSG_RESPONSE);
	}

	@ClientCalled(methodName = MethodConst.CLONE_PART)
	public EVEvent clone(EVEvent request) {
		int id = request.getInt(KeyConst.PART_ID);

		// The response carries only the new part's number and id, so the client loads the full
		// record with a separate call.
		PartFpo newFPO = logicPart.clonePart(id);

		EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);

		response.add(KeyConst.PART_NUM, newFPO.getNum());
		response.add(KeyConst.PART_ID, newFPO.getId());
		return response;
	}

	@ClientCalled(methodName = MethodConst.DELETE_PART)
	public EVEvent deletePart(EVEvent event) {
		int partId = event.getInt(KeyConst.PART_ID);
		try {
			logicPart.deletePart(partId);
			return EVEventUtil.createResponse(event, MSG_RESPONSE);

		}
		catch (FbiException dde) {
			// Dependency failures return the numeric code 12 instead of the exception, and they
			// are not logged; all other failures are logged and sent back whole.
			if (dde.getFbiMessage() == FbiMessage.DELETE_DEPENDENCIES) {
				return EVEventUtil.exceptionEvent(event, 12);
			}
			FBLogger.error(dde.getMessage(), dde);
			return EVEventUtil.exceptionEvent(event, dde);
		}
	}

	@ClientCalled(methodName = MethodConst.CHECK_PART_FOR_PICKING)
	public EVEvent checkForPicking(EVEvent request) {
		// Built as a command, like getListParts, and carries only the HAS_PICKING flag.
		EVEvent response = EVEventUtil.createResponse(request, MSG_COMMAND);

		int partId = request.getInt(KeyConst.PART_ID);

		response.add(KeyConst.HAS_PICKING, logicPart.checkForPicking(partId));
		return response;
	}

	@ClientCalled(methodName = MethodConst.GET_PART_DEFAULT_LOCATIONS)
	public EVEvent getDefaultLocationsList(EVEvent request) {
		EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		String partNum = request.getString(KeyConst.PART_NUM);
		try {
			// The list is stored under a literal string key rather than a KeyConst entry, so the
			// client must read that exact name.
			response.addObject("locationList", logicPart.getDefaultLocationsList(partNum));
		}
		catch (FbiException e) {
			response = EVEventUtil.exceptionEvent(request, e);
		}
		return response;
	}

	@ClientCalled(methodName = MethodConst.SAVE_PART)
	public EVEvent updatePart(EVEvent event) {
		// Only keys the client sent are copied in, so the logic sees an absent key, not a null
		// value, for each section that was not edited.
		Map<Object, Object> data = new HashMap<Object, Object>();

		// add the part record
		PartFpo partRecord = event.getObject(KeyConst.PART, PartFpo.class);
		data.put(KeyConst.PART, partRecord);

		// add map and list data
		if (event.contains(KeyConst.UPDATE_PRODUCT)) {
			data.put(KeyConst.UPDATE_PRODUCT, event.get(KeyConst.UPDATE_PRODUCT));
		}
		if (event.contains(KeyConst.UPDATE_PRODUCT_SW)) {
			data.put(KeyConst.UPDATE_PRODUCT_SW, event.get(KeyConst.UPDATE_PRODUCT_SW));
		}
		if (event.contains(KeyConst.MEMOS)) {
			data.put(KeyConst.MEMOS, event.getObject(KeyConst.MEMOS));
		}
		if (event.contains(KeyConst.MEMOS_DELETE)) {
			data.put(KeyConst.MEMOS_DELETE, event.getObject(KeyConst.MEMOS_DELETE));
		}
		if (event.contains(KeyConst.COST)) {
			data.put(KeyConst.COST, event.getObject(KeyConst.COST));
		}
		if (event.contains(KeyConst.VENDOR_PART_LIST)) {
			data.put(KeyConst.VENDOR_PART_LIST, event.getObject(KeyConst.VENDOR_PART_LIST));
		}
		if (event.contains(KeyConst.REORDER_LEVELS)) {
			data.put(KeyConst.REORDER_LEVELS, event.getObject(KeyConst.REORDER_LEVELS));
		}
		// The two image flags use literal string keys and are copied as booleans when present.
		if (event.contains("imageFlag")) {
			data.put("imageFlag", event.getBoolean("imageFlag"));
		}
		if (event.contains("imageUpToDate")) {
			data.put("imageUpToDate", event.getBoolean("imageUpToDate"));
		}
		if (event.contains(KeyConst.IMAGE)) {
			// The image arrives encoded in the event and is stored in the map as decoded bytes.
			data.put(KeyConst.IMAGE, event.getEncodedBytes(KeyConst.IMAGE));
		}
		if (event.contains(KeyConst.PART_TRACKING_LIST)) {
			data.put(KeyConst.PART_TRACKING_LIST, event.getObject(KeyConst.PART_TRACKING_LIST));
		}
		if (event.contains(KeyConst.TRACKING_DATA)) {
			data.put(KeyConst.TRACKING_DATA, event.getObject(KeyConst.TRACKING_DATA));
		}

		// get the default location groups
		List<Integer> defaultLocations = null;
		if (event.contains(KeyConst.LOCATION_GROUPS)) {
			defaultLocations = event.getList(KeyConst.LOCATION_GROUPS, Integer.class);
		}

		// run the logic
		try {
			Map<Object, Object> retValues = logicPart.updatePart(data, defaultLocations);

			// load the response
			EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
			// The logic must put a Boolean under this key, because it is unboxed directly. Cost
			// goes back only for labor or overhead parts.
			if ((Boolean) retValues.get("isLaborOrOverhead")) {
				response.add(KeyConst.COST, retValues.get(KeyConst.COST));
			}
			// The product list goes out as a table named with a literal string, the same name that
			// getPartDetails uses.
			response.addTable("Product List", (ArrayList<StringRowData>) retValues.get("Product List"));
			response.addObject(KeyConst.INCLUDED_ON_VIEW, (ArrayList<StringRowData>) retValues.get(
					KeyConst.INCLUDED_ON_VIEW));
			response.addObject(KeyConst.PART, (PartFpo) retValues.get(KeyConst.PART));
			response.addObject(KeyConst.BOM_ITEMS, (Serializable) retValues.get(KeyConst.BOM_ITEMS));
			response.addList(KeyConst.MEMO_LIST, (ArrayList) retValues.get(KeyConst.MEMO_LIST));
			response.addEncodedBytes(KeyConst.IMAGE, (byte[]) retValues.get(KeyConst.IMAGE));
			response.addObject(KeyConst.VENDOR_PART_LIST, (ArrayList) retValues.get(KeyConst.VENDOR_PART_LIST));
			response.addObject(KeyConst.REORDER_LEVELS, (PartReorder) retValues.get(KeyConst.REORDER_LEVELS));
			response.addObject(KeyConst.PART_TRACKING_LIST, (ArrayList<PartTracking>) retValues.get(
					KeyConst.PART_TRACKING_LIST));

			return response;
		}
		catch (FbiException se) {
			// Status and uniqueness failures map to the numeric codes 13 and 11. BOM errors are
			// wrapped, and only other messages are logged.
			switch (se.getFbiMessage()) {
				case INVALID_STATUS:
					return EVEventUtil.exceptionEvent(event, 13);
				case PART_NOT_UNIQUE:
					return EVEventUtil.exceptionEvent(event, 11);
				case PART_BOM_ERROR:
					// Wrapped in a plain Exception with an empty message, with the original kept
					// as the cause.
					return EVEventUtil.exceptionEvent(event, new Exception("", se));
				default:
					FBLogger.error(se.getMessage(), se);
					return EVEventUtil.exceptionEvent(event, se);
			}
		}
		catch (DuplicateSerialNumberException de) {
			// The text is prefixed to the original message, and the original exception is kept as
			// the cause.
			return EVEventUtil.exceptionEvent(event, new FBException("Duplicate Serial Number found for the part. "
					+ de.getMessage(), de));
		}
		catch (InvalidTypeException | FBException e) {
			// Both exception types are logged and returned unchanged as exception events.
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(event, e);
		}
	}

	@ClientCalled(methodName = MethodConst.GET_PART_DETAILS)
	public EVEvent getPartDetails(EVEvent event) {

		// get product info
		Integer productId = null;
		String productNum = null;
		if (event.contains(KeyConst.PRODUCT_ID)) {
			productId = event.getInt(KeyConst.PRODUCT_ID);
		}
		else if (event.contains(KeyConst.PRODUCT_NUM)) {
			productNum = event.getString(KeyConst.PRODUCT_NUM);
		}

		// get part info
		Integer partId = null;
		String partNum = null;
		if (event.contains(KeyConst.PART_ID)) {
			partId = event.getInt(KeyConst.PART_ID);
		}
		else if (event.contains(KeyConst.PART_NUM)) {
			partNum = event.getString(KeyConst.PART_NUM);
		}
		// All products are returned by default; SHOW_ALL only narrows the result when it is sent
		// as false.
		boolean getAll = true;
		if (event.contains(KeyConst.SHOW_ALL)) {
			getAll = event.getBoolean(KeyConst.SHOW_ALL);
		}

		// run the logic
		Map<Object, Object> retValues;
		try {
			retValues = logicPart.getPartDetails(productId, productNum, partId, partNum, getAll);
		}
		catch (FBException e) {
			FBLogger.error(e.getMessage(), e);
			// Returns early, so the response below is built only from a map that the logic
			// produced.
			return EVEventUtil.exceptionEvent(event, e);
		}

		// load the response
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		response.addList(KeyConst.MEMO_LIST, (ArrayList) retValues.get(KeyConst.MEMO_LIST));
		response.addEncodedBytes(KeyConst.IMAGE, (byte[]) retValues.get(KeyConst.IMAGE));
		response.addObject(KeyConst.BOM_ITEMS, (ArrayList) retValues.get(KeyConst.BOM_ITEMS));
		response.addTable("Product List", (ArrayList<StringRowData>) (retValues.get("Product List")));
		response.addObject(KeyConst.VENDOR_PART_LIST, (ArrayList) retValues.get(KeyConst.VENDOR_PART_LIST));
		response.addObject(KeyConst.PART, (PartFpo) retValues.get(KeyConst.PART));
		response.addObject(KeyConst.INCLUDED_ON_VIEW, (ArrayList<StringRowData>) retValues.get(
				KeyConst.INCLUDED_ON_VIEW));
		response.addObject(KeyConst.REORDER_LEVELS, (PartReorder) retValues.get(KeyConst.REORDER_LEVELS));
		// BOM_LIST is sent only by this handler; the save response in updatePart does not include
		// it.
		response.addObject(KeyConst.BOM_LIST, (ArrayList<StringRowData>) retValues.get(KeyConst.BOM_LIST));
		response.addObject(KeyConst.PART_TRACKING_LIST, (ArrayList<PartTracking>) retValues.get(
				KeyConst.PART_TRACKING_LIST));

		return response;
	}

	@ClientCalled(methodName = MethodConst.GET_PARTS_PRODUCT_LIST)
	public EVEvent getProductList(EVEvent event) {

		// get the part id
		Integer partId = null;
		// The part id is null when absent, and it is then passed to the logic as the only
		// identifier.
		if (event.contains(KeyConst.PART_ID)) {
			partId = event.getInt(KeyConst.PART_ID);
		}

		boolean getAll = true;
		if (event.contains(KeyConst.SHOW_ALL)) {
			getAll = event.getBoolean(KeyConst.SHOW_ALL);
		}

		try {
			EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
			// Only the part id is given; the product id, product number and part number are passed
			// as null.
			PartFpo partRecord = logicPart.getPartFpo(null, null, partId, null);
			// Here the product list is added as a list under the literal name, not as a table as
			// in the detail handlers.
			response.addList("Product List", logicPart.getProductList(partRecord, getAll));
			return response;

		}
		catch (FBException e) {
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(event, e);
		}

	}

	@ClientCalled(methodName = MethodConst.GET_VENDOR_PART_LIST)
	public EVEvent getVendorPartList(EVEvent request) {
		int partId = request.getInt(KeyConst.PART_ID);

		// create response
		EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		// The vendor part rows for the id are returned as they come from the logic.
		response.addList(KeyConst.VENDOR_LIST, logicPart.getVendorPartList(partId));
		return response;
	}

	@ClientCalled(methodName = MethodConst.GET_LEAD_TIME_VENDOR_PART)
	public EVEvent getLeadTimeVendorPart(EVEvent request) {
		int partId = request.getInt(KeyConst.PART_ID);

		// create response
		EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		// The lead time from the logic is added as a single object.
		response.addObject(KeyConst.PART_LEAD_TIME, logicPart.getLeadTimeVendorPart(partId));
		return response;
	}

	/**
	 * Clears the product list cache and then sets up the part list cache if it
	 * is empty.
	 */
	public void listPartsReset() {
		// The PART cache is not cleared here, so setupCache rebuilds it only if it is already
		// empty, and otherwise leaves it unchanged.
		ServerCache.clearServerCache(CacheListType.PRODUCT);
		setupCache();
	}

	/**
	 * Clears, rebuilds and refreshes the part list cache.
	 */
	public void listPartsBigRefresh() {
		// Clearing must come first: setupCache returns at once on a non-empty cache and would skip
		// the rebuild.
		ServerCache.clearServerCache(CacheListType.PART);
		setupCache();
		ServerCache.refreshCache(CacheListType.PART);
	}

	/**
	 * Processes a list of part records and adds them to the cache. If the cache
	 * is not empty, the method will exit.
	 */
	private synchronized void setupCache() {
		// Synchronized so that init and refresh calls cannot both fill the cache at once and
		// insert entries twice.
		Map<Integer, PartSearchImpl> partCache = ServerCache.getServerCache(CacheListType.PART);

		// if the cache is not empty, need to leave now
		if (!Util.isEmpty(partCache)) {
			return;
		}

		// get the part/vendor-part data
		Map<Integer, Map<Integer, Map<Integer, String>>> vendorPartMap = logicPart.getAllVendorParts();

		// get the part and add to the cache
		for (PartWithUomTransformer partWithUom : logicPart.getPartsWithUoms()) {
			PartSearchImpl partSearch = new PartSearchImpl(partWithUom);
			// A part with no entry in the vendor map gets null here, because Map.get finds no
			// mapping for it.
			partSearch.setVendorPartNumbers(vendorPartMap.get(partSearch.getId()));
			partCache.put(partSearch.getId(), partSearch);
		}
	}

	/**
	 * This is called from the {@link #importPartInfo(EVEvent)} method to run the
	 * logic of the part import.
	 * 
	 * @param rows
	 *        , the serializable data list to import.
	 * @param type
	 *        , the bean name of the import type, as the client sends it.
	 * @param data
	 *        , a hash map to store multiple elements to run the import.
	 * @throws FBException
	 *         , thrown if there is a problem during the import.
	 */
	private void importPartInfo(Serializable rows, String type, HashMap data) throws FBException {
		// A new Import is built for each call around this module, and the user's location groups
		// are passed with the rows.
		new Import(this).importData(type, rows, data, logicLocationGroup.getUserLocationGroups());
	}

	/**
	 * This is called by the {@link #exportPartInfo(EVEvent)} method to run the
	 * logic for exporting part information.
	 * 
	 * @param type
	 *        , an integer specifying what is being exported.
	 * @param data
	 *        , a hash map to store multiple elements to run the export.
	 * @return a list of StringRowData elements containing the results of the
	 *         exports.
	 */
	private List<StringRowData> exportPartInfo(int type, HashMap data) {
		// A new Export is built for each call, and the user's location groups are passed with the
		// export settings.
		return new Export(this).getExportData(type, data, logicLocationGroup.getUserLocationGroups());
	}

	/**
	 * This is called by the {@link #exportHeaderInfo(EVEvent)} method to run the
	 * logic to get the header information for the export file.
	 * 
	 * @param type
	 *        , an integer specifying what is being exported.
	 * @return a list of StringRowData elements containing the header
	 *         information.
	 */
	private List<StringRowData> exportHeaderInfo(int type) {
		// Export header rows depend only on the type number; no location groups or options are
		// needed.
		return new Export(this).getHeaderData(type);
	}

	/**
	 * This is called by the {@link #exportHeaderInfo(EVEvent)} method to run the
	 * logic for getting the header information for the import file.
	 * 
	 * @param type
	 *        , an integer specifying what is being imported.
	 * @return a list of StringRowData elements containing the header
	 *         information.
	 */
	private List<StringRowData> importHeaderInfo(int type) {
		// Import header rows come from Import, though the client asks for them through the export
		// header request.
		return new Import(this).getHeaderData(type);
	}

	/**
	 * Replaces the given parts in the part list cache.
	 * 
	 * @param partIdList
	 *        , the set of part id's to update in the cache.
	 */
	public void listPartsUpdate(Set<Integer> partIdList) {

		// get the part and replace in the cache
		for (Integer partId : partIdList) {
			// Ids whose part is not found are skipped, and their existing cache entries are
			// neither replaced nor removed here.
			PartFpo part = logicPart.getPartFpo(partId.intValue());
			if (part != null) {

				// get the part search object
				PartSearchImpl partSearch = logicPart.getPartSearch(part);
				// The fresh search object is built from the current record and replaces or adds
				// the cache entry for that part.
				ServerCache.addCacheObject(CacheListType.PART, partSearch);
			}
		}
	}

}
