package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.data.util.CustomList;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.extra.LogicCustomField;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.custom.CustomListFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.exception.ExceptionMain;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

/**
 * The Class CustomFieldModule.
 */
@Service
@Controller
public class CustomFieldModule extends BaseModule {


	/** The Constant KEY_TABLE_ID. */
	public static final String KEY_TABLE_ID = "tableID";
	
	
	/** The Constant KEY_CUSTOM_FIELD_DEFS. */
	public static final String KEY_CUSTOM_FIELD_DEFS = "customFieldDefs";
	
	
	/** The Constant KEY_RECORD. */
	public static final String KEY_RECORD = "customFieldRecord";
	
	/** The Constant KEY_ADJUST_AMOUNT. */
	public static final String KEY_ADJUST_AMOUNT = "adjustAmount";
	
	/** The Constant KEY_CUSTOM_FIELD_NAME. */
	public static final String KEY_CUSTOM_FIELD_NAME = "customFieldName";
	
	/** The Constant KEY_CUSTOM_LIST_ID. */
	public static final String KEY_CUSTOM_LIST_ID = "customListID";
	
	/** The Constant KEY_CUSTOM_LIST. */
	public static final String KEY_CUSTOM_LIST = "customList";
	/** The Constant KEY_CUSTOM_LIST_NAME. */
	public static final String KEY_CUSTOM_LIST_NAME = "customListName";
	
	/** The Constant KEY_CUSTOM_LISTS. */
	public static final String KEY_CUSTOM_LISTS = "customLists";

	/** The Constant KEY_ACTIVE_ONLY_FLAG. */
	public static final String KEY_ACTIVE_ONLY_FLAG = "activeOnlyFlag";
	
	
	/**
	 * User-facing message texts for required-field and rights checks. They are public constants
	 * and are not referenced within this class.
	 */
	public static final String ERROR_REQUIRED_FIELDS = 
			"Please specify a value for all required custom field(s).";
	
	public static final String ERROR_REQUIRED_FIELDS_NOT_ACCESSIBLE = 
			"Required custom field(s) need to be completed to save. You "
			+ "do not have sufficient rights to access these custom "
			+ "field(s). Please contact your administrator.";
	
	public static final String ERROR_REQUIRED_FIELDS_NOT_ACCESSIBLE_ISSUE = 
			"Required custom field(s) need to be completed to issue this "
			+ "order. You do not have sufficient rights to access these "
			+ "custom field(s). The order may be saved, but you must "
			+ "contact your administrator to issue the order.";
	
	public static final String ERROR_REQUIRED_FIELDS_NOT_ACCESSIBLE_SHIP = 
			"Required custom field(s) need to be completed to ship this "
			+ "order. You do not have sufficient rights to access these "
			+ "custom field(s). The order may be saved, but you must "
			+ "contact your administrator to ship the order.";
	
	public static final String ERROR_INSUFFICIENT_RIGHTS = 
			"You do not have the access rights to edit this field.";
	
	public static final String ERROR_RF_TITLE = "Empty custom field(s)";
	
	public static final String ERROR_SELECT_LIST = 
			"You must select a List for this type of custom field.";
	
	public static final String ERROR_CHANGING_TYPE = 
			"There are already records with data stored using the "
			+ "original type.  Try creating a new custom field and inactivate this one.";
	
	public static final String EDIT_CUSTOM_FIELD = "-Edit Custom Field-";
	
	
	/** The logic custom field. */
	@Autowired
	private LogicCustomField logicCustomField;
	
	/**
	 * The module details are set at construction, before any client-called method runs.
	 */
	public CustomFieldModule() {
		setModuleDetails(Module.CUSTOM_FIELD);
	}
	
	
	
	/**
	 * Returns the DTO for the Customfields. tableID is used to specify which type of custom fields to retrun. 
	 *
	 * @param request	the request object
	 * @return the CustomField DTO
	 */
	@ClientCalled(methodName = MethodConst.GET_CUSTOM_FIELDS_DTO) 
	public EVEvent getCustomFieldsDTO(EVEvent request) {
		int tableId = request.getInt(KEY_TABLE_ID);
		
		// The lookup runs outside the try. Only building the response is covered by the
		// ExceptionMainFree handler, so failures in the lookup propagate to the caller.
		ArrayList<CustomFieldFpo> customFieldTypes = logicCustomField.getCustomFields
				(RecordTypeConst.getConst(tableId));
		try {
			EVEvent response = EVEventUtil.createResponse(request, 105);
			
			response.addObject(KEY_CUSTOM_FIELD_DEFS, customFieldTypes);
			
			return response;
			
		} catch (ExceptionMainFree e) {
			FBLogger.error(e.getMessage(), e);
			// The caught exception is passed on as an ExceptionMain so it fits exceptionEvent.
			return EVEventUtil.exceptionEvent(request, (ExceptionMain)e);
		}	
	}
	
	/**
	 * Returns the CustomField Record. 
	 * -Takes in customFieldName & tableID
	 * 
	 * @param request	the request object
	 * @return the custom field object
	 */
	@ClientCalled(methodName = MethodConst.GET_CUSTOM_FIELD) 
	public EVEvent getCustomField(EVEvent request) {
		String customFieldName = request.getString(KEY_CUSTOM_FIELD_NAME);
		int tableId = request.getInt(KEY_TABLE_ID);
		
		CustomFieldFpo customFieldFpo = logicCustomField.getCustomField
				(customFieldName, RecordTypeConst.getConst(tableId));
		// A null lookup is reported as an exception event rather than an empty response.
		if(customFieldFpo == null) {
			return EVEventUtil.exceptionEvent(request, 
					new FBException("Custom Field Record not found."));
		}
		
		EVEvent response = EVEventUtil.createResponse
				(request, 105);
		// A single record goes under the same key that getCustomFieldsDTO uses for a whole list,
		// so clients must expect either shape under KEY_CUSTOM_FIELD_DEFS.
		response.addObject(KEY_CUSTOM_FIELD_DEFS, customFieldFpo);
		return response;
	}
	
	/**
	 * Get all custom field values for a given record (e.g. order, ticket, itemmaster, etc.).
	 * 
	 * @param request	the request object
	 * @return the custom field values
	 */
	@ClientCalled(methodName = MethodConst.GET_CUSTOM_FIELD_VALUES)
	public EVEvent getCustomFieldValues(EVEvent request) {
		RecordTypeConst recordTypeConst = (RecordTypeConst) request.getObject
				(KeyConst.TABLE_ID, RecordTypeConst.class);
		int recordId = request.getInt(KeyConst.RecordID);

		// Active-only is the default. Inactive fields are included only when SHOW_INACTIVE is
		// true.
		boolean includeActiveOnly = true;
		if (request.getBoolean(KeyConst.SHOW_INACTIVE)) {
			includeActiveOnly = false;
		}

		// Values are fetched for one record, identified by type plus record ID.
		List<CustomField> customFields = logicCustomField.
				getCustomFieldsFbo(recordTypeConst, recordId, includeActiveOnly);
		EVEvent response = EVEventUtil.createResponse(request, 105);
		response.addList(KeyConst.CUSTOM_FIELDS, customFields);
		return response;
	}
	
	/**
	 * Updates the CustomField Record.
	 * -Takes in a CustomField Record
	 * 
	 * @param request	the request object
	 * @return - 105 - there will be more data to follow
	 */
	@ClientCalled(methodName = MethodConst.UPDATE_CUSTOM_FIELD) 
	public EVEvent update(EVEvent request) {
		try {
			CustomFieldFpo customFieldFpo = (CustomFieldFpo) request.
					getObject(KEY_RECORD, CustomFieldFpo.class);
			
			// An FBException from update is logged and returned to the client as an exception
			// event instead of propagating.
			logicCustomField.update(customFieldFpo);
			return EVEventUtil.createResponse(request, 105);
		} catch (FBException e) {
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(request, e);
		}
	}
	
	/**
	 * Delete the CustomField Record
	 * -Takes in a CustomField Record
	 * 
	 * @param request	the request object
	 * @return - 105 - there will be more data to follow
	 */
	@ClientCalled(methodName = MethodConst.DELETE_CUSTOM_FIELD) 
	public EVEvent delete(EVEvent request) {
		CustomFieldFpo customFieldFpo = (CustomFieldFpo) request.
				getObject(KEY_RECORD, CustomFieldFpo.class);
		// Unlike update, nothing is caught here, so any exception from the delete reaches the
		// caller directly.
		logicCustomField.deleteCustomField(customFieldFpo);
		return EVEventUtil.createResponse(request, 105);
	}
	
	/**
	 * Adjusts the sort order of the CustomField Record and returns the updated listings.
	 * -Takes in a CustomField Record and the adjust amount
	 * 
	 * @param request	the request object
	 * @return - 105 - there will be more data to follow
	 */
	@ClientCalled(methodName = MethodConst.ADJUST_SORTORDER_CUSTOM_FIELD) 
	public EVEvent adjustSortOrder(EVEvent request) {
		CustomFieldFpo customFieldFpo = (CustomFieldFpo) request.
				getObject(KEY_RECORD, CustomFieldFpo.class);
		int adjustAmount = request.getInt(KEY_ADJUST_AMOUNT);
		// The sort order must be adjusted before the listing is reloaded, so the returned
		// definitions already show the new order.
		logicCustomField.adjustSortOrder(customFieldFpo, adjustAmount);
		
		//return the listings
		ArrayList<CustomFieldFpo> customFields = logicCustomField.getCustomFields
				(RecordTypeConst.getConst(customFieldFpo.getTableId()));
		
		EVEvent response = EVEventUtil.createResponse(request, 105);
		response.addObject(KEY_CUSTOM_FIELD_DEFS, customFields);
		return response;
	}
	
	/**
	 * Returns a certain customList base on the name or ID.
	 * @param request	the request object
	 * @return - 102 - the custom list data to follow
	 */
	@ClientCalled(methodName = MethodConst.GET_CUSTOM_FIELD_LIST) 
	public EVEvent getCustomList(EVEvent request) {
		int listId;
		
		// An explicit list ID takes precedence. The name is only read and resolved when no ID key
		// is present.
		if(request.contains(KEY_CUSTOM_LIST_ID)) {
			listId = request.getInt(KEY_CUSTOM_LIST_ID);
		} else {
			String listName = request.getString(KEY_CUSTOM_LIST_NAME);
			CustomListFpo customListFpo = logicCustomField.getCustomList(listName);
			if(customListFpo != null) {
				listId = customListFpo.getId();
			} else {
				// When no list has that name, the id stays 0 and the lookup below still runs with
				// it. The response is built either way, so the caller must handle whatever
				// getCustomList(0) yields.
				listId = 0;
			}
		}
		
		CustomList customList = logicCustomField.getCustomList(listId);
		
		EVEvent response = EVEventUtil.createResponse(request, 102);
		response.addObject(KEY_CUSTOM_LIST, customList);
		return response;
	}
	
	/**
	 * Gets a list of all the CustomList items.
	 * 
	 * @param request	the request object
	 * @return - list of CustomFieldList items
	 */
	@ClientCalled(methodName = MethodConst.GET_CUSTOM_FIELD_LISTS) 
	public EVEvent getCustomLists(EVEvent request) {

		List<CustomList> customLists = logicCustomField.getCustomLists();
		EVEvent response = EVEventUtil.createResponse(request, 102);
		// addObject is given a Serializable, so the List is cast. The list returned by the logic
		// layer must implement Serializable at runtime, or this line throws ClassCastException.
		response.addObject(KEY_CUSTOM_LISTS, (Serializable) customLists);
		return response;
	}
	
	/**
	 * Saves or creates a CustomFieldList
	 * 
	 * @param request	the request object
	 * @return - 102 - Returns a CustomList data to follow
	 * -pass back customListId set and other relevant fields
	 */
	@ClientCalled(methodName = MethodConst.SAVE_CUSTOM_FIELD_LIST) 
	public EVEvent saveCustomList(EVEvent request) {
		try {
			CustomList customList = (CustomList)request.getObject
					(KEY_CUSTOM_LIST, CustomList.class);
			// The response carries the instance returned by the save, not the one received. This
			// is how the assigned ID and other fields set during the save reach the client.
			customList = logicCustomField.saveCustomList(customList);
			EVEvent response = EVEventUtil.createResponse(request, 102);
			response.addObject(KEY_CUSTOM_LIST, customList);
			
			return response;
		} catch (FBException e) {
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(request, e);
		}
	}
	
	/**
	 * delete the specified CustomList based on ID
	 * 
	 * @param request	the request object
	 * @return - 102 - a response with no data
	 */
	@ClientCalled(methodName = MethodConst.DELETE_CUSTOM_FIELD_LIST) 
	public EVEvent deleteCustomList(EVEvent request) {
		int listId = request.getInt(KEY_CUSTOM_LIST_ID);
		// Only the ID is needed. No lookup or existence check happens before the delete, and the
		// response carries no data.
		logicCustomField.deleteCustomList(listId);
		return EVEventUtil.createResponse(request, 102);
	}

	/**
	 * Gets all custom fields for a given record type and its active setting.
	 * 
	 * @param request	the request object
	 * @return the retrieved custom fields
	 */
	@ClientCalled(methodName = MethodConst.GET_CUSTOM_FIELDS)
	public EVEvent getCustomFields(EVEvent request) {
		EVEvent response = EVEventUtil.createResponse
				(request, 102);
		
		RecordTypeConst recordType = (RecordTypeConst)request.getObject
				(KeyConst.TABLE_ID, RecordTypeConst.class);
		// Here the flag is read as "active only" and passed straight through. In
		// getCustomFieldValues, by contrast, SHOW_INACTIVE is read and inverted, so the two calls
		// use opposite flag meanings.
		boolean activeOnly = request.getBoolean(KEY_ACTIVE_ONLY_FLAG);
		// The logic layer selects definitions by record type and active setting. No record ID is
		// involved, unlike getCustomFieldValues.
		List<CustomField> customFields = logicCustomField.getCustomFieldValues(recordType, activeOnly);
		response.addList(KeyConst.CUSTOM_FIELDS, customFields);
		return response;
	}
}
