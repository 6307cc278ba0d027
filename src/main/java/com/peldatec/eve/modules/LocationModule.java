/*
 * Answers client-called location requests: each handler reads keys from the incoming EVEvent,
 * hands them to LogicLocation or LogicLocationGroup, and packs the results into a response built
 * by EVEventUtil. Successful updates, deletes and auto-creates then call listLocationsBigRefresh.
 * That method empties the shared LOCATION server cache and rebuilds it from the location
 * repository through setupCache. setupCache also runs at init and fills the cache only while it is
 * empty, so a refresh must clear the cache before rebuilding it. Both cache methods are
 * synchronized on the module, so two rebuilds cannot interleave.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.data.location.LocationRowData;
import com.peldatec.common.data.location.TagRowData;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.setup.LogicLocation;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.LocationSearch;
import com.dortevia.fbdata.setup.LocationSearchImpl;
import com.dortevia.fbdata.transformers.locations.LocationTagTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Tag;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.ListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultTreeModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class LocationModule extends BaseModule {

    /**
     * Keys under which values are read from requests or written into responses here; they are
     * public, so other code may share these strings and renaming one breaks that match.
     */
    public static final String KEY_LOCATION       = "location";
    public static final String KEY_LOCATION_GROUP = "locationGroup";
    public static final String KEY_ID             = "id";
    public static final String KEY_NAME           = "name";
    public static final String KEY_DESC           = "desc";
    public static final String KEY_GROUP          = "group";
    public static final String KEY_TAG            = "tag";
    public static final String KEY_TAGS           = "tags";
    public static final String KEY_INV_QTY_LIST   = "invQtyList";
    public static final String KEY_PART_NUM       = "partNum";
    public static final String KEY_LOC_GROUP_NAME = "locGroupName";
    public static final String KEY_LOC_GROUP_ID   = "locGroupID";
    public static final String KEY_LOC_TYPE_ID    = "locTypeID";
    public static final String KEY_LOC_OLD_TYPEID = "locOldTypeID";

    public static final String KEY_LOCATION_LIST = "locationList";
    public static final String KEY_DEFAULT_CHANGED = "changedDefaultLocation";

    /**
     * Several of these keys contain spaces and capitals; they are matched as exact strings, so
     * callers must send them verbatim.
     */
    public static final String KEY_CASCADE                  = "cascadeActivationChange";
    public static final String KEY_ACTIVE_FLAG              = "activeFlag";
    public static final String KEY_LOCATION_TYPE            = "Location Type";
    public static final String KEY_LG_CHANGED               = "Location Group Changed";
    public static final String KEY_LG_OLD                   = "Location Group Moved From";
    public static final String KEY_LEVEL_1_NUM              = "Level 1 Num";
    public static final String KEY_LEVEL_2_NUM              = "Level 2 Num";
    public static final String KEY_LEVEL_3_NUM              = "Level 3 Num";
    public static final String KEY_LEVEL_4_NUM              = "Level 4 Num";
    public static final String KEY_LEVEL_1_START            = "Level 1 Start";
    public static final String KEY_LEVEL_2_START            = "Level 2 Start";
    public static final String KEY_LEVEL_3_START            = "Level 3 Start";
    public static final String KEY_LEVEL_4_START            = "Level 4 Start";
    public static final String KEY_SORT_TREE                = "SortTreeData";
    /**
     * Default names and starting values for the four location levels, for example level 1 "Aisle"
     * starting at "A" and level 2 "Sect" starting at "1".
     */
    public static final String DEFAULT_LOCGRP_NAME          = "LocGrp";
    public static final String DEFAULT_LEVEL1_NAME          = "Aisle";
    public static final String DEFAULT_LEVEL1_START         = "A";
    public static final String DEFAULT_LEVEL2_NAME          = "Sect";
    public static final String DEFAULT_LEVEL2_START         = "1";
    public static final String DEFAULT_LEVEL3_NAME          = "Shelf";
    public static final String DEFAULT_LEVEL3_START         = "A";
    public static final String DEFAULT_LEVEL4_NAME          = "Pos";
    public static final String DEFAULT_LEVEL4_START         = "1";
    public static final int    CASCADE_YES                  = 1;
    public static final int    CASCADE_NO                   = -1;
    public static final int    CASCADE_ASK                  = 0;
    public static final int    NO_ACTIVE_LOCATION           = -1;
    public static final int    MULTIPLE_ACTIVE_LOCATIONS    = -2;
    public static final int    MAX_LOCATIONS                = 10000;

    /**
     * Injected by Spring; every handler below depends on these two logic beans being present.
     */
    @Autowired
    private LogicLocationGroup logicLocationGroup;

    @Autowired
    private LogicLocation logicLocation;

    /**
     * Registers this module under Module.LOCATION through the base class.
     */
    public LocationModule() {
        setModuleDetails(Module.LOCATION);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Runs after the base initialisation and fills the LOCATION cache if it is still empty, so
        // the cache is not built again when another path has already filled it.
        setupCache();
    }

    // ///////////////////////////////////////////////////////////////////////////
    // /// PUBLIC Get MethodS
    // ///////////////////////////////////////////////////////////////////////////

    @ClientCalled(methodName = MethodConst.GET_LOCATION_LIST)
    public EVEvent getLocationList(EVEvent event) {
        // Search results go back as MSG_RESPONSE, unlike the list and tree handlers below, which
        // answer with MSG_COMMAND.
        EVEvent returnEVEvent = EVEventUtil.createResponse(event, MSG_RESPONSE);

        // retrieve values from event
        int iLocGrpID = event.getInt(KeyConst.LOCATION_GROUP_ID);
        String name = event.getString(KeyConst.NAME);
        String descr = event.getString(KeyConst.DESCRIPTION);
        // The number filter stays null when the request has no NUMBER key; otherwise the long
        // becomes its decimal text, so 4021 turns into "4021".
        String number= null;
        if (event.contains(KeyConst.NUMBER)){
        	number = event.getLong(KeyConst.NUMBER) + "";
        }
        // The current user's location groups are passed to the search together with the request's
        // filters.
        Integer[] userLGIDs = logicLocationGroup.getUserLocationGroups();
        int activeFlag = event.getInt(KeyConst.ACTIVE_FLAG);
        List<CustomField> customFieldList = event.getList(KeyConst.CUSTOM_FIELDS, CustomField.class);
        
        // startIndex and recordCount select one page of results, while RESULT_COUNT below reports
        // the full match count, so a client can page even though it holds only part of the list.
        int startIndex = event.getInt(KeyConst.START_INDEX);
        int recordCount = event.getInt(KeyConst.RECORD_COUNT);

        // generate search of repository
        SearchResults<LocationSearch> returnVal =  logicLocation.getLocationList(iLocGrpID, name, descr, number, userLGIDs, activeFlag, customFieldList, startIndex, recordCount);

        // add event keys
        returnEVEvent.add(KeyConst.RESULT_COUNT, returnVal.getFullCount());

        returnEVEvent.addList(KeyConst.SEARCH_RESULTS, returnVal.getList());

        // return results to client
        return returnEVEvent;
    }

    // ///////////////////////////////////////////////////////////////////
    // get list of locations
    // ///////////////////////////////////////////////////////////////////
    @ClientCalled(methodName = MethodConst.LIST_OF_LOCATIONS)
    public EVEvent getListOfLocations(EVEvent event) {
        EVEvent returnEVEvent = EVEventUtil.createResponse(event, MSG_COMMAND);
        FBLogger.info("LocationModule.getListOfLocations");
        // The whole location list from logicLocation is stored with addZip under the literal key
        // "FBD_WholeList", not under one of the class constants.
        returnEVEvent.addZip("FBD_WholeList", logicLocation.getListOfLocations());

        return returnEVEvent;
    }

    // ///////////////////////////////////////////////////////////////////
    // /// save location sorting
    // ///////////////////////////////////////////////////////////////////
    @ClientCalled(methodName = MethodConst.SAVE_LOCATION_SORT_TREE)
    public EVEvent saveSortTree(EVEvent event) {
        // The tree model arrives as a serialized object under KEY_SORT_TREE and is saved before
        // any response is built.
        DefaultTreeModel treeModel = event.getObject(LocationModule.KEY_SORT_TREE, DefaultTreeModel.class);

        logicLocation.saveSortTree(treeModel);

        EVEvent returnEVEvent = EVEventUtil.createResponse(event, MSG_RESPONSE);

        // Echoes back the same model object that was passed to saveSortTree, so any change that
        // call makes to it is visible to the client.
        returnEVEvent.addObject(LocationModule.KEY_SORT_TREE, treeModel);

        return returnEVEvent;
    }

    // ///////////////////////////////////////////////////////////////////
    // /// get location sorting
    // ///////////////////////////////////////////////////////////////////
    @ClientCalled(methodName = MethodConst.GET_LOCATION_SORT_TREE)
    public EVEvent getSortTree(EVEvent event) {
        // Stays false when the request omits KEY_ACTIVE_FLAG, so a request without the flag always
        // asks getSortTree for false.
        boolean activeFlag = false;

        if (event.contains(KEY_ACTIVE_FLAG)) {
            activeFlag = event.getBoolean(KEY_ACTIVE_FLAG);
        }

        EVEvent returnEVEvent = EVEventUtil.createResponse(event, MSG_COMMAND);

        returnEVEvent.addObject(LocationModule.KEY_SORT_TREE, logicLocation.getSortTree(activeFlag));

        return returnEVEvent;
    }

    @ClientCalled(methodName = MethodConst.GET_LOCATION_DETAILS)
    public EVEvent getLocationDetails(EVEvent event) {
        // received data from client
        int id = event.getInt(KEY_ID);

        // Declared outside the try so the response built inside it can be returned after the
        // catch.
        EVEvent returnEVEvent;

        try {
            // retrieve info from repository
            Object[] returnVals = logicLocation.getLocationDetails(id);

            // build return event
            returnEVEvent = EVEventUtil.createResponse(event, MSG_RESPONSE);
            // getLocationDetails returns a positional array: inventory quantities, location,
            // location group, tag. These casts depend on that order; a wrong type in a slot throws
            // ClassCastException, which the FbiException catch below does not handle.
            returnEVEvent.addList(KEY_INV_QTY_LIST, (List) returnVals[0]);
            returnEVEvent.addObject(KEY_LOCATION, (LocationFpo) returnVals[1]);
            returnEVEvent.addObject(KEY_LOCATION_GROUP, (LocationGroupFpo) returnVals[2]);
            returnEVEvent.addObject(KEY_TAG, (Tag) returnVals[3]);

        } catch (FbiException e) {
            // A lookup failure is sent to the client as an exception event instead of propagating.
            return EVEventUtil.exceptionEvent(event, e);
        }

        // return event
        return returnEVEvent;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // /// PUBLIC SAVE/ADD METHODS
    // ///////////////////////////////////////////////////////////////////////////
    @ClientCalled(methodName = MethodConst.UPDATE_LOCATION_ITEM)
    public EVEvent updateLocation(EVEvent iEvent) {
        // received data from client
        LocationFpo iLoc = iEvent.getObject(KEY_LOCATION, LocationFpo.class);
        // The tag travels with the location so that both can be updated in one logic call.
        Tag iTag = iEvent.getObject(KEY_TAG, Tag.class);
        boolean lgChanged = iEvent.getBoolean(KEY_LG_CHANGED);
        boolean cascade = iEvent.getBoolean(KEY_CASCADE); // cascadeActivationChange
        // Read under the literal key "loc create", which has no constant in this class.
        boolean locCreate = iEvent.getBoolean("loc create");
        // The previous location group and location type are passed along so the logic can compare
        // them with the new values held in iLoc.
        int oldLG = iEvent.getInt(KEY_LG_OLD);
        int oldLocType = iEvent.getInt(KEY_LOC_OLD_TYPEID);

        try {
            // call logic to handle updating location record
            logicLocation.updateLocation(iLoc, iTag, lgChanged, cascade, locCreate, oldLG, oldLocType);

            // Runs inside the try, after updateLocation returns normally, so a failed update never
            // rebuilds the cache.
            listLocationsBigRefresh();
        } catch (FbiException se) {
            // INVALID_STATUS becomes exception code 13 and is not logged; every other FbiException
            // is logged and returned as a generic exception event.
            if (se.getFbiMessage() == FbiMessage.INVALID_STATUS) {
                return EVEventUtil.exceptionEvent(iEvent, 13);
            }

            FBLogger.error(se.getMessage(), se);
            return EVEventUtil.exceptionEvent(iEvent, se);
        }

        // create response
        EVEvent returnEVEvent = EVEventUtil.createResponse(iEvent, MSG_RESPONSE);
        // Returns iLoc as it stands after updateLocation, so the client sees any values the update
        // set on it.
        returnEVEvent.addObject(KEY_LOCATION, iLoc);

        // return updated location fpo
        return returnEVEvent;
    }

    // ///////////////////////////////////////////////////////////////////
    // /// DELETE Methods
    // ///////////////////////////////////////////////////////////////////
    @ClientCalled(methodName = MethodConst.DELETE_LOCATION_ITEM)
    public EVEvent deleteLocation(EVEvent iEvent) {

        EVEvent returnEve;

        // received data from client
        int id = iEvent.getInt(KEY_ID);

        // Deletion reports failure through a boolean, not an exception.
        boolean success = logicLocation.deleteLocation(id);

        if (!success) {
            // A failed delete answers with exception code 12 and returns before the cache refresh,
            // so the cached list is left unchanged.
            return EVEventUtil.exceptionEvent(iEvent, 12);
        }

        // refresh the locations
        listLocationsBigRefresh();

        // build return event
        returnEve = EVEventUtil.createResponse(iEvent, MSG_RESPONSE);

        return returnEve;
    }

    // ///////////////////////////////////////////////////////////////////
    // /// Get Locations by Group
    // ///////////////////////////////////////////////////////////////////
    @ClientCalled(methodName = MethodConst.GET_LOCATIONS_LIST_BY_GROUP)
    public EVEvent getLocationListByGroup(EVEvent iEvent) {
        // received data from client
        int iLGID = iEvent.getInt(KEY_LOC_GROUP_ID);

        List<ListItem> listItems = logicLocation.getLocationListByGroup(iLGID);

        // create return event
        EVEvent returnEVEvent = EVEventUtil.createResponse(iEvent, MSG_COMMAND);
        // The list is stored under the literal key "repositoryData" rather than a class constant.
        returnEVEvent.addList("repositoryData", listItems);

        return returnEVEvent;

    }

    @ClientCalled(methodName = MethodConst.GET_ACTIVE_LOCATION_SIZE_BY_GROUP)
    public EVEvent getLastActiveLocationID(EVEvent iEvent) {
        // received data from client
        int iLGID = iEvent.getInt(KEY_LOC_GROUP_ID);
        int iLocTypeID = iEvent.getInt(KEY_LOC_TYPE_ID);

        // The id from logicLocation is returned as it is, with no check here, under KEY_ID.
        int id = logicLocation.getLastActiveLocationId(iLGID, iLocTypeID);

        EVEvent returnEVEvent = EVEventUtil.createResponse(iEvent, MSG_RESPONSE);

        returnEVEvent.add(KEY_ID, id);

        return returnEVEvent;

    }

    @ClientCalled(methodName = MethodConst.GET_LOCATION_ROW_DATA)
    public EVEvent getLocationRowData(EVEvent iEvent) {
        // received data from client
        int iLGID = -1;
        // Every option has a default when its key is missing: an empty request calls
        // getLocationRowData(-1, 1, true).
        if (iEvent.contains(KEY_LOC_GROUP_ID)) {
            iLGID = iEvent.getInt(KEY_LOC_GROUP_ID);
        }

        int iFlag = 1;
        if (iEvent.contains(KEY_ACTIVE_FLAG)) {
            iFlag = iEvent.getInt(KEY_ACTIVE_FLAG);
        }

        boolean showLGName = true;
        if (iEvent.contains(LocationModule.KEY_LOC_GROUP_NAME)) {
            showLGName = iEvent.getBoolean(LocationModule.KEY_LOC_GROUP_NAME);
        }

        // get the data from location table
        List<LocationRowData> listItems = logicLocation.getLocationRowData(iLGID, iFlag, showLGName);

        // create return event
        EVEvent returnEVEvent = EVEventUtil.createResponse(iEvent, MSG_COMMAND);

        // The row list is returned under KEY_LOCATION, the same key used elsewhere for a single
        // LocationFpo.
        returnEVEvent.addList(KEY_LOCATION, listItems);

        return returnEVEvent;

    }

    @ClientCalled(methodName = MethodConst.GET_LOCATION_COMPATIBLE_TAGS)
    public EVEvent getCompatibleTags(EVEvent request) {
        // The tag is read as a long and the location as an int that is boxed into an Integer
        // before the logic call.
        long tag = request.getLong(KEY_TAG);
        Integer loc = request.getInt(KEY_LOCATION);
        try {
            List<TagRowData> returnList = logicLocation.getCompatibleTags(tag, loc);
            EVEvent returnEVEvent = EVEventUtil.createResponse(request, MSG_RESPONSE);
            returnEVEvent.addList(KEY_TAGS, returnList);
            return returnEVEvent;

        } catch (FbiException e) {
            // Failures become an exception event, as in getLocationDetails.
            return EVEventUtil.exceptionEvent(request, e);
        }
    }

    @ClientCalled(methodName = MethodConst.GET_LOCATION_DEF_LOCS)
    public EVEvent getDefaultLocations(EVEvent iEvent) {
        // The group id is read under KEY_LOCATION_GROUP ("locationGroup"), not KEY_LOC_GROUP_ID as
        // in the other group handlers, so callers must use this key.
        int locGroupID = iEvent.getInt(KEY_LOCATION_GROUP);

        ArrayList<Object[]> locationList = logicLocation.getDefaultLocations(locGroupID);

        EVEvent returnEVEvent = EVEventUtil.createResponse(iEvent, MSG_RESPONSE);
        // Each entry is an Object[] exactly as the logic built it; this module does not read or
        // reshape the rows.
        returnEVEvent.addList(KEY_LOCATION_LIST, locationList);

        return returnEVEvent;
    }

    // creates locations in a location group
    @ClientCalled(methodName = MethodConst.AUTO_CREATE_LOCATIONS)
    public EVEvent autoCreateLocations(EVEvent iEvent) {
        // get # of each location level
        int level1Num = iEvent.getInt(KEY_LEVEL_1_NUM);
        // Counts for levels 2 to 4 are read the same way as level 1; all four go unchanged to the
        // logic call.
        int level2Num = iEvent.getInt(KEY_LEVEL_2_NUM);
        int level3Num = iEvent.getInt(KEY_LEVEL_3_NUM);
        int level4Num = iEvent.getInt(KEY_LEVEL_4_NUM);

        // get starting char for each level - we start with A and 1 by default,
        // can be changed
        String level1Start = iEvent.getString(KEY_LEVEL_1_START);
        String level2Start = iEvent.getString(KEY_LEVEL_2_START);
        String level3Start = iEvent.getString(KEY_LEVEL_3_START);
        String level4Start = iEvent.getString(KEY_LEVEL_4_START);

        // Level names are read under the names of the matching system properties, so the request
        // must carry those exact property-name strings as keys.
        String level1Name = iEvent.getString(SystemPropertyConst.LOCATION_LEVEL_1_NAME.getName());
        String level2Name = iEvent.getString(SystemPropertyConst.LOCATION_LEVEL_2_NAME.getName());
        String level3Name = iEvent.getString(SystemPropertyConst.LOCATION_LEVEL_3_NAME.getName());
        String level4Name = iEvent.getString(SystemPropertyConst.LOCATION_LEVEL_4_NAME.getName());
        // Read under the key "Location Type", whose space is part of the string.
        int locType = iEvent.getInt(KEY_LOCATION_TYPE);

        // 0 is unused, 1 is the level 1 separator, etc
        String[] separators = LogicLocation.getLevelDelimiters();
        // Four levels need only three separators between them, so the entry at index 4 is never
        // read; the array must still have at least four entries or this indexing throws.
        String level1Sep = separators[1];
        String level2Sep = separators[2];
        String level3Sep = separators[3];

        // The target group id arrives under the literal "location", the same string as
        // KEY_LOCATION.
        int locGroupID = iEvent.getInt("location");

        try {
            // Seventeen positional arguments of mostly identical types; swapping two strings or
            // ints still compiles, so the order here must match autoCreateLocations exactly.
            logicLocation.autoCreateLocations(locGroupID, locType, level1Num, level2Num, level3Num, level4Num, level1Start, level2Start, level3Start, level4Start, level1Name, level2Name, level3Name, level4Name, level1Sep, level2Sep, level3Sep);

        } catch (FBException e1) {
            // This handler catches FBException, a different class from the FbiException caught by
            // the other handlers.
            return EVEventUtil.exceptionEvent(iEvent, e1);
        }

        // refresh the locations
        listLocationsBigRefresh();

        // create return event
        return EVEventUtil.createResponse(iEvent, MSG_RESPONSE);
    }

    /**
     * Order matters: setupCache returns early while the cache holds entries, so clearing must come
     * first or the stale entries would stay.
     */
    public synchronized void listLocationsBigRefresh() {
        ServerCache.clearServerCache(CacheListType.LOCATION);
        setupCache();

        // Runs only after setupCache has put the rebuilt entries into the map.
        ServerCache.refreshCache(CacheListType.LOCATION);
    }

    // ///////////////////////////////////////////////////////////////////
    // /// CACHE HANDLING METHODS
    // ///////////////////////////////////////////////////////////////////

    private synchronized void setupCache() {
        // Entries are put straight into the map returned here; the cache is filled only through
        // that map.
        Map<Integer, LocationSearch> sc = ServerCache.getServerCache(CacheListType.LOCATION);
        if (!Util.isEmpty(sc)) {
            // A non-empty cache is left as it is, which makes repeated calls cheap and is why
            // listLocationsBigRefresh clears it first.
            return;
        }

        // One LocationSearch is built per repository row and keyed by location id; if two rows
        // share an id, the later row replaces the earlier one.
        List<LocationTagTransformer> locationTags = getLocationRepository().findAllLocationTags();
        for (LocationTagTransformer location : locationTags) {
            LocationSearch locationSearch = new LocationSearchImpl();
            locationSearch.setId(location.getLocationId());
            locationSearch.setName(location.getLocationName());
            locationSearch.setGroup(location.getLocationGroupName());
            locationSearch.setTagNum(location.getTagNum());
            locationSearch.setTagID(location.getTagId());
            locationSearch.setDescription(location.getLocationDescription());
            locationSearch.setActive(location.isActive());
            locationSearch.setTypeID(location.getLocationTypeId());
            // The group id is set through both setGroupID and setLocationGroupId, so both carry
            // the same value.
            locationSearch.setGroupID(location.getLocationGroupId());
            locationSearch.setReceivable(location.isReceivable());
            locationSearch.setLocationGroupId(location.getLocationGroupId());
            // Keyed by location id, so cache readers look a location up by the same id the client
            // sends as KEY_ID.
            sc.put(location.getLocationId(), locationSearch);
        }

    }
}
