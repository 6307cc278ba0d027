/*
 * Handles client requests for bills of materials: searching, reading item groups and statistics,
 * fetching, listing, deleting, duplicating and saving. Each handler reads its parameters from the
 * incoming event, delegates the work to LogicBom or ObjectManager, and answers with a response
 * event; most of them turn an FbiException or missing input into an exception event. onInit builds
 * a cache of BOM summaries, one entry per BOM id, which getListBom sends to clients as a zipped
 * whole list.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.manufacturing.LogicBom;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.manufacture.BOMCache;
import com.dortevia.fbdata.manufacture.BOMCacheImpl;
import com.dortevia.fbdata.transformers.manufacturing.BomListTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.DateRange;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Controller
@Service
public class BOMModule extends BaseModule {

	/**
	 * Keys under which clients put search filters, item group ids and save options in request
	 * events, and under which replies carry BOM items and groups.
	 */
	public static final String KEY_BOM_NUM = "BOMNumber";
	public static final String KEY_BOM_DESCRIPTION = "BOMDescription";
	public static final String KEY_BOM_USER = "BOMUser";
	public static final String KEY_BOM_ACTIVE = "BOMActive";
	public static final String KEY_BOM_ITEMS = "BOMItems";
	public static final String KEY_BOM_ITEM_DESC = "BOMItemDescription";
	public static final String KEY_BOM_ITEM_PART_NUM = "BOMItemPartNum";
	public static final String KEY_BOM_ITEM_PART_DES = "BOMItemPartDescription";
	public static final String KEY_BOM_ITEM_TYPE = "BOMItemType";
	public static final String KEY_BOM_ITEM_GROUP_ID = "BOMItemGroupID";
	public static final String KEY_BOM_ITEM_GROUP = "BOMItemGroup";
	public static final String KEY_RELOAD_BOM = "reloadBOM";
	public static final String KEY_PARTNUMS_TO_CHECK = "partNumsToCheck";
	public static final int USE_PART_UOM = -174;

	@Autowired
	private LogicBom logicBom;

	@Autowired
	private ObjectManager objectManager;

	public BOMModule() {
		setModuleDetails(Module.BOM);
		// The table id comes from the BOM record type and is set alongside the module details.
		setTableId(RecordTypeConst.BOM.getId());
	}

	@Override
	public void onInit() {
		super.onInit();
		setupBomCache();
	}

	@ClientCalled(methodName = MethodConst.GET_BOM_SEARCH_LIST)
	public EVEvent getBomSearchList(EVEvent event) {
		// Start index and record count select a page of matches; the filter strings are read with
		// getStringForce and passed unchanged to LogicBom.
		int start = event.getInt(KeyConst.START_INDEX);
		int count = event.getInt(KeyConst.RECORD_COUNT);

		String bomNum = event.getStringForce(KEY_BOM_NUM);
		String bomDesc = event.getStringForce(KEY_BOM_DESCRIPTION);
		String bomUser = event.getStringForce(KEY_BOM_USER);
		String bomActive = event.getStringForce(KEY_BOM_ACTIVE);

		String containItemDesc = event.getStringForce(KEY_BOM_ITEM_DESC);
		String containPartNum = event.getStringForce(KEY_BOM_ITEM_PART_NUM);
		String containPartDesc = event.getStringForce(KEY_BOM_ITEM_PART_DES);
		String containPartItemType = event.getStringForce(KEY_BOM_ITEM_TYPE);

		List<CustomField> customFields = event.getList(KeyConst.CUSTOM_FIELDS, CustomField.class);

		SearchResults<BOMCache> searchResults = logicBom.getBomSearchList(start, count, bomNum, bomDesc, bomUser,
				bomActive, containItemDesc, containPartNum, containPartDesc, containPartItemType, customFields);

		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		// RESULT_COUNT takes getFullCount and SEARCH_RESULTS the list itself, so the count is
		// reported separately from the records sent.
		response.add(KeyConst.RESULT_COUNT, searchResults.getFullCount());
		response.addList(KeyConst.SEARCH_RESULTS, searchResults.getList());
		return response;
	}

	@ClientCalled(methodName = MethodConst.GET_BOM_ITEM_GROUP)
	public EVEvent getBomItemGroup(EVEvent event) {
		int bomItemGroupId = event.getInt(KEY_BOM_ITEM_GROUP_ID);

		// Ids below 1, such as 0 or -1, are rejected before any lookup.
		if (bomItemGroupId < 1) {
			return EVEventUtil.exceptionEvent(event, "Not enough information to obtain Bill of Materials.");
		}

		try {
			EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
			// The reply holds both the group object and its item list; if either lookup throws
			// FbiException the catch below returns an exception event with that status code
			// instead.
			response.addObject(KEY_BOM_ITEM_GROUP, objectManager.getBomItemGroup(bomItemGroupId));
			response.addList(KEY_BOM_ITEMS, logicBom.getBomItemList(bomItemGroupId));
			return response;
		} catch (FbiException e) {
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(event, e.getStatusCode(), e);
		}
	}

	@ClientCalled(methodName = MethodConst.GET_BOM_STATISTICS)
	public EVEvent getBomStatistics(EVEvent event) {
		if (!event.contains(KeyConst.BOM_ID)) {
			return EVEventUtil.exceptionEvent(event, "BOM ID is required to get statistics.");
		}

		int bomId = event.getInt(KeyConst.BOM_ID);
		// Each date bound defaults independently: with only a from date given, the range runs from
		// that date to DateRange.getLastDate(), and with neither, it spans DateRange's first to
		// last date.
		Date beginDate = DateRange.getFirstDate();
		if (event.contains(KeyConst.BOM_STATISTICS_FROM_DATE)) {
			beginDate = event.getDate(KeyConst.BOM_STATISTICS_FROM_DATE);
		}

		Date endDate = DateRange.getLastDate();
		if (event.contains(KeyConst.BOM_STATISTICS_TO_DATE)) {
			endDate = event.getDate(KeyConst.BOM_STATISTICS_TO_DATE);
		}

		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		response.addMap(KeyConst.BOM_STATISTICS, logicBom.getBomStatistics(bomId, beginDate, endDate));
		return response;
	}

	@ClientCalled(methodName = MethodConst.GET_BOM)
	public EVEvent getBom(EVEvent event) {
		try {
			BOM bom;
			// A BOM number takes precedence when both number and id are present; with neither, an
			// exception event is returned without any lookup.
			if (event.contains(KEY_BOM_NUM)) {
				String bomNum = event.getString(KEY_BOM_NUM);
				bom = objectManager.getBom(bomNum);
			} else if (event.contains(KeyConst.BOM_ID)) {
				int bomId = event.getInt(KeyConst.BOM_ID);
				bom = objectManager.getBom(bomId);
			} else {
				String message = "Not enough information to obtain Bill of Materials.";
				FBLogger.error(message);
				return EVEventUtil.exceptionEvent(event, message);
			}

			if (bom == null) {
				// A missing BOM is turned into an FbiException so the catch below reports it with
				// BOM_NOT_FOUND's status code like any other failure.
				throw new FbiException(FbiMessage.BOM_NOT_FOUND);
			}

			// Item data is loaded onto the BOM before it is placed in the response.
			objectManager.loadBomItemData(bom);
			EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
			response.addObject(KeyConst.BOM, bom);
			return response;
		} catch (FbiException e) {
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(event, e.getStatusCode(), e);
		}
	}

	@ClientCalled(methodName = MethodConst.LIST_BOM)
	public EVEvent getListBom(EVEvent event) {
		FBLogger.info("BOMModule.getListBOM");
		EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
		response.addZip("FBD_WholeList", CacheListType.BOM.getList());
		return response;
	}

	@ClientCalled(methodName = MethodConst.DELETE_BOM)
	public EVEvent deleteBom(EVEvent event) {
		try {
			int bomId = event.getInt(KeyConst.BOM_ID);
			logicBom.deleteBom(bomId);
			return EVEventUtil.createResponse(event, MSG_RESPONSE);
		} catch (FbiException e) {
			FBLogger.error(e.getMessage(), e);
			// Unlike most handlers here, the exception event is built without an explicit status
			// code.
			return EVEventUtil.exceptionEvent(event, e);
		}
	}

	@ClientCalled(methodName = MethodConst.DUPLICATE_BOM)
	public EVEvent duplicateBom(EVEvent event) {
		int bomId = event.getInt(KeyConst.BOM_ID);
		try {
			BOM newBom = logicBom.duplicateBom(bomId);
			// A null result from duplicateBom is reported as a not-found exception event rather
			// than a response.
			if (newBom == null) {
				return EVEventUtil.exceptionEvent(event, "Unable to find BOM");
			}

			EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
			response.addObject(KeyConst.BOM, newBom);
			return response;
		} catch (FbiException e) {
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(event, e);
		}
	}

	@ClientCalled(methodName = MethodConst.SAVE_BOM)
	public EVEvent saveBom(EVEvent event) {
		// All three inputs are read before the try block; the part number list is handed to
		// LogicBom together with the BOM.
		BOM bom = event.getObject(KeyConst.BOM, BOM.class);
		boolean reload = event.getBoolean(KEY_RELOAD_BOM);
		List<String> partNumsRemovedFromBomList = event.getList(KEY_PARTNUMS_TO_CHECK, String.class);

		try {
			if (bom == null) {
				FbiException e = new FbiException(FbiMessage.BOM_SAVE_ERROR, "No Bill of Materials passed to Server");
				return EVEventUtil.exceptionEvent(event, e.getStatusCode(), e);
			}

			int bomId = logicBom.saveBom(bom, partNumsRemovedFromBomList, true);
			// Any id of zero or below counts as a failed save and is reported with BOM_SAVE_ERROR.
			if (bomId <= 0) {
				FbiException e = new FbiException(FbiMessage.BOM_SAVE_ERROR,
						UtilFbiMessage.formatMessage(FbiMessage.BOM_SAVE_ERROR));
				return EVEventUtil.exceptionEvent(event, e.getStatusCode(), e);
			}

			EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
			// Without reload the reply carries no BOM; with it the saved BOM is read again by its
			// returned id and its item data loaded before it is added.
			if (reload) {
				bom = objectManager.getBom(bomId);
				objectManager.loadBomItemData(bom);
				response.addObject(KeyConst.BOM, bom);
			}

			return response;
		} catch (FbiException e) {
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(event, e.getStatusCode(), e);
		}
	}

	/**
	 * Synchronized so concurrent calls on this module cannot fill the map twice; returns at once
	 * when the cache already holds entries.
	 */
	private synchronized void setupBomCache() {
		Map<Integer, BOMCache> serverCache = ServerCache.getServerCache(CacheListType.BOM);

		if (!Util.isEmpty(serverCache)) {
			return;
		}

		// Rows sharing an id are merged: the first row for an id creates the entry with its header
		// fields and a one-element part id list, and each later row only appends its part id; rows
		// (id 5, part 10) and (id 5, part 11) give one entry for id 5 with part ids [10, 11].
		for (BomListTransformer bomListTransformer : logicBom.getListOfBoms()) {
			BOMCache data = new BOMCacheImpl();

			int dataId = bomListTransformer.getId();
			// The BOMCacheImpl made above is discarded on this branch and the existing entry is
			// updated in place.
			if (serverCache.containsKey(dataId)) {
				data = serverCache.get(dataId);
				data.getFinishedGoodPartIDs().add(bomListTransformer.getBomItemPartId());
			} else {
				data.setId(dataId);
				data.setNum(bomListTransformer.getNum());
				data.setDesc(bomListTransformer.getDescription());
				data.setActive(bomListTransformer.isActiveFlag());
				data.setAutoCreateTypeID(bomListTransformer.getAutoCreateTypeId());
				data.setAutoCreateType(bomListTransformer.getBomAutoCreateTypeName());
				data.setConfig(bomListTransformer.isConfigurable());

				List<Integer> fgPartIds = new ArrayList<>();
				fgPartIds.add(bomListTransformer.getBomItemPartId());
				data.setFinishedGoodPartIDs(fgPartIds);
			}
			// For a merged row this puts back the same object already stored under the id.
			serverCache.put(dataId, data);
		}
	}
}
