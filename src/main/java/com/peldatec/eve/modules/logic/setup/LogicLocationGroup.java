/*
 * Manages location groups, the locations inside them and which users are assigned to them, working
 * through repositories and the shared server cache. The read methods turn repository rows into
 * LocationGroup summaries or LocationGroupObject views that carry per-user assignments, leaving
 * out user id 1. updateGroup is the single write path. It validates the group, cascades the active
 * flag to the group's locations, saves the group, creates default locations for new groups, and
 * applies assignment and default-part-location changes. It then refreshes cached data and rebuilds
 * the returned view from the saved record.
 */
package com.peldatec.eve.modules.logic.setup;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.locationgroup.LocationGroupObject;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.LocationModule;
import com.peldatec.eve.modules.logic.InventoryManager;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounting.LogicQbClass;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.DateUtil;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.UserToLgFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.locations.LocationGroupTransformer;
import com.dortevia.fbo.Location;
import com.dortevia.sdk.constants.LocationTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Most public methods run in a read-only or read-write transaction through the Fb transactional
 * annotations, and updateGroup is the only public method that saves a group.
 */
@Service
public class LogicLocationGroup extends ImplController {

    // ==========================================================================

    @Autowired
    private LogicLocation logicLocation;
    /**
     * Used only at the end of updateGroup to refresh location listings after a save.
     */
    @Autowired
    private LocationModule locationModule;
    /**
     * Supplies a class id looked up by group name when class tracking is on and the group has
     * none.
     */
    @Autowired
    private LogicQbClass logicQbClass;
    /**
     * Backs getLocationGroupObject, which returns a LocationGroup summary rather than a
     * LocationGroupObject.
     */
    @Autowired
    private ObjectManager objectManager;
    /**
     * Looks up locations and writes or removes per-part default locations during updateGroup.
     */
    @Autowired
    private InventoryManager inventoryManager;

    // ==========================================================================

    @FbReadOnlyTransactional
    public LocationGroupFpo getLocationGroup(String locationGroupName) {

        // Unlike getLocationGroup(Integer, String), this adds no not-found check and passes back
        // whatever the repository returns.
        return getLocationGroupRepository().findByName(locationGroupName);
    }

    @FbReadOnlyTransactional
    public Integer[] getUserLocationGroups() {

        // Includes inactive groups; the array order follows the order of the user's assignment
        // rows.
        return getUserLocationGroupList().toArray(new Integer[0]);
    }

    /**
     * @param activeOnly true to leave out the user's inactive location groups
     * @return ids of the current user's location groups
     */
    @FbReadOnlyTransactional
    public Integer[] getUserLocationGroups(boolean activeOnly) {
        if (!activeOnly) {
            // With activeOnly false the result is the same as the no-argument overload.
            return getUserLocationGroups();
        }
        return getUserActiveLocationGroupList().toArray(new Integer[0]);
    }

    /**
     * @return ids of the current user's active location groups, by group name
     */
    @FbReadOnlyTransactional
    public List<Integer> getUserActiveLocationGroupList() {
        final List<Integer> locationGroupIdList = new ArrayList<>();
        final Integer[] userLocationGroupIds = getUserLocationGroups();
        // A user with no assignments gets an empty list without the active-flag query being run.
        if (userLocationGroupIds.length == 0) {
            return locationGroupIdList;
        }
        // The repository is given the user's group ids and returns only the active ones among
        // them.
        for (LocationGroupFpo locationGroupFpo : getLocationGroupRepository().findAllByActiveFlag(true, userLocationGroupIds)) {
            locationGroupIdList.add(locationGroupFpo.getId());
        }
        return locationGroupIdList;
    }

    @FbReadOnlyTransactional
    public ArrayList<Integer> getUserLocationGroupList() {

        final ArrayList<Integer> locationGroupIdList = new ArrayList<>();

        // getUserID() is the current user; one id is added per assignment row, so a group assigned
        // twice would appear twice.
        for (UserToLgFpo userToLgFpo : getUserToLgRepository().findAllByUserId(getUserID())) {
            locationGroupIdList.add(userToLgFpo.getLocationGroupId());
        }

        return locationGroupIdList;
    }

    @FbReadOnlyTransactional
    public Map<Integer, LocationGroupObject.UserLocal> getUserHash() {
        final Map<Integer, LocationGroupObject.UserLocal> userLocals = new HashMap<>();

        final List<SysUserFpo> sysUserFpoList = getSysUserRepository().findAll();

        for (SysUserFpo user : sysUserFpoList) {
            // Keyed by user id, so each remaining user has exactly one entry.
            if (user.getId() == 1) {
                // the built-in admin user is skipped
                continue;
            }
            // The cast to ArrayList throws ClassCastException if the repository returns any other
            // List implementation.
            userLocals.put(
                    user.getId(),
                    LocationGroupObject.newUserLocal(
                            user,
                            (ArrayList<UserToLgFpo>) getUserToLgRepository().findAllByUserId(user.getId())
                    )
            );
        }

        return userLocals;
    }

    @FbReadOnlyTransactional
    public SearchResults<LocationGroup> getLocationGroupList(String name, int userID, int activeFlagFilter, int start, int count) {

        // Name filtering, active-flag filtering and paging by start and count are all done in the
        // repository query; this method only copies fields.
        SearchResultsTransformer<LocationGroupTransformer> locationGroupSearchData = getLocationGroupRepository().getLocationGroupList(name, userID, activeFlagFilter, start, count);
        List<LocationGroup> list = new ArrayList<>();
        for (LocationGroupTransformer locationData : locationGroupSearchData.getResultList()) {
            LocationGroup locationSearch = new LocationGroup();
            locationSearch.setId(locationData.getId());
            locationSearch.setLocationGroupName(locationData.getName());
            locationSearch.setActive(locationData.isActiveFlag());
            locationSearch.setDefaultQBClassID(locationData.getQbClassId());
            // A negative userID means no particular user, so the per-user default flag is left at
            // the LocationGroup's own default.
            if (userID >= 0) {
                locationSearch.setUserDefaultLG(locationData.getDefaultFlag());
            }
            list.add(locationSearch);
        }

        // The total comes from the search data, not list.size(), so a caller paging with count 10
        // can still see that 35 groups match.
        return new SearchResults<>(locationGroupSearchData.getCount(), list);
    }

    @FbReadOnlyTransactional
    public LocationGroupObject getLocationGroup(final Integer groupId, final String name) {

        LocationGroupFpo group = null;

        // A given groupId wins over name; when both are null the lookup is skipped and the
        // not-found exception below is thrown.
        if (groupId != null) {
            group = getLocationGroupRepository().findById(groupId);
        } else if (name != null) {
            group = getLocationGroupRepository().findByName(name);
        }

        if (group == null) {
            throw new ExceptionMainFree(CodeObjectConst.LOCATION_GROUP, CodeErrorConst.DB_UNABLE_TO_FIND);
        }

        final LocationGroupObject locationGroup = new LocationGroupObject(group);

        // Every user except id 1 gets a user entry, even users with no assignment to this group.
        final List<SysUserFpo> users = getSysUserRepository().findAll();

        for (SysUserFpo user : users) {
            if (user.getId() == 1) {
                // the built-in admin user is skipped
                continue;
            }
            locationGroup.addUserLocal(
                    user,
                    (ArrayList<UserToLgFpo>) getUserToLgRepository().findAllByUserId(user.getId())
            );
        }
        return locationGroup;
    }

    @FbReadOnlyTransactional
    public List<AddressFpo> getAddressByLocationGroup(int id) {
        return getAddressRepository().findAllByLocationGroupId(id);
    }

    @FbTransactional
    public LocationGroupObject updateGroup(LocationGroupObject locationGroupObject, boolean hasDefaultChanged, Map<String, Integer> changedLocations, int cascade) throws FBException, FbiException {

        LocationGroupFpo locationGroupFpo = locationGroupObject.getRecord();
        // Ids of zero or below mark a group that has not been saved yet.
        final boolean isNew = locationGroupFpo.getId() <= 0;

        // The limit applies only to creation, so existing groups can still be edited once the
        // limit is reached.
        if (isNew && overLocationGroupLimit()) {
            throw new FBException("Too many location groups");
        }

        // The id is passed along with the name so the repository can judge uniqueness relative to
        // this record.
        if (!getLocationGroupRepository().isNameUnique(locationGroupFpo.getId(), locationGroupFpo.getName())) {
            throw new FBException("Group names must be unique");
        }

        // reject saves made against an out-of-date copy
        final LocationGroupFpo oldLocationGroupFpo = getLocationGroupRepository().findById(locationGroupFpo.getId());
        // isNew short-circuits, so the fetched record is never dereferenced for a new group; for
        // an existing one, any difference in last-modified date rejects the save.
        if (!isNew && !DateUtil.isEqual(locationGroupFpo.getDateLastModified(), oldLocationGroupFpo.getDateLastModified())) {
            throw new ExceptionMainFree(CodeObjectConst.LOCATION_GROUP, CodeErrorConst.DB_OUT_OF_DATE, locationGroupFpo.getName(), "Location Group");
        }

        // cascade an active flag change to the group's locations
        if (isNew || (locationGroupFpo.isActiveFlag() != oldLocationGroupFpo.isActiveFlag())) {
            // This runs for every new group as well as for active-flag changes, so callers
            // creating a group must pass -1 or 1; any other value throws INVALID_STATUS before
            // anything is saved.
            switch (cascade) {
                case -1:
                    //Do nothing
                    break;
                case 1:
                    // Each location of the group is saved with the group's new active flag.
                    for (LocationFpo locationFpo : getLocationRepository().findAllByGroupId(locationGroupFpo.getId())) {
                        locationFpo.setActiveFlag(locationGroupFpo.isActiveFlag());
                        getLocationRepository().save(locationFpo);
                    }
                    break;
                default:
                    throw new FbiException(FbiMessage.INVALID_STATUS);
            }
        }

        //If Classes are enabled and no Class is set, use a Class named after the Location Group
        if (SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getBoolean() && (locationGroupFpo.getQbClassId() == 0)) {
            // A class id of 0 counts as no class; the id is looked up from the group's name.
            locationGroupFpo.setQbClassId(logicQbClass.getQbClassId(locationGroupFpo.getName(), true));
        }

        // The saved record is kept because, for a new group, it carries the generated id that the
        // following steps need.
        locationGroupFpo = getLocationGroupRepository().save(locationGroupFpo);

        // A new group is always assigned to user id 1 and gets Stock, Receiving and Shipping
        // locations.
        if (isNew) {
            UserToLgFpo temp = new UserToLgFpo();
            temp.setUserId(1);
            temp.setLocationGroupId(locationGroupFpo.getId());
            getUserToLgRepository().save(temp);
            createDefaultLocations(locationGroupFpo);
        }

        for (Object ul : locationGroupObject.getUsers()) {   //handles updates to data


            LocationGroupObject.UserLocal userLocal = (LocationGroupObject.UserLocal) ul;

            for (Object userToLg : userLocal.getLocationGroups()) {

                UserToLgFpo userToLgFpo = (UserToLgFpo) userToLg;
                // Rows without an id are new assignments and get the group id just saved; existing
                // rows are saved unchanged.
                if (userToLgFpo.getId() <= 0) {
                    userToLgFpo.setLocationGroupId(locationGroupFpo.getId());
                }
                getUserToLgRepository().save(userToLgFpo);
            }

            // Removals are applied after the saves for the same user.
            for (Object userToLgFPO : userLocal.getLocationGroupsDelete()) {
                getUserToLgRepository().delete((UserToLgFpo) userToLgFPO);
            }
        }

        // This runs after the assignment saves, so it sees the updated rows; a single non-default
        // assignment to user 1 is allowed and anything else throws. For example, [user 1, not
        // default] passes, while [user 1, default] or [user 1, user 5] throws DELETE_DEPENDENCIES.
        if (!locationGroupFpo.isActiveFlag()) { //if not active then check for deletion dependencies
            // Allow AdminId if this LG is only assigned to the Admin
            List<UserToLgFpo> users = getUserToLgRepository().findAllByLocationGroupId(locationGroupFpo.getId());

            if (!Util.isEmpty(users)) {
                boolean isError = true;
                if (users.size() == 1) {
                    Iterator<UserToLgFpo> iter = users.iterator();
                    UserToLgFpo userToLgFpo = iter.next();
                    if (userToLgFpo.getUserId() == 1 && !userToLgFpo.isDefaultFlag()) {
                        isError = false;
                    }
                }

                if (isError) {
                    throw new FbiException(FbiMessage.DELETE_DEPENDENCIES);
                }
            }
        }

        if (hasDefaultChanged) {

            // changedLocations maps a part number to a location id; 0 removes that part's default
            // for this group.
            for (String partNum : changedLocations.keySet()) {

                int locationID = changedLocations.get(partNum);

                if (locationID == 0) {
                    inventoryManager.removeDefaultPartLocation(partNum, locationGroupFpo.getId());
                } else {

                    // The default is saved under the chosen location's own group name, which may
                    // differ from this group.
                    Location location = inventoryManager.getLocation(locationID);
                    inventoryManager.saveDefaultPartLocation(
                            partNum,
                            location.getLocationGroupName(),
                            location.getLocationID()
                    );
                }
            }
        }

        //get default
        boolean isDefault = false;

        // The default flag reflects the current user only; with no assignment row it stays false.
        final UserToLgFpo userToLgFpo = getUserToLgRepository().findByUserAndGroupId(getUserID(), locationGroupFpo.getId());
        if (userToLgFpo != null) {
            isDefault = userToLgFpo.isDefaultFlag();
        }

        LocationGroup locationGroup = new LocationGroup();
        locationGroup.setActive(locationGroupFpo.isActiveFlag());
        locationGroup.setLocationGroupName(locationGroupFpo.getName());
        locationGroup.setDefaultQBClassID(locationGroupFpo.getQbClassId());
        locationGroup.setId(locationGroupFpo.getId());
        locationGroup.setUserDefaultLG(isDefault);

        // The cached summary is updated before the location lists are refreshed.
        ServerCache.addCacheObject(CacheListType.LOCATION_GROUP_ALL, locationGroup);
        locationModule.listLocationsBigRefresh();

        //return updated object
        locationGroupObject = new LocationGroupObject(locationGroupFpo);

        final List<SysUserFpo> users = getSysUserRepository().findAll();

        for (SysUserFpo user : users) {
            if (user.getId() == 1) {
                // the built-in admin user is skipped
                continue;
            }
            locationGroupObject.addUserLocal(
                    user,
                    (ArrayList<UserToLgFpo>) getUserToLgRepository().findAllByUserId(user.getId())
            );
        }

        return locationGroupObject;
    }

    @FbReadOnlyTransactional
    public boolean overLocationGroupLimit() {

        // Returns true once the count reaches 999: a count of 998 still allows a new group, while
        // 999 blocks it.
        return getLocationGroupRepository().getCountOfLocationGroups() < 999 ? false : true;
    }

    @FbTransactional
    public void createDefaultLocations(String locationGroupName) {
        // Runs in its own write transaction and always creates all three default locations.
        createDefaultLocations(getLocationGroupRepository().findByName(locationGroupName));
    }

    private void createDefaultLocations(LocationGroupFpo locationGroupFpo) {
        createDefaultLocations(locationGroupFpo, true, true, true);
    }

    @FbTransactional
    public void createDefaultLocations(String locationGroupName, boolean createShipping, boolean createStock, boolean createReceiving) {
        // Lets callers choose which of the three default locations to create for a group found by
        // name.
        createDefaultLocations(getLocationGroupRepository().findByName(locationGroupName), createShipping, createStock, createReceiving);
    }

    private void createDefaultLocations(LocationGroupFpo locationGroupFpo, boolean createShipping, boolean createStock, boolean createReceiving) {

        // Locations are created in the order Stock, Receiving, Shipping, so their sort orders rise
        // in that order.
        if (createStock) {
            setupDefaultLocation(locationGroupFpo, "Stock", LocationTypeConst.STOCK.getId(), "The Basic Location for storing all Inventory for the warehouse.", true);
        }

        if (createReceiving) {
            setupDefaultLocation(locationGroupFpo, "Receiving", LocationTypeConst.RECEIVING.getId(), "The Location where Inventory is received into if a Default Location is not set for that part.", true);
        }

        if (createShipping) {
            setupDefaultLocation(locationGroupFpo, "Shipping", LocationTypeConst.SHIPPING.getId(), "The Location where Inventory is moved to by a Pick. Inventory here is awaiting Pack and Ship.", true);
        }
    }

    private void setupDefaultLocation(LocationGroupFpo locationGroupFpo, String name, int locationType, String description, boolean isDefault) {

        LocationFpo location = new LocationFpo();
        location.setName(name);
        location.setLocationGroupId(locationGroupFpo.getId());
        location.setTypeId(locationType);
        location.setDescription(description);
        location.setDefaultFlag(isDefault);
        // The sort order is asked for one location at a time, after the previous location has been
        // saved, so each new location's value is computed with the earlier ones in place.
        location.setSortOrder(logicLocation.getNextSortOrder(locationGroupFpo.getId()));
        // A location created under an inactive group starts inactive.
        location.setActiveFlag(locationGroupFpo.isActiveFlag());

        location = getLocationRepository().save(location);
        // The tag needs the generated id, so it is created only after the save.
        logicLocation.createTag(location.getId());

        // The cache gets the repository's search view of the location, not the entity just saved.
        ServerCache.addCacheObject(CacheListType.LOCATION, getLocationRepository().getLocationSearch(location.getId()));
    }

    @FbReadOnlyTransactional
    public LocationGroup getLocationGroupObject(final Integer groupId, final String name) throws FbiException {

        LocationGroup locationGroup = null;

        // groupId takes precedence; when both arguments are null the method returns null.
        if (groupId != null) {
            locationGroup = objectManager.getLocationGroup(groupId.intValue());
        } else if (name != null) {
            locationGroup = objectManager.getLocationGroup(name);
        }

        return locationGroup;
    }

    @FbReadOnlyTransactional
    public int getDefaultLocationGroupId(final int userId) {
        final int locationGroupId = getUserToLgRepository().findLocationGroupIdByUserId(userId);

        // A result of -1 from the repository falls back to group id 1.
        if (locationGroupId == -1) {
            return 1;
        }

        return locationGroupId;
    }

    /**
     * Synchronized on this service instance, so concurrent callers build their lists one at a
     * time.
     */
    @FbReadOnlyTransactional
    public synchronized List<LocationGroup> getLocationGroupList(final int userId) {

        List<LocationGroup> lgList = new ArrayList<>();

        for (LocationGroupTransformer locationGroupTransformer : getLocationGroupRepository().findLocationGroups(userId)) {

            final LocationGroup group = new LocationGroup();

            group.setLocationGroupName(locationGroupTransformer.getName());
            group.setId(locationGroupTransformer.getId());
            group.setActive(locationGroupTransformer.isActiveFlag());
            group.setDefaultQBClassID(locationGroupTransformer.getQbClassId());
            // As in the paged list, a negative userId leaves the per-user default flag unset.
            if (userId >= 0) {
                group.setUserDefaultLG(locationGroupTransformer.getDefaultFlag());
            }
            lgList.add(group);
        }

        return lgList;
    }


}
