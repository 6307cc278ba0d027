/*
 * Serves client requests for location groups and keeps the related data consistent. Each handler
 * reads its arguments from an incoming EVEvent, calls a same-named worker method that queries or
 * changes records through the table managers and SelectHelper, and wraps the outcome in a response
 * or exception event. Saves and deletes commit the transaction, roll it back on failure, and then
 * broadcast cache updates to the location-group lists. Hooks registered in onInit keep each
 * session's Integer[] of permitted group IDs current after login and after any UserToLG change.
 * Deleting a group passes it through a veto trigger and then moves its user associations and
 * addresses to group 1.
 */
package com.peldatec.eve.modules;

import com.peldatec.client.repository.FBDataCacheImpl;
import com.peldatec.common.data.locationgroup.LGListItem;
import com.peldatec.common.data.locationgroup.LocationGroupObject;
import com.peldatec.common.tables.address.AddressManager;
import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.location.LocationManager;
import com.peldatec.common.tables.location.LocationRecord;
import com.peldatec.common.tables.locationgroup.LocationGroupManager;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.usertolg.UserToLGManager;
import com.peldatec.common.tables.usertolg.UserToLGRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.fbdata.setup.LocationGroupImpl;
import com.dortevia.fbo.Location;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sapi.InventoryManager;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The manager fields are created in onInit and shared by every handler, so no worker method may be
 * called before initialisation.
 */
public class LocationGroupModule extends EVEModule
{

    public static final String MODULE_NAME = "Location Group";

    public static final String ACCESS_VIEW = "Location Group-View";
    public static final String ACCESS_EDIT = "Location Group-Edit";
    public static final String ACCESS_DELETE = "Location Group-Delete";
    public static final String ACCESS_OPTIONS = "Location Group-Options";
    /**
     * getAccessList returns this array directly, so these four strings are the access rights the
     * module reports.
     */
    public static String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE,  ACCESS_OPTIONS};

    //----------------------------------------
    // Keys for EVEvents
    //----------------------------------------

    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_ACTIVE_FLAG = "activeFlag";
    public static final String KEY_GROUP_ID = "groupID";
    public static final String KEY_GROUP = "group";
    public static final String KEY_USERS = "users";
    public static final String KEY_LG_LIMIT = "lgLimit";
    public static final String KEY_CREATE = "loc create";
    public static final String KEY_GROUP_LIST = "locationGroupList";
    public static final String KEY_LG_ID = "locationGroupID";
    //----------------------------------------
    // Names of EVEvents
    //----------------------------------------

    public static final String METHOD_GET_LOCATION_GROUP = "getLocationGroup";
    public static final String METHOD_GET_LG_OBJECT = "getLocationGroupObject";
    public static final String METHOD_CREATE_DEFAULT_LOCATIONS = "createDefaultLocations";
    public static final String METHOD_GET_DEFAULT_LOCATION_GROUP_FROM_USERID = "getDefaultLGFromUserID";

    @Deprecated
    public static final String METHOD_GET_GROUP_LIST = "getLocationGroupList";
    public static final String METHOD_GET_GROUP_LIST_FBDATA = "getLocationGroupListFBData";
    public static final String METHOD_GET_GROUP_SEARCH_LIST = "getLocationGroupSearchList";
    @Deprecated
    public static final String METHOD_GET_GROUP_LIST_WITH_INACTV = "getWithInactvLocationGroupList";
    public static final String METHOD_GET_GROUP_LIST_ENTIRE_FBDATA = "getEntireLocationGroupListFBData";
    @Deprecated
    public static final String METHOD_GET_GROUP_LIST_ENTIRE = "getEntireLocationGroupList";

    public static final String METHOD_UPDATE_GROUP = "updateGroup";
    public static final String METHOD_DELETE_GROUP = "deleteGroup";
    public static final String METHOD_GROUP_ID = "getGroupID";
    public static final String METHOD_GROUP_LIST = "getGroupList";
    public static final String METHOD_USER_HASH = "getUserHash";
    public static final String METHOD_LG_LIMIT = "getOverLGLimit";
    public static final String METHOD_GET_ADDRESS_LIST = "getAddressByLocationGroup";
    public static final String METHOD_RESET_LOCATION_GROUPS = "resetLocationGroups";

    /**
     * Group 1 cannot be deleted. It receives the user associations and addresses of deleted
     * groups, and getDefaultLGIDFromUserID falls back to it when a user has no association.
     */
    public static final int DEFAULT_LOCATION_GROUP_ID = 1;
    public static final String PROPERTY_REORDER_LG = "locationGroupReordering";

    public static final String KEY_USER_LOC_GROUPS = "userLocationGroups";

    /**
     * Each returned string equals the name of a handler method in this class that takes an
     * EVEvent, so a renamed handler needs its constant changed to match.
     */
    protected String[] getHandlerNames()
    {
        return new String[]{METHOD_GET_GROUP_SEARCH_LIST, METHOD_GET_GROUP_LIST_FBDATA, METHOD_GET_GROUP_LIST,
                METHOD_GET_LOCATION_GROUP, METHOD_GET_GROUP_LIST_ENTIRE, METHOD_GET_GROUP_LIST_ENTIRE_FBDATA, METHOD_GET_GROUP_LIST_WITH_INACTV,
                METHOD_UPDATE_GROUP, METHOD_DELETE_GROUP, METHOD_GROUP_ID, METHOD_GROUP_LIST, METHOD_USER_HASH, METHOD_GET_DEFAULT_LOCATION_GROUP_FROM_USERID, METHOD_LG_LIMIT,
                METHOD_GET_LG_OBJECT, METHOD_GET_ADDRESS_LIST, METHOD_CREATE_DEFAULT_LOCATIONS, METHOD_RESET_LOCATION_GROUPS
        };
    }


    public String getModuleName()
    {
        return MODULE_NAME;
    }

    public String[] getAccessList()
    {
        return ACCESS_KEY_LIST;
    }

    /**
     * The trigger ID is the string's hashCode, so hooks registered under this int receive the
     * pre-delete event and can veto a group deletion through its return code.
     */
    public static final int TRIGGER_GROUP_DELETE = "locationGroupTriggerPreDelete".hashCode();

    /**
     * These stay null until onInit builds them on the module's database manager.
     */
    private LocationGroupManager locationGroupManager = null;
    private SysUserManager userManager = null;
    private LocationManager locationManager = null;
    private UserToLGManager userToLGManager = null;
    private AddressManager addressManager = null;

    /**
     * Adds the reordering property to the inherited sysPropertyNames map, using the same string as
     * both key and value.
     */
    static
    {
        sysPropertyNames.put(PROPERTY_REORDER_LG, PROPERTY_REORDER_LG);
    }


    /**
     * These hash codes act as objectID tokens. The deprecated list handlers answer with data only
     * when the request carries the matching value.
     */
    public static final int LOCATION_GROUP_WITH_INACTV_LIST = "withInactvLocationGroupList".hashCode();
    public static final int LOCATION_GROUP_ENTIRE_LIST = "entireLocationGroupList".hashCode();


    private Log logger = LogFactory.getLog(LocationGroupModule.class);


    /**
     * super.onInit runs first because every manager is built from getDBManager(). The hooks name
     * the int-returning updateSessionGroups and updateSessions overloads by string, so those
     * signatures must stay as they are.
     */
    public void onInit()
    {
        super.onInit();


        locationGroupManager = new LocationGroupManager(getDBManager());
        userManager = new SysUserManager(getDBManager());
        locationManager = new LocationManager(getDBManager());
        userToLGManager = new UserToLGManager(getDBManager());
        addressManager = new AddressManager(getDBManager());
        getBroadcaster().registerHook(UserModule.TRIGGER_USER_LOGGED_IN, this, "updateSessionGroups");
        getBroadcaster().registerHook(UserToLGRecord.TABLE_ID, this, "updateSessions");

    }

    /**
     * Hook entry point for changes to the UserToLG table. It returns 0 on success and 1 if
     * refreshing the sessions throws, and it logs the failure instead of passing it on.
     */
    public int updateSessions(EVEvent event)
    {
        try {
            updateSessions();
            return 0;
        }
        catch (Exception e)
        {
            logger.info(this, e);
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Refreshes the group list of every active session. Each session is handled in its own try, so
     * a failure in one session is printed and the loop moves on to the rest.
     */
    public void updateSessions()
    {
        for (Object o : getActiveSessions()) {
            try
            {
                updateSession((EVESession) o);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the session's permitted groups from its UserToLG records, keeping the order
     * findAllByUserID returns. For example, a user linked to groups 1 and 4 gets the Integer[] {1,
     * 4} stored under KEY_USER_LOC_GROUPS. A user with no links gets an empty array.
     */
    private void updateSession(EVESession session) throws Exception
    {
        ArrayList ar = (ArrayList)userToLGManager.findAllByUserID(session.getUserID());
        Integer[] oba = new Integer[ar.size()];
        for(int i = 0; i < ar.size(); i++)
            oba[i] = ((UserToLGRecord)ar.get(i)).getLocationGroupID();
        session.setVariable(KEY_USER_LOC_GROUPS, oba);
    }

    /**
     * Login hook that refreshes only the current session. Like updateSessions it returns 0 on
     * success and 1 on failure.
     */
    public int updateSessionGroups(EVEvent event)
    {
        try {
            updateSession(getSession());
            return 0;
        }
        catch (Exception e)
        {
            logger.info(this, e);
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Reports whether the group count has reached the limit. overLGLimit also answers true when
     * the count query fails.
     */
    @ClientCalled
    public EVEvent getOverLGLimit(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event, 102);
        response.add(KEY_LG_LIMIT, overLGLimit());
        return response;
    }

    @ClientCalled
    public EVEvent getUserHash(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try
        {
        // A failure while building the map replaces the whole response with an exception event, so
        // the client gets no partial user map.
        response.addObject(KEY_USERS, getUserHash());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            response = EVEventUtil.exceptionEvent(logger, event, e);
        }
        return response;
    }

    @ClientCalled
    public EVEvent getGroupList(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event, 102);;
        try
        {
            //get search criteria
            String name = event.getString(KEY_NAME);
            String orderBy = event.getString(KeyConst.ORDER_BY);
            int start = event.getInt(KeyConst.START_INDEX);
            int count = event.getInt(KeyConst.RECORD_COUNT);
            int activeFlagFilter = event.getInt(KEY_ACTIVE_FLAG);

            // The worker returns {rows, totalCount}. Index 1 holds the full match count and index
            // 0 holds the ArrayList of Object[] rows for the requested window.
            Object[] returnvals = getGroupList(name, orderBy,  start, count, activeFlagFilter);
            response.add(KeyConst.RESULT_COUNT, returnvals[1]);
            response.addTable(KeyConst.SEARCH_RESULTS, (ArrayList)returnvals[0]);

        }
        catch(Exception e)
        {
            response = EVEventUtil.exceptionEvent(logger, event, e);
        }


        return response;
    }

    @Deprecated
    @ClientCalled
    public EVEvent getWithInactvLocationGroupList(EVEvent event)
    {

        EVEvent response = EVEventUtil.createResponse(event,
                                                      105);

        // A request without this exact objectID gets an empty response. The list includes inactive
        // groups but is limited to the session user's associations.
        if (event.getInt("objectID") != LOCATION_GROUP_WITH_INACTV_LIST)
            return response;

       try {
            response.addObject("repositoryData", getLocationGroupList(true, getSession().getUserID()));

            response.add("objectID", LOCATION_GROUP_WITH_INACTV_LIST);
        }
        catch(Exception e)
        {
            response = EVEventUtil.exceptionEvent(event, e);
            e.printStackTrace();
        }

        return response;
    }


    @ClientCalled
    @Deprecated
    public EVEvent getEntireLocationGroupList(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event,
                                                      105);

        if (event.getInt("objectID") != LOCATION_GROUP_ENTIRE_LIST)
            return response;

        try
        {


            // A userID of -1 skips the UserToLG join, so this returns every active group, sorted
            // only by name.
            response.addObject("repositoryData", getLocationGroupList(false, -1));

            response.add("objectID", LOCATION_GROUP_ENTIRE_LIST);
        }
        catch(Exception e)
        {
            response = EVEventUtil.exceptionEvent(event, e);
            e.printStackTrace();
        }

        return response;
    }

    @ClientCalled
    public EVEvent getEntireLocationGroupListFBData(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event,
                                                      105);

        try
        {
            // The list is sent zipped under "FBD_WholeList" with no objectID check. Passing -1
            // removes the user filter.
            response.addZip("FBD_WholeList", (Serializable)getLocationGroupList(-1));
            response.add("objectID", LOCATION_GROUP_ENTIRE_LIST);
        }
        catch(Exception e)
        {
            response = EVEventUtil.exceptionEvent(event, e);
            e.printStackTrace();
        }
        return response;
    }


    @Deprecated
    @ClientCalled
    public EVEvent getLocationGroupList(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event,
                                                      105);


        // Works like the other deprecated list handlers but uses UserModule's LOCATION_GROUP_LIST
        // token and returns only the active groups linked to the session user.
        if (event.getInt("objectID") != UserModule.LOCATION_GROUP_LIST)
            return response;

       try {
            response.addObject("repositoryData", getLocationGroupList(false, getSession().getUserID()));

            response.add("objectID", UserModule.LOCATION_GROUP_LIST);
        }
        catch(Exception e)
        {
            response = EVEventUtil.exceptionEvent(event, e);
            e.printStackTrace();
        }

        return response;
    }


    @ClientCalled
    public EVEvent getLocationGroupListFBData(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event,
                105);
        try
        {

            // Sends the session user's groups, with the default group first, zipped and without
            // any objectID check.
            response.addZip("FBD_WholeList", (Serializable)getLocationGroupList(getSession().getUserID()));
            response.add("objectID", UserModule.LOCATION_GROUP_LIST);
        }
        catch(Exception e)
        {
            response = EVEventUtil.exceptionEvent(event, e);
            e.printStackTrace();
        }
        return response;
    }

    @ClientCalled
    public EVEvent getLocationGroupSearchList(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try
        {
            String orderBy = event.getString(KeyConst.ORDER_BY);
            String name = event.getString(KEY_NAME);

            int activeFlagFilter = event.getInt(KEY_ACTIVE_FLAG);
            int start = event.getInt(KeyConst.START_INDEX);
            int count = event.getInt(KeyConst.RECORD_COUNT);

            //runs query to find list of values
            SearchResults<LocationGroup> returnVal = getLocationGroupList(orderBy,name,
                    getSession().getUserID(), activeFlagFilter, start, count);
            // The full count can be larger than the page sent. The worker runs a separate count
            // query only when the page is full or the request starts past the first row.
            response.add(KeyConst.RESULT_COUNT, returnVal.getFullCount());
            response.addObject(KeyConst.SEARCH_RESULTS, returnVal.getList());
        }
        catch(Exception e)
        {
            response = EVEventUtil.exceptionEvent(logger, event, e);
        }
        return response;
    }

    @ClientCalled
    public EVEvent getLocationGroup(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event, 105);
        Integer groupID = null;
        String name = null;
        // The group ID wins over the name when the request carries both, because the name is read
        // only when no ID is present.
        if(event.contains(KEY_GROUP_ID))
            groupID = event.getInt(KEY_GROUP_ID);
        else if(event.contains(KEY_NAME))
            name = event.getString(KEY_NAME);

        try {
            LocationGroupObject lgo = getLocationGroup(groupID, name);
            response.addObject(KEY_GROUP, lgo);

        }
        catch(ExceptionMainFree np)
        {
            // The worker throws ExceptionMainFree only when no group matches. That case maps to
            // exception code 7, and any other failure becomes a general exception event.
            return EVEventUtil.exceptionEvent(event, 7);
        }
        catch(Exception e)
        {
            response = EVEventUtil.exceptionEvent(event, e);
            e.printStackTrace();
        }
        return response;

    }

    @ClientCalled
    public EVEvent getAddressByLocationGroup(EVEvent request)
    {
        EVEvent response;
        try
        {
            int id = request.getInt(KEY_LG_ID);
            // The repository returns a List, and this cast to ArrayList assumes that is the
            // concrete type it gives back.
            ArrayList<Address> addList = (ArrayList<Address>) getAddressByLocationGroup(id);
            response = EVEventUtil.createResponse(request,
                                                  102);
            response.addObject(KeyConst.ADDRESS_LIST, addList);
        }
        catch(Exception e)
        {
            response = EVEventUtil.exceptionEvent(request, e);
            e.printStackTrace();
        }
        return response;
    }


    @ClientCalled
    public EVEvent updateGroup(EVEvent event)
    {
        EVEvent result = EVEventUtil.createResponse(event, 105);
        try
        {
            LocationGroupObject lgo = (LocationGroupObject)event.getObject(KEY_GROUP);
            // The presence of the key, not its value, decides whether default part locations are
            // changed. The map pairs a part number with a location ID, and 0 means remove the
            // default.
            boolean hasDefaultChanged = event.contains("changedDefaultLocation");


            HashMap<String, Integer> changedLocations = null;

            if(hasDefaultChanged)
            {
                changedLocations = (HashMap<String, Integer>)event.getObject("changedDefaultLocation");
            }
            // The create flag asks for the four default locations, but only for a newly saved
            // group that is active. The cascade value must be 1 or -1 whenever the active state
            // changes.
            boolean create = event.getBoolean(KEY_CREATE);
            int cascade = event.getInt("cascadeActivationChange");

            result.addObject(KEY_GROUP, updateGroup(lgo, hasDefaultChanged, changedLocations, create, cascade));

            return result;
        }
        catch(SapiException se)
        {
            // Code 1013 rolls back and answers with code 12. Code 4001, raised for an unsupported
            // cascade value, answers with code 13 without a rollback. Any other SapiException or
            // Exception rolls back and returns the exception itself.
            switch(se.getStatusCode())
            {
                case 1013:
                    rollback();
                    return EVEventUtil.exceptionEvent(event, 12);


                case 4001:
                    return EVEventUtil.exceptionEvent(event, 13);


                default:
                    se.printStackTrace();
                    rollback();
                    result =  EVEventUtil.exceptionEvent(event, se);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            rollback();
            result =  EVEventUtil.exceptionEvent(event, e);
        }

        return result;
    }

    @ClientCalled
    public EVEvent getLocationGroupObject(EVEvent event) {

        EVEvent response = EVEventUtil.createResponse(event, 105);
        try{
            Integer groupID  = null;
            String name = null;
            // Both keys may be read here, but the worker uses the name only when no group ID is
            // given. A null result maps to exception code 7.
            if(event.contains(KEY_GROUP_ID))
                groupID = event.getInt(KEY_GROUP_ID);
            if(event.contains(KEY_NAME))
                name = event.getString(KEY_NAME);

            com.dortevia.fbo.LocationGroup lg = getLocationGroupObject(groupID, name);
            if(lg == null) {
                return EVEventUtil.exceptionEvent(event, 7);
            }

            response.addObject(KEY_GROUP, lg);
        }
        catch(Exception e)
        {
            response = EVEventUtil.exceptionEvent(event, e);
            e.printStackTrace();
        }
        return response;
    }

    @ClientCalled
    public EVEvent getDefaultLGFromUserID(EVEvent event){

        //get the default location group of the session user

        EVEvent response = EVEventUtil.createResponse(event, 105);
        try{
            int userID = getSession().getUserID();
            int locationGroupID = getDefaultLGIDFromUserID(userID);
            // The ID comes from getDefaultLGIDFromUserID, which returns group 1 when the user has
            // no association or the lookup fails. If that record is missing, the response simply
            // has no KEY_GROUP.
            LocationGroupRecord rec = locationGroupManager.findByID(locationGroupID);
            if(rec != null)
            {
                response.addObject(KEY_GROUP, rec.getCore());
            }
        }catch(Exception e)
        {
            response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

	@ClientCalled
	public EVEvent getGroupID(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 105);
		try {
			String locationGroupName = event.getString(KEY_NAME);
			// The name match ignores case. With no match, the response carries no KEY_ID and is
			// not an error.
			LocationGroupRecord rec = locationGroupManager.findByNameInsensitive(locationGroupName);
			if (rec != null) {
				response.add(KEY_ID, Integer.valueOf(rec.getID()));
			}
		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(event, e);
		}
		return response;
	}

    @ClientCalled
    public EVEvent deleteGroup(EVEvent event)
    {
        int groupID = event.getInt(KEY_GROUP_ID);
        try
        {
         boolean success = deleteGroup(groupID);
         // A false result means a trigger hook vetoed the delete. Any partial work is rolled back
         // and code 12 is returned.
         if(success)
             return EVEventUtil.createResponse(event, 102);
         else {
             rollback();
             return EVEventUtil.exceptionEvent(event, 12);
         }
        }
        catch(SapiException dde) {
            // A SapiException, such as 1013 for a group that still holds locations, maps to code
            // 12 here without calling rollback.
            return EVEventUtil.exceptionEvent(event, 12);
        }
        catch(Exception e){
            rollback();
            return EVEventUtil.exceptionEvent(event, e);
        }

    }

    /**
     * Looks up the group by name and creates its four default locations in one committed step.
     */
    @ClientCalled
    public EVEvent createDefaultLocations(EVEvent request)
    {
        EVEvent response = EVEventUtil.createResponse(request, 102);
        String name = request.getString(KEY_NAME);
        try{
            createDefaultLocations(name);
        }
        catch(Exception e){
            response = EVEventUtil.exceptionEvent(request, e);
        }
        return response;
    }

    @ClientCalled
    public EVEvent resetLocationGroups(EVEvent request)
    {
        EVEvent response = EVEventUtil.createResponse(request, 102);
        // Each entry of the list must be a String group name. A non-String entry fails the cast
        // inside resetLocationGroups.
        Object[] names = (Object[]) (Object[])request.get(KEY_GROUP_LIST);

        try
        {
            resetLocationGroups(names);
        }
        catch(Exception e){
            response = EVEventUtil.exceptionEvent(request, e);
        }
        return response;

    }

    /**
     * Builds a bare event that carries only the group ID. The deletion may proceed only when the
     * broadcaster's combined trigger result is 0.
     */
    public boolean triggerDeleteEvent(int groupID)
    {
        EVEvent deleteEvent = EVEventUtil.createEvent(null, null, 0, 0);
        deleteEvent.add(KEY_GROUP_ID, groupID);
        return getBroadcaster().fireTrigger(TRIGGER_GROUP_DELETE, deleteEvent) == 0;

    }


    public boolean overLGLimit()
    {
        try{
            String select = "Select count(*) from LocationGroup";
            ResultSet rs = getDBManager().select(select);
            // The cap counts groups of every state. For example, with 998 groups the check is
            // false and one more may be created, and after that the count of 999 blocks the next
            // one.
            int allowedNumber = 999;//maximum number of location groups

            int count = 0;
            if (rs.next())
            {
                count = rs.getInt(1);

            }
            // The result set's statement is closed explicitly so the select does not keep its
            // statement open.
            rs.getStatement().close();
            return count >= allowedNumber;
        }
        catch(Exception e)
        {
            // Any failure counts as over the limit, so a failed count query blocks group creation
            // rather than allowing it.
            return true;
        }
    }

    /**
     * Maps each user ID to a UserLocal built from that user's UserToLG records, skipping user 1.
     * It makes one association query per user.
     */
    public HashMap<Integer, LocationGroupObject.UserLocal> getUserHash() throws SQLException
    {
        HashMap<Integer, LocationGroupObject.UserLocal> userLocals = new HashMap<Integer, LocationGroupObject.UserLocal>();
        Collection<SysUserRecord> users = (Collection<SysUserRecord>) userManager.findAll();
        for (SysUserRecord user : users)
        {
            if (user.getID() == 1)
                continue;//skip default user

            userLocals.put(user.getID(), LocationGroupObject.newUserLocal(user, (ArrayList<UserToLGRecord>) userToLGManager.findAllByUserID(user.getID())));
        }

        return userLocals;
    }

    /**
     * Deletes groups one at a time through deleteGroup, which commits after each group. An error
     * on a later name therefore leaves the earlier deletions in place.
     */
    public void resetLocationGroups(Object[] names) throws Exception
    {
        LocationGroupRecord rec;
        for(Object obj : names)
        {
            String name = (String)obj;
            rec = locationGroupManager.findByName(name);
            deleteGroup(rec.getID());
        }

    }

    /**
     * The name is matched with a LIKE clause. activeFlagFilter 1 keeps active groups, 2 keeps
     * inactive ones, and any other value applies no filter.
     */
    public Object[] getGroupList(String name, String orderBy, int start, int count, int activeFlagFilter) throws Exception
    {
        ArrayList<Object[]> list = new ArrayList<Object[]>();
        String[] cols = new String[2];
        cols[0] = "LocationGroup.ID";
        cols[1] = "LocationGroup.name";
        SelectHelper helper = new SelectHelper(getDBManager(),
                "LocationGroup", cols);
        helper.likeClause("LocationGroup.name", name);

        switch (activeFlagFilter)
        {
            case 1:
                helper.andFilter("LocationGroup.activeFlag", Boolean.TRUE, " = ");
                break;
            case 2:
                helper.andFilter("LocationGroup.activeFlag", Boolean.FALSE, " = ");
                break;
        }

        helper.orderBy(orderBy);
        cols = new String[2];
        cols[0] = "name";
        cols[1] = "ID";
        Class[] types = new Class[2];
        types[0] = String.class;
        types[1] = int.class;
        // fillWindowedList fills list with rows of name then ID for the start/count window and
        // returns the total match count. The second cols array gives the result-column order, not
        // the select order.
        int resultCount = fillWindowedList(list, helper.getSelectClause(), helper.getMainClause(), cols, types, start, count);
        Object[] returnvals = new Object[2];

        returnvals[0] = list;
        returnvals[1] = resultCount;

        return returnvals;
    }

    /**
     * Pushes a single-record update for this group to both the user-scoped and the entire-list
     * caches, so clients patch one entry instead of reloading.
     */
    public void listLocationGroupUpdate(LocationGroup lg){

        getBroadcaster().broadcastEvent(FBDataCacheImpl.recordBroadcastUpdate(getBroadcaster().getServerName(),
                UserModule.LOCATION_GROUP_LIST, lg));

        getBroadcaster().broadcastEvent(FBDataCacheImpl.recordBroadcastUpdate(getBroadcaster().getServerName(),
                UserModule.LOCATION_GROUP_ENTIRE_LIST, lg));


    }

    /**
     * Pushes a full refresh of both caches: the session user's list and the unfiltered list
     * (userID -1). An SQLException is only printed, and no broadcast is sent after it.
     */
    public void listLocationGroupUpdate(){
        try
        {
            getBroadcaster().broadcastEvent(FBDataCacheImpl.recordBroadcastRefresh(getBroadcaster().getServerName(),
                                                                                      UserModule.LOCATION_GROUP_LIST,
                                                                                      getLocationGroupList(getSession().getUserID())));

            getBroadcaster().broadcastEvent(FBDataCacheImpl.recordBroadcastRefresh(getBroadcaster().getServerName(),
                                                                                      UserModule.LOCATION_GROUP_ENTIRE_LIST,
                                                                                      getLocationGroupList(-1)));
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The ID takes precedence over the name. When neither finds a record it throws
     * ExceptionMainFree, which the handler turns into code 7.
     */
    public LocationGroupObject getLocationGroup(Integer groupID, String name) throws SQLException
    {
        LocationGroupRecord group = null;
        if (groupID != null)
        {
            group = locationGroupManager.findByID(groupID);
        }
        else if (name != null)
        {
            group = locationGroupManager.findByName(name);

        }
        if (group == null)
        {
            throw new ExceptionMainFree(CodeObjectConst.LOCATION_GROUP, CodeErrorConst.DB_UNABLE_TO_FIND);
        }
        LocationGroupObject lgo = new LocationGroupObject(group);
        // Now get the User To LG records of every user
        Collection<SysUserRecord> users = (Collection<SysUserRecord>) userManager.findAll();
        // Attaches every user except user 1, along with that user's associations, so the client
        // can edit access for the whole user list.
        for (SysUserRecord user : users)
        {
            if (user.getID() == 1)
                continue;//skip default user

            lgo.addUserLocal(user, (ArrayList<UserToLGRecord>) userToLGManager.findAllByUserID(user.getID()));
        }

        return lgo;
    }

    /**
     * The accounts repository comes from the thread context and is fetched again on every call.
     */
    public List<Address> getAddressByLocationGroup(int id) throws SapiException, SQLException
    {
        RepositoryAccounts repo = (RepositoryAccounts) threadContext.getBean(RepositoryAccounts.class);
        return repo.getAddressesByLocationGroupID(id);
    }


    /**
     * Steps run in a fixed order: validate, save the group, create its defaults, save the
     * associations, check for inactivation, set part defaults, then commit. Any exception before
     * commit leaves the rollback to the handler. Broadcasting and rebuilding the result happen
     * only after the commit.
     */
    public LocationGroupObject updateGroup(LocationGroupObject lgo, boolean hasDefaultChanged,
                                           HashMap<String, Integer> changedLocations, boolean create, int cascade) throws Exception
    {
        LocationGroupRecord lgr = lgo.getRecord();

        boolean isNew = lgr.isNew();
        // The limit applies only to new groups, so groups that already exist can still be saved
        // when the count is at the cap.
        if (isNew && overLGLimit())
            throw new Exception("Too many location groups");
        // The record is attached to its manager before the uniqueness check and the save. The
        // uniqueness check passes the group's own ID, so a group can keep its current name.
        locationGroupManager.connectRecord(lgr);

        // Check for unique name
        if (!locationGroupManager.isNameUnique(lgr.getID(), lgr.getName()))
            throw new Exception("Group names must be unique");

        // The cascade value matters only when lgr.isModified(1) reports a change. Otherwise the
        // cascade value is never checked.
        if (lgr.isModified(1))
        {
            // Case 1 copies the group's active flag onto every location in the group. For example,
            // deactivating a group with three locations saves all three as inactive.
            switch(cascade)
            {
                case 1: //activate and cascade
                {
                    Collection<LocationRecord> locations = locationManager.findAllByGroupID(lgr.getID());
                    for (LocationRecord locationRecord : locations)
                    {
                        locationRecord.setActiveFlag(lgr.isActiveFlag());
                        save(locationRecord);
                    }
                    break;
                }
                case -1:
                {
                    // no cascade
                    break;
                }

                // Any cascade value other than 1 or -1 aborts the update with SapiException 4001,
                // before anything has been saved in this call.
                default:
                    throw new SapiException(4001);
            }
        }


        // Boolean.getBoolean reads a JVM system property and is true only when the property is set
        // to "true". A class is assigned only while qbClassID is 0, so an existing class is never
        // replaced.
        if(Boolean.getBoolean("Acct TrackingClasses") && lgr.getQbClassID() == 0)
        {
            QBClassModule qbClassModule = (QBClassModule)getInstance(QBClassModule.class);
            lgr.setQbClassID(qbClassModule.getQBClassID(lgr.getName(), true));
        }

        // The save must come before the blocks below, because a new group's ID is needed for its
        // UserToLG records and its default locations.
        save(lgr);
        if (isNew)
        {
            // Every new group gets a non-default association for user 1. The inactivation check
            // below treats that single association as acceptable.
            UserToLGRecord temp = userToLGManager.getNewRecord();
            temp.setUserID(1);
            temp.setLocationGroupID(lgr.getID());
            save(temp);
            if(create && lgr.getActiveFlag()) {
                createDefaultLocations(lgr);
            }
        }

        // Association records marked for deletion are removed and skipped. New records receive the
        // group's ID here, because for a new group that ID exists only after the save above.
        for (Object userObj : lgo.getUsers())
        {
            LocationGroupObject.UserLocal ul = (LocationGroupObject.UserLocal) userObj;
            for (Object lgObj : ul.getLocationGroups())
            {
                UserToLGRecord userToLG = (UserToLGRecord) lgObj;
                userToLGManager.connectRecord(userToLG);
                if (userToLG.isDelete())
                {
                    delete(userToLG);
                    continue;
                }
                if (userToLG.isNew())
                    userToLG.setLocationGroupID(lgr.getID());
                save(userToLG);
            }
        }

        // This check runs after the association loop, so it sees the associations saved by this
        // request. An inactive group may keep at most the single non-default user-1 association,
        // and anything else throws 1013.
        if (!lgr.isActiveFlag())
        {
            Collection<UserToLGRecord> users = userToLGManager.findAllByLocationGroupID(lgr.getID());
            if (users.size() > 0)
            {
                boolean isError = true;
                if (users.size() == 1)
                {
                    Iterator<UserToLGRecord> iter = users.iterator();
                    UserToLGRecord userToLGRecord = (UserToLGRecord) iter.next();
                    if (userToLGRecord.getUserID() == 1 && !userToLGRecord.isDefaultFlag()) //default associated with root user
                        isError = false;
                }
                if (isError)
                    throw new SapiException(1013);
            }

        }

        if (hasDefaultChanged)
        {
            Iterator<String> iter = changedLocations.keySet().iterator();
            InventoryManager invManager = SapiFactory.createSapiCreator(this).createInventoryManager();
            while (iter.hasNext())
            {
                String partNum = iter.next();
                int locationID = changedLocations.get(partNum).intValue();
                // A location ID of 0 removes the part's default in this group. Any other ID is
                // resolved to its location, and that location's own group name and ID are saved as
                // the default.
                if (locationID != 0)
                {
                    Location location = invManager.getLocation(locationID);
                    invManager.saveDefaultPartLocation(partNum, location.getLocationGroupName(), location.getLocationID());
                }
                else
                {//remove default
                    invManager.removeDefaultPartLocation(partNum, lgr.getID());
                }
            }

        }

        // Once committed, the current user's association decides the defaultFlag carried in the
        // broadcast record. The flag is false when that user has no association.
        commit();
        int userId = getSession().getUserID();
        boolean isDefault = false;
        UserToLGRecord userToLGRecord = userToLGManager.findByUserAndGroupID(userId, lgr.getID());
        if (userToLGRecord != null)
            isDefault = userToLGRecord.getDefaultFlag();
        LocationGroup lg = new LocationGroupImpl();
        lg.setActive(lgr.getActiveFlag());
        lg.setName(lgr.getName());
        lg.setQBClass(lgr.getQbClassID());
        lg.setId(lgr.getID());
        lg.setDefaultFlag(isDefault);
        listLocationGroupUpdate(lg);

        //when new location group is created then new location is created inside of location group
        //as well. Therefore listLocationsBigRefresh is needed for updating location table.
        LocationModule locationModule = (LocationModule) getInstance(LocationModule.class);
        // The location table is also refreshed because creating a group may have created its
        // default locations.
        locationModule.listLocationsBigRefresh();

        //------------------------------------------------
        // Build the result from the saved record.
        //------------------------------------------------
        lgo = new LocationGroupObject(lgr);

	    // re-load the user associations for the result
	    Collection<SysUserRecord> users = userManager.findAll();
	    // The result is rebuilt from the saved record with fresh associations, so the client
	    // receives the stored state instead of its submitted object.
	    for (SysUserRecord user : users) {
			if (user.getID() == 1)
				continue;//skip default user
		    lgo.addUserLocal(user, (ArrayList<UserToLGRecord>) userToLGManager.findAllByUserID(user.getID()));
		}

        return lgo;
    }

    /**
     * A name that matches no group passes null on to the record overload.
     */
    public void createDefaultLocations(String lgName) throws Exception
    {
        LocationGroupRecord group = locationGroupManager.findByName(lgName);
        createDefaultLocations(group);
        commit();
    }

    /**
     * The group ID takes precedence over the name. When neither is given, or nothing matches, the
     * result is null and the handler maps that to code 7.
     */
    public com.dortevia.fbo.LocationGroup getLocationGroupObject(Integer groupID, String name) throws SapiException
    {
        com.dortevia.fbo.LocationGroup lg = null;
        ObjectManager dm = SapiFactory.createSapiCreator(this).createObjectManager();
        if(groupID != null)
            lg = dm.getLocationGroup(groupID.intValue());
        else if(name != null)
            lg = dm.getLocationGroup(name);

        return lg;
    }

    public int getDefaultLGIDFromUserID(int userID)
    {
        SelectHelper helper = new SelectHelper(getDBManager(), "UserToLG");
        helper.addColumn("UserToLG.locationGroupID");
        helper.andFilter("UserToLG.userID", Integer.valueOf(userID));
        // Sorting defaultFlag descending puts the default association first. For example, rows (3,
        // false) and (7, true) return 7. When a user has no default flagged, the first row
        // returned is used.
        helper.orderByDesc("UserToLG.defaultFlag");
        try
        {
            ResultSet results = helper.runSelect();

            if(results.next())
            {
                userID = results.getInt(1);
                results.getStatement().close();
                return userID;
            }
            results.getStatement().close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Reached when the user has no association or the query throws, so callers always get a
        // group ID and never an error.
        return DEFAULT_LOCATION_GROUP_ID;
    }

    public boolean deleteGroup(int groupID) throws Exception
    {

        // Group 1 is protected because deleted groups' associations and addresses are moved into
        // it.
        if(groupID == DEFAULT_LOCATION_GROUP_ID)
            throw new Exception("Cannot Delete Group: Default Group");

        // A group that still has locations, active or not, is refused with SapiException 1013
        // before the trigger fires.
        if(locationManager.findAllByGroupID(groupID).size() > 0)
            throw new SapiException(1013);
        // Dependent records are cleaned up and the group is deleted only when no trigger hook
        // objects. A veto returns false without changing anything here.
        boolean deleteReturn = triggerDeleteEvent(groupID);
        if(deleteReturn) {
            deleteLGDependencies(groupID);
            delete(locationGroupManager.findByID(groupID));
            commit();
        }
        return deleteReturn;
    }


    /**
     * Returns LGListItem rows. When includeInactives is true, inactive names get an "(Inactive)"
     * suffix. A non-negative userID limits the rows to that user's groups and puts the default
     * first.
     */
    @Deprecated
    private ArrayList<LGListItem> getLocationGroupList(boolean includeInactives, int userID)
    {
        ArrayList<LGListItem> ret = null;
        SelectHelper helper = new SelectHelper( getDBManager(), "LocationGroup" );
        helper.addColumn( "name" );
        helper.addColumn("LocationGroup.ID");
        helper.addColumn( "activeFlag" );
        helper.addColumn("LocationGroup.qbClassID");
        
        if (!includeInactives)
            helper.andFilter("activeFlag", Boolean.TRUE);
        
        if(userID >= 0)
        {
            helper.addInnerJoin("UserToLG", "locationGroupID", "LocationGroup.ID");
            helper.andFilter("UserToLG.userID", Integer.valueOf(userID));
            helper.addColumn("defaultFlag");
            helper.orderBy(new String[]{"defaultFlag desc ", "name"});
        }
        else
        {
            helper.orderBy("name");
        }
        
        try
        {
            //run select and setup array list for return
            ResultSet rs = helper.runSelect();
            // If runSelect throws, ret stays null and null is returned. A failure while reading
            // rows returns the items read so far.
            ret = new ArrayList<LGListItem>();
            while (rs.next())
            {
                String name = rs.getString("name");
                int id = rs.getInt("ID");
                int qbClassID = rs.getInt("qbClassID");
                if(!rs.getBoolean( "activeFlag" ) && includeInactives)
                    name += "    (Inactive)";
                ret.add( new LGListItem(id, name, qbClassID));
            }
            rs.getStatement().close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * Windowed search over groups with the same activeFlagFilter values as getGroupList. With a
     * non-negative userID it joins UserToLG, puts the default first and fills defaultFlag.
     */
    private SearchResults<LocationGroup> getLocationGroupList(String orderBy,
            String name, int userID, int activeFlagFilter, int start, int count)
    {
        SelectHelper helper = new SelectHelper(getDBManager(), "LocationGroup");
        helper.addColumn("name");
        helper.addColumn("LocationGroup.ID");
        helper.addColumn("activeFlag");
        helper.addColumn("qbClassID");
        helper.likeClause("LocationGroup.name", name);

        switch(activeFlagFilter)
        {
            case 1:
                helper.andFilter("LocationGroup.activeFlag", Boolean.TRUE,
                        " = ");
                break;
            case 2:
                helper.andFilter("LocationGroup.activeFlag", Boolean.FALSE,
                        " = ");
                break;
        }

        if(userID >= 0)
        {
            helper.addInnerJoin("UserToLG", "locationGroupID", "LocationGroup.ID");
            helper.andFilter("UserToLG.userID", Integer.valueOf(userID));
            helper.addColumn("defaultFlag");
            helper.orderBy(new String[]{"defaultFlag desc ", orderBy});
        }
        else
        {
            helper.orderBy(orderBy);
        }

        ArrayList<LocationGroup> list = new ArrayList<LocationGroup>();
        ResultSet rs;
        int resultCount = 0;
        try {
            rs = helper.runSelect(start, count);
            while (rs.next()) {
                LocationGroup locationSearch = new LocationGroupImpl();
                locationSearch.setId(rs.getInt("ID"));
                locationSearch.setName(rs.getString("name"));
                locationSearch.setActive(rs.getBoolean("activeFlag"));
                locationSearch.setQBClass(rs.getInt("qbClassID"));
                if(userID >= 0)
                    locationSearch.setDefaultFlag(rs.getBoolean("defaultFlag"));
                list.add(locationSearch);
            }
            rs.close();
            resultCount = list.size();
            // The rows alone give the total only for a short first page. For example, with count
            // 25, ten rows at start 0 means the total is 10, while 25 rows, or any start above 0,
            // needs the count query.
            if (resultCount == count || start > 0)
            {
                resultCount = helper.getSelectCount();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        SearchResults<LocationGroup> results = new SearchResults<LocationGroup>(resultCount, list);
        return results;
    }

    /**
     * Feeds the zipped FBData lists and the cache refresh. The UserToLG join is always applied,
     * and a negative userID only removes the user filter and sorts by name.
     */
    private ArrayList<LocationGroup> getLocationGroupList(int userID) throws SQLException
    {
        ArrayList<LocationGroup> lgList = new ArrayList<LocationGroup>();
        SelectHelper helper = new SelectHelper( getDBManager(), "LocationGroup");
        helper.addAlias("name", "name");
        helper.addAlias("LocationGroup.ID", "id");
        helper.addAlias("activeFlag", "LGactive");
        helper.addAlias("LocationGroup.qbClassID", "classId");
        // Because of this inner join, a group with no UserToLG rows never appears. Without a user
        // filter, a group appears once for each associated user.
        helper.addInnerJoin("UserToLG", "locationGroupID", "LocationGroup.ID");
        helper.addColumn("defaultFlag");
        
        if(userID >= 0)
        {
            helper.andFilter("UserToLG.userID", Integer.valueOf(userID));
            helper.orderBy(new String[] { "defaultFlag desc ", "name" });                       
        }
        else
        {
            helper.orderBy("name");
        }
        
        ResultSet rs = helper.runSelect();
        while(rs.next())
        {
            LocationGroup group = new LocationGroupImpl();           
            group.setId(rs.getInt("id"));
            group.setName(rs.getString("name"));
            group.setActive(rs.getBoolean("LGactive"));
            group.setQBClass(rs.getInt("classId"));
            group.setDefaultFlag(rs.getBoolean("defaultFlag"));
            lgList.add(group);
        }
        rs.getStatement().close();
        return lgList;
    }

    /**
     * The location inherits the group's active flag and takes the group's next sort order. Its tag
     * is created only after the save, because the tag needs the location's ID.
     */
    private void setupDefaultLocation(LocationGroupRecord lgr, String name, int locationType, String description, boolean isDefault) throws Exception
    {
        LocationRecord location = locationManager.getNewRecord();
        location.setName(name);
        location.setLocationGroupID(lgr.getID());
        location.setTypeID(locationType);
        location.setDescription(description);
        location.setDefaultFlag(isDefault);
        location.setSortOrder(LocationModule.getNextSortOrder(lgr.getID(), getDBManager()));
        location.setActiveFlag(lgr.getActiveFlag());
        save(location);
        LocationModule.createTag(location.getID(), getDBManager());
    }


    /**
     * Moves a group's dependents off it before the group is deleted. Non-default associations are
     * deleted, and each default association hands the default flag to another of the same user's
     * groups.
     */
    private void deleteLGDependencies(int lgID) throws SQLException
    {
        //UserToLG
        boolean delete;
        UserToLGRecord usrULGRec;
        UserToLGRecord curULGRec;
        for (Object rec : userToLGManager.findAllByLocationGroupID(lgID))
        {
            curULGRec = (UserToLGRecord) rec;
            delete = true;

            // For a default association, the first other association of the same user becomes that
            // user's default and this one is deleted. For example, a user with group 5 as default
            // and group 8 as well ends with group 8 as default.
            if (curULGRec.isDefaultFlag())
            {
                delete = false;
                for (Object o : userToLGManager.findAllByUserID(curULGRec.getUserID()))
                {
                    usrULGRec = (UserToLGRecord) o;
                    if (usrULGRec.getID() == curULGRec.getID())
                        continue;
                    delete = true;
                    usrULGRec.setDefaultFlag(true);
                    save(usrULGRec);
                    break;
                }
            }
            // When the user has no other association, the record is kept, moved to group 1 and
            // flagged default, so the user still has a default group.
            if (delete)
            {
                delete(curULGRec);
            }
            else
            {
                //re-associate to the default group
                curULGRec.setLocationGroupID(DEFAULT_LOCATION_GROUP_ID);
                curULGRec.setDefaultFlag(true);
                save(curULGRec);
            }
        }


        //Address
        for (Object o : addressManager.findAllByLocationGroupID(lgID))
        {
            // Addresses are never deleted. Each one is reassigned to group 1.
            AddressRecord rec = (AddressRecord)o;
            rec.setLocationGroupID(DEFAULT_LOCATION_GROUP_ID);
            save(rec);
        }
    }

    /**
     * Creates four default locations, each with its own location type, and all flagged as default.
     * They are saved but not committed, so the caller commits them.
     */
    private void createDefaultLocations(LocationGroupRecord lgr) throws Exception
    {
        setupDefaultLocation(lgr, "Stock", 10, "The Basic Location for storing all Inventory for the warehouse.", true);
        setupDefaultLocation(lgr, "Receiving", 30, "The Location where Inventory is received into if a Default Location is not set for that part.", true);
        setupDefaultLocation(lgr, "Shipping", 20, "The Location where Inventory is moved to by a Pick. Inventory here is awaiting Pack and Ship.", true);
        setupDefaultLocation(lgr, "Store Front", 70, "The Location where the POS Module will look for Inventory first. Inventory in this location is thought to be picked by the Customer.", true);
    }



}
