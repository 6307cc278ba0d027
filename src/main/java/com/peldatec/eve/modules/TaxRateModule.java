/*
 * Serves tax rate requests from clients: each handler reads keys from the incoming EVEvent,
 * delegates to LogicTaxRate and puts the result into a response event. The class also fills the
 * shared TAX server cache, a map keyed by tax rate id. onInit fills it once, and
 * listTaxRateBigRefresh clears it, refills it and then refreshes it. The handlers that delete or
 * update a rate do not rebuild that cache themselves. Unlike the handlers in TOModule, these
 * handlers have no try/catch, so exceptions from the logic layer propagate to whatever invoked the
 * handler.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.accounting.LogicTaxRate;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbo.TaxRate;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

/**
 * A module for TaxRate data.
 */

@Service
@Controller
public class TaxRateModule extends BaseModule {
	/**
	 * Event keys that clients and server must agree on; renaming a value breaks every request or
	 * response that uses it.
	 */
	public static final String KEY_ACTIVE_FLAG = "activeFlag";
	public static final String KEY_NAME = "name";
	public static final String KEY_RATE = "rate";
	public static final String KEY_TAX_RATE = "taxRate";
	public static final String KEY_TYPE = "type";
	public static final String KEY_VENDORS = "vendors";
	public static final String KEY_CREATE = "create";

	/**
	 * Public constants for the placeholder "None" tax rate, identified by id 1, and for Australian
	 * default codes and the agency name.
	 */
	public static final int TAXRATE_NONE_ID = 1;
	public static final String TAXRATE_NONE_NAME = "None";
	public static final String TAXRATE_NONE_CODE = "Non";
	public static final String AU_DEFUALT_TAXRATE_CODE = "GST";
	public static final String TAX_ITEM_NONE_SALES = "NoneS";
	public static final String TAX_ITEM_NONE_PURCHASES = "NoneP";
	public static final String TAX_AGENCY_AUSTRALIA = "Australian Taxation Office";

	@Autowired
	private LogicTaxRate logicTaxRate;

	/**
	 * Only the module details are set here; no table id is set, whereas TOModule sets one.
	 */
	public TaxRateModule() {
		setModuleDetails(Module.TAX_RATE);
	}

	/******************************************************************************************************************************************************************************************************************
	 * This method is calling the superclass and the onInit method also setting
	 * up the caches.
	 *****************************************************************************************************************************************************************************************************************/
	@Override
	public void onInit() {
		// The base initialisation runs before the cache is filled.
		super.onInit();
		// setupCache returns at once when the cache already holds entries, so a repeated init does
		// not reload it.
		setupCache();
	}

	/******************************************************************************************************************************************************************************************************************
	 * This method is clearing, setting up and refreshing the taxRate cache.
	 *****************************************************************************************************************************************************************************************************************/
	public void listTaxRateBigRefresh() {
		// Clearing must come first because setupCache skips loading whenever the map is non-empty;
		// without it the old rates would stay in place.
		ServerCache.clearServerCache(CacheListType.TAX);
		setupCache();
		// Called only after the map has been refilled from LogicTaxRate.
		ServerCache.refreshCache(CacheListType.TAX);
	}

	/******************************************************************************************************************************************************************************************************************
	 * This method is used for setting up a cache for TaxRate
	 *****************************************************************************************************************************************************************************************************************/
	private synchronized void setupCache() {
		// The method is synchronized, so two concurrent callers load the rates once: the second
		// waits, then finds a non-empty map and returns. Entries are put straight into the map
		// returned here and nothing writes it back.
		Map<Integer, TaxRateSearch> serverCache = ServerCache.getServerCache(CacheListType.TAX);
		// Any existing entry counts as loaded, so a cache holding only some rates is not topped
		// up.
		if (!Util.isEmpty(serverCache)) {
			return;
		}
		for (TaxRateSearch taxRateSearch : this.logicTaxRate.getTaxRateList()) {
			// Keyed by the search row id; if two rows share an id, the later one replaces the
			// earlier.
			serverCache.put(taxRateSearch.getId(), taxRateSearch);
		}
	}

	/******************************************************************************************************************************************************************************************************************
	 * This method is using a {@link LogicTaxRate} to delete a taxRate.
	 *****************************************************************************************************************************************************************************************************************/
	@ClientCalled(methodName = MethodConst.TAX_RATE_DELETE_ITEM)
	public EVEvent deleteTaxRate(EVEvent event) {
		// Any failure in the delete is not caught here and propagates out of the handler.
		int id = event.getInt(KeyConst.RecordID);

		this.logicTaxRate.deleteTaxRate(id);

		return EVEventUtil.createResponse(event, MSG_RESPONSE);
	}

	/******************************************************************************************************************************************************************************************************************
	 * This method is returning a TaxRate Details.
	 *****************************************************************************************************************************************************************************************************************/
	@ClientCalled(methodName = MethodConst.GET_TAX_RATE_DETAILS)
	public EVEvent getTaxRateDetails(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

		// The sentinels -1 and null are passed together, and at most one of them is replaced.
		// RecordID wins when both keys are present: RecordID 7 gives getTaxRateDetails(7, null),
		// while only name "GST" gives getTaxRateDetails(-1, "GST").
		int id = -1;
		String name = null;
		if (event.contains(KeyConst.RecordID)) {
			id = event.getInt(KeyConst.RecordID);
		} else if (event.contains(KEY_NAME)) {
			name = event.getString(KEY_NAME);
		}

		else {
			// With neither key present, DB_UNABLE_TO_FIND is thrown with an empty argument array
			// rather than returned as an exception event.
			throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_UNABLE_TO_FIND, new Object[] {});
		}

		TaxRate taxRate = this.logicTaxRate.getTaxRateDetails(id, name);
		response.addObject(KEY_TAX_RATE, taxRate);
		return response;
	}

	/******************************************************************************************************************************************************************************************************************
	 * This method is returning a TaxRate for Id.
	 *****************************************************************************************************************************************************************************************************************/
	@ClientCalled(methodName = MethodConst.GET_TAX_RATE)
	public EVEvent getTaxRate(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

		int id = event.getInt(KeyConst.RecordID);

		TaxRate taxRate = this.logicTaxRate.getTaxRate(id);
		response.addObject(KEY_TAX_RATE, taxRate);
		return response;
	}

	/******************************************************************************************************************************************************************************************************************
	 * This method is returning a TaxRate List.
	 *****************************************************************************************************************************************************************************************************************/
	@ClientCalled(methodName = MethodConst.GET_TAX_RATE_LIST)
	public EVEvent getTaxRateList(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		String name = event.getString(KEY_NAME);
		int activeFlagFilter = event.getInt(KEY_ACTIVE_FLAG);
		int typeId = event.getInt(KEY_TYPE);
		int start = event.getInt(KeyConst.START_INDEX);
		int count = event.getInt(KeyConst.RECORD_COUNT);

		// Name, active flag and type filters are passed through with the paging values start and
		// count.
		SearchResults<TaxRateSearch> data = this.logicTaxRate.getTaxRateList(name, activeFlagFilter, typeId, start,
				count);

		// RESULT_COUNT carries getFullCount, the total number of matching rows, next to the
		// returned page list.
		response.add(KeyConst.RESULT_COUNT, data.getFullCount());
		response.addList(KeyConst.SEARCH_RESULTS, data.getList());
		return response;
	}

	/******************************************************************************************************************************************************************************************************************
	 * This method is returning a TaxRate Cache List.
	 *****************************************************************************************************************************************************************************************************************/
	@ClientCalled(methodName = MethodConst.GET_LIST_TAX_RATE)
	public EVEvent getListTaxRate(EVEvent event) {
		// Unlike the other handlers, this answers with MSG_COMMAND and sends the whole TAX list
		// zipped under "FBD_WholeList", taken from CacheListType.TAX rather than from
		// LogicTaxRate.
		EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
		response.addZip("FBD_WholeList", CacheListType.TAX.getList());
		return response;
	}

	/******************************************************************************************************************************************************************************************************************
	 * This method is returning a TaxRate Type List.
	 *****************************************************************************************************************************************************************************************************************/
	@ClientCalled(methodName = MethodConst.GET_TAX_RATE_TYPE_LIST)
	public EVEvent getTaxRateTypeList(EVEvent event) {
		// Only the presence of the vendors key, not its value, decides whether the vendor list is
		// requested.
		boolean addVendorList = event.contains(KEY_VENDORS);
		int taxRateType = event.getInt(KEY_TYPE);

		Map<String, Object> data = this.logicTaxRate.getTaxRateTypeList(addVendorList, taxRateType);

		EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
		// The returned map is read by the string form of SEARCH_RESULTS and by KEY_VENDORS; the
		// raw casts throw ClassCastException if the logic layer stores other types under those
		// keys.
		response.addList(KeyConst.SEARCH_RESULTS, (List) data.get(KeyConst.SEARCH_RESULTS.getString()));
		response.addObject(KEY_VENDORS, (HashMap) data.get(KEY_VENDORS));
		return response;
	}

	/******************************************************************************************************************************************************************************************************************
	 * This method is returning an updated TaxRate and also is using a
	 * {@link LogicTaxRate} to change data in a TaxRate.
	 *****************************************************************************************************************************************************************************************************************/
	@ClientCalled(methodName = MethodConst.TAX_RATE_UPDATE_ITEM)
	public EVEvent updateTaxRate(EVEvent event) {
		// The rate returned by the logic layer, not the one the client sent, is the one placed in
		// the response.
		TaxRate taxRate = this.logicTaxRate.updateTaxRate(event.getObject(KEY_TAX_RATE, TaxRate.class));

		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		response.addObject(KEY_TAX_RATE, taxRate);
		return response;
	}
}
