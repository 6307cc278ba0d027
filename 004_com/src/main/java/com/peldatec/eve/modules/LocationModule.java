/*
 * Serves location requests for the event-driven module framework. Each public handler taking an
 * EVEvent unpacks request keys and calls a business method of the same name, which works through
 * table managers, raw SQL via DBManager and SelectHelper, or the SAPI object and inventory
 * managers, then packs the result or an exception event into the response. A static, lock-guarded
 * cache maps location group IDs to per-location search rows; it is filled lazily, cleared on
 * shutdown, and rebuilt and broadcast after every committed create, update or delete. Writes go
 * through save/delete, then commit, and the handlers roll back on failure. A static sort-tree
 * model is shared by the tree read and save paths.
 */
package com.peldatec.eve.modules;

import com.peldatec.client.repository.FBDataCacheImpl;
import com.peldatec.common.data.inventory.InventoryLog;
import com.peldatec.common.data.location.LocationRowData;
import com.peldatec.common.data.location.TagRowData;
import com.peldatec.common.data.util.CachedLookup;
import com.peldatec.common.tables.defaultlocation.DefaultLocationManager;
import com.peldatec.common.tables.defaultlocation.DefaultLocationRecord;
import com.peldatec.common.tables.location.LocationManager;
import com.peldatec.common.tables.location.LocationRecord;
import com.peldatec.common.tables.locationgroup.LocationGroupManager;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.tag.TagManager;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.common.tables.usertolg.UserToLGManager;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.eve.modules.logicImpl.setup.LogicSysPropertiesImpl;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.DBManager;
import com.peldatec.jdbm.NotFoundException;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.setup.LocationSearch;
import com.dortevia.fbdata.setup.LocationSearchImpl;
import com.dortevia.fbo.FBOException;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.PartDefaultLocation;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.inventory.InvQty;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sapi.InventoryManager;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.TagTypeConst;
import com.dortevia.util.UtilXML;
import com.dortevia.util.annotation.OnServerStop;
import com.jdc.components.ListItem;
import com.jdc.components.NodeItem;

import java.io.IOException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultTreeModel;

/**
 * Relies on EVEModule for the database manager, the session, the broadcaster and the save, delete,
 * commit and rollback helpers that every write path here uses.
 */
public class LocationModule extends EVEModule
{
	
	/*
	 *  Constants
	 */
	
	// Logger
	private Logger					logger			= Logger.getLogger(getClass().getName());
	
	public static final String	MODULE_NAME					= "Location";
	
	public static final String	ACCESS_VIEW				= "Location-View";
	public static final String	ACCESS_EDIT				= "Location-Edit";
	public static final String	ACCESS_DELETE			= "Location-Delete";
	public static final String	ACCESS_OPTIONS			= "Location-Options";
	
	/**
	 * Returned unchanged by getAccessList, so every caller receives this same array instance.
	 */
	public static String[] ACCESS_KEY_LIST = new String[]{ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE, ACCESS_OPTIONS};
	
	/**
	 * Event keys shared by requests and responses; some travel both ways, e.g. KEY_LOCATION
	 * carries a RecordCore into updateLocation and the saved core back out.
	 */
	public static final String KEY_LOCATION = "location";
	public static final String KEY_LOCATION_GROUP = "locationGroup";
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_DESC = "desc";
	public static final String KEY_GROUP_ID = "groupID";
	public static final String KEY_GROUP = "group";
	public static final String KEY_TAG = "tag";
	public static final String KEY_TAGS = "tags";
	public static final String KEY_INV_QTY_LIST = "invQtyList";
	public static final String KEY_PART_NUM = "partNum";
	public static final String KEY_LOC_GROUP = "locGroup";
	public static final String KEY_LOC_GROUP_NAME = "locGroupName";
	public static final String KEY_LOC_GROUP_ID = "locGroupID";
	public static final String KEY_LOCATION_LIST = "locationList";
	public static final String KEY_DEFAULT_LOCATION = "defaultLocation";
	public static final String KEY_DEFAULT_CHANGED = "changedDefaultLocation";
	public static final String KEY_CASCADE = "cascadeActivationChange";
	public static final String KEY_ACTIVE = "active";
	public static final String KEY_ACTIVE_FLAG = "activeFlag";
	
	/**
	 * Keys containing spaces, read by the auto-create and update handlers; KEY_LG_OLD is read only
	 * when KEY_LG_CHANGED is true.
	 */
	public static final String KEY_LOCATION_TYPE = "Location Type";
	public static final String KEY_LG_CHANGED = "Location Group Changed";
	public static final String KEY_LG_OLD = "Location Group Moved From";
	
	/**
	 * Per-level counts for auto-creation; a count of 0 at a level means no records are created
	 * there and that level's loop body never runs.
	 */
	public static final String KEY_LEVEL_1_NUM = "Level 1 Num";
	public static final String KEY_LEVEL_2_NUM = "Level 2 Num";
	public static final String KEY_LEVEL_3_NUM = "Level 3 Num";
	public static final String KEY_LEVEL_4_NUM = "Level 4 Num";
	
	public static final String KEY_LEVEL_1_START = "Level 1 Start";
	public static final String KEY_LEVEL_2_START = "Level 2 Start";
	public static final String KEY_LEVEL_3_START = "Level 3 Start";
	public static final String KEY_LEVEL_4_START = "Level 4 Start";
	
	public static final String KEY_SORT_TREE = "SortTreeData";
	
	/**
	 * Names of the location system properties; the delimiter entries are also read directly with
	 * System.getProperty in getLevelDelimeters and the barcode parsing.
	 */
	public static final String PROPERTY_LOCGROUP_NAME = "Loc Group Name";
	public static final String PROPERTY_LOCGROUP_LENGTH = "LocGroup Length";
	public static final String PROPERTY_LOCGROUP_DELIMETER = "LocGroup Delimiter";
	
	public static final String PROPERTY_LEVEL_1_NAME = "Loc Level 1 Name";
	public static final String PROPERTY_LEVEL_1_LENGTH = "Loc Level 1 Length";
	public static final String PROPERTY_LEVEL_1_DELIMETER = "Loc Level 1 Delimiter";
	
	public static final String PROPERTY_LEVEL_2_NAME = "Loc Level 2 Name";
	public static final String PROPERTY_LEVEL_2_LENGTH = "Loc Level 2 Length";
	public static final String PROPERTY_LEVEL_2_DELIMETER = "Loc Level 2 Delimiter";
	
	public static final String PROPERTY_LEVEL_3_NAME = "Loc Level 3 Name";
	public static final String PROPERTY_LEVEL_3_LENGTH = "Loc Level 3 Length";
	public static final String PROPERTY_LEVEL_3_DELIMETER = "Loc Level 3 Delimiter";
	
	public static final String PROPERTY_LEVEL_4_NAME = "Loc Level 4 Name";
	public static final String PROPERTY_LEVEL_4_LENGTH = "Loc Level 4 Length";
	
	public static final String PROPERTY_LOCATION_LAST_DELETE = "LocationLastDelete";
	
	// Register the location system properties
	static
	{
		// Registers each property name in the inherited sysPropertyNames map, with the key and the
		// value both set to the same name.
		sysPropertyNames.put(PROPERTY_LOCGROUP_NAME, PROPERTY_LOCGROUP_NAME);
		sysPropertyNames.put(PROPERTY_LOCGROUP_LENGTH, PROPERTY_LOCGROUP_LENGTH);
		sysPropertyNames.put(PROPERTY_LOCGROUP_DELIMETER, PROPERTY_LOCGROUP_DELIMETER);
		sysPropertyNames.put(PROPERTY_LEVEL_1_NAME, PROPERTY_LEVEL_1_NAME);
		sysPropertyNames.put(PROPERTY_LEVEL_1_LENGTH, PROPERTY_LEVEL_1_LENGTH);
		sysPropertyNames.put(PROPERTY_LEVEL_1_DELIMETER, PROPERTY_LEVEL_1_DELIMETER);
		sysPropertyNames.put(PROPERTY_LEVEL_2_NAME, PROPERTY_LEVEL_2_NAME);
		sysPropertyNames.put(PROPERTY_LEVEL_2_LENGTH, PROPERTY_LEVEL_2_LENGTH);
		sysPropertyNames.put(PROPERTY_LEVEL_2_DELIMETER, PROPERTY_LEVEL_2_DELIMETER);
		sysPropertyNames.put(PROPERTY_LEVEL_3_NAME, PROPERTY_LEVEL_3_NAME);
		sysPropertyNames.put(PROPERTY_LEVEL_3_LENGTH, PROPERTY_LEVEL_3_LENGTH);
		sysPropertyNames.put(PROPERTY_LEVEL_3_DELIMETER, PROPERTY_LEVEL_3_DELIMETER);
		sysPropertyNames.put(PROPERTY_LEVEL_4_NAME, PROPERTY_LEVEL_4_NAME);
		sysPropertyNames.put(PROPERTY_LEVEL_4_LENGTH, PROPERTY_LEVEL_4_LENGTH);
		sysPropertyNames.put(PROPERTY_LOCATION_LAST_DELETE, PROPERTY_LOCATION_LAST_DELETE);
	}
	
	//Defaults for Auto-Create locations
	public static final String DEFAULT_LOCGRP_NAME = "LocGrp";
	/**
	 * Default level labels and start values for auto-creation, e.g. Aisle starting at A and Sect
	 * starting at 1.
	 */
	public static final String DEFAULT_LEVEL1_NAME = "Aisle";
	public static final String DEFAULT_LEVEL1_START = "A";
	public static final String DEFAULT_LEVEL2_NAME = "Sect";
	public static final String DEFAULT_LEVEL2_START = "1";
	public static final String DEFAULT_LEVEL3_NAME = "Shelf";
	public static final String DEFAULT_LEVEL3_START = "A";
	public static final String DEFAULT_LEVEL4_NAME = "Pos";
	public static final String DEFAULT_LEVEL4_START = "1";
	
	public static final int DEFAULT_LOCGRP_LENGTH = 4;
	public static final String DEFAULT_LOCGRP_DELIMETER = "-";
	public static final String DEFAULT_LEVEL_DELIMETER = "";

	// Method names
	public static final String METHOD_GET_LIST = "getLocationList";
	/**
	 * Handler method names; getHandlerNames returns them, and each one matches a public method
	 * here that takes an EVEvent.
	 */
	public static final String METHOD_GET_LOCATION_LIST = "getAllLocations";
	public static final String METHOD_GET_DETAILS = "getLocationDetails";
	public static final String METHOD_UPDATE_ITEM = "updateLocation";
	public static final String METHOD_DELETE_ITEM = "deleteLocation";
	public static final String METHOD_AUTO_CREATE_LOCATIONS = "autoCreateLocations";
	public static final String METHOD_GET_SORT_TREE = "getSortTree";
	public static final String METHOD_SAVE_SORT_TREE = "saveSortTree";
	public static final String METHOD_GET_DEF_LOCS = "getDefaultLocations";
	public static final String METHOD_GET_DEFAULT_LOCATION = "findDefaultLocationByPart";
	public static final String METHOD_GET_LOCATIONS_BY_GROUP = "getLocationsByGroup";
	public static final String METHOD_GET_LOCATIONS_LIST_BY_GROUP = "getLocationListByGroup";
	public static final String METHOD_SAVE_DEFAULT_LOCATION = "saveDefaultLocation";
	public static final String METHOD_GET_COMPATIBLE_TAGS = "getCompatiableTags";
	public static final String METHID_GET_LOCATION_ROW_DATA = "getLocationRowData";
	

	
	/**
	 * Lists the handler names this module exposes, including METHOD_LIST_OF_LOCATIONS, which is
	 * declared further down with the cache fields.
	 */
	protected String[] getHandlerNames()
	{
		return new String[]{METHOD_GET_LOCATION_LIST, METHOD_GET_LIST, METHOD_GET_DETAILS, METHOD_UPDATE_ITEM,
				METHOD_DELETE_ITEM, METHOD_AUTO_CREATE_LOCATIONS, METHOD_GET_SORT_TREE, METHOD_SAVE_SORT_TREE, METHOD_GET_LOCATIONS_BY_GROUP,
				METHOD_GET_DEF_LOCS, METHOD_GET_DEFAULT_LOCATION, METHOD_GET_LOCATIONS_BY_GROUP, METHOD_SAVE_DEFAULT_LOCATION,
				METHOD_GET_COMPATIBLE_TAGS, METHID_GET_LOCATION_ROW_DATA, METHOD_GET_LOCATIONS_LIST_BY_GROUP, METHOD_LIST_OF_LOCATIONS};
	}
	
	public static final String INACTIVE_STRING = "    (Inactive)";
	
	// Cascade constants, used to handle cascading activation changes.
	public static final int CASCADE_YES = 1;
	/**
	 * Three-way cascade choice values: yes, no, or ask.
	 */
	public static final int CASCADE_NO = -1;
	public static final int CASCADE_ASK = 0;
	
	
	/*
	 * 
	 *  Data
	 * 
	 */
	
	LocationManager locationManager = null;
	/**
	 * Table managers are null until onInit builds them, so every business method that uses them
	 * depends on onInit having run first.
	 */
	DefaultLocationManager defaultLocationManager = null;
	TagManager tagManager = null;
	LocationGroupManager locationGroupManager = null;
	SysUserManager userManager = null;
	UserToLGManager userToLGManager = null;
	
	
	
	/*
	 * 
	 * 	Start - List Of Locations - Functionality 
	 * 
	 */
	public static final String METHOD_LIST_OF_LOCATIONS = "getListOfLocations";
	/**
	 * Hash of the method name, used as the record ID when listLocationsBigRefresh broadcasts the
	 * refreshed list.
	 */
	public static final int LIST_OF_LOCATIONS = METHOD_LIST_OF_LOCATIONS.hashCode();
	
	/**
	 * Outer key is the location group ID and the inner key is the location ID. The map is static
	 * and shared by all instances, guarded by listOfLocationsLock, and null means not yet loaded.
	 */
	private static HashMap<Integer, HashMap<Integer, LocationSearch>> listOfLocationsData = null;
	private static final Object listOfLocationsLock = new Object();

	
	/*
	 * 
	 * Data Sourcing And Trigger IDs
	 *  
	 */
	
	/**
	 * The Source ID for the Item List in Location.
	 */
	public static final int SOURCE_ITEM_LIST = "locationItemList".hashCode();
	
	/**
	 * The Trigger ID fired before a Location is deleted.
	 */
	public static final int TRIGGER_DELETE_PRE = "locationTriggerDeletePre".hashCode();
	
	@Override
	public String getModuleName()
	{
		return MODULE_NAME;
	}
	
	@Override
	public String[] getAccessList()
	{
		return ACCESS_KEY_LIST;
	}
	
	/**
	 * Builds every manager on the module's DBManager, then warms the cache. A SapiException is
	 * logged and swallowed so initialisation finishes with the cache still null, and the next read
	 * of the list retries the load.
	 */
	@Override
	public void onInit()
	{
		super.onInit();
		
		userManager = new SysUserManager(getDBManager());
		locationManager = new LocationManager(getDBManager());
		defaultLocationManager = new DefaultLocationManager(getDBManager());
		locationGroupManager = new LocationGroupManager(getDBManager());
		tagManager = new TagManager(getDBManager());
		userToLGManager = new UserToLGManager(getDBManager());	
		
		try
		{
			listOfLocationsPopulate();
		}
		catch (SapiException e)
		{
			logger.log(Level.SEVERE, "Unable to load Location List...");
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops the cache under its lock so that a later start loads it afresh instead of reusing
	 * stale static data.
	 */
	@OnServerStop
	public static void onShutdown()
	{
		synchronized (listOfLocationsLock)
		{
			listOfLocationsData = null;
		}
	}
	
	
	
	public static final String GROUP_AS = "groupName";
	
	/**
	 * Accepts comma-separated column names, optionally dotted and optionally followed by ASC or
	 * DESC in any case, e.g. "Location.name desc, Location.ID". Anything else fails to match,
	 * including a leading digit or a semicolon.
	 */
	private static final Pattern ORDER_BY_PATTERN = Pattern.compile(
			"\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(ASC|DESC))?\\s*(,\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(ASC|DESC))?\\s*)*",
			Pattern.CASE_INSENSITIVE);
	
	/**
	 * Zips the whole group-filtered location list under FBD_WholeList; addZip is the source of the
	 * IOException.
	 */
	public EVEvent getListOfLocations(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, 105);
		try
		{
			logger.info("LocationModule.getListOfLocations");
			// The cast holds because getListOfLocations returns an ArrayList, which is
			// Serializable.
			response.addZip("FBD_WholeList", (Serializable) getListOfLocations());
		}
		catch (SapiException e)
		{
			response = EVEventUtil.exceptionEvent(event, e);
			e.printStackTrace();
		}
		catch (IOException e)
		{
			response = EVEventUtil.exceptionEvent(event, e);
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Reads the session's userLocationGroups variable. The result is null when the variable is
	 * absent, and getListOfLocations casts each element to Integer.
	 */
	private Object[] getLocGrpIDs()
	{
		EVESession session = getSession();
		return (Object[]) session.getVariable("userLocationGroups");
	}
	
	/**
	 * Forwards filters and paging to the private query. The response carries the full match count
	 * under RESULT_COUNT and only the requested page under SEARCH_RESULTS.
	 */
	public EVEvent getLocationList(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, 102);
		
		try
		{
			int groupID = event.getInt(KEY_GROUP_ID);
			String orderBy = event.getString(KeyConst.ORDER_BY);
			String name = event.getString(KEY_NAME);
			String description = event.getString(KEY_DESC);
			String tagNum = null;
			if (event.contains(KEY_TAG))
				tagNum = event.getString(KEY_TAG);
				
			// Same session variable that getLocGrpIDs reads; the private query applies it only for
			// users other than user ID 1.
			Object[] userLocGroups = (Object[])getSession().getVariable("userLocationGroups");
			int activeFlagFilter = event.getInt(KEY_ACTIVE_FLAG);
			int start = event.getInt(KeyConst.START_INDEX);
			int count = event.getInt(KeyConst.RECORD_COUNT);
			
			SearchResults<LocationSearch> returnVal = getLocationList(groupID, orderBy, name, description, tagNum, userLocGroups, activeFlagFilter, start, count);
			response.add(KeyConst.RESULT_COUNT, returnVal.getFullCount());
			response.addObject(KeyConst.SEARCH_RESULTS, returnVal.getList());
		}
		catch (Exception e)
		{
			response = EVEventUtil.exceptionEvent(logger, event, e);
		}
		
		return response;
	}
	
	public EVEvent getLocationsByGroup(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try
		{
			int locGroupID = event.getInt(KEY_GROUP_ID);
			// The flag depends only on whether the key is present; its value is never read.
			boolean activeFlag = event.contains(KEY_ACTIVE);
			ArrayList<Location> list = getLocationsByGroup(locGroupID, activeFlag);
			response.addObject(KEY_LOCATION_LIST, list);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			response = EVEventUtil.exceptionEvent(event, e);
		}
		return response;
	}
	
	public EVEvent saveDefaultLocation(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try
		{
			PartDefaultLocation pdl = (PartDefaultLocation)event.getObject(KEY_DEFAULT_LOCATION);
			saveDefaultLocation(pdl);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			response = EVEventUtil.exceptionEvent(event, e);
		}
		return response;
	}
	
	/**
	 * saveSortTree stores the submitted model in the static tree, so the response returns that
	 * same model. The handler commits after the sort-order saves and rolls back if any step
	 * throws.
	 */
	public EVEvent saveSortTree(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, 102);
		
		try
		{
			DefaultTreeModel treeModel = (DefaultTreeModel)event.getObject(KEY_SORT_TREE);
			saveSortTree(treeModel);
			response.addObject(KEY_SORT_TREE, tree);
			commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			rollback();
			response = EVEventUtil.exceptionEvent(event, e);
		}
		return response;
	}

	/**
	 * Without KEY_ACTIVE_FLAG, inactive groups and locations are included in the tree.
	 */
	public EVEvent getSortTree(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, 105);
		try
		{
			boolean active = false;
			if (event.contains(KEY_ACTIVE_FLAG))
				active = event.getBoolean(KEY_ACTIVE_FLAG);
			// The return value is ignored; the response reads the static tree that this call has
			// just rebuilt.
			getSortTree(active);
			response.addObject(KEY_SORT_TREE, tree);
		}
		catch (Exception e)
		{
			response = EVEventUtil.exceptionEvent(event, e);
			e.printStackTrace();
		}
		return response;
	}
	
	public EVEvent getAllLocations(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, 102);
		
		try
		{
			String orderBy = event.getString(KeyConst.ORDER_BY);
			int groupID = event.getInt(KEY_GROUP_ID);
			
			ArrayList<Object[]> list = getAllLocations(orderBy, groupID);
			
			// When the list is empty, SEARCH_RESULTS is left out entirely, so the client must
			// handle the key being absent.
			if (list.size() != 0)
				response.addTable(KeyConst.SEARCH_RESULTS, list);
		}
		catch (Exception e)
		{
			response = EVEventUtil.exceptionEvent(logger, event, e);
		}
		
		return response;
	}
	
	public EVEvent getLocationDetails(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, 102);
		
		try
		{
			int id = event.getInt(KEY_ID);
			Object[] returnVals = getLocationDetails(id);
			
			// Unpacks the fixed positional array from getLocationDetails: 0 is the inventory
			// quantities, 1 the location, 2 the group and 3 the tag; records are sent as their
			// cores.
			response.addObject(KEY_INV_QTY_LIST, (Serializable)returnVals[0]);
			response.addObject(KEY_LOCATION, ((BaseRecord)returnVals[1]).getCore());
			response.addObject(KEY_LOCATION_GROUP, ((BaseRecord)returnVals[2]).getCore());
			response.addObject(KEY_TAG, (Tag)returnVals[3]);
		}
		catch (Exception e)
		{
			response = EVEventUtil.exceptionEvent(logger, event, e);
		}
		
		return response;
	}
	
	public EVEvent updateLocation(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, 102);
		
		try
		{
			LocationRecord location = locationManager.getRecord((RecordCore)event.getObject(KEY_LOCATION));
			Tag tag = (Tag) event.getObject(KEY_TAG);
			boolean LGChanged = event.getBoolean(KEY_LG_CHANGED);
			boolean isCascade = event.getBoolean(LocationModule.KEY_CASCADE);
			
			Integer oldLocationGroupID = null;
			// The old group ID is read only on a group move, because the request carries that key
			// only then.
			if (LGChanged) oldLocationGroupID = event.getInt(KEY_LG_OLD);
			
			updateLocation(location, tag, LGChanged, isCascade, oldLocationGroupID);
			response.addObject(KEY_LOCATION, location.getCore());
		}
		catch (SapiException se)
		{
			// Status 4001 is the one updateLocation throws when an inactive group would need
			// activating without cascade. It is answered with coded exception event 13 and returns
			// at once, without the rollback the other cases perform.
			switch (se.getStatusCode())
			{
				case 4001:
					return EVEventUtil.exceptionEvent(event, 13);
				default:
					rollback();
					response = EVEventUtil.exceptionEvent(logger, event, se);
					se.printStackTrace();
			}
		}
		catch (Exception e)
		{
			rollback();
			response = EVEventUtil.exceptionEvent(logger, event, e);
			e.printStackTrace();
		}
		
		return response;
	}
	
	public EVEvent deleteLocation(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, 102);
		
		try
		{
			int id = event.getInt(KEY_ID);
			boolean success = deleteLocation(id);
			
			// A false result covers a missing ID, a last location in its group, or a delete
			// trigger that refused; all are answered with code 12 and rolled back.
			if (!success)
			{
				response = EVEventUtil.exceptionEvent(event, 12);
				rollback();
			}
		}
		// Integrity violation - Could not delete
		catch (Exception e)
		{
			rollback();
			// Every exception is reported as a still-referenced location. The original exception
			// is kept as the cause, and its stack trace is copied onto the wrapper.
			Exception newE = new Exception("This location cannot be deleted, it is still being referenced.", e);
			newE.setStackTrace(e.getStackTrace());
			response = EVEventUtil.exceptionEvent(event, newE);
		}
		
		return response;
	}
	
	/**
	 * The session's user ID is passed so that a missing group ID (below 1) resolves to that user's
	 * location group.
	 */
	public EVEvent getLocationListByGroup(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, 105);
		
		try
		{
			int userID = getSession().getUserID();
			int locationGroupID = event.getInt(KEY_LOC_GROUP_ID);
			
			ArrayList<ListItem> list = getLocationListByGroup(userID, locationGroupID);
			
			response.addObject("repositoryData", list);
		}
		catch (Exception e)
		{
			response = EVEventUtil.exceptionEvent(logger, event, e);
		}
		
		return response;
	}
	
	public EVEvent getLocationRowData(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, 105);
		
		// Defaults: -1 means no group filter, active 1 keeps only active locations, and the group
		// name is shown. These reads sit outside the try, so a failure here escapes the handler.
		int lgID = -1;
		if (event.contains(KEY_LOC_GROUP_ID))
			lgID = event.getInt(KEY_LOC_GROUP_ID);
		
		int active = 1;
		if (event.contains(KEY_ACTIVE_FLAG))
			active = event.getInt(KEY_ACTIVE_FLAG);
		
		boolean showLGName = true;
		if (event.contains(KEY_LOC_GROUP_NAME))
			showLGName = event.getBoolean(KEY_LOC_GROUP_NAME);

		try
		{
			ArrayList<LocationRowData> list = getLocationRowData(lgID, active, showLGName);
			response.addObject(KEY_LOCATION, list);
		}
		catch (Exception e)
		{
			response = EVEventUtil.exceptionEvent(logger, event, e);
		}
		
		return response;
	}
	
	public EVEvent findDefaultLocationByPart(EVEvent request)
	{
		String partNum = request.getString(KEY_PART_NUM);
		String locGroup = request.getString(KEY_LOC_GROUP);
		// Returned boxed and may be null; findByDefaultLocationByPart checks it before using it.
		Integer locGroupID = request.getIntValue(KEY_LOC_GROUP_ID);
		
		EVEvent response;
		try
		{
			Location location = findByDefaultLocationByPart(partNum, locGroup, locGroupID);
			
			response = EVEventUtil.createResponse(request, 102);
			
			response.addObject(KEY_LOCATION, location);
		}
		catch (Exception e)
		{
			response = EVEventUtil.exceptionEvent(logger, request, e);
		}
		
		return response;
	}
	
	public EVEvent getCompatiableTags(EVEvent request)
	{
		EVEvent response = EVEventUtil.createResponse(request, 102);
		
		Integer tagID = request.getInt(KEY_TAG);
		Integer locationID = request.getInt(KEY_LOCATION);
		
		try
		{
			ArrayList<TagRowData> returnTags = getCompatiableTags(tagID, locationID);
			response.addObject(LocationModule.KEY_TAGS, returnTags);
		}
		catch (Exception e)
		{
			response = EVEventUtil.exceptionEvent(logger, request, e);
		}
		
		return response;
	}
	
	public EVEvent getDefaultLocations(EVEvent request)
	{
		EVEvent response;
		try
		{
			// The group ID arrives under KEY_LOCATION_GROUP, not under KEY_GROUP_ID as in the
			// other handlers.
			int locGroupID = request.getInt(LocationModule.KEY_LOCATION_GROUP);
			
			ArrayList<Object[]> locs = getDefaultLocations(locGroupID);
			
			response = EVEventUtil.createResponse(request, 102);
			response.addObject(LocationModule.KEY_LOCATION_LIST, locs);
		}
		catch (Exception e)
		{
			response = EVEventUtil.exceptionEvent(logger, request, e);
		}
		return response;
	}
	
	/**
	 * The level label keys reuse the PROPERTY_LEVEL_n_NAME strings as request keys. The group ID
	 * is read under KEY_LOCATION, and all these reads happen outside the try.
	 */
	public EVEvent autoCreateLocations(EVEvent request)
	{
		int l1Num = request.getInt(KEY_LEVEL_1_NUM);
		int l2Num = request.getInt(KEY_LEVEL_2_NUM);
		int l3Num = request.getInt(KEY_LEVEL_3_NUM);
		int l4Num = request.getInt(KEY_LEVEL_4_NUM);
		
		String l1c = request.getString(KEY_LEVEL_1_START);
		String l2c = request.getString(KEY_LEVEL_2_START);
		String l3c = request.getString(KEY_LEVEL_3_START);
		String l4c = request.getString(KEY_LEVEL_4_START);
	
		String l1s = request.getString(PROPERTY_LEVEL_1_NAME);
		String l2s = request.getString(PROPERTY_LEVEL_2_NAME);
		String l3s = request.getString(PROPERTY_LEVEL_3_NAME);
		String l4s = request.getString(PROPERTY_LEVEL_4_NAME);
		
		int locType = request.getInt(KEY_LOCATION_TYPE);
		
		// Index 0 (the group delimiter) is not used here; indexes 1 to 3 separate the name parts
		// after levels 1 to 3.
		String[] delimeters = getLevelDelimeters();
		
		int locationGroupID = request.getInt(KEY_LOCATION);
	
		EVEvent response;
		
		try
		{
			autoCreateLocations(locationGroupID, locType, l1Num, l2Num, l3Num, l4Num, l1c, l2c, 
				l3c, l4c, l1s, l2s, l3s, l4s, delimeters[1], delimeters[2], delimeters[3]);
			response = EVEventUtil.createResponse(request, 102);
		}
		catch (Exception e)
		{
			response = EVEventUtil.exceptionEvent(logger, request, e);
		}
		return response;
	}
	
	/**
	 * Clears the cache first so that getListOfLocations reloads it from the object manager, then
	 * broadcasts the reloaded list, filtered by the current session's groups. On a SapiException
	 * only the stack trace is printed, and the cache stays null until the next read.
	 */
	public void listLocationsBigRefresh()
	{
		// Reset local cache
		synchronized (listOfLocationsLock)
		{
			listOfLocationsData = null;
		}
		
		// Big Refresh
		try
		{
			getBroadcaster().broadcastEvent(FBDataCacheImpl.recordBroadcastRefresh(getBroadcaster().getServerName(), LocationModule.LIST_OF_LOCATIONS, getListOfLocations()));
		}
		catch (SapiException e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Fires TRIGGER_DELETE_PRE with the location ID under KEY_ID and returns the trigger result;
	 * deleteLocation proceeds only when that result is 0.
	 */
	private int triggerDeleteLocation(int id)
	{
		EVEvent deleteEvent = EVEventUtil.createEvent(null, null, 0, 0);
		deleteEvent.add(KEY_ID, id);
		return getBroadcaster().fireTrigger(TRIGGER_DELETE_PRE, deleteEvent);
	}
	
	/**
	 * Builds into a local map and publishes it only at the end, so a failure part-way leaves the
	 * cache null rather than half filled. The nested lock taken by getListOfLocations is
	 * re-entrant.
	 */
	private void listOfLocationsPopulate() throws SapiException
	{
		synchronized (listOfLocationsLock)
		{
		if (listOfLocationsData == null)
		{
			HashMap<Integer, HashMap<Integer, LocationSearch>> data = new HashMap<Integer, HashMap<Integer, LocationSearch>>();
			
			ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
			
			for (Tag tag : om.getLocationTags())
			{
				Location location = tag.getLocation(); 
				// Fetch-or-create of the per-group map; the put on every pass keeps a newly
				// created inner map registered under its group.
				HashMap<Integer, LocationSearch> locs = data.get(location.getLocationGroupID());
				
				if (locs == null)
					locs = new HashMap<Integer, LocationSearch>();
				
				LocationSearch locationSearch = new LocationSearchImpl();
				locationSearch.setId(location.getLocationID());
				locationSearch.setName(location.getName());
				locationSearch.setGroup(location.getLocationGroupName());
				locationSearch.setTagNum(tag.getNum());
				locationSearch.setTagID(tag.getTagID());
				
				locationSearch.setDescription(location.getDescription());
				locationSearch.setActive(location.getActive());
				locationSearch.setTypeID(location.getTypeID());
				
				locationSearch.setGroupID(location.getLocationGroupID());
				
				locationSearch.setReceivable(location.isReceivable());
				
				locs.put(location.getLocationID(), locationSearch);
				data.put(location.getLocationGroupID(), locs);
			}
			listOfLocationsData = data;
		}
		}
	}
	
	/**
	 * Loads the cache if needed and takes its reference under the lock, then filters outside it.
	 * After publication the map is only ever replaced, never mutated. The returned list shares the
	 * cached LocationSearch objects.
	 */
	public ArrayList<LocationSearch> getListOfLocations() throws SapiException
	{
		HashMap<Integer, HashMap<Integer, LocationSearch>> data;
		synchronized (listOfLocationsLock)
		{
			listOfLocationsPopulate();
			data = listOfLocationsData;
		}
		
		ArrayList<LocationSearch> tags = new ArrayList<LocationSearch>();
		Object[] locGroups = getLocGrpIDs();
		
		if (locGroups != null)
		{
			for (Object o: locGroups)
			{
				Integer lgID = (Integer)o;
				
				HashMap<Integer, LocationSearch> map = data.get(lgID);
				if (map != null)
					tags.addAll(map.values());
			}
		}
		else
		{
			// With no userLocationGroups list in the session, only group ID 1 is returned.
			HashMap<Integer, LocationSearch> map = data.get(1);
			if (map != null)
				tags.addAll(map.values());
		}
		
		return tags;
	}
	
	/*
	 * 
	 * 	End   - List Of Locations - Functionality 
	 * 
	 */
	
	/*
	 *				
	 *		 Business
	 *		 Logic
	 *		 Below
	 *		 
	 */

	public static void createTag(int locID, DBManager dbManager) throws Exception
	{
		// Inserts a location-type tag for locID with the next tag number and part 0. It uses a raw
		// insert built from the record's values on the caller's connection, and the caller must
		// commit.
		TagManager tagManager = new TagManager(dbManager);
		TagRecord tagRecord = tagManager.getNewRecord();
		
		tagRecord.setNum(tagManager.getNextTagNum());
		tagRecord.setDateCreated(new Date());
		tagRecord.setTypeID(TagTypeConst.LOCATION.getId());
		tagRecord.setLocationID(locID);
		tagRecord.setPartID(0);
		Object[] values = tagRecord.getValues();
		
		boolean leaveIntegersAlone = true;
		
		String insertSQL = dbManager.constructInsertString("Tag", TagManager.getInstance(dbManager).getColumnNames(), values, leaveIntegersAlone);
		
		dbManager.update(insertSQL);
	}
	
	/**
	 * Sort orders for group g occupy the band from g*10000 up to (g+1)*10000 - 1; e.g. group 3
	 * uses 30000 to 39999.
	 */
	public static final int MAX_LOCATIONS = 10000;

	/**
	 * Takes the largest sortOrder below the end of the group's band, adds one, and raises the
	 * result to the band start if needed. Example for group 3: if the maximum below 40000 is 21005
	 * (from group 2), 21006 is raised to 30000; if group 3 already holds 30007, the result is
	 * 30008. Errors print a message and return 0.
	 */
	public static int getNextSortOrder(int locGroup, DBManager dbManager)
	{
		StringBuilder selectSQL = new StringBuilder();
		selectSQL.append("select max(");
		selectSQL.append("sortOrder");
		selectSQL.append(") as MAXSORTORDER from ");
		selectSQL.append("Location");
		selectSQL.append(" where sortorder < (");
		selectSQL.append(locGroup);
		selectSQL.append("+1)*");
		selectSQL.append(MAX_LOCATIONS);
		
		try
		{
			ResultSet result = dbManager.select(selectSQL.toString());
			
			int sortOrder;
			// A null ResultSet is treated as the group's first location, which starts at the band
			// base.
			if(result == null)
			{
			  //This is the first location in the Location Group
			  sortOrder = locGroup*MAX_LOCATIONS;
			}
			else
			{
				result.next();
				sortOrder = result.getInt("MAXSORTORDER") + 1;
				
				//In case there is an earlier LocGroup with a Location that has a larger sort order
				if(sortOrder < locGroup*MAX_LOCATIONS) sortOrder = locGroup*MAX_LOCATIONS;
				
				result.close();
			}
			
			return sortOrder;
		}
		catch (Exception e)
		{
			System.out.println("Error retreaving Next Sort Order : \n" + e);
			return 0;
		}
	}
	
	/**
	 * Auto-create Locations
	 */
	public boolean autoCreateLocations(int locationGroupID, int locType, int l1Num, int l2Num, int l3Num, int l4Num, 
		String l1, String l2, String l3, String l4, String l1s, String l2s, String l3s, String l4s, 
		String l1d, String l2d, String l3d) throws Exception
	{
		// An inactive group is rejected before anything is written. The deepest level with a
		// nonzero count is the only one that gets records; shallower loops still run to build the
		// name prefixes. Names join level values with the level delimiters, e.g. l1 A, l2 1 and an
		// l1d delimiter of '-' give A-1. A name that already exists in the group is skipped and
		// consumes no sort order. The method commits, broadcasts the refreshed list and always
		// returns true.
		if(!locationGroupManager.findByID(locationGroupID).getActiveFlag())
		{
			throw new Exception("Cannot create locations for an Inactive location group!");
		}

		char fillChar = '0';
		
		// Each start value is passed through Util.getMaxStringByWidth with the digit count of its
		// level's total and a fill of '0'; e.g. 12 sections give a width of 2.
		int width = String.valueOf(l1Num).length();
		l1 = Util.getMaxStringByWidth(l1, width, fillChar);
		
		width = String.valueOf(l2Num).length();
		l2 = Util.getMaxStringByWidth(l2, width, fillChar);
		
		width = String.valueOf(l3Num).length();
		l3 = Util.getMaxStringByWidth(l3, width, fillChar);
		
		width = String.valueOf(l4Num).length();
		l4 = Util.getMaxStringByWidth(l4, width, fillChar);
		
		// A local instance from getInstance, used here in place of the module field.
		LocationManager locationManager = LocationManager.getInstance(getDBManager());
		
		int sortOrder = getNextSortOrder(locationGroupID, getDBManager());
		// Odd aisles are numbered backwards from revSortOrder, which gives a serpentine order;
		// firstReverse marks the first section of an odd aisle.
		int revSortOrder = sortOrder;
		boolean firstReverse = false;
		
		// Exactly one flag is true, the deepest level with a count above zero; all are false when
		// every count is 0.
		boolean createAtLevel4 = l4Num > 0;
		boolean createAtLevel3 = !createAtLevel4 && l3Num > 0;
		boolean createAtLevel2 = !createAtLevel4 && !createAtLevel3 && l2Num > 0;
		boolean createAtLevel1 = !createAtLevel4 && !createAtLevel3 && !createAtLevel2 && l1Num > 0;

		String orgL2 = l2;
		String orgL3 = l3;
		String orgL4 = l4;
		
		for(int i=0; i < l1Num; i++)
		{
			if (createAtLevel1)
		  {
		  	LocationRecord l1Record = locationManager.findByNameLocGrpID(l1, locationGroupID);
		  	if(l1Record == null)
		  	{
					l1Record = locationManager.getNewRecord();
					l1Record.setDefaultValues();
					l1Record.setName(l1);
				
			  	l1Record.setLocationGroupID(locationGroupID);
			  	l1Record.setDescription(l1s+" "+l1);
			  	l1Record.setTypeID(locType);
			  	l1Record.setParentID(0);
			  	l1Record.setSortOrder(sortOrder++);
			  	
			  	save(l1Record);
			  	createTag(l1Record.getID(), getDBManager());
		  	}
		  }
		  
		  // Example with only level 2 and l2Num 3, starting at 30000. Aisle 0 gets 30000 to 30002.
		  // For aisle 1, sortOrder jumps by 3 to 30006 and revSortOrder becomes 30005, so its
		  // sections get 30005, 30004 and 30003. Aisle 2 continues at 30006.
		  boolean reverseOrder;
		  
			if(i%2 == 1) // Only reverse alternate L1s
			{
				reverseOrder = true;
				firstReverse = true;
				// Move to end of aisle and reverse alternate Aisles
				if (createAtLevel2)
					sortOrder += l2Num;
				else if (createAtLevel3)
					sortOrder += l2Num * l3Num;
				else if (createAtLevel4)
					sortOrder += l2Num * l3Num * l4Num;
				
				// The reverse counter starts at the last slot of this aisle's block, which
				// sortOrder has just skipped past.
				revSortOrder = sortOrder-1;
			}
			else
			{
				reverseOrder = false;
			}
			
			// Each inner level restarts from its padded start value for every parent.
			l2 = orgL2;
			
		  for(int j=0; j < l2Num; j++)
		  {
			  if (createAtLevel2)
			  {
			  	LocationRecord l2Record = locationManager.findByNameLocGrpID(l1+l1d+l2, locationGroupID);
			  	if(l2Record == null)
			  	{
			  		l2Record = locationManager.getNewRecord();
						l2Record.setDefaultValues();
			  		l2Record.setName(l1+l1d+l2);
			  		l2Record.setLocationGroupID(locationGroupID);
			  		l2Record.setDescription(l1s+" "+l1+", "+l2s+" "+l2);
			  		l2Record.setTypeID(locType);
			  		l2Record.setParentID(0);
			  		
			  		if (reverseOrder)
			  			l2Record.setSortOrder(revSortOrder--);
			  		else
			  			l2Record.setSortOrder(sortOrder++);
			  		
			  		save(l2Record);
			  		createTag(l2Record.getID(), getDBManager());
			  	}
			  }
			  
			  // At levels 3 and 4 each section's block is filled upward, so the counter first
			  // steps back to the block start. Example with l2Num 2, l3Num 3 in aisle 1, where
			  // revSortOrder is 30011. Section 0 moves back 2 to 30009 and fills 30009 to 30011.
			  // Section 1 moves back 6 to 30006 and fills 30006 to 30008. Sections run in reverse;
			  // shelves within them run forward.
			  if (reverseOrder)
			  {
			  	if (createAtLevel3 && firstReverse)
			  	{
			  		revSortOrder -= l3Num - 1;
			  		firstReverse = false;
			  	}
			  	else if (createAtLevel3)
			  	{
			  		revSortOrder -= l3Num * 2;
			  	}
			  	else if (createAtLevel4 && firstReverse)
			  	{
			  		revSortOrder -= l3Num * l4Num - 1;
			  		firstReverse = false;
			  	}
			  	else if (createAtLevel4)
			  	{
			  		revSortOrder -= l3Num * l4Num * 2;
			  	}
			  }
			  
			  l3 = orgL3;
			  
			  for(int k=0; k < l3Num; k++)
			  {
			  	if (createAtLevel3)
			  	{
			  		LocationRecord l3Record = locationManager.findByNameLocGrpID(l1+l1d+l2+l2d+l3, locationGroupID);
			  		if(l3Record == null)
			  		{
			  			l3Record = locationManager.getNewRecord();
							l3Record.setDefaultValues();
			  			l3Record.setName(l1+l1d+l2+l2d+l3);
			  			l3Record.setLocationGroupID(locationGroupID);
			  			l3Record.setDescription(l1s+" "+l1+", "+l2s+" "+l2+", "+l3s+" "+l3);
			  			l3Record.setTypeID(locType);
			  			l3Record.setParentID(0);
			  	  	
			  	  	if (reverseOrder)
			  	  		l3Record.setSortOrder(revSortOrder++);
			  	  	else
			  	  		l3Record.setSortOrder(sortOrder++);
			  	  	
			  	  	save(l3Record);
			  	  	createTag(l3Record.getID(), getDBManager());
			  		}
			  	}
			  	
			  	l4 = orgL4;
			  	
				  for(int m=0; m < l4Num; m++)
				  {
					  if (createAtLevel4)
					  {
					  	LocationRecord l4Record = locationManager.findByNameLocGrpID(l1+l1d+l2+l2d+l3+l3d+l4, locationGroupID);
					  	if(l4Record == null)
					  	{
					  		l4Record = locationManager.getNewRecord();
								l4Record.setDefaultValues();
					  		l4Record.setName(l1+l1d+l2+l2d+l3+l3d+l4);
					  		l4Record.setLocationGroupID(locationGroupID);
					  		l4Record.setDescription(l1s+" "+l1+", "+l2s+" "+l2+", "+l3s+" "+l3+", "+l4s+" "+l4);
					  		l4Record.setTypeID(locType);
					  		l4Record.setParentID(0);

					  		if (reverseOrder)
					  			l4Record.setSortOrder(revSortOrder++);
					  		else
					  			l4Record.setSortOrder(sortOrder++);
					  		
					  		save(l4Record);
					    	createTag(l4Record.getID(), getDBManager());
					  	}
					  }
					  
					  // Util.incrementAlphaStr advances the level value after every pass, even
					  // when no record was created at this level.
					  l4 = Util.incrementAlphaStr(l4);
				  }
				  
				  l3 = Util.incrementAlphaStr(l3);
			  }
			  
				l2 = Util.incrementAlphaStr(l2);
		  }
			
			l1 = Util.incrementAlphaStr(l1);
		}

		
		// A single commit covers every record and tag created above, so any exception leaves them
		// all uncommitted.
		commit();
		
		// Big Refresh
		listLocationsBigRefresh();
		
		return true;
	}
	
	/**
	 * Get delimeter Strings for Location Group and the 3 Levels
	 */
	public static String[] getLevelDelimeters()
	{
		// Read from JVM system properties with defaults. Index 0 separates the group prefix in
		// barcodes; indexes 1 to 3 follow levels 1 to 3. Level 4 is last and needs no delimiter.
		String lg = System.getProperty(PROPERTY_LOCGROUP_DELIMETER, DEFAULT_LOCGRP_DELIMETER);
		String l1 = System.getProperty(PROPERTY_LEVEL_1_DELIMETER, DEFAULT_LEVEL_DELIMETER);
		String l2 = System.getProperty(PROPERTY_LEVEL_2_DELIMETER, DEFAULT_LEVEL_DELIMETER);
		String l3 = System.getProperty(PROPERTY_LEVEL_3_DELIMETER, DEFAULT_LEVEL_DELIMETER);
		
		return new String[]{lg, l1, l2, l3};
	}
	
	public static boolean userHasAccessToLocID(int locationID, int userID, DBManager dbManager)
	{
		CachedLookup cachedLookup = new CachedLookup(dbManager);
		// Builds a fresh CachedLookup per call; the overload below lets callers that check many
		// locations share one lookup.
		return userHasAccessToLocID(locationID, userID, dbManager, cachedLookup);
	}

	public static boolean userHasAccessToLocID(int locationID, int userID, DBManager dbManager, CachedLookup cachedLookup)
	{
		UserToLGManager userToLGManager = new UserToLGManager(dbManager);
      
      try
      {
      	LocationRecord locationRecord = cachedLookup.getLocation(locationID);
      	// Access is decided by the location's group. An SQLException from either lookup answers
      	// false.
      	return userToLGManager.userHasAccessToLocGrpID(userID, locationRecord.getLocationGroupID());
     	}
      catch(SQLException e)
      {
      	return false;
      }
   }
	
	private SearchResults<LocationSearch> getLocationList(int groupID, String orderBy, String name, String description, 
			String tagNum, Object[] userLocGroups, int activeFlagFilter, int start, int count) throws Exception
	{
		// Selects only location-type tags joined to each location, and groups joined by the
		// location's group ID.
		String[] cols = {"Location.ID", "Location.name", "Location.description", "Tag.num"};
		SelectHelper helper = new SelectHelper(getDBManager(), "Location", cols);
		helper.addAlias("LocationGroup.name", GROUP_AS);
		helper.addInnerJoin("LocationGroup", "Location.locationGroupID");
		helper.addInnerJoin("Tag", new String[]{"locationID", "typeID"}, new String[]{"Location.ID", Integer.toString(TagTypeConst.LOCATION.getId())});
		
		helper.likeClause("Location.name", name);
		helper.likeClause("Location.description", description);
		
		if (tagNum != null)
		{
			helper.likeClause("Tag.num", tagNum);
		}
		
		if (groupID > 0)
		{
			helper.andFilter("LocationGroup.ID", groupID);
		}
		
		// User ID 1 sees every group; all other users are restricted to the session's group list.
		if (getUserID() != 1)
		{
			helper.orFilter("LocationGroup.ID", userLocGroups);
		}
		
		// Active Flag - active/inactive/all
		switch (activeFlagFilter)
		{
			// Value 1 keeps only active locations, 2 only inactive ones, and any other value
			// applies no activity filter.
			case 1:
				helper.andFilter("Location.activeFlag", Boolean.TRUE, " = ");
				break;
			case 2:
				helper.andFilter("Location.activeFlag", Boolean.FALSE, " = ");
				break;
		}
		
		helper.orderBy(orderBy);
		
		ArrayList<LocationSearch> list = new ArrayList<LocationSearch>();

		ResultSet rs = helper.runSelect(start, count);
		
		while (rs.next())
		{
			LocationSearch locationSearch = new LocationSearchImpl();
			
			locationSearch.setId(rs.getInt("ID"));
			locationSearch.setName(rs.getString("name"));
			locationSearch.setGroup(rs.getString(GROUP_AS));
			locationSearch.setTagNum(rs.getInt("num"));
			locationSearch.setDescription(rs.getString("description"));
			
			list.add(locationSearch);
		}
		
		rs.close();
		int resultCount = list.size();
		
		// A short first page already holds every match; e.g. count 50 with 12 rows at start 0
		// reports 12 without a count query. A full page or any later page runs getSelectCount.
		if (resultCount == count || start > 0)
		{
			resultCount = helper.getSelectCount();
		}
		
		return new SearchResults<LocationSearch>(resultCount, list);
	}
	
	/**
	 * SQL failures from the lookup become a NotFoundException carrying the table name and the ID.
	 */
	public LocationRecord getLocationRecord(int locationId) throws NotFoundException{
		try
		{
			LocationRecord resLocRec = locationManager.findByID(locationId);
			return resLocRec;
		}
		catch (SQLException e)
		{
			throw new NotFoundException("Location", locationId, e);
		}	
	}
	
	public LocationGroupRecord getLocationGroupRecord(int locationGroupId) throws NotFoundException{
		try
		{
         LocationGroupRecord resLocGrpRec = locationGroupManager.findByID(locationGroupId);
         return resLocGrpRec;
      }
      catch (SQLException e)
      {
         throw new NotFoundException("LocationGroup", locationGroupId, e);
      }
	}
	
	/**
	 * Shared by getSortTree, saveSortTree and both handlers; treeLock is held only while
	 * getSortTree rebuilds the tree.
	 */
	private static final Object treeLock = new Object();
	private static DefaultTreeModel tree = null;
	/**
	 * Builds a two-level tree: root ID 0, then group nodes ordered by name, then location nodes
	 * ordered by sortOrder. The parents map links group IDs to their nodes, and each row loads its
	 * full record with findByID. Because children are inserted in sortOrder order, a location's
	 * child index is its rank, which is what saveSortTree writes back.
	 */
	private DefaultTreeModel getSortTree(boolean activeOnly) throws Exception
	{
		synchronized (treeLock)
		{
			HashMap<Integer, NodeItem> parents = new HashMap<Integer, NodeItem>();
			
			// Create tree root
			NodeItem root = new NodeItem();
			root.setId(0);
			tree = new DefaultTreeModel(root);
			
			StringBuilder select = new StringBuilder("SELECT ID FROM LocationGroup");
			if(activeOnly)
			{
				select.append(" WHERE activeFlag = 1 ");
			}
			// Groups are sorted by name, while locations below are sorted by sortOrder.
			select.append(" ORDER BY name");
			
			ResultSet lgResults = getDBManager().select(select.toString());
			
			while (lgResults.next())
			{
				NodeItem node = new NodeItem();
				LocationGroupRecord lgRecord = locationGroupManager.findByID(lgResults.getInt("ID"));
				node.setUserObject(lgRecord);
				node.setId(lgRecord.getID());
				if(lgRecord.isActiveFlag())
				{
					node.setText(lgRecord.getName());
				}
				else
				{
					node.setText("(Inactive) "+lgRecord.getName());
				}
				node.setIcon("/icon16/filesystem/folders/folder.png");
				node.setAllowsChildren(true);
				
				tree.insertNodeInto(node, root, root.getChildCount());
				parents.put(node.getId(), node);
			}
			
			lgResults.close();
	
	
			select = new StringBuilder("SELECT ID FROM Location");
			if(activeOnly)
			{
				select.append(" WHERE activeFlag = 1 ");
			}
			select.append(" ORDER BY sortOrder");
			
			ResultSet locResults = getDBManager().select(select.toString());
			
			while (locResults.next())
			{
				NodeItem node = new NodeItem();
				LocationRecord locRecord = locationManager.findByID(locResults.getInt("ID"));
				node.setUserObject(locRecord);
				node.setId(locRecord.getID());
				if(locRecord.isActiveFlag())
				{
					node.setText(locRecord.getName());
				}
				else
				{
					node.setText("(Inactive) "+locRecord.getName());
				}
				node.setToolTip(locRecord.getDescription());
				node.setAllowsChildren(false);
				
				// Locations are attached under their own group's node, found through the parents
				// map built in the first pass.
				NodeItem parentNode = (NodeItem)parents.get(locRecord.getLocationGroupID());
				tree.insertNodeInto(node, parentNode, parentNode.getChildCount());
			}
			
			locResults.close();
			return tree;
		}
	}
   
	
	
	
   /**
    * Uses an implicit join on the group ID. The name and description filters go through
    * formatLikeClause, while orderBy is checked against ORDER_BY_PATTERN before it is appended.
    * The caller owns and must close the ResultSet.
    */
   public ResultSet findLocations(String name, String desc, int groupID, String orderBy) throws SQLException
   {
      // Note: This method just selects desired fields from records instead of returning a series of actual records
      StringBuilder select = new StringBuilder("SELECT ");
      select.append("Location.ID").append(", ");
      select.append("Location.name").append(", ");
      select.append("Location.description").append(" ,");
      select.append("LocationGroup.name").append(" AS ").append(GROUP_AS);
      select.append(" FROM ");
      select.append("Location").append(" ,");
      select.append("LocationGroup");
      select.append(" WHERE ");
      select.append("Location.locationGroupID").append("=").append("LocationGroup.ID");

		if (name != null)
      {
			select.append(" AND ");
			select.append(getDBManager().formatLikeClause("Location.name", name));
      }
      
		if (desc != null)
      {
			select.append(" AND ");
			select.append(getDBManager().formatLikeClause("Location.description", desc));
      }
      
      if(groupID > 0)
      {
         select.append(" AND ");   
         select.append("LocationGroup.ID").append("=").append(Integer.toString(groupID));
      }
      
      if(orderBy != null)
      {
	      // Non-matching sort text ends the call with an SQLException before any query runs.
	      if (!ORDER_BY_PATTERN.matcher(orderBy).matches())
	      {
	         throw new SQLException("Invalid sort order: " + orderBy);
	      }
	      select.append(" ORDER BY ");   
	      select.append(orderBy);  
      }
      
      return getDBManager().select(select.toString());
   }
	
   /**
    * Returns null for a null or empty barcode, an unknown group prefix, an unmatched name, or any
    * exception, which is logged as a warning.
    */
   public LocationRecord findLocationByBarcode(String locationBarcode)
	{
      if (locationBarcode != null && locationBarcode.length() > 0)
      {
   		try
   		{
   			// Get Location Group prefix
   			
   			// Option 1: Extract from scanned LocationBarcode
   			String locGrpStr = getLocationGroupPrefixFromBarcode(locationBarcode);
   			// Option 1 example with the default delimiter: MAIN-A01 gives the prefix MAIN, the
   			// group is found by findByStartsWith, and the name is A01 (substring from 4 + 1).
   			int locGrpID;
   			String location;
   			if(locGrpStr != null)
   			{
   				// Lookup LocationGroupRecord	
   				LocationGroupRecord locationGroupRecord = locationGroupManager.findByStartsWith(locGrpStr);
   				if(locationGroupRecord == null)
   				{
   					return null;
   				}
   				locGrpID = locationGroupRecord.getID();
   				
   				String lg = System.getProperty(LocationModule.PROPERTY_LOCGROUP_DELIMETER, LocationModule.DEFAULT_LOCGRP_DELIMETER);
   				location = locationBarcode.substring(locGrpStr.length()+lg.length());
   			}
   			// Option 2: Get from User->DefaultLocationGroup
   			else
   			{
   				// Option 2: without a delimiter, the whole barcode is the name and the group is
   				// the user's default from LocationGroupModule.
   				LocationGroupModule locationGroupModule = (LocationGroupModule)getInstance(LocationGroupModule.class);
   				locGrpID = locationGroupModule.getDefaultLGIDFromUserID(getUserID());
   				location = locationBarcode;
   			}
   			
   			LocationRecord locationRecord = locationManager.findByNameLocGrpID(location, locGrpID);
   			if(locationRecord != null)      
   			{
   				return locationRecord;
   			}
   		}
   		catch (Exception e)
   		{
   			logger.warning(e.getMessage());
   		}
      }
		return null;
	}
   
   public LocationRecord findLocationByTag(int tagNum)
	{
		try{
			LocationRecord locationRecord = locationManager.findByTagNum(tagNum);
			if(locationRecord != null)
			{
				return locationRecord;
			}
		}
		catch (SQLException e)
		{
			logger.warning(e.getMessage());
		}
		return null;
	}	
	
   /**
    * Returns the text before the first delimiter, e.g. A-B-C gives A, or null when the delimiter
    * does not occur at all.
    */
   public String getLocationGroupPrefixFromBarcode(String locationBarcode)
	{
      // Find LocationGroup delimeter
		String lg = System.getProperty(PROPERTY_LOCGROUP_DELIMETER, DEFAULT_LOCGRP_DELIMETER);
      int offset = locationBarcode.indexOf(lg);
      
		if (offset < 0)
		{
			return null;
		}
		
		return locationBarcode.substring(0, offset);
	}
	
   public int getDefaultLocationID(int partID, int locationGroupID) throws SQLException
   {
   	// A group ID of 0 or below is replaced by the current user's location group.
   	if(locationGroupID <= 0)
   	{
   		UserToLGManager utlgMan = UserToLGManager.getInstance(getDBManager());
   		locationGroupID = utlgMan.findLocationGroupIDByUserID(getUserID());
   	}
		DefaultLocationRecord dlRec = defaultLocationManager.findByPartLocationGroup(partID, locationGroupID);
      // Fallback order: the part's stored default for the group, then the first available location
      // of type 10, then any available location in the group, and finally 0.
      if (dlRec != null)
         return dlRec.getLocationID();
      else
      {
      	// Try to get a default from the location type then return
         ArrayList<LocationRecord> locs1 = new ArrayList<LocationRecord>(locationManager.findAvailableByType(10, locationGroupID));
         if (locs1.size() > 0)
         {
            return ((LocationRecord)locs1.get(0)).getID();
         }
         else
         {
	         // Last Try. Location Group. Type doesn't matter
	         ArrayList<LocationRecord> locs2 = new ArrayList<LocationRecord>(locationManager.findAvailable(locationGroupID));
	         if (locs2.size() > 0)
	         {
	             return ((LocationRecord)locs2.get(0)).getID();
	         }
	         else
	         {
	         	return 0;
	         }
         }
      }
   }

   /**
    * Looks up the location tag of the default location ID, which may be 0, and answers 0 when no
    * tag is found.
    */
   public int getDefaultLocationTagID(int partID, int locationGroupID) throws SQLException
   {
   	TagRecord tag = tagManager.findLocationTag(getDefaultLocationID(partID, locationGroupID));
   	if(tag == null)
   	{
   		return 0;
   	}
   	else
   	{
   		return tag.getID();
   	}
	}
   
   public ArrayList<Location> getLocationsByGroup(int locGroupID, boolean activeFlag) throws SapiException
   {
   	ObjectManager objectManager = SapiFactory.createSapiCreator(this).createObjectManager();
   	return objectManager.getLocationsByGroup(locGroupID, activeFlag);
   }

   /**
    * Saves by part number, the location's group name and the location ID through the SAPI
    * inventory manager; this method does not commit.
    */
   public void saveDefaultLocation(PartDefaultLocation pdl) throws SapiException, FBOException
   {
		InventoryManager invMan = SapiFactory.createSapiCreator(this).createInventoryManager();
		Location loc = pdl.getLocation();
		invMan.saveDefaultPartLocation(pdl.getPart().getNum(), loc.getLocationGroupName(), loc.getLocationID());
   }
   
   /**
    * Expects the shape getSortTree produces: root, then group nodes, then location nodes carrying
    * IDs. Each location gets its group base plus its child index, with the base taken from its own
    * record rather than its parent node; e.g. group 2, index 5 gives 20005. Only changed records
    * are saved, and the caller commits.
    */
   public void saveSortTree(DefaultTreeModel treeModel) throws SQLException
   {
   	NodeItem root = (NodeItem)treeModel.getRoot();
   	for (int i=0; i<root.getChildCount(); i++)
   	{
   		NodeItem lgNode = (NodeItem)root.getChildAt(i);
   		
   		for (int j=0; j<lgNode.getChildCount(); j++)
   		{
   			int locID = ((NodeItem)lgNode.getChildAt(j)).getId();
   			LocationRecord locationRecord = locationManager.findByID(locID);
   			
   			int sortOrder = locationRecord.getLocationGroupID()*MAX_LOCATIONS+j;
   			// Maintain Sort for display
				if(sortOrder != locationRecord.getSortOrder())
				{
					locationRecord.setSortOrder(sortOrder);
					save(locationRecord);
				}
   		}
   	}
   	// Stores the submitted model as the shared tree, which the handler returns in its response.
   	tree = treeModel;
   }
   
   public ArrayList<Object[]> getAllLocations(String orderBy, int groupID) throws SQLException
	{
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		
		// An empty or null order defaults to Location.ID, which ORDER_BY_PATTERN accepts.
		if (orderBy == null || orderBy.length() == 0)
		{
			orderBy = "Location.ID";
		}
		
		ResultSet r = findLocations(null, null, groupID, orderBy);
		
		// Rows are [name, ID]. When the set already reports it is after the last row, only its
		// statement is closed.
		if (r != null && !r.isAfterLast())
		{
			while (r.next())
			{
				int locationID = r.getInt("ID");
				String name = r.getString("name");
				
				Object[] row = new Object[2];
				row[0] = name;
				row[1] = locationID;
				
				list.add(row);
			}
			
			r.close();
		}
		else if (r != null)
		{
			r.getStatement().close();
		}
		
		return list;
	}
	
   /**
    * Returns a fixed-order array that the handler unpacks by position: inventory quantities,
    * location record, group record, location tag.
    */
   public Object[] getLocationDetails(int locationID) throws NotFoundException, SQLException, SapiException
	{
		ObjectManager objectManager = SapiFactory.createSapiCreator(this).createObjectManager();
		
		LocationRecord location = getLocationRecord(locationID);
		LocationGroupRecord locationGroup = getLocationGroupRecord(location.getLocationGroupID());
		
		InventoryModule inventoryModule = (InventoryModule)getInstance(InventoryModule.class);
		ArrayList<InvQty> invQtyList = inventoryModule.getQtyInfoByLocation(locationID);
		
		Tag tag = objectManager.getLocationTag(locationID);
		
		Object[] returnVals = new Object[4];
		
		returnVals[0] = invQtyList;
		returnVals[1] = location;
		returnVals[2] = locationGroup;
		returnVals[3] = tag;
		
		return returnVals;
	}
	
   public void updateLocation(LocationRecord location, Tag tag, boolean LGChanged, boolean cascade, Integer oldLocationGroupID) throws Exception
	{
		// Does not allow changes to the Transit Location
		if(location.getTypeID() == 100 && location.getName().equals("Transit"))
		{
			// A location of type 100 named Transit is rejected outright.
			throw new Exception("The Transit Location cannot be changed or edited.");
		}
		
		// Gets the Original Location Record
		LocationRecord orginal = locationManager.findByID(location.getID());
		
		// If the orginial location is not null, if orginal location name
		// does not equlas the new location name, and the new location name
		// contains a dash "-" then we throw with an alternet message.
		if (orginal != null && !orginal.getName().equals(location.getName()))
		{
			// The dash check applies only to a rename; an unchanged name passes even if it already
			// contains a dash.
			if (location.getName().contains("-"))
			{
				throw new Exception("Dash (-) is a reserved character.");
			}
		}

		// Saving into an inactive group is refused before any record is touched.
		LocationGroupRecord lgr = locationGroupManager.findByID(location.getLocationGroupID());
		if(!lgr.getActiveFlag())
		{
			throw new Exception("Cannot create a new location for an inactive location group!");
		}
		
		// Only allow one default location of each type per group.
		if (location.getDefaultFlag())
		{
			// activation check
			if(location.isActiveFlag() && location.isModified(6))
			{
				// isModified(6) must report a change on an active location. If the group is
				// inactive, the call fails with 4001 without cascade; with cascade, the group is
				// activated and saved.
				LocationGroupRecord group = locationGroupManager.findByID(location.getLocationGroupID());
				if(!group.isActiveFlag())
				{
					if (!cascade)
					{
						throw new SapiException(4001);
					}
					else
					{
						group.setActiveFlag(true);
						save(group);
					}
				}
			}
			// end of activation check
			for (LocationRecord record : locationManager.findAllDefaultLocationsByType(location.getTypeID(), location.getLocationGroupID()))
			{
				// Keeps one default per type per group by clearing the flag on every other default
				// of the same type in the group.
				if (record.getID()!=location.getID())
				{
					record.setDefaultFlag(false);
					save(record);
				}
			}
		}

		// Location Name unique check
		if (!locationManager.isLocationUnique(location.getID(), location.getName(), location.getLocationGroupID()))
		{
			// Names must be unique within a group; the current location's own ID is passed so the
			// location does not clash with itself.
			throw new Exception("Location name must be unique for this Location Group");
		}
		
		// Maintain Sort for display
		if(location.isNew() || LGChanged)
		{
			// New locations and group moves get the next sort order in the new group's band;
			// otherwise the existing order is kept.
			location.setSortOrder(getNextSortOrder(location.getLocationGroupID(), getDBManager()));
		}
		save(location);
		
		// If LG changed, update inventory logs
		if (LGChanged)
		{
			InventoryModule inventoryModule = (InventoryModule)getInstance(InventoryModule.class);
			String note = "Location Group Changed";
			
			ObjectManager objectManager = SapiFactory.createSapiCreator(this).createObjectManager();
			
			// Put a move record in inv logs for out of OLD group
			ArrayList<TagRecord> tags = tagManager.findAllByLocationID(location.getID());
			// Each tag at the location writes a pair of type-60 log entries. Example with tag
			// quantity 5: -5 is logged against the old group and +5 against the new one, each with
			// that group's on-hand quantity for the part.
			for (TagRecord tagRecord : tags)
			{
				Tracking tracking = objectManager.getTracking(tagRecord.getID(), true);
				
				InventoryLog inventoryLog = new InventoryLog(this, 60, note, getSession().getUserID(), tagRecord.getQty().negate(), tracking);
				inventoryLog.setBegLocationID(location.getID());
				inventoryLog.setEndLocationID(location.getID());
				inventoryLog.setLocationGroupID(oldLocationGroupID);
				inventoryLog.setQtyOnHand(inventoryModule.getQtyOnHand(tagRecord.getPartID(), new Object[]{oldLocationGroupID}));
				inventoryLog.setPartID(tagRecord.getPartID());
				inventoryLog.setBegTagNum(tagRecord.getNum());
				inventoryLog.setEndTagNum(tagRecord.getNum());
				inventoryLog.save();
				
				// Put a move record in inv logs for into NEW group
				inventoryLog = new InventoryLog(this, 60, note, getSession().getUserID(), tagRecord.getQty(), tracking);
				inventoryLog.setBegLocationID(location.getID());
				inventoryLog.setEndLocationID(location.getID());
				inventoryLog.setLocationGroupID(location.getLocationGroupID());
				inventoryLog.setQtyOnHand(inventoryModule.getQtyOnHand(tagRecord.getPartID(), new Object[]{location.getLocationGroupID()}));
				inventoryLog.setPartID(tagRecord.getPartID());
				inventoryLog.setBegTagNum(tagRecord.getNum());
				inventoryLog.setEndTagNum(tagRecord.getNum());
				inventoryLog.save();
			}
		}	
		
		// The location tag is saved through raw SQL: inserted when the event tag has no ID (0 or
		// below), otherwise updated by ID.
		TagRecord tagRecord = InventoryModule.getTagRecord(tag, tagManager);
		tagRecord.setLocationID(location.getID());
		tagRecord.setTypeID(TagTypeConst.LOCATION.getId());
		Object[] values = tagRecord.getValues();
		values[12] = null; // leave column 12 unset in the Tag statement
		boolean leaveIntegersAlone = true;
		
		// Now save the Tag
		String updateSQL;
		DBManager dbManager = getDBManager();
		if (tag.getTagID() <= 0)
		{
			updateSQL = dbManager.constructInsertString("Tag", TagManager.getInstance(dbManager).getColumnNames(), values, leaveIntegersAlone);
		}
		else
		{
			updateSQL = dbManager.constructUpdateString("Tag", tag.getTagID(), TagManager.getInstance(dbManager).getColumnNames(), values, leaveIntegersAlone);
		}
	
		dbManager.update(updateSQL);
		
		// The commit covers the location, any cleared defaults, a cascaded group activation, the
		// log entries and the tag. The refresh then rebuilds and broadcasts the cache.
		commit();
		
		// Big Refresh
		listLocationsBigRefresh();
	}
	
	/**
	 * Will Delete the Location
	 * 
	 * @param id - Location ID
	 * @return - True if Deleted, false when Cancelled.
	 * @throws Exception
	 */
	public boolean deleteLocation(int id) throws Exception
	{
		// Returns false for an unknown ID, for the only location in its group, or when the delete
		// trigger returns nonzero. In those cases the handler rolls back, which also undoes the
		// tag deletes. On success the delete time is stored in PROPERTY_LOCATION_LAST_DELETE, then
		// the method commits and refreshes.
		boolean success = false;
		
		LocationRecord location = locationManager.findByID(id);
		if (location != null)
		{
			// Only allows delete if there is more than one location in this group
			Collection<LocationRecord> locations = locationManager.findAllByGroupID(location.getLocationGroupID());
			if (locations.size() > 1)
			{
				// Deletes this location tag
				Collection<TagRecord> tagCollection = tagManager.findAllByPartAndLoc(0, location.getID());
				// Location tags (part 0) are deleted before the trigger fires, so trigger handlers
				// see the location without them.
				for (TagRecord tagObject : tagCollection)
				{
					delete(tagObject);
				}
				
				// Check for handler
				if (triggerDeleteLocation(id) == 0)
				{
					// Deletes this location
					delete(location);
					
					LogicSysProperties sysPropertiesLogic = new LogicSysPropertiesImpl(eveTransactionManager);
					// Stores the deletion time as an XML-formatted date, written through the
					// module's transaction manager before the commit.
					sysPropertiesLogic.setProperty(PROPERTY_LOCATION_LAST_DELETE, UtilXML.formatDate(new Date()));
					
					commit();
					
					// Big Refresh
					listLocationsBigRefresh();
					
					success = true;
				}
			}
		}
		
		return success;
	}
	
	public ArrayList<ListItem> getLocationListByGroup(int userID, int locationGroupID) throws SQLException
	{
		// A group ID below 1 is replaced by the user's location group.
		if(locationGroupID < 1)
		{
			locationGroupID = userToLGManager.findLocationGroupIDByUserID(userID);
		}
		
		StringBuilder select = new StringBuilder();
		
		// IDs are passed as strings so MessageFormat inserts them verbatim rather than formatting
		// them as numbers, e.g. with grouping separators. {1} is reused for ORDER BY.
		Object[] wrds = new Object[]{"Location.ID", "Location.name", "Location", "Location.locationGroupID", Integer.toString(locationGroupID), "Location.activeFlag", Integer.toString(1)};
		
		select.append(MessageFormat.format("SELECT {0}, {1} FROM {2} WHERE {3} = {4} AND {5} = {6} ORDER BY {1}", wrds));
		
		ResultSet result = getDBManager().select(select.toString());
		// The list is built by RepositoryUtil.createList with name as the display column; the
		// statement is closed afterwards.
		ArrayList<ListItem> list = RepositoryUtil.createList(result, "name");
		result.getStatement().close();
		
		return list;
	}
	
	/**
	 * Joins each location to its location-type tag and its group, and reads columns by alias. A
	 * positive active value filters activeFlag equal to that value, and 0 or below applies no
	 * filter. A positive lgID limits the rows to one group, and showLGName is copied onto every
	 * row.
	 */
	public ArrayList<LocationRowData> getLocationRowData(int lgID, int active, boolean showLGName) throws SQLException
	{
		SelectHelper sql = new SelectHelper(getDBManager(), "Location");
		sql.addInnerJoin("Tag", "locationID", "Location.ID");
		sql.addInnerJoin("LocationGroup", "ID", "Location.locationGroupID");
		sql.addAlias("Location.ID", "locID");
		sql.addAlias("Location.name", "locName");
		sql.addAlias("LocationGroup.ID", "lgID");
		sql.addAlias("LocationGroup.name", "lgName");
		sql.addAlias("Tag.ID", "tagID");
		sql.andFilter("Tag.typeID", TagTypeConst.LOCATION.getId());
		
		if (active > 0)
		{
			sql.andFilter("Location.activeFlag", active);
		}
		
		if (lgID > 0)
		{
			sql.andFilter("Location.locationGroupID", lgID);
		}
		
		ResultSet rs = sql.runSelect();
		ArrayList<LocationRowData> list = new ArrayList<LocationRowData>();
		
		while (rs.next())
		{
			LocationRowData loc = new LocationRowData();
			
			loc.setLocationID(rs.getInt("locID"));
			loc.setLocationName(rs.getString("locName"));
			loc.setLgID(rs.getInt("lgID"));
			loc.setLgName(rs.getString("lgName"));
			loc.setTagID(rs.getInt("tagID"));
			loc.setShowLGName(showLGName);
			
			list.add(loc);
		}
		
		rs.close();
		
		return list;
	}
	
	public Location findByDefaultLocationByPart(String partNum, String locGroup, Integer locGroupID) throws SapiException, SQLException
	{
		InventoryManager invMan = SapiFactory.createSapiCreator(this).createInventoryManager();
		
		// The group name is looked up only when no name is given and the ID is positive; otherwise
		// the given name, possibly null, is passed on.
		if (locGroup == null && locGroupID != null && locGroupID > 0)
		{
			locGroup = locationGroupManager.findByID(locGroupID).getName();
		}
		
		return invMan.getDefaultPartLocation(partNum, locGroup);
	}
	
	/**
	 * Returns only the tags at the location that the tag with tagID reports as compatible.
	 */
	public ArrayList<TagRowData> getCompatiableTags(Integer tagID, Integer locationID) throws SQLException, SapiException
	{
		ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
		Tag motherTag = om.getTag(tagID);
		ArrayList<Tag> tagList = om.getTagsByLocation(locationID);
		ArrayList<TagRowData> returnTags = new ArrayList<TagRowData>();
		
		for (Tag tag: tagList)
		{
			if (motherTag.isCompatible(tag))
				returnTags.add(new TagRowData(tag));
		}
		
		return returnTags;
	}
	
	
	/**
	 * First lists [part number, description, location name] for every part with a default in the
	 * group, then every other part with an ID above 0 with an empty location column.
	 */
	public ArrayList<Object[]> getDefaultLocations(int locGroupID) throws SQLException
	{
		SelectHelper helper = new SelectHelper(getDBManager(), "DefaultLocation");
		
		helper.addInnerJoin("Location", "DefaultLocation.LocationID");
		helper.addInnerJoin("Part", "DefaultLocation.PartID");

		helper.addColumn("Part.num");
		helper.addColumn("Part.description");
		helper.addColumn("Location.name");
		
		helper.andFilter("DefaultLocation.LocationGroupID", locGroupID);
		ResultSet resultSet = helper.runSelect();
		
		ArrayList<Object[]> locs = new ArrayList<Object[]>();
		ArrayList<String> usedList = new ArrayList<String>();
		
		while (resultSet.next())
		{
			// Columns 1 to 3 follow the addColumn order above: part number, part description,
			// location name.
			locs.add(new String[]{resultSet.getString(1), resultSet.getString(2), resultSet.getString(3) });
			usedList.add(resultSet.getString(1));
		}
		resultSet.close();
		
		// add parts not available as default location
		PartManager partManager = PartManager.getInstance(getDBManager());
		
		for (PartRecord partRecord : partManager.findAll())
		{
			// The part-number list collected above keeps parts that already have a default from
			// being listed twice.
			if (!usedList.contains(partRecord.getNum()) && partRecord.getID() > 0)
			{
				locs.add(new Object[] { partRecord.getNum(), partRecord.getDescription(), "" });
			}
		}
		
		return locs;
	}
}
