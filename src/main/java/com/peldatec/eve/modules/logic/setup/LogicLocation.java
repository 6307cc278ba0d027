/*
 * Manages inventory locations: searching and listing them, showing and saving their order as a
 * tree of location groups, validating and saving edits together with each location's barcode tag,
 * deleting locations once nothing depends on them, creating many locations at once from level
 * names, and finding a location from a barcode or a part's default. Repositories come from
 * inherited getters. Work on groups, inventory, parts, tags and system properties goes to the
 * injected collaborators. Sort order follows one convention throughout: each group's locations
 * take numbers starting at groupId * 10000. saveSortTree, getNextSortOrder and autoCreateLocations
 * all rely on it. Edits go through the public updateLocation, which runs its own checks and then
 * hands off to the private overload.
 */
package com.peldatec.eve.modules.logic.setup;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.inventory.InventoryLog;
import com.peldatec.common.data.location.LocationRowData;
import com.peldatec.common.data.location.TagRowData;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.eve.modules.logic.inventory.LogicPart;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.DateUtil;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.inventory.TagFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.setup.DefaultLocationFpo;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.LocationSearch;
import com.dortevia.fbdata.setup.LocationSearchImpl;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.locations.DefaultLocationTransformer;
import com.dortevia.fbdata.transformers.locations.LocationRowDataTransformer;
import com.dortevia.fbdata.transformers.locations.LocationSearchTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.inventory.InvQty;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.constants.LocationTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TagTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.UtilXML;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.jdc.components.DefaultListItem;
import com.jdc.components.ListItem;
import com.jdc.components.NodeItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only declared fields are the injected collaborators, so each call works
 * from the arguments and the repositories.
 */
@Service
public class LogicLocation extends ImplController         //todo update to delegate pattern
{
    /**
     * Supplies the user's location groups, the default group id and default-location creation
     * after an update.
     */
    @Autowired
    private LogicLocationGroup logicLocationGroup;
    /**
     * Used only to record when a location was last deleted.
     */
    @Autowired
    private LogicSysProperties logicSysProperties;
    /**
     * Counts part dependencies that block a location delete.
     */
    @Autowired
    private LogicPart logicPart;
    /**
     * Supplies quantity records, on-hand totals and the inventory dependency count that blocks a
     * delete.
     */
    @Autowired
    private LogicInventory logicInventory;
    /**
     * Resolves Tag and Tracking objects for tag ids and locations.
     */
    @Autowired
    private ObjectManager objectManager;


    //pass in locationGroupId, 0 get all, pass in userLocationGroups through SDK
    @FbReadOnlyTransactional
    public SearchResults<LocationSearch> getLocationList(int locationGroupId, String locationName, String description, String tagNum, Integer[] userLocationGroups, int activeFlagFilter, List<CustomField> customFieldList,int start, int count)
    {
        // Each repository row is copied into a LocationSearchImpl. The result keeps the
        // repository's total count rather than the list size, so a caller paging with start/count
        // still learns how many locations matched in all.
        List<LocationSearch> list = new ArrayList<>();

        SearchResultsTransformer<LocationSearchTransformer> searchResultList = getLocationRepository().getLocationListSearch(locationGroupId, locationName, description, tagNum,userLocationGroups, activeFlagFilter, getUserID(),customFieldList,start,count);
        for(LocationSearchTransformer locationData:searchResultList.getResultList())
        {
            LocationSearch locationSearch = new LocationSearchImpl();

            locationSearch.setId(locationData.getLocationId());
            locationSearch.setName(locationData.getLocationName());
            locationSearch.setGroup(locationData.getLocationGroupName());
            locationSearch.setTagNum(locationData.getTagNum());
            locationSearch.setDescription(locationData.getDescription());
            locationSearch.setLocationGroupId(locationData.getLocationGroupId());
            list.add(locationSearch);
        }
        return new SearchResults<LocationSearch>(searchResultList.getCount(), list);
    }

    /**
     * Works from the cached location list instead of the repository and has no transaction
     * annotation. If the user belongs to no location groups, it returns an empty list.
     */
    public List<LocationSearch> getListOfLocations()
    {
        List<LocationSearch> userLocationList = new ArrayList<>();
        // Wrapping the array lets contains() be used. Each cached location costs one linear scan
        // of the user's group ids.
        List<Integer> locGroups = Arrays.asList(logicLocationGroup.getUserLocationGroups());

        //filter the cached location list down to the user's location groups
        for(LocationSearch location: CacheListType.LOCATION.getList())
        {
            if (locGroups.contains(location.getLocationGroupId())){
                userLocationList.add(location);
            }

        }

        return userLocationList;
    }


    /**
     * Expects the shape that getSortTree builds: the root holds group nodes, and each group node
     * holds location nodes whose ids are location ids. A location's position j under its node
     * becomes its sort order. Only rows whose number changed are written back.
     */
    @FbTransactional
    public void saveSortTree(DefaultTreeModel treeModel)
    {
        NodeItem root = (NodeItem) treeModel.getRoot();
        for (int i = 0; i < root.getChildCount(); i++)
        {
            NodeItem lgNode = (NodeItem) root.getChildAt(i);
            for (int j = 0; j < lgNode.getChildCount(); j++)
            {
                // The node id must be a stored location id, because the loaded row is used
                // directly on the next line.
                int locId = ((NodeItem) lgNode.getChildAt(j)).getId();
                LocationFpo locationFpo = getLocationRepository().findById(locId);
                // The group comes from the stored row, not from the tree node it sits under. For
                // example, the third child (j = 2) of a location in group 5 gets 50002. Dragging a
                // node under another group's node therefore changes only its number, never its
                // group.
                int sortOrder = locationFpo.getLocationGroupId() * 10000 + j;
                if (sortOrder != locationFpo.getSortOrder())                             //todo: see if we can set all order, instead of only if they change
                {
                    locationFpo.setSortOrder(sortOrder);
        			getLocationRepository().save(locationFpo);
                }
            }
        }
    }


    /**
     * Builds a two-level tree under a root with id 0. Each group returned for activeOnly becomes a
     * folder node. Locations are then appended under their group's node in ascending sort order,
     * so child position matches stored order and saveSortTree can derive numbers from it.
     */
    @FbReadOnlyTransactional
    public DefaultTreeModel getSortTree(boolean activeOnly)
    {
        // Maps group id to its folder node, so each location can find its parent in constant time.
        Map<Integer, NodeItem> parents = new HashMap<Integer, NodeItem>();
        NodeItem root = new NodeItem();
        root.setId(0);
        DefaultTreeModel tree = new DefaultTreeModel(root);

        for (LocationGroupFpo locationGroup : getLocationGroupRepository().findActiveLocationGroups(activeOnly))
        {
            NodeItem node = new NodeItem();

            // The node's user object is the group loaded by id, not the instance returned by the
            // list query.
            LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById(locationGroup.getId());

            node.setUserObject(locationGroupFpo);                                   //todo do we need this......
            node.setId(locationGroupFpo.getId());


            // Inactive groups stay in the tree, labelled with an "(Inactive)" prefix, when
            // activeOnly lets them through.
            if (locationGroupFpo.isActiveFlag())
            {
                node.setText(locationGroupFpo.getName());                   //todo refactor this
            }
            else
            {
                node.setText("(Inactive) " + locationGroupFpo.getName());      //todo refactor this
            }
            node.setIcon("/icon16/filesystem/folders/folder.png");      //todo refactor this
            node.setAllowsChildren(true);
            tree.insertNodeInto(node, root, root.getChildCount());
            // Registered after insertion so locations processed later can find this folder.
            parents.put(node.getId(), node);
        }

        //locations
        List<LocationFpo> locationList = getLocationRepository().findAllActive();
        // Sorting before insertion is what orders the children. Because every group has its own
        // numeric range, this single sort also orders the locations within each group.
        locationList.sort(Comparator.comparingInt(LocationFpo::getSortOrder));

        for (LocationFpo locationFpo : locationList)
        {
            // Location nodes are leaves. Their tooltip shows the description, and inactive ones
            // get the same "(Inactive)" prefix as groups.
            NodeItem node = new NodeItem();
            node.setUserObject(locationFpo);
            node.setId(locationFpo.getId());
            if (locationFpo.isActiveFlag()){
                node.setText(locationFpo.getName());                   //todo refactor this
            }  else {
                node.setText("(Inactive) " + locationFpo.getName());      //todo refactor this
            }
            node.setToolTip(locationFpo.getDescription());
            node.setAllowsChildren(false);
            // A location whose group has no node, because activeOnly hid an inactive group, is
            // left out of the tree.
            NodeItem parentNode = parents.get(locationFpo.getLocationGroupId());
            if (parentNode == null)
                continue;
            tree.insertNodeInto(node, parentNode, parentNode.getChildCount());
        }

        return tree;
    }

    //(GET) DialogLocationDetail
    @FbReadOnlyTransactional
    public Object[] getLocationDetails(int locationId) throws FbiException
    {

        //inventory qty records inventory qty info.
        List<InvQty> inventoryQuantityList = logicInventory.getQtyInfoByLocation(locationId); //refactor this to get only necessary data

        //location info.
        LocationFpo location = getLocationRepository().findById(locationId);
        // Assumes the location exists, since its group id is read right away.
        LocationGroupFpo locationGroup = getLocationGroupRepository().findById(location.getLocationGroupId());

        //locations barcode
        Tag tag = objectManager.getLocationTag(locationId);

        // Callers read the array by position: quantities, location, group, tag.
        Object[] details = {inventoryQuantityList, location, locationGroup, tag};                   //todo make this a POJO
        return details;
    }


    //(POST) DialogLocationUpdate
    @FbTransactional
    public void updateLocation(LocationFpo locationFpo, Tag tag, boolean locationGroupChanged, boolean isCascadeActive, boolean creatingDefaultLocations, int oldLocationGroupId, int oldLocationTypeId) throws FbiException
    {
        // Check if there are other active locations of this type in this location group
        if ((locationGroupChanged || oldLocationTypeId != locationFpo.getTypeId()) && locationFpo.isActiveFlag() &&
                (oldLocationTypeId == LocationTypeConst.STOCK.getId() || oldLocationTypeId == LocationTypeConst.SHIPPING.getId() || oldLocationTypeId == LocationTypeConst.RECEIVING.getId()))
        {
            // Applies only when an active location is moving to another group or changing type
            // away from stock, shipping or receiving. getLastActiveLocationId returns a real id
            // only when exactly one active location of that type exists in the old group. The move
            // is refused only if that one location is this one, so a group never loses its last
            // location of these types.
            if (locationFpo.getId() == getLastActiveLocationId(oldLocationGroupId, oldLocationTypeId))
            {
                throw new ExceptionMainFree(CodeObjectConst.LOCATION, CodeErrorConst.LAST_ACTIVE_LOCATION, new Object[]{LocationTypeConst.getConstantName(oldLocationTypeId)});      //todo move this to DialogLocationDefault & remove oldLocationGroup
            }
        }
        // The checks above use the old group and type. The checks and the save inside the overload
        // use the new values on locationFpo.
        updateLocation(locationFpo, tag, locationGroupChanged, isCascadeActive, oldLocationGroupId);
        // Default locations are created only after the save, looked up by the group the location
        // now belongs to.
        if (creatingDefaultLocations)
        {
            LocationGroupFpo location = getLocationGroupRepository().findById(locationFpo.getLocationGroupId());
            logicLocationGroup.createDefaultLocations(location.getName());
        }
    }

    /**
     * Order matters: validation runs first so a rejected edit writes nothing, then the
     * default-flag handling, name uniqueness, the location save, move logging, and finally the tag
     * save.
     */
    private void updateLocation(LocationFpo location, Tag tag, boolean locationGroupChanged, boolean cascade, int oldLocationGroupId) throws FbiException
    {
        // Throws for the Transit location, a stale edit, a reserved dash or an inactive group.
        validateLocation(location);

        //If has default flag, we need to unset any existing default flag for this location type
        if (location.isDefaultFlag())
        {
            if (location.isActiveFlag())            //if location is active then so is its group
            {
                LocationGroupFpo group = getLocationGroupRepository().findById(location.getLocationGroupId());
                if (! group.isActiveFlag())
                {
                    if (! cascade)
                        throw new FbiException(FbiMessage.INVALID_STATUS);
                    group.setActiveFlag(true);
                    getLocationGroupRepository().save(group);
                }
            }

            // At most one default location per type per group: any other location already flagged
            // for this type and group has its flag cleared. A null result means there was none to
            // clear.
            LocationFpo locationFpo = getLocationRepository().findDefaultLocationByType(location.getTypeId(), location.getLocationGroupId());
            if (locationFpo!= null && locationFpo.getId() != location.getId())
            {
                locationFpo.setDefaultFlag(false);
                getLocationRepository().save(locationFpo);
            }
        }

        //name must be unique within a location group
        if (!getLocationRepository().isLocationUnique(location.getId(), location.getName(), location.getLocationGroupId()))
            throw new FbiException("Location name must be unique for this Location Group");

        // New rows (id 0 or below) and rows moved to another group are placed at the end of their
        // group's sort range. Other edits keep their current position.
        if (location.getId() <= 0 || locationGroupChanged)          //new location or moved to another group
           location.setSortOrder(getNextSortOrder(location.getLocationGroupId()));
        // The saved instance replaces the argument, so a new location's generated id is used for
        // tags below.
        location = getLocationRepository().save(location);
        if (locationGroupChanged)
        {
            //log the move of each tag's quantity out of the old group and into the new one
            String note = "Location Group Changed";
            // Every tag at the location gets two log entries with the same code and note. The
            // first carries the negated quantity under the old group with the old group's on-hand.
            // The second carries the positive quantity under the new group with its on-hand. For a
            // tag holding 5, that is -5 then +5. Begin and end location and tag number stay the
            // same, because only the group changes.
            for (TagFpo tagFpo : getTagRepository().findAllByLocationId(location.getId()))
            {
                Tracking tracking = objectManager.getTracking(tagFpo.getLongId(), tagFpo.isSerializedFlag(), true);
                InventoryLog inventoryLog = new InventoryLog(this.getEveModule(), 60, note, tagFpo.getQty().negate(),tracking);

                inventoryLog.getInventoryLogFpo().setBegLocationId(location.getId());
                inventoryLog.getInventoryLogFpo().setEndLocationId(location.getId());

                inventoryLog.getInventoryLogFpo().setLocationGroupId(oldLocationGroupId);
                inventoryLog.getInventoryLogFpo().setQtyOnHand(logicInventory.getQtyOnHand(tagFpo.getPartId(), new Integer[]{oldLocationGroupId}));
                inventoryLog.getInventoryLogFpo().setPartId(tagFpo.getPartId());
                inventoryLog.getInventoryLogFpo().setBegTagNum(tagFpo.getNum());
                inventoryLog.getInventoryLogFpo().setEndTagNum(tagFpo.getNum());

                // Each entry is saved before the variable is reused for the matching entry.
                inventoryLog.save();

                inventoryLog = new InventoryLog(this.getEveModule(), 60, note, tagFpo.getQty(),tracking);
                inventoryLog.getInventoryLogFpo().setBegLocationId(location.getId());
                inventoryLog.getInventoryLogFpo().setEndLocationId(location.getId());
                inventoryLog.getInventoryLogFpo().setLocationGroupId(location.getLocationGroupId());
                inventoryLog.getInventoryLogFpo().setQtyOnHand(logicInventory.getQtyOnHand(tagFpo.getPartId(), new Integer[]{location.getLocationGroupId()}));

                inventoryLog.getInventoryLogFpo().setPartId(tagFpo.getPartId());
                inventoryLog.getInventoryLogFpo().setBegTagNum(tagFpo.getNum());
                inventoryLog.getInventoryLogFpo().setEndTagNum(tagFpo.getNum());
                inventoryLog.save();
            }
        }

        //update tag, allow a null tag?
        TagFpo tagFpo = LogicInventory.getTagFPO(tag);
        tagFpo.setLocationId(location.getId());
        tagFpo.setTypeId(TagTypeConst.LOCATION.getId());
        // Uniqueness is checked against other tags, by passing this tag's own id. A duplicate
        // number aborts the update after the location itself has already been saved.
        if (! getTagRepository().isTagNumUnique(tagFpo.getLongId(), tagFpo.getNum())) {
            throw new FbiException("The location number must be unique.");
        }
        getTagRepository().save(tagFpo);
    }

    /**
     * Compares the incoming row with the stored row of the same id. The stored row is null when
     * none is found, and then the rename and version checks are skipped.
     */
    private void validateLocation(LocationFpo locationFpo) throws FbiException
    {
        //todo: all these messages should be centralized!!!!!!!!!!!!
        LocationFpo originalLocation = getLocationRepository().findById(locationFpo.getId());
        //can't change the transit location, nor rename it: the stored row is checked as well as the one sent
        if (locationFpo.getTypeId() == LocationTypeConst.IN_TRANSIT.getId() && locationFpo.getName().equals("Transit")
                || originalLocation != null && originalLocation.getTypeId() == LocationTypeConst.IN_TRANSIT.getId() && originalLocation.getName().equals("Transit"))
            throw new FbiException("The Transit Location cannot be changed or edited.");

        if (originalLocation != null)
        {
            // Only a changed name is checked for a dash. Names on rows with no stored match are
            // not checked here.
            if (! originalLocation.getName().equals(locationFpo.getName()))                                      //they changed the name of the location
            {
                if (locationFpo.getName().contains("-"))
                {
                    throw new FbiException("Dash (-) is a reserved character.");
                }
            }

            //versioning for this object
            if (!DateUtil.isEqual(originalLocation.getDateLastModified(), locationFpo.getDateLastModified()))
            {
                throw new ExceptionMainFree(CodeObjectConst.LOCATION, CodeErrorConst.CLIENT_OUT_OF_DATE, new Object[]{locationFpo.getName()}); //todo: do we this anymore?
            }
        }

        // The target group must exist and be active for every save, not only for new locations.
        LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById(locationFpo.getLocationGroupId());
        if (!locationGroupFpo.isActiveFlag())
        {
            throw new FbiException("Cannot create a new location for an inactive location group!");      //todo: centralized the messages
        }
    }

    //returns -1 if none are active, the id if exactly one is active, -2 if several are
    @FbReadOnlyTransactional

    public int getLastActiveLocationId(int locationGroupId, int typeId)
    {
        // Callers compare the result with a location id, so only the exactly-one case can match.
        // The negative codes tell none apart from several.
        List<LocationFpo> locationList = getLocationRepository().findAllActiveByType(typeId, locationGroupId);
        if (locationList.isEmpty())
        {
            return -1;
        } else if (locationList.size() == 1)
        {
            return locationList.get(0).getId();
        } else
        {
            return -2;
        }
    }


    //(POST) DeleteLocation
    @FbTransactional
    public boolean deleteLocation(int locationId)
    {
        // Checks run in this order: a missing row returns false; removing the last active stock,
        // shipping or receiving location of its group throws; any inventory history throws;
        // remaining inventory or part dependencies return false. Only then are the tags, the
        // location and the timestamp changed.
        LocationFpo location = getLocationRepository().findById(locationId);
        if (location == null)
            return false;

        if (location.isActiveFlag() && (location.getTypeId() == LocationTypeConst.STOCK.getId() || location.getTypeId() == LocationTypeConst.SHIPPING.getId() || location.getTypeId() == LocationTypeConst.RECEIVING.getId()))
        {
            int lastActiveLocationId = getLastActiveLocationId(location.getLocationGroupId(), location.getTypeId());
            if (lastActiveLocationId == location.getId())
                throw new ExceptionMainFree(CodeObjectConst.LOCATION, CodeErrorConst.LAST_ACTIVE_LOCATION, new Object[]{LocationTypeConst.getConstantName(location.getTypeId())});  //todo: does deleting a group, do this work there
        }

        // Any inventory log entry for the location blocks deletion outright, whatever the current
        // quantities.
        if (getInventoryLogRepository().existsByLocationId(locationId)) {

            throw new ExceptionMainFree("Cannot delete location with inventory history.");

        }
        //no inventory or parts may still depend on this location
        if (triggerDeleteLocation(locationId) != 0)
        {
            return false;
        }

        //delete all location tags of this location
       for (TagFpo tagFpo : getTagRepository().findAllByPartAndLoc(0, location.getId()))
        {
            getTagRepository().delete(tagFpo);
        }

        //delete location
        getLocationRepository().delete(location);
        // Records the time of the delete as a system property, formatted with UtilXML.
        logicSysProperties.setProperty(SystemPropertyConst.LOCATION_LOCATION_LAST_DELETE.getName(), UtilXML.formatDate(new Date()));

        return true;
    }

    /**
     * Adds the inventory and part dependency counts. Any positive total means something still
     * refers to the location.
     */
    private int triggerDeleteLocation(int locationId)
    {
        //todo call back script
        //todo this shouldn't happening here...............
        int result = logicInventory.checkLocationDependencies(locationId);      //todo: might need to centralized..................
        result += logicPart.checkPartLocationDependencies(locationId);

        return result;
    }

    @FbReadOnlyTransactional
    public List<ListItem> getLocationListByGroup(int locationGroupId)
    {

        //if locationGroupId < 1, then we are looking for the user's default location group
        if(locationGroupId < 1)
        {
            // The id is replaced with the group mapped to the current user, so 0 or a negative id
            // lists the user's own group.
            locationGroupId = getUserToLgRepository().findLocationGroupIdByUserId(getUserID());
        }

        List<ListItem> list = new ArrayList<>();
        // The repository supplies the ordering. Each location becomes an id/name list item.
        for (LocationFpo location : getLocationRepository().findLocationsByGroupOrdered(locationGroupId))
        {
            list.add(new DefaultListItem(location.getId(), location.getName()));
        }

        return list;
    }

    @FbReadOnlyTransactional
    public List<LocationRowData> getLocationRowData(int locationGroupId, int active, boolean showLGName)
    {
        List<LocationRowData> list = new ArrayList<>();
        // The showLGName flag is not used for filtering. It is copied onto every row for display.
        for(LocationRowDataTransformer locationData:getLocationRepository().getLocationRowData(locationGroupId, active))
        {
            LocationRowData loc = new LocationRowData();
            loc.setLocationID(locationData.getId());
            loc.setLocationName(locationData.getName());
            loc.setLgID(locationData.getLocationGroupId());
            loc.setLgName(locationData.getLocationGroupName());
            loc.setTagID(locationData.getTagId());
            loc.setShowLGName(showLGName);
            list.add(loc);
        }
        return list;
    }

    @FbReadOnlyTransactional
    public int getNextSortOrder(int locationGroupId)
    {
        // The repository value is treated as 0 when the group has no locations yet.
        int sortOrder = getLocationRepository().getNextSortOrder(locationGroupId);

        if (sortOrder == 0)
        {
            // An empty group starts at its range base, for example 30000 for group 3.
            return locationGroupId * 10000;
        }
        else
        {
            sortOrder++;
        }


        //never go below the start of this location group's sort range
        return Math.max(sortOrder, locationGroupId * 10000);
    }


    @FbReadOnlyTransactional
    public List<TagRowData> getCompatibleTags(long tagId, Integer locationId) throws FbiException
    {
        // A missing tag id fails with a formatted TAG_NOT_FOUND message instead of returning an
        // empty list.
        Tag motherTag = objectManager.getTag(tagId);
        if (motherTag == null)
            throw new FbiException(FbiMessage.TAG_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, tagId));

        List<TagRowData> returnTags = new ArrayList<>();
        // Keeps only the tags at the location that the given tag reports as compatible, each
        // wrapped as a display row.
        for(Tag tag : objectManager.getTagsByLocation(locationId))
        {
            if (motherTag.isCompatible(tag))
            {
                returnTags.add(new TagRowData(tag));
            }
        }
        return returnTags;
    }


    @FbReadOnlyTransactional
    public ArrayList<Object[]> getDefaultLocations(int locationGroupId)
    {
        ArrayList<Object[]> locationList = new ArrayList<>();
        Set<String> usedList = new HashSet<>();

        // Each row is a String[] of part number, part description and default location name. Parts
        // with a default in this group come first, and their numbers are remembered.
        for (DefaultLocationTransformer defaultLocation: getDefaultLocationRepository().findDefaultLocations(locationGroupId))
        {
            locationList.add(new String[] {defaultLocation.getPartNum(), defaultLocation.getPartDescription(), defaultLocation.getName()});
            usedList.add(defaultLocation.getPartNum());
        }

        //parts without a default location get an empty entry
        for (PartFpo partRecord : getPartRepository().findAll())
        {
            // Every other part with a positive id gets a row with an empty location name. Matching
            // is by part number, so a part listed above never appears twice.
            if (!usedList.contains(partRecord.getNum()))
            {
                if (partRecord.getId() > 0)
                {
                    locationList.add(new String[]{partRecord.getNum(), partRecord.getDescription(), ""});
                }
            }
        }
        return locationList;
    }

    //Creates locations in bulk from up to four levels of names
    //todo migrate this code to SDK and demo project refactor.

    @FbTransactional
    public boolean autoCreateLocations(int locationGroupId, int locationTypeId, int l1Num, int l2Num, int l3Num, int l4Num, String level1, String level2, String level3, String level4, String level1Name, String level2Name, String level3Name, String level4Name,
                                       String level1Delimiter, String level2Delimiter, String level3Delimiter) throws FBException
    {
        // Rejects the whole run for an inactive group, and fails on a group id with no stored row.
        if (! getLocationGroupRepository().findById(locationGroupId).isActiveFlag())
            throw new FBException("Cannot create locations for an inactive location group.");

        // Numbering continues from the end of the group's current sort range.
        int sortOrder = getNextSortOrder(locationGroupId);
        int revSortOrder = sortOrder;                         //Used to make serpents!
        boolean firstReverse = false;

        //Loop over locations to add
        boolean createAtLevel4 = l4Num > 0;
        boolean createAtLevel3 = !createAtLevel4 && l3Num > 0;
        boolean createAtLevel2 = !createAtLevel4 && !createAtLevel3 && l2Num > 0;
        boolean createAtLevel1 = !createAtLevel4 && !createAtLevel3 && !createAtLevel2 && l1Num > 0;
        // Starting values are kept so that each inner level restarts its name sequence on every
        // pass of the level above.
        String orgL2 = level2;
        String orgLevel3 = level3;
        String orgLevel4 = level4;
        for (int i = 0; i < l1Num; i++)
        {
            if (createAtLevel1)
            {
                String level1FullName = level1;
                // A name that already exists in the group is left untouched, gets no tag and takes
                // no sort number. The same rule applies at every level.
                LocationFpo location1 = getLocationRepository().findByNameLocationGroupId(level1FullName, locationGroupId);
                if (location1 == null)
                {
                    location1 = new LocationFpo();
                    location1.setDefaultValues();
                    location1.setName(level1FullName);
                    location1.setLocationGroupId(locationGroupId);
                    location1.setDescription(level1Name + " " + level1);
                    location1.setTypeId(locationTypeId);
                    location1.setParentId(0);
                    location1.setSortOrder(sortOrder++);
                    location1 = getLocationRepository().save(location1);

                    //add tag, not sure if you can create an incomplete location?
                    createTag(location1.getId());
                }
            }

            boolean reverseOrder;
            // Odd passes of the outer loop number in reverse, so rows alternate direction. For
            // level-2 creation with l2Num 3 from base S: pass 0 gets S, S+1, S+2; pass 1 jumps
            // sortOrder to S+6 and counts down S+5, S+4, S+3.
            if (i % 2 == 1)                   //We are going backwords now,
            {
                reverseOrder = true;
                firstReverse = true;
                if (createAtLevel2)
                {
                    sortOrder += l2Num;
                } else if (createAtLevel3)
                {
                    sortOrder += l2Num * l3Num;
                } else if (createAtLevel4)
                {
                    sortOrder += l2Num * l3Num * l4Num;
                }
                // In a reverse pass, sortOrder is moved past the whole row first, so the next
                // forward pass starts after it. revSortOrder then works back from the row's last
                // slot.
                revSortOrder = (sortOrder - 1);
            } else
            {
                reverseOrder = false;
            }
            level2 = orgL2;
            for (int j = 0; j < l2Num; j++)
            {
                if (createAtLevel2)
                {
                   String  level2FullName = level1 + level1Delimiter + level2;
                   LocationFpo location2 = getLocationRepository().findByNameLocationGroupId(level2FullName, locationGroupId);
                    if (location2 == null)
                    {
                        location2 = new LocationFpo();
                        location2.setDefaultValues();
                        location2.setName(level2FullName);
                        location2.setLocationGroupId(locationGroupId);
                        location2.setDescription(level1Name + " " + level1 + ", " + level2Name + " " + level2);
                        location2.setTypeId(locationTypeId);
                        location2.setParentId(0);
                        if (reverseOrder)
                        {
                            location2.setSortOrder(revSortOrder--);
                        }
                        else
                        {
                            location2.setSortOrder(sortOrder++);
                        }
                        location2 = getLocationRepository().save(location2);

                        //add tag, not sure if you can create an incomplete location?
                        createTag(location2.getId());
                    }
                }

                // For level 3 and 4, blocks are placed in reverse while each block's own numbers
                // still ascend. With l2Num 2, l3Num 3 and base S, pass 1 starts at S+11: the first
                // block drops by 2 to S+9 and fills S+9..S+11, the second drops by 6 to S+6 and
                // fills S+6..S+8.
                if (reverseOrder)       //handle creating the rest of the locations for the last levels
                {
                    if (createAtLevel3 && firstReverse)
                    {
                        revSortOrder -= (l3Num - 1);
                        firstReverse = false;
                    } else if (createAtLevel3)
                    {
                        revSortOrder -= 2 * l3Num;
                    } else if (createAtLevel4 && firstReverse)
                    {
                        revSortOrder -= (l3Num * l4Num - 1);
                        firstReverse = false;
                    } else if (createAtLevel4)
                    {
                        revSortOrder -= 2 * l3Num * l4Num;
                    }
                }
                level3 = orgLevel3;
                for (int k = 0; k < l3Num; k++)
                {
                    if (createAtLevel3)
                    {
                        String level3FullName = level1 + level1Delimiter + level2 + level2Delimiter + level3;
                        LocationFpo location3 = getLocationRepository().findByNameLocationGroupId(level3FullName, locationGroupId);
                        if (location3 == null)
                        {
                            location3 = new LocationFpo();
                            location3.setName(level3FullName);
                            location3.setLocationGroupId(locationGroupId);
                            location3.setDescription(level1Name + " " + level1 + ", " + level2Name + " " + level2 + ", " + level3Name + " " + level3);
                            location3.setTypeId(locationTypeId);
                            location3.setParentId(0);
                            if (reverseOrder)
                            {
                                location3.setSortOrder(revSortOrder++);
                            }
                            else
                            {
                                location3.setSortOrder(sortOrder++);
                            }
                            location3 = getLocationRepository().save(location3);

                            //create a barcode
                            createTag(location3.getId());
                        }
                    }        //todo: may need to run centralized error handling on this
                    level4 = orgLevel4;
                    for (int m = 0; m < l4Num; m++)
                    {
                        if (createAtLevel4)
                        {
                            //todo code duplication!!!!!
                            String level4FullName = level1 + level1Delimiter + level2 + level2Delimiter + level3 + level3Delimiter + level4;
                            LocationFpo location4 = getLocationRepository().findByNameLocationGroupId(level4FullName, locationGroupId);
                            if (location4 == null)
                            {
                               location4 = new LocationFpo();
                                location4.setName(level4FullName);
                                location4.setLocationGroupId(locationGroupId);
                                location4.setDescription(level1Name + " " + level1 + ", " + level2Name + " " + level2 + ", " + level3Name + " " + level3 + ", " + level4Name + " " + level4);
                                location4.setTypeId(locationTypeId);
                                location4.setParentId(0);
                                if (reverseOrder)
                                {
                                    location4.setSortOrder(revSortOrder++);
                                } else
                                {
                                    location4.setSortOrder(sortOrder++);
                                }
                                location4 = getLocationRepository().save(location4);

                                //create a barcode
                                createTag(location4.getId());
                            }
                        }    //todo: may need to run centralized error handling on this
                        level4 = Util.incrementAlphaStr(level4);
                    }
                    level3 = Util.incrementAlphaStr(level3);
                }
                level2 = Util.incrementAlphaStr(level2);
            }
            level1 = Util.incrementAlphaStr(level1);

        }

        // Returns true whenever it completes. The only early exit is the inactive-group exception.
        return true;
    }

    //todo change this to auto generatedMethod
    public TagFpo createTag(int locationId)
    {
        // Each new location tag takes the next tag number from the repository and is saved
        // immediately. The saved entity is returned.
        TagFpo tagFpo = new TagFpo();
        tagFpo.setNum((getTagRepository().getNextTagNum()));
        tagFpo.setTypeId(TagTypeConst.LOCATION.getId());
        tagFpo.setLocationId(locationId);
        return getTagRepository().save(tagFpo);
    }

    public static String[] getLevelDelimiters()
    {
        // The group prefix delimiter used in barcodes comes first, followed by the delimiters
        // between levels 1–2, 2–3 and 3–4 as used in autoCreateLocations.
        return new String[]{SystemPropertyConst.LOCATION_LOCGROUP_DELIMETER.getString(),
                SystemPropertyConst.LOCATION_LEVEL_1_DELIMETER.getString(),
                SystemPropertyConst.LOCATION_LEVEL_2_DELIMETER.getString(),
                SystemPropertyConst.LOCATION_LEVEL_3_DELIMETER.getString()};
    }


    @FbReadOnlyTransactional
    public LocationFpo findLocationByBarcode(String locationBarcode)
    {
        //parse it out

        if (Util.isEmpty(locationBarcode))
            return null;

        // With delimiter d, "Main" + d + "A1" looks up location "A1" in group "Main". A barcode
        // without the delimiter is looked up in the user's default group. An unknown group name
        // returns null.
        int locationGroupId;
        String location;
        String locationGroupPrefix = getLocationGroupPrefixFromBarcode(locationBarcode);
        if (locationGroupPrefix != null)
        {
            LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findByName(locationGroupPrefix);
            if (locationGroupFpo == null)
                return null;

            locationGroupId = locationGroupFpo.getId();
            // The prefix is split at the first delimiter, so the location part may itself contain
            // the delimiter.
            location = locationBarcode.substring(locationGroupPrefix.length() + SystemPropertyConst.LOCATION_LOCGROUP_DELIMETER.getString().length());
        }
        else     //no location group prefix, so get default lg
        {
            locationGroupId = logicLocationGroup.getDefaultLocationGroupId(getUserID());
            location = locationBarcode;
        }

        return getLocationRepository().findByNameLocationGroupId(location, locationGroupId);

    }

    private String getLocationGroupPrefixFromBarcode(String locationBarcode)
    {
        String delimiter = SystemPropertyConst.LOCATION_LOCGROUP_DELIMETER.getString();
        // Returns null when the delimiter is absent. A barcode that starts with the delimiter
        // yields an empty prefix.
        int offset = locationBarcode.indexOf(delimiter);
        if (offset < 0)
            return null;
        return locationBarcode.substring(0, offset);
    }

    @FbReadOnlyTransactional
    public LocationFpo findLocationByTag(long tagNum)
    {
        return getLocationRepository().findByTagNum(tagNum);
    }

    @FbReadOnlyTransactional
    public long getDefaultLocationTagId(int partId, int locationGroupId)  //todo move to SDK, just a helper function
    {
        // Returns 0 when no location tag is found for the resolved location, including when
        // getDefaultLocationId itself returns 0.
        TagFpo tag = getTagRepository().findLocationTag(getDefaultLocationId(partId, locationGroupId));

        if (tag == null)
            return 0;
        return tag.getLongId();
    }

    //falls back to the first available stock location, then to any available location
    //todo move this to the SDK, it's just an helper function
    private int getDefaultLocationId(int partId, int locationGroupId)
    {
        // Resolution order: the part's default for the group, then the first available stock
        // location, then the first available location of any type, and finally 0. A group id of 0
        // or below means the current user's group. "First" follows whatever order the repository
        // returns.
        if (locationGroupId <= 0)
        {
            locationGroupId = getUserToLgRepository().findLocationGroupIdByUserId(getUserID());
        }

        DefaultLocationFpo defaultLocation = getDefaultLocationRepository().findByPartLocationGroup(partId, locationGroupId);
        if (defaultLocation != null)
        {
            return defaultLocation.getLocationId();
        }

        List<LocationFpo> stockLocation = new ArrayList<LocationFpo>(getLocationRepository().findAvailableByType(LocationTypeConst.STOCK.getId(), locationGroupId));

        if (stockLocation.size() > 0)
        {
            return stockLocation.get(0).getId();
        }

        List<LocationFpo> locationList = new ArrayList<LocationFpo>(getLocationRepository().findAvailable(locationGroupId));

        if (locationList.size() > 0)
        {
            return locationList.get(0).getId();
        }
        return 0;
    }
}
