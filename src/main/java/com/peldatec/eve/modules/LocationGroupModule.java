/*
 * Serves location-group requests from the client. Each ClientCalled handler pulls ids, names,
 * paging values or a group object from the event, calls the injected LogicLocationGroup, and
 * returns a response event. The lookup and update handlers turn logic-layer exceptions, or a
 * missing group, into exceptionEvent replies carrying numeric codes 7, 12 or 13. The limit, user,
 * list, search, address and default-group handlers let exceptions propagate. The public KEY_
 * constants name event fields shared with the client.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.data.locationgroup.LocationGroupObject;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.util.FbiException;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class LocationGroupModule extends BaseModule{
	/**
	 * These key strings are the event field names on both requests and responses, so changing one
	 * changes what the client must send or read.
	 */
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_ACTIVE_FLAG = "activeFlag";
	public static final String KEY_GROUP_ID = "groupID";
	public static final String KEY_GROUP = "group";
	public static final String KEY_LG_LIMIT = "lgLimit";
	public static final String KEY_CREATE = "loc create";
	public static final String KEY_LG_ID = "locationGroupID";

	@Autowired
	private LogicLocationGroup logicLocationGroup;

	public LocationGroupModule(){
		this.setModuleDetails(Module.LOCATION_GROUP);
	}

	@Override
	public void onInit(){}

	@ClientCalled(methodName = MethodConst.OVER_LG_LIMIT)
	public EVEvent getOverLGLimit(final EVEvent event){
		EVEvent response = EVEventUtil.createResponse(event,MSG_RESPONSE);
		response.add(KEY_LG_LIMIT,this.logicLocationGroup.overLocationGroupLimit());
		return response;
	}

	@ClientCalled(methodName = MethodConst.GET_USER_HASH)
	public EVEvent getUserHash(final EVEvent event){
		final EVEvent response = EVEventUtil.createResponse(event,MSG_RESPONSE);
		response.addMap(KeyConst.USERS,logicLocationGroup.getUserHash());
		return response;
	}

	@ClientCalled(methodName = MethodConst.LIST_ENTIRE_LOCATION_GROUP)
	public EVEvent getEntireLocationGroupList(final EVEvent event){
		final EVEvent response = EVEventUtil.createResponse(event,MSG_COMMAND);
		// -1 is passed where the per-user list below passes getUserID(), and only this reply is
		// tagged with CacheListType.LOCATION_GROUP_ALL under objectID.
		response.addZip("FBD_WholeList",logicLocationGroup.getLocationGroupList(-1));
		response.addObject("objectID", CacheListType.LOCATION_GROUP_ALL);
		return response;
	}

	@ClientCalled(methodName = MethodConst.LIST_USER_LOCATION_GROUP)
	public EVEvent getUserLocationGroupList(final EVEvent event){
		final EVEvent response = EVEventUtil.createResponse(event,MSG_COMMAND);
		response.addZip("FBD_WholeList",logicLocationGroup.getLocationGroupList(this.getUserID()));
		return response;
	}

	@ClientCalled(methodName = MethodConst.GET_LOCATION_GROUP_SEARCH_LIST)
	public EVEvent getLocationGroupSearchList(final EVEvent event){
		String name = event.getString(KEY_NAME);
		int activeFlagFilter = event.getInt(KEY_ACTIVE_FLAG);
		int start = event.getInt(KeyConst.START_INDEX);
		int count = event.getInt(KeyConst.RECORD_COUNT);
		// Start and count select one page of results, and the full count is sent separately from
		// that page so the client can size its paging. For example, start 20 with count 10 asks
		// for the third page of ten.
		final SearchResults<LocationGroup> returnVal = logicLocationGroup.getLocationGroupList(name,this.getUserID(), activeFlagFilter,start,count);
		final EVEvent response = EVEventUtil.createResponse(event,MSG_RESPONSE);
		response.add(KeyConst.RESULT_COUNT, returnVal.getFullCount());
		response.addList(KeyConst.SEARCH_RESULTS, returnVal.getList());
		return response;
	}

	@ClientCalled(methodName = MethodConst.GET_LOCATION_GROUP)
	public EVEvent getLocationGroup(final EVEvent event)
	{
		Integer groupId = null;
		String name = null;
		// The id takes precedence, so the name is read only when no group id is sent; if neither
		// key is present, both values reach the logic layer as null.
		if(event.contains(KEY_GROUP_ID))
		{
			groupId = event.getInt(KEY_GROUP_ID);
		}
		else if(event.contains(KEY_NAME))
		{
			name = event.getString(KEY_NAME);
		}

		try
		{
			LocationGroupObject locationGroup = this.logicLocationGroup.getLocationGroup(groupId, name);
			EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
			response.addObject(KEY_GROUP, locationGroup);
			return response;
		}
		catch (ExceptionMainFree e)
		{
			// A lookup failure becomes error code 7 with the exception attached.
			return EVEventUtil.exceptionEvent(event, 7, e);
		}
	}

	@ClientCalled(methodName = MethodConst.GET_ADDRESS_LIST_BY_LG)
	public EVEvent getAddressByLocationGroup(EVEvent request){

		int locationGroupId =  request.getInt(KEY_LG_ID);
		List<AddressFpo> addList =  logicLocationGroup.getAddressByLocationGroup(locationGroupId);
		final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.addList(KeyConst.ADDRESS_LIST, addList);
		return response;
	}

	@ClientCalled(methodName = MethodConst.UPDATE_LOCATION_GROUP)
	public EVEvent updateGroup(EVEvent event){
		LocationGroupObject locationGroupObject = event.getObject(KEY_GROUP, LocationGroupObject.class);
		// The presence of changedDefaultLocation alone sets the flag, and the map is fetched only
		// in that case. Its value is cast to HashMap, so a value of another type throws
		// ClassCastException here.
		boolean hasDefaultChanged = event.contains("changedDefaultLocation");

		Map<String, Integer> changedLocations = null;
		if (hasDefaultChanged)
		{
			changedLocations = (HashMap<String, Integer>) event.getObject("changedDefaultLocation");
		}


		// The cascadeActivationChange value is read as an int and forwarded unchanged to the logic
		// layer.
		int cascade = event.getInt("cascadeActivationChange");
		try {
			locationGroupObject = this.logicLocationGroup.updateGroup(locationGroupObject, hasDefaultChanged, changedLocations, cascade);
			EVEvent result = EVEventUtil.createResponse(event, MSG_COMMAND);
			result.addObject(KEY_GROUP, locationGroupObject);
			return result;
		} catch (FbiException se) {
			// Two known FbiException messages map to codes 12 and 13 without logging, while any
			// other message is logged and wrapped together with the exception.
			switch (se.getFbiMessage()) {
			case DELETE_DEPENDENCIES:
				return EVEventUtil.exceptionEvent(event, 12);
			case INVALID_STATUS:
				return EVEventUtil.exceptionEvent(event, 13);
			default:
				FBLogger.error(se.getMessage(), se);
				return EVEventUtil.exceptionEvent(event,se);
			}
		} catch (FBException e) {
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(event,e);
		}
	}

	@ClientCalled(methodName = MethodConst.GET_LG_OBJECT)
	public EVEvent getLocationGroupObject(final EVEvent event){
		Integer groupId = null;
		String name = null;

		// Unlike getLocationGroup, the id and the name are read independently, so both can reach
		// the logic layer together.
		if (event.contains(KEY_GROUP_ID))
		{
			groupId = event.getInt(KEY_GROUP_ID);
		}

		if (event.contains(KEY_NAME))
		{
			name = event.getString(KEY_NAME);
		}
		try{
			LocationGroup locationGroup = this.logicLocationGroup.getLocationGroupObject(groupId, name);
			// A null result is reported as code 7 with no exception attached, the same code
			// getLocationGroup uses for a lookup failure.
			if(locationGroup == null){
				return EVEventUtil.exceptionEvent(event, 7);
			}
			EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
			response.addObject(KEY_GROUP, locationGroup);
			return response;
		}catch(FbiException e){
			FBLogger.error(e.getMessage(), e);
			return EVEventUtil.exceptionEvent(event, e);
		}
	}
	
	@ClientCalled(methodName = MethodConst.GET_DEFAULT_LOCATION_GROUP_FOR_USER)
	public EVEvent getDefaultLocationGroupIdByUser(final EVEvent event){
		// The user id comes from the event rather than from getUserID(), so the caller chooses
		// which user is looked up.
		int userId = event.getInt(KeyConst.USER_ID);
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		response.add(KEY_LG_ID,logicLocationGroup.getDefaultLocationGroupId(userId));
		return response;
	}

}
