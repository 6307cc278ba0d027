/*
 * Serves unit-of-measure records and their conversions to clients and holds static caches of both.
 * Client handlers read parameters from an EVEvent, call a matching logic method, and pack its
 * results, or an error, into a response event. getListUOM and loadUOMConvList fill the static
 * maps, which onInit loads and onShutdown clears; convertQty, convertMoney and getUOM read those
 * maps directly, so they need onInit to have run first. Saves and deletes change the database,
 * commit, then patch the cache and broadcast the change to other servers. Deletes of UOMs and
 * conversions are checked first through triggers that report usages.
 */
package com.peldatec.eve.modules;

import com.peldatec.client.repository.FBDataCacheImpl;
import com.peldatec.common.ErrorCodes;
import com.peldatec.common.tables.uom.UOMManager;
import com.peldatec.common.tables.uom.UOMRecord;
import com.peldatec.common.tables.uomconversion.UOMConversionManager;
import com.peldatec.common.tables.uomconversion.UOMConversionRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.jdbm.NotFoundException;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.misc.UOM;
import com.dortevia.fbdata.misc.UOMConversion;
import com.dortevia.fbdata.misc.UOMConversionImpl;
import com.dortevia.fbdata.misc.UOMImpl;
import com.dortevia.fbo.FBOException;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.sapi.SapiException;
import com.dortevia.sdk.constants.UOMTypeConst;
import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.annotation.OnServerStop;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registered as a module through EVEModule; the ErrorCodes and MesgConst interfaces supply shared
 * constants.
 */
@SuppressWarnings({"serial", "UnusedDeclaration"})
public class UOMModule extends com.peldatec.eve.modules.EVEModule implements ErrorCodes, MesgConst {
	private static Log logger = LogFactory.getLog(UOMModule.class);

	// keys
	public static final String MODULE_NAME = "UOM";
	
	public static final String ACCESS_VIEW = "UOM-View";	// ACCESS
	
	public static final String ACCESS_EDIT = "UOM-Edit";	// ACCESS
	
	public static final String ACCESS_DELETE = "UOM-Delete";	// ACCESS

	// Returned by getAccessList; the array is public and not final, so callers share and can
	// change the same instance.
	public static String[] ACCESS_KEY_LIST = {
		ACCESS_VIEW,
		ACCESS_EDIT,
		ACCESS_DELETE,
	};
	
	public static final String KEY_UOM = "uom";
	public static final String KEY_UOM_ID = "uomID";
	public static final String KEY_UOM_RECORD = "uomRecord";
	public static final String KEY_CODE = "code";
	public static final String KEY_DESC = "uomDescription";
	public static final String KEY_ACTIVE = "uomActive";
	public static final String KEY_INTEGRAL = "uomIntegral";
	public static final String KEY_READ_ONLY = "uomReadOnly";
	public static final String KEY_NAME = "name";
	public static final String KEY_TYPE = "type";
	public static final String KEY_COMBO_DATA = "uomComboData";
	public static final String KEY_FROM_UOM_ID = "fromUOMID";
	public static final String KEY_TO_UOM_ID = "toUOMID";
	public static final String KEY_UNIQUE = "unique";
	public static final String KEY_QUANTITY = "quantity";
	public static final String KEY_VALID = "valid";
	public static final String KEY_CONVERT_TO_LIST = "toUomList";
	public static final String KEY_CONVERT_FROM_LIST = "fromUomList";

	// method names
	public static final String METHOD_GET_DETAILS = "getUOMDetails";
	public static final String METHOD_UPDATE_ITEM = "updateUOM";
	public static final String METHOD_DELETE_ITEM = "deleteUOM";
	public static final String METHOD_IS_CODE_UNIQUE = "isCodeUnique";
	public static final String METHOD_IS_NAME_UNIQUE = "isNameUnique";
	public static final String METHOD_GET_UOM = "getUOM";
	public static final String METHOD_IS_CONVERSION_VALID = "isConversionValid";
	public static final String METHOD_GET_SEARCH_LIST = "getUOMSearchList";

	// FBD

	public static final String METHOD_LIST_UOM = "getListUOM";
	// The list identifier is the hash of the method name, so the same number tags this list's
	// update, delete and refresh broadcasts.
	public static final int LIST_UOM = METHOD_LIST_UOM.hashCode();
	// Static cache of UOMs keyed by ID, shared by every instance; null before the first load and
	// after onShutdown.
	private static HashMap<Integer, UOM> listUOMData = null;

	public static final String METHOD_LIST_UOM_CONV = "getListUOMConv";
	public static final int LIST_UOM_CONV = METHOD_LIST_UOM_CONV.hashCode();
	// Static cache of conversions keyed by conversion ID, filled by loadUOMConvList.
	private static HashMap<Integer, UOMConversion> listUOMConvData = null;
	// Maps "fromID:toID" keys from getUOMConvKey to conversion IDs; it is rebuilt together with
	// listUOMConvData.
	private static HashMap<String, Integer> listUOMConvKey = null;

	// Trigger IDs are name hashes; fireTrigger returns non-zero when a listener reports a usage,
	// which blocks the delete.
	public static final int TRIGGER_CONVERSION_DELETE = "deleteUOMConversion".hashCode();
	public static final int TRIGGER_UOM_DELETE = "deleteUOM".hashCode();

	public static final int UOM_EACH_ID = 1;
	public static final int UOM_HOUR_ID = 4;

	// members
	private UOMManager manager = null;
	private UOMConversionManager conversionManager = null;
	// MessageFormat pattern that puts the name ({1}) before the code in parentheses ({0}) in combo
	// labels.
	private String name_format = "{1} ({0})";

	// Method to register handlers

	protected String[] getHandlerNames() {
		// These names are the handlers this module registers; each one matches a @ClientCalled
		// method below.
		return new String[]{
			METHOD_IS_CODE_UNIQUE,
			METHOD_IS_NAME_UNIQUE,
			METHOD_GET_DETAILS,
			METHOD_DELETE_ITEM,
			METHOD_UPDATE_ITEM,
			METHOD_GET_UOM,
			METHOD_IS_CONVERSION_VALID,
			METHOD_LIST_UOM,
			METHOD_LIST_UOM_CONV,
			METHOD_GET_SEARCH_LIST
		};
	}

	@ClientCalled
	public EVEvent isCodeUnique(EVEvent event) {
		EVEvent response = new EVEventImpl(event.getDestination(), event.getSource(), 105, 1);

		try {
			String code = event.getString(KEY_CODE);
			Boolean unique = isCodeUnique(code);
			response.add(KEY_UNIQUE, unique);
		}
		catch (Exception e) {
			// Any failure, including a missing key, replaces the answer with an exception
			// response.
			response = EVEventUtil.exceptionEvent(event, e);
		}

		return response;
	}

	@ClientCalled
	public EVEvent isNameUnique(EVEvent event) {
		EVEvent response = new EVEventImpl(event.getDestination(), event.getSource(), 105, 1);

		try {
			String name = event.getString(KEY_NAME);
			Boolean unique = isNameUnique(name);
			response.add(KEY_UNIQUE, unique);
		}
		catch (Exception e) {
			response = EVEventUtil.exceptionEvent(event, e);
		}

		return response;
	}

	@ClientCalled
	public EVEvent getUOMDetails(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try {

			// check params
			if (!event.contains(KEY_UOM_ID)) {
				// Error code 7 carries the name of the missing key back to the caller.
				response = EVEventUtil.exceptionEvent(event, 7, new String[]{KEY_UOM_ID});
				return response;
			}

			int uomID = event.getInt(KEY_UOM_ID);
			// The map holds the record, the combo rows and both conversion maps, as built by
			// getUOMDetails(Integer).
			HashMap data = getUOMDetails(uomID);

			UOMRecord record = (UOMRecord) data.get(KEY_UOM_RECORD);

			//packup item for tran and put into response

			// lists
			ArrayList comboData = (ArrayList) data.get(KEY_COMBO_DATA);

			// put objects into response
			response.addObject(KEY_UOM_RECORD, record.getCore());
			response.addTable(KEY_COMBO_DATA, comboData);
			response.addObject(KEY_CONVERT_TO_LIST, (HashMap) data.get(KEY_CONVERT_TO_LIST));
			response.addObject(KEY_CONVERT_FROM_LIST, (HashMap) data.get(KEY_CONVERT_FROM_LIST));
		}
		catch (NotFoundException e) {
			// A missing record gets error code 1 rather than the generic exception response.
			response = EVEventUtil.exceptionEvent(event, 1);
		}
		catch (Exception e) {
			response = EVEventUtil.exceptionEvent(event, e);
		}

		return response;
	}

	@ClientCalled
	public EVEvent getUOMList(EVEvent event) {

		EVEvent response = EVEventUtil.createResponse(event, 102);

		try {
			String code = event.getString(KEY_CODE);
			String name = event.getString(KEY_NAME);

			String orderBy = null;
			if (event.contains(KeyConst.ORDER_BY)) {
				orderBy = event.getString(KeyConst.ORDER_BY);
			}

			ArrayList<Object[]> list = getUOMList(code, name, orderBy);

			response.addTable(KeyConst.SEARCH_RESULTS, list);
		}
		catch (Exception e) {
			response = EVEventUtil.exceptionEvent(event, e);
		}

		return response;

	}

	@ClientCalled
	public EVEvent getUOMSearchList(EVEvent event){
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try{
			int start = event.getInt(KeyConst.START_INDEX);
			int count = event.getInt(KeyConst.RECORD_COUNT);

			String uomName = event.getStringForce(KEY_NAME);
			String uomAbbrev = event.getStringForce(KEY_CODE);
			String uomDesc = event.getStringForce(KEY_DESC);
			String uomType = event.getStringForce(KEY_TYPE);
			String uomActive = event.getStringForce(KEY_ACTIVE);
			String sortBy =  event.getString(KeyConst.ORDER_BY);

			SearchResults<UOM> temp = getUOMSearchList(start, count, uomName, uomAbbrev, uomDesc, uomType, uomActive, sortBy);
			response.add(KeyConst.RESULT_COUNT, temp.getFullCount());
			response.addObject(KeyConst.SEARCH_RESULTS, temp.getList());
		}catch(Exception e){
			// Errors here return a plain response carrying only the exception message, not an
			// exceptionEvent.
			EVEvent error = EVEventUtil.createResponse(event, 201);
			error.add(KeyConst.MESSAGE, e.getMessage());
			e.printStackTrace();

			return error;
		}

		return response;
	}

	// Builds a filtered, sorted and paged select on the UOM table, maps each row to a UOMImpl, and
	// reports the total match count.
	public SearchResults<UOM> getUOMSearchList(int startRecord, int recordCount, String uomName,
	   String uomAbbrev,  String uomDesc,  String uomType, String active, String sortBy) throws Exception{
				SelectHelper helper = new SelectHelper(getDBManager(), "UOM", true);

		// Aliases make the result columns readable by the KEY_ names used below, and they are also
		// accepted as sort terms.
		helper.addAlias("UOM.activeFlag", KEY_ACTIVE);
		helper.addAlias("UOM.code", KEY_CODE);
		helper.addAlias("UOM.description", KEY_DESC);
		helper.addAlias("UOM.ID", KEY_UOM_ID);
		helper.addAlias("UOM.integral", KEY_INTEGRAL);
		helper.addAlias("UOM.name", KEY_NAME);
		helper.addAlias("UOM.readOnly", KEY_READ_ONLY);
		helper.addAlias("UOM.uomType", KEY_TYPE);

		if (uomName != null && uomName.length() > 0) {
			helper.likeClause("UOM.name", uomName );
		}
		if (uomAbbrev != null && uomAbbrev.length() > 0) {
			helper.likeClause("UOM.code", uomAbbrev);
		}
		if (uomDesc != null && uomDesc.length() > 0) {
			helper.likeClause("UOM.description", uomDesc);
		}
		// The type filter takes either a numeric type ID or a type name; "5" filters on
		// UOM.uomType = 5, while "0" or a negative number adds no filter.
		if(uomType != null && uomType.length()>0) {
			try{
				int uomTypeID = Integer.parseInt(uomType);
				if(uomTypeID > 0){
					helper.andFilter("UOM.uomType", uomTypeID);
				}
			}catch (NumberFormatException e){
				// A non-numeric value is treated as a type name and joined through UOMType, except
				// the NONE type name and "All", which add no filter.
				if (!uomType.equalsIgnoreCase(UOMTypeConst.NONE.getName()) && !uomType.equalsIgnoreCase("All")) {
					helper.addInnerJoin("UOMType", "ID", "UOM.uomType");
					helper.andFilter("UOMType.name", uomType);
				}
			}
		}
		if(active != null && active.length()>0){
			// Boolean.parseBoolean gives true only for "true", in any case, so any other non-empty
			// text filters on inactive UOMs.
			boolean isActive = Boolean.parseBoolean(active);
			helper.andFilter("UOM.activeFlag", isActive, false);
		}
		// The order-by text is used only when every comma-separated term names one of the listed
		// columns or aliases, with an optional ASC or DESC; otherwise results sort by name.
		if (sortBy != null && sortBy.trim().length() > 0
				&& isSortableBy(sortBy, "UOM.activeFlag", "UOM.code", "UOM.description", "UOM.ID", "UOM.integral",
				"UOM.name", "UOM.readOnly", "UOM.uomType", "activeFlag", "code", "description", "ID", "integral",
				"name", "readOnly", "uomType", KEY_ACTIVE, KEY_CODE, KEY_DESC, KEY_UOM_ID, KEY_INTEGRAL, KEY_NAME,
				KEY_READ_ONLY, KEY_TYPE)) {
			helper.orderBy(sortBy);
		} else {
			helper.orderBy("UOM.name");
		}

		ArrayList<UOM> list = new ArrayList<UOM>();
		ResultSet rs = helper.runSelect(startRecord, recordCount);
		while (rs.next()) {
			UOM uom = new UOMImpl();
			uom.setActiveFlag(rs.getBoolean(KEY_ACTIVE));
			uom.setCode(rs.getString(KEY_CODE));
			uom.setDescription(rs.getString(KEY_DESC));
			uom.setId(rs.getInt(KEY_UOM_ID));
			uom.setIntegral(rs.getBoolean(KEY_INTEGRAL));
			uom.setName(rs.getString(KEY_NAME));
			uom.setReadOnly(rs.getBoolean(KEY_READ_ONLY));
			uom.setTypeID(rs.getInt(KEY_TYPE));

			// The type name shown to the client comes from UOMTypeConst, looked up by the stored
			// type ID.
			uom.setType(UOMTypeConst.getUOMType(uom.getTypeID()).getName());

			list.add(uom);
		}
		rs.close();

		int resultCount = list.size();
		// A short first page is already the full count; for example start 0, count 50 and 12 rows
		// gives 12 without a query, while 50 rows or any later page runs the count query.
		if (resultCount == recordCount || startRecord > 0) { // matched max record count,  execute count query
			resultCount = helper.getSelectCount();
		}

		return new SearchResults<UOM>(resultCount, list);

	}

	@ClientCalled
	public EVEvent deleteUOM(EVEvent event) {

		EVEvent response = EVEventUtil.createResponse(event, 102);

		try {

			// check params
			RecordCore rc = (RecordCore) event.getObject(KEY_UOM_RECORD);
			if (!event.contains(KEY_UOM_RECORD)) {
				response = EVEventUtil.exceptionEvent(event, 7, new String[]{KEY_UOM_RECORD});
				return response;
			}

			deleteUOM(rc);

		}
		catch (IllegalArgumentException iae) {
			return EVEventUtil.exceptionEvent(event, 8);
		}
		catch (Exception e) {

			// Rollback undoes uncommitted deletes, but conversions already dropped from the cache
			// stay gone until the rebuild below.
			rollback();
			e.printStackTrace();
			response = EVEventUtil.exceptionEvent(event, e);
			// Conversions removed from the cache before the rollback are restored from the database.
			updateUOMConversionList();

		}

		return response;
	}

	@ClientCalled
	public EVEvent updateUOM(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try {

			// check params
			if (!event.contains(KEY_UOM_RECORD)) {
				response = EVEventUtil.exceptionEvent(event, 7, new String[]{KEY_UOM_RECORD});
				return response;
			}

			RecordCore rc = (RecordCore) event.getObject(KEY_UOM_RECORD);
			// Both maps hold conversion RecordCores keyed by the other UOM's ID; entries with a
			// negative other-UOM ID are deletions.
			HashMap toUOMList = (HashMap) event.getObject(KEY_CONVERT_TO_LIST);
			HashMap fromUOMList = (HashMap) event.getObject(KEY_CONVERT_FROM_LIST);

			HashMap data = updateUOM(rc, toUOMList, fromUOMList);

			RecordCore temp = (RecordCore) data.get(KEY_UOM_RECORD);

			response.addObject(KEY_UOM_RECORD, temp);
			response.addTable(KEY_COMBO_DATA, (ArrayList) data.get(KEY_COMBO_DATA));

			response.addObject(KEY_CONVERT_TO_LIST, (HashMap) data.get(KEY_CONVERT_TO_LIST));
			response.addObject(KEY_CONVERT_FROM_LIST, (HashMap) data.get(KEY_CONVERT_FROM_LIST));

			// The UOM cache is updated only after updateUOM has committed, from the saved core it
			// returned.
			UOMRecord rec = new UOMRecord(temp);
			UOM u = getFloUom(rec);

			listUOMUpdate(u);
		}
		catch (IllegalArgumentException iae) {
			return EVEventUtil.exceptionEvent(event, 11);
		}
		catch (Exception e) {

			rollback();
			e.printStackTrace();
			response = EVEventUtil.exceptionEvent(event, e);
			// updateConversions may have cached conversions that the rollback discarded, so the
			// cache is rebuilt from the database.
			updateUOMConversionList();

		}

		return response;
	}

	@ClientCalled
	public EVEvent getUOM(EVEvent event){
		EVEvent response = EVEventUtil.createResponse(event, 102);

		try{
			if (!event.contains(KEY_UOM_ID)){
				throw new Exception("Not enough information to obtain UOM.");
			}

			int uomID = event.getInt(KEY_UOM_ID);

			com.dortevia.fbo.UOM uom = UOMModule.getUOM(uomID);

			response.addObject(KEY_UOM, uom);

		}catch(FBOException fboe){
			EVEvent error = EVEventUtil.createResponse(event, 201);
			// FBO failures also carry their status code under "errorCode".
			error.add("errorCode", fboe.getStatusCode());
			error.add(KeyConst.MESSAGE, fboe.getMessage());
			fboe.printStackTrace();

			return error;

		}catch(Exception e){
			EVEvent error = EVEventUtil.createResponse(event, 201);
			error.add(KeyConst.MESSAGE, e.getMessage());
			e.printStackTrace();

			return error;
		}

		return response;
	}

	@ClientCalled
	public EVEvent isConversionValid(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);

		try {
			int targetUOMID = event.getInt(KEY_UOM_ID);
			String sourceUOMName = event.getString(KEY_NAME);
			Quantity quantity = event.getQuantity(KEY_QUANTITY);

			Boolean valid = isConversionValid(targetUOMID, sourceUOMName, quantity);
			response.add(KEY_VALID, valid);
		}
		catch (Exception e) {
			response = EVEventUtil.exceptionEvent(event, e);
		}
		return response;
	}

	// **************** FBD **************************

	//  Get The Whole List
	@ClientCalled
	public EVEvent getListUOM(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 105);
		try {
			logger.info("UOMModule.getListUOM");
			// getListUOM loads the cache first if it is still null.
			response.addZip("FBD_WholeList", getListUOM());
		}
		catch (com.dortevia.sapi.SapiException e) {
			response = com.peldatec.eve.event.EVEventUtil.exceptionEvent(event, e);
			e.printStackTrace();
		}
		catch (IOException e) {
			response = com.peldatec.eve.event.EVEventUtil.exceptionEvent(event, e);
			e.printStackTrace();
		}

		return response;
	}

	//  Get The Whole List
	@ClientCalled
	public EVEvent getListUOMConv(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 105);
		try {
			logger.info("UOMModule.getListUOMConv");
			response.addZip("FBD_WholeList", getListUOMConv());
		}
		catch (com.dortevia.sapi.SapiException e) {
			response = com.peldatec.eve.event.EVEventUtil.exceptionEvent(event, e);
			e.printStackTrace();
		}
		catch (IOException e) {
			response = com.peldatec.eve.event.EVEventUtil.exceptionEvent(event, e);
			e.printStackTrace();
		}

		return response;
	}

	//
	//  Private Methods
	//

	private void attemptConversionDelete(UOMConversionRecord record) throws SQLException {
		EVEvent trig = new EVEventImpl();

		// throws without deleting if any usage exists
		record = conversionManager.findByID(record.getID());
		// Math.abs turns the negative IDs that mark pending deletions back into real UOM IDs
		// before the usage check.
		trig.add("fromUOMID", Math.abs(record.getFromUomID()));
		trig.add("toUOMID", Math.abs(record.getToUomID()));
		if (getBroadcaster().fireTrigger(TRIGGER_CONVERSION_DELETE, trig) != 0) {
			String to = getUOMName(record.getToUomID());
			String from = getUOMName(record.getFromUomID());
			// The message uses cached UOM names, which are empty strings for IDs not in the cache.
			throw new SQLException("The conversion factor from '" + from + "' to '" + to +
			   "' is in use and cannot be deleted.  Check for usages on orders, vendor-part entries, Bills of Materials, and Kits.");
		}

		delete(record);
		listUOMConvDelete(record.getID());
	}	

	// Throws when any trigger listener reports the UOM in use, which stops deleteUOM before it
	// deletes anything.
	private void fireDeleteUOMPre(int uomID) throws Exception {
		EVEvent trigger = new EVEventImpl();
		trigger.add(KEY_UOM_ID, uomID);

		// if there's a trigger hit, don't allow it to be deleted
		if (getBroadcaster().fireTrigger(TRIGGER_UOM_DELETE, trigger) != 0) {
			throw new SQLException("This UOM is in use and cannot be deleted");
		}
	}

	//  FBD List Updates

	public void listUOMUpdate(UOM changedData) {
		listUOMData.put(changedData.getId(), changedData);
		getBroadcaster().broadcastEvent(FBDataCacheImpl.recordBroadcastUpdate(getBroadcaster().getServerName(), LIST_UOM, changedData));
	}

	// Same as the single form, but it broadcasts the whole batch as one update.
	public void listUOMUpdate(ArrayList<UOM> changedData) {
		for (UOM data : changedData)
			listUOMData.put(data.getId(), data);
		getBroadcaster().broadcastEvent(FBDataCacheImpl.recordBroadcastUpdate(getBroadcaster().getServerName(), LIST_UOM, changedData));
	}

	// Removing an absent ID still broadcasts the delete.
	private void listUOMDelete(int uomID) {
		listUOMData.remove(uomID);
		getBroadcaster().broadcastEvent(FBDataCacheImpl.recordBroadcastDelete(getBroadcaster().getServerName(), LIST_UOM, uomID));
	}

	// After the single-record broadcast, the full conversion list is reloaded and broadcast again
	// as a refresh.
	public void listUOMConvUpdate(UOMConversion changedData) {
		listUOMConvData.put(changedData.getId(), changedData);
		listUOMConvKey.put(getUOMConvKey(changedData), changedData.getId());
		getBroadcaster().broadcastEvent(FBDataCacheImpl.recordBroadcastUpdate(getBroadcaster().getServerName(), LIST_UOM_CONV, changedData));
		updateUOMConversionList();
	}

	// Caches each saved conversion under both maps, broadcasts the batch, then reloads and
	// refreshes; an empty list still triggers the reload.
	public void listUOMConvUpdate(ArrayList<UOMConversion> changedData) {
		for (UOMConversion data : changedData) {
			listUOMConvData.put(data.getId(), data);
			listUOMConvKey.put(getUOMConvKey(data), data.getId());
		}
		getBroadcaster().broadcastEvent(FBDataCacheImpl.recordBroadcastUpdate(getBroadcaster().getServerName(), LIST_UOM_CONV, changedData));
		updateUOMConversionList();
	}

	// The key map is not touched here; updateUOMConversionList rebuilds it from the database.
	private void listUOMConvDelete(int uomConvID) {
		listUOMConvData.remove(uomConvID);
		getBroadcaster().broadcastEvent(FBDataCacheImpl.recordBroadcastDelete(getBroadcaster().getServerName(), LIST_UOM_CONV, uomConvID));
		updateUOMConversionList();
	}

	private void updateUOMConversionList() {
		//rebuild list
		try {
			// Reloading the maps pulls every conversion from the database, so the refresh
			// broadcast carries the full current list, including deletions.
			loadUOMConvList();
			getBroadcaster().broadcastEvent(FBDataCacheImpl.recordBroadcastRefresh(getBroadcaster().getServerName(), LIST_UOM_CONV, getListUOMConv()));
		}
		catch (com.dortevia.sapi.SapiException e) {
			// A SapiException is only printed, so the refresh broadcast is skipped.
			e.printStackTrace();
		}
	}

	//
	//  FBD Methods
	//

	//
	//  Get FBD Server List
	//
	public ArrayList<UOM> getListUOM() throws com.dortevia.sapi.SapiException {
		if (listUOMData == null) {
			listUOMData = new HashMap<Integer, UOM>();
			try {
				ArrayList<UOMRecord> c = this.manager.findAll();
				for (UOMRecord rec : c) {
					UOM uom = getFloUom(rec);
					listUOMData.put(uom.getId(), uom);
				}
			}
			catch (SQLException e) {
				// On a SQLException the empty or partly filled map stays in place, and later calls
				// return it without reloading.
				e.printStackTrace();
			}
		}

		return new ArrayList<UOM>(listUOMData.values());
	}
	
	// Copies a database record into a UOMImpl, with the type name resolved from the stored type
	// ID.
	private UOM getFloUom(UOMRecord rec){
		UOM uom = new UOMImpl();
		uom.setActiveFlag(rec.isActiveFlag());
		uom.setCode(rec.getCode());
		uom.setDescription(rec.getDescription());
		uom.setId(rec.getID());
		uom.setIntegral(rec.isIntegral());
		uom.setName(rec.getName());
		uom.setReadOnly(rec.isReadOnly());
		uom.setType(UOMTypeConst.getUOMType(rec.getUomType()).getName());
		uom.setTypeID(rec.getUomType());
		
		return uom;
	}

	// Loads conversions only when the cache is null; otherwise it returns a copy of the cached
	// values.
	public ArrayList<UOMConversion> getListUOMConv() throws com.dortevia.sapi.SapiException {
		if (listUOMConvData == null) {
			loadUOMConvList();
		}

		return new ArrayList<UOMConversion>(listUOMConvData.values());
	}

	// Builds new maps and then swaps them in, so readers never see a missing map.
	private void loadUOMConvList() {
		HashMap<Integer, UOMConversion> data = new HashMap<Integer, UOMConversion>();
		HashMap<String, Integer> keys = new HashMap<String, Integer>();
		try {
			// On a SQLException the maps built so far, possibly empty, are still swapped in.
			ArrayList<UOMConversionRecord> c = this.conversionManager.findAll();
			for (UOMConversionRecord rec : c) {
				UOMConversion uomConversion = new UOMConversionImpl();
				uomConversion.setDescription(rec.getDescription());
				uomConversion.setFactor(rec.getFactorD());
				uomConversion.setFromUOMID(rec.getFromUomID());
				uomConversion.setId(rec.getID());
				uomConversion.setMultiply(rec.getMultiplyD());
				uomConversion.setToUOMID(rec.getToUomID());
				data.put(uomConversion.getId(), uomConversion);
				// If two conversions share the same from and to pair, the later one wins in the
				// key map.
				keys.put(getUOMConvKey(uomConversion), uomConversion.getId());
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		listUOMConvKey = keys;
		listUOMConvData = data;
	}

	//
	//  Logic Methods
	//

	/**
	 * A conversion is valid if the quantity converted to the target UOM is an integer.
	 *
	 * @return boolean
	 */
	public Boolean isConversionValid(int targetUOMID, String sourceUOMName, Quantity quantity) throws Exception {
		// Needs the source name to exist; convertQty returns null when no cached conversion links
		// the two IDs, and the resulting exception becomes the handler's error response.
		UOMRecord sourceUOM = manager.findByName(sourceUOMName);
		Quantity convertedQty = convertQty(quantity, sourceUOM.getID(), targetUOMID);
		return convertedQty.isIntegral();
	}

	//  Method to check if a code exists already

	public Boolean isCodeUnique(String code) throws Exception {
		return manager.isCodeUnique(0, code);
	}

	//  Method to check if a name exists already

	public Boolean isNameUnique(String name) throws Exception {
		return manager.isNameUnique(0, name);
	}

	// Same as the four-argument form without rounding up.
	public static Quantity convertQty(Quantity qty, int fromID, int toID) {
		return convertQty(qty, fromID, toID, false);
	}
	
	// Converts from this UOM to another using the UOM's own conversion list; with multiply 12 and
	// factor 1, a quantity of 2 becomes 24.
	public static Quantity convertQtyTo(com.dortevia.fbo.UOM uom, Quantity qty,
			int toUOMID) throws FBOException {

		if (uom.getUOMID() == toUOMID)
			return qty;

		// Stays zero when no conversion in the list targets toUOMID.
		Quantity rtnQty = Quantity.quantityZero;

		for (com.dortevia.fbo.UOMConversion uomConversion : uom.getConversionList())
			if (uomConversion.getToUOMID() == toUOMID) {

				rtnQty = qty.multiply(uomConversion.getMultiply().doubleValue())
						.divide(uomConversion.getFactor());

				break;
			}

		return rtnQty;
	}

	// Same as the ID form, matching the target by code, ignoring case.
	public static Quantity convertQtyTo(com.dortevia.fbo.UOM uom, Quantity qty,
			String toUOMCode) throws FBOException {

		if (uom.getCode().equalsIgnoreCase(toUOMCode))
			return qty;

		Quantity rtnQty = Quantity.quantityZero;

		for (com.dortevia.fbo.UOMConversion uomConversion : uom.getConversionList())
			if (uomConversion.getToUOMCode().equalsIgnoreCase(toUOMCode)) {

				rtnQty = qty.multiply(uomConversion.getMultiply().doubleValue())
						.divide(uomConversion.getFactor());

				break;
			}

		return rtnQty;
	}

	// Converts into this UOM from another by applying the matching conversion in reverse; with
	// multiply 12 and factor 1, 24 of fromUOMID becomes 2.
	public static Quantity convertQtyFrom(com.dortevia.fbo.UOM uom, Quantity qty,
			int fromUOMID) throws FBOException {

		if (uom.getUOMID() == fromUOMID)
			return qty;

		Quantity rtnQty = Quantity.quantityZero;

		for (com.dortevia.fbo.UOMConversion uomConversion : uom.getConversionList())
			if (uomConversion.getToUOMID() == fromUOMID) {

				rtnQty = qty.multiply(uomConversion.getFactor().doubleValue())
						.divide(uomConversion.getMultiply());

				break;
			}

		return rtnQty;
	}

	// Same as the ID form, matching the other UOM by code, ignoring case.
	public static Quantity convertQtyFrom(com.dortevia.fbo.UOM uom, Quantity qty,
			String fromUOMCode) throws FBOException {

		if (uom.getCode().equalsIgnoreCase(fromUOMCode))
			return qty;

		Quantity rtnQty = Quantity.quantityZero;

		for (com.dortevia.fbo.UOMConversion uomConversion : uom.getConversionList())
			if (uomConversion.getToUOMCode().equalsIgnoreCase(fromUOMCode)) {

				rtnQty = qty.multiply(uomConversion.getFactor().doubleValue())
						.divide(uomConversion.getMultiply());

				break;
			}

		return rtnQty;
	}


	/**
	 * Converts a Quantity value from one UOM to another. If no conversion can be found, returns <code>null</code>
	 */
	public static Quantity convertQty(Quantity qty, int fromID, int toID, boolean roundUp) {
		if (fromID == toID) {
			return qty;
		}

		// Reads the static cache directly; it is null until getListUOMConv has run and after
		// onShutdown.
		UOMConversion conversion = getUOMConversion(fromID, toID, listUOMConvData.values());
		if (conversion == null) {
			logger.error("No conversion is available between the two UOMs");
			return null;
		}

		// With multiply 12 and factor 5, a quantity of 2 becomes 4.8, and roundUp turns it into 5.
		qty = qty.multiply(conversion.getMultiply()).divide(conversion.getFactor());
		if (roundUp) {
			// The value passes through float before the new Quantity is built.
			qty = new Quantity((float) Math.ceil(qty.doubleValue()));
		}

		return qty;
	}

	/**
	 * Converts a Money value from one UOM to another. If no conversion can be found, returns <code>null</code>
	 */
	public static Money convertMoney(Money value, int fromID, int toID) {
		if (fromID == toID) {
			return value;
		}

		UOMConversion conversion = getUOMConversion(toID, fromID, listUOMConvData.values());
		if (conversion == null) {
			logger.error("No conversion is available between the two UOMs");
			return null;
		}

		// With a toID to fromID conversion of multiply 12 and factor 1, a value of 2 becomes 24.
		return value.multiply(conversion.getMultiply()).divide(conversion.getFactor());
	}			

	// Builds an FBO UOM from both caches; returns null when the ID is not cached.
	public static com.dortevia.fbo.UOM getUOM(int uomID) {
		UOM fbdUOM = listUOMData.get(uomID);
		if (fbdUOM == null) {
			return null;
		}

		ArrayList<com.dortevia.fbo.UOMConversion> uomConversions = getUOMConversions(uomID, listUOMConvData.values());

		com.dortevia.fbo.UOM uom = FBObjectFactory.createUOM();
		uom.setCode(fbdUOM.getCode());
		uom.setIntegral(fbdUOM.isIntegral());
		uom.setName(fbdUOM.getName());
		uom.setUOMID(uomID);
		uom.setActive(fbdUOM.getActiveFlag());
		uom.setType(UOMTypeConst.getUOMType(fbdUOM.getTypeID()));
		uom.setConversionList(uomConversions);

		return uom;
	}
	
	public UOM getUOMFromCache(int uomID){
		return listUOMData.get(uomID);
	}

	// Collects conversions whose source is uomID and fills each target's code, ID and integral
	// flag from the UOM cache, so every target UOM must be cached.
	private static ArrayList<com.dortevia.fbo.UOMConversion> getUOMConversions(int uomID, Collection<UOMConversion> fbdUOMConversions) {
		ArrayList<com.dortevia.fbo.UOMConversion> uomConversions = new ArrayList<com.dortevia.fbo.UOMConversion>();
		for (UOMConversion fbdUOMConversion : fbdUOMConversions) {
			if (fbdUOMConversion.getFromUOMID() == uomID) {
				UOM fbdUOMTo = listUOMData.get(fbdUOMConversion.getToUOMID());
				com.dortevia.fbo.UOMConversion uomConversion = FBObjectFactory.createUOMConversion();
				uomConversion.setFactor(fbdUOMConversion.getFactor());
				uomConversion.setMainUOMID(fbdUOMConversion.getFromUOMID());
				uomConversion.setMultiply(fbdUOMConversion.getMultiply());
				uomConversion.setToIsIntegral(fbdUOMTo.isIntegral());
				uomConversion.setToUOMCode(fbdUOMTo.getCode());
				uomConversion.setToUOMID(fbdUOMTo.getId());
				uomConversions.add(uomConversion);
			}
		}
		return uomConversions;
	}

	// Linear scan that returns the first exact direction match, or null.
	private static UOMConversion getUOMConversion(int fromID, int toID, Collection<UOMConversion> fbdUOMConversions) {
		for (UOMConversion fbdUOMConversion : fbdUOMConversions) {
			if (fbdUOMConversion.getFromUOMID() == fromID && fbdUOMConversion.getToUOMID() == toID) {
				return fbdUOMConversion;
			}
		}
		return null;
	}

	// Loads one UOM with its combo rows and both conversion maps; a null lookup becomes
	// NotFoundException.
	public HashMap getUOMDetails(Integer uomID) throws Exception {
		UOMRecord record = manager.findByID(uomID);

		if (record == null)
			throw new NotFoundException();

		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put(KEY_UOM_RECORD, record);

		ArrayList<Object[]> comboData = getComboData();
		data.put(KEY_COMBO_DATA, comboData);

		// getConversions returns a map with a single entry, so only that entry's inner map is
		// copied out.
		HashMap toList = getConversions(record.getID(), true);	// to units
		data.put(KEY_CONVERT_TO_LIST, toList.get(KEY_CONVERT_TO_LIST));

		HashMap fromList = getConversions(record.getID(), false);	// from units
		data.put(KEY_CONVERT_FROM_LIST, fromList.get(KEY_CONVERT_FROM_LIST));

		return data;
	}

	// Returns rows of code, name and ID matching both like filters, sorted by orderBy when
	// isSortableBy accepts it.
	public ArrayList<Object[]> getUOMList(String code, String name, String orderBy) throws Exception {

		ArrayList<Object[]> list = new ArrayList<Object[]>();
		SelectHelper helper = new SelectHelper(this.getDBManager(), "UOM");

		helper.addColumn("UOM.code");
		helper.addColumn("UOM.name");
		helper.addColumn("UOM.ID");

		helper.likeClause("UOM.code", code);
		helper.likeClause("UOM.name", name);

		if (orderBy == null || !isSortableBy(orderBy, "UOM.code", "UOM.name", "UOM.ID", "code", "name", "ID")) {
			orderBy = "UOM.code";
		}
		helper.orderBy(orderBy);

		ResultSet r = helper.runSelect();
		if (r == null) {
			return list;
		}

		// Preallocates room for 100 rows; larger results still grow the list.
		list.ensureCapacity(100);
		while (r.next()) {
			Object[] row = new Object[]{r.getString("code"), r.getString("name"), r.getInt("ID")};
			list.add(row);
		}
		r.getStatement().close();

		return list;

	}

	// Checks uniqueness excluding this record's own ID, saves the UOM, applies conversion edits,
	// and commits once at the end.
	public HashMap updateUOM(RecordCore rc, HashMap toUOMList, HashMap fromUOMList) throws Exception {

		UOMRecord record = manager.getRecord(rc);

		if (!manager.isCodeUnique(record.getID(), record.getCode())) {
			throw new IllegalArgumentException("Code is already in use.");
		}

		if (!manager.isNameUnique(record.getID(), record.getName())) {
			throw new IllegalArgumentException("Name is already in use.");
		}

		// need old name value for possible usage in conversion descriptions
		String oldName = "";
		String newName = record.getName();
		// Only existing records with a positive ID are compared; oldName stays empty unless the
		// name changed.
		if (record.getID() > 0) {
			UOMRecord oldRecord = manager.findByID(record.getID());
			if (!oldRecord.getName().equals(record.getName())) {
				oldName = oldRecord.getName();
			}
		}
		
		// The UOM is saved before the conversions so that a new UOM has its ID to write into them.
		save(record);

		int uomID = record.getID();
		// A rename also rewrites conversion descriptions; renaming "Box" to "Carton" turns "Box to
		// Each" into "Carton to Each".
		updateConversions(toUOMList, uomID, true, oldName, newName);	// to units
		updateConversions(fromUOMList, uomID, false, oldName, newName);	// from units

		commit();

		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put(KEY_UOM_RECORD, record.getCore());

		ArrayList<Object[]> comboData = getComboData();
		data.put(KEY_COMBO_DATA, comboData);

		HashMap toList = getConversions(record.getID(), true);	// to units
		data.put(KEY_CONVERT_TO_LIST, toList.get(KEY_CONVERT_TO_LIST));

		HashMap fromList = getConversions(record.getID(), false);	// from units
		data.put(KEY_CONVERT_FROM_LIST, fromList.get(KEY_CONVERT_FROM_LIST));

		return data;
	}

	// Checks read-only and usage triggers, deletes every conversion that uses this UOM on either
	// side, deletes the UOM, commits, then removes it from the cache.
	public void deleteUOM(RecordCore rc) throws Exception {

		UOMRecord record = manager.getRecord(rc);
		int uomID = record.getID();

		if (record.isReadOnly()) {
			throw new IllegalArgumentException("Cannot delete read-only uoms.");
		}

		// fire a deletion prerequisite event to check dependency integrity
		// usages exist, DO NOT DELETE UOM
		fireDeleteUOMPre(uomID);

		Iterator<UOMConversionRecord> it;

		// Conversions where this UOM is the target go first, then those where it is the source;
		// any in-use conversion throws and stops the rest.
		it = conversionManager.findAllByToUOMID(uomID).iterator();
		while (it.hasNext()) {
			attemptConversionDelete(it.next());
		}

		it = conversionManager.findAllByFromUOMID(uomID).iterator();
		while (it.hasNext()) {
			attemptConversionDelete(it.next());
		}

		delete(record);
		commit();
		listUOMDelete(uomID);
	}

	// *******************  UOM Module Methods  *****************

	//  Get Module Name	

	public String getModuleName() {
		return MODULE_NAME;
	}

	//  Access Key Implementation

	public String[] getAccessList() {
		return ACCESS_KEY_LIST;
	}

	// The managers must exist before the cache loads, because getListUOM and getListUOMConv read
	// from them.
	public void onInit() {
		super.onInit();
		manager = new UOMManager(getDBManager());
		conversionManager = new UOMConversionManager(getDBManager());

		try {
			this.getListUOM();
			this.getListUOMConv();
		}
		catch (com.dortevia.sapi.SapiException e) {
			logger.error("Unable to load UOM List...");
			e.printStackTrace();
		}

	}

	// Clears all three static caches; static conversion and lookup methods must not run until a
	// later onInit reloads them.
	@OnServerStop
	public static void onShutdown() {
		listUOMConvData = null;
		listUOMConvKey = null;
		listUOMData = null;
	}

	// ************* PRIVATE HELPERS ************

	/**
	 * Loads the UOM conversion records for the specified UOM. When 'to' is TRUE, then the records returned represent
	 * the UOM conversions that use the specified UOM as the source UOM, keyed by destination UOM.  When it is FALSE,
	 * the conversions represent those conversions that use the specified UOM as the destination UOM, keyed by source UOM.
	 */
	private HashMap getConversions(int uomID, boolean to) throws Exception {
		HashMap<String, HashMap<Integer, RecordCore>> data = new HashMap<String, HashMap<Integer, RecordCore>>();
		ArrayList<UOMConversionRecord> list;

		if (to) {
			list = conversionManager.findAllByFromUOMID(uomID);
		} else {
			list = conversionManager.findAllByToUOMID(uomID);
		}

		HashMap<Integer, RecordCore> map = new HashMap<Integer, RecordCore>(list.size());
		for (UOMConversionRecord record : list) {
			int id = to ? record.getToUomID() : record.getFromUomID();
			map.put(id, record.getCore());
		}

		String key = to ? KEY_CONVERT_TO_LIST : KEY_CONVERT_FROM_LIST;
		data.put(key, map);

		return data;
	}

	/**
	 * Saves the conversion details for the specified UOM. When 'to' is TRUE, then the records being saved represent
	 * the UOM conversions that use the specified UOM as the source UOM.  When it is FALSE, the conversions
	 * being saved represent those conversions that use the specified UOM as the destination UOM.
	 */
	private void updateConversions(HashMap convertList, int uomID, boolean to, String oldName, String newName) throws SQLException {
		Iterator it = convertList.entrySet().iterator();

		ArrayList<UOMConversion> updateList = new ArrayList<UOMConversion>();

		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			RecordCore core = (RecordCore) entry.getValue();
			UOMConversionRecord record = conversionManager.getRecord(core);

			if (oldName != null && !oldName.isEmpty()) {
				// Replaces every occurrence of the old name in the description, including any
				// inside longer words.
				String newDesc = record.getDescription().replace(oldName, newName);
				record.setDescription(newDesc);
			}

			// A negative other-UOM ID marks the conversion for deletion, and that delete is still
			// blocked if the conversion is in use.
			if (to && (record.getToUomID() < 0) || (!to && (record.getFromUomID() < 0))) {
				// record is to be deleted (these elements have an id < 0)
				attemptConversionDelete(record);
			} else {
				// record is to be inserted or updated
				if (to) {
					// The side that belongs to this UOM is overwritten with its ID, so new UOMs
					// get correct links after their first save.
					record.setFromUomID(uomID);
				} else {
					record.setToUomID(uomID);
				}
				save(record);

				UOMConversion uomConv = new UOMConversionImpl();
				uomConv.setDescription(record.getDescription());
				uomConv.setFactor(record.getFactorD());
				uomConv.setFromUOMID(record.getFromUomID());
				uomConv.setId(record.getID());
				uomConv.setMultiply(record.getMultiplyD());
				uomConv.setToUOMID(record.getToUomID());

				updateList.add(uomConv);
			}
		}
		listUOMConvUpdate(updateList);
	}

	/**
	 * Creates a list of objects suitable for loading into a combobox
	 *
	 * @return ArrayList[Object[]] map of combo data
	 */
	private ArrayList<Object[]> getComboData() {
		ArrayList<Object[]> comboData = new ArrayList<Object[]>();
		try {
			SelectHelper helper = new SelectHelper(this.getDBManager(), "UOM");

			helper.addColumn("UOM.ID");
			helper.addColumn("UOM.code");
			helper.addColumn("UOM.name");
			helper.addColumn("UOM.uomType");

			helper.orderBy("UOM.code");

			ResultSet r = helper.runSelect();
			if (r == null) {
				return comboData;
			}

			while (r.next()) {
				String uomString = MessageFormat.format(name_format, r.getString(KEY_CODE), r.getString(KEY_NAME));
				Object[] row = new Object[]{r.getInt("ID"), uomString, r.getInt("uomType")};
				comboData.add(row);
			}
			r.getStatement().close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		return comboData;
	}

	// ******************* PUBLIC API  ********************

	public String getUOMName(int uomID) {
		if (listUOMData == null)
			try {
				this.getListUOM();
			}
			catch (com.dortevia.sapi.SapiException e) {
				return "";
			}

		UOM fbdUOM = listUOMData.get(uomID);
		if (fbdUOM == null)
			return "";

		return fbdUOM.getName();
	}

	// Same lookup as getUOMName but returns the code.
	public String getUOMCode(int uomID) {
		if (listUOMData == null)
			try {
				this.getListUOM();
			}
			catch (com.dortevia.sapi.SapiException e) {
				return "";
			}

		UOM fbdUOM = listUOMData.get(uomID);
		if (fbdUOM == null)
			return "";

		return fbdUOM.getCode();
	}

	public static String getUOMConvKey(UOMConversion uomConv) {
		return getUOMConvKey(uomConv.getFromUOMID(), uomConv.getToUOMID());
	}

	// Builds keys such as "3:7" for a conversion from UOM 3 to UOM 7; order matters, so "7:3" is a
	// different key.
	public static String getUOMConvKey(int fromID, int toID) {
		return fromID + ":" + toID;
	}

	// Accepts a comma-separated sort spec only if each term is a known column, ignoring case,
	// optionally followed by ASC or DESC; "name DESC, code" passes, while "name asc x" fails on
	// its three parts.
	private static boolean isSortableBy(String orderBy, String... columns) {
		for (String term : orderBy.split(",")) {
			String[] parts = term.trim().split("\\s+");
			if (parts.length == 0 || parts.length > 2) {
				return false;
			}
			if (parts.length == 2 && !parts[1].equalsIgnoreCase("ASC") && !parts[1].equalsIgnoreCase("DESC")) {
				return false;
			}
			boolean known = false;
			for (String column : columns) {
				if (column.equalsIgnoreCase(parts[0])) {
					known = true;
					break;
				}
			}
			if (!known) {
				return false;
			}
		}
		return true;
	}
}
