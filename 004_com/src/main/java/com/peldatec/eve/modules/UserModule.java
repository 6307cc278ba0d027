/*
 * Serves client requests about system users over the event bus. It lists and searches users, loads
 * and saves a user together with group and location-group memberships, deletes users, changes
 * passwords, checks logins and computes module access rights. Each client-called handler builds a
 * response addressed back to the sender and does its database work through the managers created in
 * onInit. On failure it replaces the response with an exception event, rolling back where it
 * wrote. onInit must run before any handler, because the managers and the memo module start as
 * null. authenticateUser, verifyUserOverride and getUserAccess all take their rights from
 * getModuleAccess, which reads group grants and then adjusts them by the licensed product code.
 */
package com.peldatec.eve.modules;

import com.peldatec.client.common.Keys;
import com.peldatec.common.data.user.UserGroupItem;
import com.peldatec.common.data.user.UserToLGItem;
import com.peldatec.common.tables.locationgroup.LocationGroupManager;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.usergroup.UserGroupManager;
import com.peldatec.common.tables.usergroup.UserGroupRecord;
import com.peldatec.common.tables.usergrouprel.UserGroupRelManager;
import com.peldatec.common.tables.usergrouprel.UserGroupRelRecord;
import com.peldatec.common.tables.userlog.UserLogManager;
import com.peldatec.common.tables.usertolg.UserToLGManager;
import com.peldatec.common.tables.usertolg.UserToLGRecord;
import com.peldatec.eve.ServerProperties;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.logic.setup.LogicUser;
import com.peldatec.eve.modules.logicImpl.setup.LogicSysPropertiesImpl;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;
import com.dortevia.chat.ChatConnection;
import com.dortevia.fbdata.setup.UserSearch;
import com.dortevia.fbdata.setup.UserSearchImpl;
import com.dortevia.k.DeLic;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class UserModule extends EVEModule implements UserModuleConst {

    public static final String KEY_AVAILABLE_GROUPS = "Available Groups";
    public static final String KEY_AVAILABLE_LGS = "Available LGs";
    public static final String KEY_FIRST_NAME = "firstName";
    public static final String KEY_GROUPS_REMOVED = "Groups Removed";
    public static final String KEY_INITALS = "initials";
    public static final String KEY_LAST_NAME = "Last Name";
    public static final String KEY_LGS_REMOVED = "Location Groups Removed";
    public static final String KEY_MEMBER_GROUPS = "Member Groups";
    public static final String KEY_MEMBER_LGS = "Member LGs";
    public static final String KEY_PASSWORD = "Data";
    public static final String KEY_USER = "User";
    public static final String KEY_USERS = "users";
    public static final String KEY_USER_ID = "User ID";
    public static final String KEY_USER_IDS = "userIDs";
    public static final String KEY_USER_NAME = "User Name";
    public static final String KEY_SHOW_ACTIVE = "Show Active";
    public static final String KEY_SHOW_INACTIVE = "Show Inactive";
    public static final String KEY_SHOW_ALL = "Show All";
    public static final String KEY_SECURITY_KEY = "SecurityKey";
    public static final String KEY_HAS_ACCESS = "HasSecurityAccess";
    public static final String METHOD_DELETE_USER = "deleteUser";
    public static final String METHOD_GET_GROUP_LIST = "getUserGroupList";
    public static final String METHOD_GET_USER_DETAILS = "getUserDetails";
    public static final String METHOD_GET_USER_LIST = "getUserList";
    public static final String METHOD_GET_USERNAME_LIST= "getUserNameList";
    public static final String METHOD_SET_DATA = "setData";
    public static final String METHOD_SET_PASSWORD = "setPassword";
    public static final String METHOD_UPDATE_USER = "updateUser";
    public static final String METHOD_VERIFY_USER = "verifyUserOverride";
    public static final String METHOD_GET_USER_OBJECTS = "getUserObjects";
    public static final String METHOD_GET_USER_ACCESS = "getUserAccess";
    /**
     * String.hashCode is fixed by the Java language spec, so these int ids stay the same across
     * runs and JVMs; getUserNameList compares the request's objectID against SOURCE_USER_LIST.
     */
    public static final int LOCATION_GROUP_LIST = "locationGroupList".hashCode();
    public static final int LOCATION_GROUP_ENTIRE_LIST = "entireLocationGroupList".hashCode();
    public static final int SOURCE_USER_LIST = "userNameList".hashCode();
    public static final int TRIGGER_DELETE_PRE= "userTriggerDeletePre".hashCode();
    public static final int TRIGGER_USER_LOGGED_IN = "userLoggedIn".hashCode();
    public static final String ACCESS_VIEW = "User-View";
    public static final String ACCESS_EDIT = "User-Edit";
    public static final String ACCESS_DELETE = "User-Delete";

    /**
     * getAccessList returns this array itself, not a copy, so a change to an element is seen by
     * every later caller.
     */
    public static String[] ACCESS_KEY_LIST = {
            ACCESS_VIEW,
            ACCESS_EDIT,
            ACCESS_DELETE};

    /**
     * All managers and eveMemoModule stay null until onInit, and every handler and helper
     * dereferences them without a check.
     */
    SysUserManager userManager = null;
    UserGroupManager userGroupManager = null;
    UserToLGManager userToLGManager = null;
    UserGroupRelManager userGroupRelManager = null;
    LocationGroupManager locationGroupManager = null;
    EveMemoModule eveMemoModule = null;
    UserLogManager userLogManager = null;

    private LogicUser userLogic;

    /**
     * Each entry must match a public handler method name in this class, including the two given as
     * plain literals.
     */
    protected String[] getHandlerNames() {
        return new String[] {
                METHOD_DELETE_USER,
                METHOD_GET_GROUP_LIST,
                METHOD_GET_USER_DETAILS,
                METHOD_GET_USER_LIST,
                METHOD_GET_USERNAME_LIST,
                METHOD_SET_DATA,
                METHOD_SET_PASSWORD,
                METHOD_UPDATE_USER,
                "authenticateUser",
                "logUserEvent",
                METHOD_VERIFY_USER,
                METHOD_GET_USER_OBJECTS,
                METHOD_GET_USER_ACCESS
        };
    }

    public UserModule(LogicUser userLogic) {
        this.userLogic = userLogic;
    }

    @Override
    public String getModuleName() {
        return "User";
    }

    @Override
    public String[] getAccessList(){
        return ACCESS_KEY_LIST;
    }

    @Override
    public void onInit() {
        // Runs before the managers are built; every manager shares the one getDBManager()
        // instance, so their writes fall under the module's commit and rollback.
        super.onInit();
        userManager = new SysUserManager(getDBManager());
        userGroupRelManager = new UserGroupRelManager(getDBManager());
        userGroupManager = new UserGroupManager(getDBManager());
        userToLGManager = new UserToLGManager(getDBManager());
        userLogManager = new UserLogManager(getDBManager());
        locationGroupManager = new LocationGroupManager(getDBManager());
        eveMemoModule = (EveMemoModule)getInstance(EveMemoModule.class);
        // Runs last because it reads all users through userManager, which is only set just above.
        checkChatUsers();
    }

    @ClientCalled
    public EVEvent getUserNameList(EVEvent event) {
        // Source and destination are swapped so the reply goes back to the requester.
        EVEvent response = new EVEventImpl(event.getDestination(),event.getSource(), 105, 1);
        // A request for any other objectID gets this empty reply rather than an error.
        if (event.getInt("objectID") != SOURCE_USER_LIST)
            return response;
        try {
            String[] fields = { "ID", "userName" };
            String[] columns = { "activeFlag" };
            Object[] values = { Boolean.TRUE };
            String sort = "userName";
            // Only users whose activeFlag is true are listed, sorted by userName; createList reads
            // the userName column of each row.
            ResultSet result = getDBManager().select("SysUser", fields, columns, values,sort);
            ArrayList list = RepositoryUtil.createList(result, "userName");
            response.addObject("repositoryData", list);
            response.add("objectID", SOURCE_USER_LIST);
            result.close();
        } catch (Exception e) {
            response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

    @ClientCalled
    public EVEvent getUserList(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try {
            SelectHelper helper = createGetUserListQuery(event);
            // START_INDEX and RECORD_COUNT page the query, so one call returns at most recordCount
            // users.
            int startRecord = event.getInt(KeyConst.START_INDEX);
            int recordCount = event.getInt(KeyConst.RECORD_COUNT);

            ArrayList<UserSearch> list = new ArrayList<UserSearch>();
            ResultSet rs = helper.runSelect(startRecord, recordCount);
        while(rs.next()) {
    		UserSearch user = new UserSearchImpl();
    		user.setId(rs.getInt("ID"));
    		user.setUserName(rs.getString("userName"));
            user.setFirstName(rs.getString("firstName"));
            user.setLastName(rs.getString("lastName"));
            user.setInitials(rs.getString("initials"));
    		list.add(user);
        }
        rs.close();

        int resultCount = list.size();
        // A short first page already holds every match, so its size is the total. For example,
        // with recordCount 50 and startRecord 0, 12 rows means 12 in total. A full page of 50
        // rows, or any later page, leaves the total unknown, so a separate count query is run.
        if (resultCount == recordCount || startRecord > 0) // need to get real result count
            resultCount = helper.getSelectCount();

        response.addObject(KeyConst.SEARCH_RESULTS, list);
        response.add(KeyConst.RESULT_COUNT, resultCount);
        }
        catch (Exception e) {
            response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

    @ClientCalled
    public EVEvent getUserGroupList(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try {
            // Every group is returned whatever the request holds; location groups are added only
            // when the request merely contains the KEY_AVAILABLE_LGS key, and its value is
            // ignored.
            ArrayList allGroups = getAllUserGroups();
            response.addObject(KEY_AVAILABLE_GROUPS, allGroups);
            if (event.contains(KEY_AVAILABLE_LGS)) {
                // User ID 0 is used here, so each location-group item is built without a user.
                ArrayList allLGs = getAllLGs(0);
                response.addObject(KEY_AVAILABLE_LGS, allLGs);
            }
        } catch (Exception e) {
            response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

    @ClientCalled
    public EVEvent getUserDetails(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try {
            int userID = event.getInt(KEY_USER_ID);
            // An unknown ID leaves sysUserRec null, and the else branch answers with exception
            // code 1 instead of empty lists.
            SysUserRecord sysUserRec = userManager.findByID(userID);
            if (sysUserRec != null) {
                response.addObject(KEY_USER, sysUserRec.getCore());
                ArrayList<UserGroupItem> availableGroups = getAllUserGroups();
                ArrayList<UserGroupItem> userGroups = getGroupsForUser(userID);
                // removeUserItemsFromAll gets each full list together with the user's own list.
                // The two lists are then sent as the available and member pairs, and the same is
                // done for location groups below.
                userLogic.removeUserItemsFromAll(availableGroups, userGroups);
                ArrayList<UserToLGItem> availableLGs = getAllLGs(userID);
                ArrayList<UserToLGItem> userLGs = getLGsForUser(userID);
                userLogic.removeUserItemsFromAll(availableLGs, userLGs);
                response.addObject(KEY_AVAILABLE_GROUPS, availableGroups);
                response.addObject(KEY_MEMBER_GROUPS, userGroups);
                response.addObject(KEY_AVAILABLE_LGS, availableLGs);
                response.addObject(KEY_MEMBER_LGS, userLGs);
                // Memos stored against the user's record type and ID are added to the same
                // response.
                eveMemoModule.putMemos(response, SysUserRecord.RECORD_TYPE, userID);
            }
            else
                response = EVEventUtil.exceptionEvent(event, 1);
        } catch (Exception e) {
            response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

    @ClientCalled
    public EVEvent updateUser(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, 102);
        // The four membership lists are read from the request before the save, and the second try
        // block uses them after the user has a stable ID.
        List<UserGroupItem> availableList = event.getList(KEY_AVAILABLE_GROUPS, UserGroupItem.class);
        List<UserGroupItem> memberList = event.getList(KEY_MEMBER_GROUPS, UserGroupItem.class);
        List<UserToLGItem> availLGList = event.getList(KEY_AVAILABLE_LGS, UserToLGItem.class);
        List<UserToLGItem> membLGList = event.getList(KEY_MEMBER_LGS, UserToLGItem.class);
        String oldSOSalesman = null;
        SysUserRecord userRec;
        boolean newUser;
        try {
            // The posted core becomes a record; isNew decides between the rename check and chat
            // account creation.
            userRec = userManager.getRecord((RecordCore) event.getObject(KEY_USER));
            newUser = userRec.isNew();
            if (!newUser) {
                SysUserRecord curUserRec = userManager.findByID(userRec.getID());
                // When the stored name differs from the posted one, the old name is kept so
                // updateSOSalesman can be given both names after the save succeeds.
                if (!curUserRec.getUserName().equals(userRec.getUserName())) {
                    oldSOSalesman = curUserRec.getUserName();
                }
            }
            else if (ServerProperties.getPropertyBoolean(PropertyConst.CHAT)) {
                ChatConnection chatConnection = new ChatConnection();
                String companyName =
                        LogicSysPropertiesImpl.getKeys().getRegisteredName();
                chatConnection.createAccount(userRec.getUserName(), companyName);
                chatConnection.logout();
            }
            save(userRec);
        } catch (Exception e) {
            response = EVEventUtil.exceptionEvent(event, new Exception("Unable to save user.  Check to make sure the user " +
                    "name is unique.\n\n" + e.getMessage()));
            return response;
        }
        try {
            int userID = userRec.getID();
            eveMemoModule.update(event, SysUserRecord.RECORD_TYPE, userID);
            // removedCount and lgsRemoved are whatever the logic layer reports, and they are
            // passed back unchanged under KEY_GROUPS_REMOVED and KEY_LGS_REMOVED.
            int removedCount = userLogic.updateUserGroupMembership(userID, availableList, memberList, userGroupManager, userGroupRelManager);
            LocationGroupModule mod = (LocationGroupModule)getInstance(LocationGroupModule.class);
            // listLocationGroupUpdate is called on the LocationGroupModule instance between the
            // group and location-group membership updates.
            mod.listLocationGroupUpdate();
            int lgsRemoved = userLogic.updateLocationGroupMembership(userID, availLGList, membLGList,
                    locationGroupManager, userToLGManager);
            // The lists are read again from the database after the updates, so the response shows
            // what was stored and not what the client sent.
            availableList = getAllUserGroups();
            memberList = getGroupsForUser(userID);
            userLogic.removeUserItemsFromAll(availableList, memberList);
            availLGList = getAllLGs(userID);
            membLGList = getLGsForUser(userID);
            userLogic.removeUserItemsFromAll(availLGList, membLGList);
            if (oldSOSalesman != null) {
                userLogic.updateSOSalesman(oldSOSalesman, userRec.getUserName());
            }
            response.addObject(KEY_USER, userRec.getCore());
            response.addList(KEY_AVAILABLE_GROUPS, availableList);
            response.addList(KEY_MEMBER_GROUPS, memberList);
            response.add(KEY_GROUPS_REMOVED, removedCount);
            response.addList(KEY_AVAILABLE_LGS, availLGList);
            response.addList(KEY_MEMBER_LGS, membLGList);
            response.add(KEY_LGS_REMOVED, lgsRemoved);
            // The user, memo and membership changes are committed before the report tree is built,
            // so a failure in createReportTreeForUser rolls back only the tree work. The client
            // then gets an error even though the user is saved.
            commit();
            if (newUser) {
                createReportTreeForUser(userRec);
                commit();
            }
            eveMemoModule.putMemos(response, SysUserRecord.RECORD_TYPE,
                    userRec.getID());
        } catch (Exception e) {
            e.printStackTrace();
            rollback();
            response = EVEventUtil.exceptionEvent(event, new Exception("Unable to save user.\n\n" + e.getMessage()));
        }
        return response;
    }

    public void createReportTreeForUser(SysUserRecord userRec) throws
            SQLException, InvalidTypeException {
        // Public so other code can build the tree for a user record; it only delegates to the
        // logic layer.
        userLogic.createReportTreeForUser(userRec);
    }

    @ClientCalled
    public EVEvent getUserObjects(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event,  102);
        int[] userIDs = (int[]) event.getObject(KEY_USER_IDS);
        // There is no try block here, so any exception from getUserObjects reaches the caller
        // instead of becoming an exception event.
        response.addList(KEY_USERS,userLogic.getUserObjects(userIDs, this));
        return response;
    }

    @ClientCalled
    public EVEvent deleteUser(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try {
            int userID = event.getInt(KEY_USER_ID);
            // Group and location-group links are deleted first. If a later check fails, the
            // rollback in the catch block undoes these deletes.
            Iterator it = userGroupRelManager.findAllByUserID(userID).iterator();
            while (it.hasNext()) {
                delete((UserGroupRelRecord) it.next());
            }
            it = userToLGManager.findAllByUserID(userID).iterator();
            while (it.hasNext()) {
                delete((UserToLGRecord) it.next());
            }
            // A user who is the default salesman on any customer cannot be deleted; one matching
            // row is enough to throw.
            SelectHelper sql = new SelectHelper(getDBManager(), "Customer");
            sql.andFilter("customer.defaultSalesmanID", userID);
            sql.addColumn("customer.id");
            ResultSet rs = sql.runSelect();
            if (rs.next()) {
                rs.close();
                throw new Exception
                        ("Unable to delete user. User is a Sales Rep for a Customer.");
            }
            rs.close();
            SysUserRecord user = userManager.findByID(userID);
            // The trigger event carries the user ID, and the user name once the record is found.
            EVEvent deleteEvent = new EVEventImpl(null, null, (short)0, (short)0);
            deleteEvent.add(KEY_USER_ID, userID);
            if (user != null) {
                deleteEvent.add(KEY_USER_NAME, user.getUserName());
                // The report tree is removed before the trigger fires, so a veto rolls it back
                // along with the link deletes.
                userLogic.deleteReportTree(user.getID());
                // Listeners of TRIGGER_DELETE_PRE must return 0 for the delete to go ahead. Any
                // other result gives exception code 12 and a rollback.
                if (getBroadcaster().fireTrigger(TRIGGER_DELETE_PRE, deleteEvent) == 0) {
                    eveMemoModule.deleteMemos(SysUserRecord.RECORD_TYPE, user.getID());
                    delete(user);
                    commit();
                }
                else {
                    response = EVEventUtil.exceptionEvent(event, 12);
                    rollback();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            rollback();
            // A database error naming both USERLOG and FOREIGN KEY is rethrown as
            // ExceptionMainFree instead of being returned as an exception event.
            if (e.getMessage().contains("USERLOG") && e.getMessage().contains("FOREIGN KEY"))
                throw new ExceptionMainFree(CodeObjectConst.USER, CodeErrorConst.DB_DELETE, new Object[0]);
            else
                response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

    @ClientCalled
    public EVEvent setData(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try {
            // Only the password is copied from the posted record onto the stored one; every other
            // posted field is ignored.
            SysUserRecord changedUserRec = userManager.getRecord((RecordCore) event.getObject(KEY_USER));
            // A missing record or an ID of 0 or less saves nothing and returns the plain response.
            if (changedUserRec != null && changedUserRec.getID() > 0) {
                SysUserRecord currentUserRec = userManager.findByID(changedUserRec.getID());
                if (currentUserRec != null) {
                    currentUserRec.setUserPwd(changedUserRec.getUserPwd());
                    save(currentUserRec);
                    commit();
                }
            }
        } catch (Exception e) {
            rollback();
            response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

    @ClientCalled
    public EVEvent setPassword(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try {
            String name = event.getString(KEY_USER_NAME);
            String password = event.getString(KEY_PASSWORD);
            // Null and empty passwords are refused before any lookup.
            if (password == null || password.length() < 1) {
                throw new Exception("Password cannot be set to blank.");
            }
            SysUserRecord userRec = userManager.findByUsername(name);
            // An unknown user name saves nothing and still returns a normal response.
            if (userRec != null) {
                userRec.setUserPwd(password);
                save(userRec);
                commit();
            }
        } catch (Exception e) {
            rollback();
            response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

    @ClientCalled
    public EVEvent verifyUserOverride(EVEvent event) {
        EVEvent response = new EVEventImpl(event.getDestination(),
                event.getSource(), 102, 1);
        try {
            String username = event.getString("username");
            String password = event.getString("passwordEncrypted");
            SysUserRecord user = userManager.findByUsername(username);
            String key = event.getString(KEY_SECURITY_KEY);
            // The stored password is compared as an exact string with the posted passwordEncrypted
            // value. Wrong credentials give a response without KEY_HAS_ACCESS at all, while an
            // inactive user gets false.
            if (user != null && user.getUserPwd().equals(password)) {
                if (user.isActiveFlag()) {
                    ArrayList access = getModuleAccess(user.getID());
                    // The user named admin always passes when active. Otherwise the security key
                    // must be among the user's module access names, and a null key never matches.
                    boolean hasAccess = access.contains(key) ||
                            user.getUserName().equals("admin");
                    response.add(KEY_HAS_ACCESS, hasAccess);
                 } else
                     response.add(KEY_HAS_ACCESS, false);
             }

        } catch (Exception e) {
            rollback();
            response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

    @ClientCalled
    public EVEvent getUserAccess(EVEvent event) {
        EVEvent response = new EVEventImpl(event.getDestination(),
                event.getSource(), 102, 1);
        try {
            // Rights are computed for the user already set on the session, as authenticateUser
            // sets it.
            response.add(KeyConst.MODULE_ACCESS, getModuleAccess(getUserID()));
        } catch (Exception e) {
            rollback();
            response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

    @ClientCalled
    public EVEvent authenticateUser(EVEvent event) {
        EVEvent response = new EVEventImpl(event.getDestination(),
                event.getSource(), 102, 1);
        try {
            String username = event.getString("username");
            String encryptedPassword = event.getString("passwordEncrypted");
            SysUserRecord user = userManager.findByUsername(username);
            // The same exact-string password check as verifyUserOverride; an unknown name and a
            // wrong password get the same message.
            if (user != null && user.getUserPwd().equals(encryptedPassword)) {
                if (user.isActiveFlag()) {
                    // The login is logged and committed before the response is built, so a later
                    // failure in this block still leaves the log entry.
                    userLogic.logUserEvent(user.getID(), true, userLogManager);
                    commit();
                    response.add("loginResults", true);
                    response.add("userid", user.getID());
                    String dbName =
                            ServerProperties.getProperty(PropertyConst.DB_NAME, "UnknownUM");
                    response.add(KeyConst.DB_NAME, dbName);
                    String intDB = ServerProperties.getProperty(PropertyConst.DB_INTERNAL);
                    response.add(KeyConst.DB_INTERNAL, intDB);
                    response.add("connectionID", event.getString("connectionID"));
                    response.add(KeyConst.FULL_NAME,
                            user.getFirstName() + " " + user.getLastName());
                    response.add(KeyConst.MODULE_ACCESS, getModuleAccess(user.getID()));
                    // Setting the session user is what later calls such as getUserAccess depend
                    // on.
                    getSession().setUserID(user.getID());
                    // The trigger carries only the request's session number and is fired
                    // asynchronously, so listeners do not hold up the login reply.
                    EVEvent trigger = new EVEventImpl(null, null, (short)0, (short)0);
                    trigger.add(KeyConst.SESSION, event.getInt(KeyConst.SESSION));
                    getBroadcaster().fireTriggerAsync(TRIGGER_USER_LOGGED_IN, trigger);
                } else {
                    // Inactive users get loginResults false and no log entry is written.
                    response.add("loginResults", false);
     response.add(KeyConst.MESSAGE, "The user is inactive and cannot login. Contact your Harborline " +
     "administrator to correct this.");
                }

            } else {
                response.add("loginResults", false);
     response.add(KeyConst.MESSAGE, "Unknown username or password.  NOTE: Usernames and Passwords are case-sensitive.");
            }
        } catch (Exception e) {
            rollback();
            response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

    @ClientCalled
    public EVEvent logUserEvent(EVEvent event) {
        EVEvent response = new EVEventImpl(event.getDestination(),
                event.getSource(), 102, 1);
        try {
            String username = event.getString("username");
            // loginResults tells logUserEvent whether a login or a logout entry is recorded.
            Boolean isLogin = event.getBoolean("loginResults");
            SysUserRecord user = userManager.findByUsername(username);
            userLogic.logUserEvent(user.getID(), isLogin, userLogManager);
            commit();
        } catch (Exception e) {
            rollback();
            response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

    public ArrayList<UserToLGItem> getLGsForUser(int userID) throws
            SQLException {
        // UserToLG is joined to LocationGroup so each link row also carries the group name; the
        // columns are then read by their bare names.
        SelectHelper helper = new SelectHelper(getDBManager(), "UserToLG");
        helper.addTable("LocationGroup", "UserToLG.locationGroupID");
        helper.addColumn("UserToLG.ID");
        helper.addColumn("UserToLG.locationGroupID");
        helper.addColumn("LocationGroup.name");
        helper.addColumn("UserToLG.defaultFlag");
        helper.andFilter("UserToLG.userID", userID);
        ArrayList<UserToLGItem> lgsForUser = new ArrayList<UserToLGItem>();
        ResultSet r = helper.runSelect();
        while (r.next()) {
            int userToLGID = r.getInt("ID");
            int locGrpID = r.getInt("locationGroupID");
            String lgName = r.getString("name");
            boolean def = r.getBoolean("defaultFlag");
            // Each item keeps the link row ID, so it can later be matched to an existing UserToLG
            // record.
            UserToLGItem lgItem = new UserToLGItem(userToLGID, userID, locGrpID,
                    lgName, def);
            lgsForUser.add(lgItem);
        }
        r.close();
        return lgsForUser;
    }
    
    public ArrayList<String> getModuleAccess(int userID) {
        ArrayList<String> rtnList = new ArrayList<String>();
        String query;
        // User ID 1 gets every module name in the module table. Other users get the distinct
        // module names granted to any group they belong to.
        if (userID == 1)
            query =
                    "SELECT module.name AS ModuleName " +
                            "FROM module " +
                            "ORDER BY 1 ";
        else
            query =
                    "SELECT DISTINCT useraccess.modulename AS ModuleName " +
                            "FROM sysuser " +
                            "INNER JOIN usergrouprel " +
                            "ON (sysuser.id = usergrouprel.userid) " +
                            "INNER JOIN useraccess " +
                            "ON (usergrouprel.groupid = useraccess.groupid) " +
                            "WHERE (sysuser.id = " + userID + ") " +
                            "ORDER BY 1 ";
        try {
            ResultSet rs = getDBManager().select(query);
            while (rs.next()) {
                String moduleName = rs.getString("ModuleName");
                rtnList.add(moduleName);
            }
            rs.close();
            // The grant list is then adjusted by the licensed product code. Product 1 adds the
            // flag from addSalesPointRights and strips manufacturing rights, 2 adds both flags, 3
            // adds the manufacturing flag and strips the rights removed by removeSalesPointRights,
            // and 4 strips both. Any other code empties the list so the user has no rights. For
            // example, grants User-View and Work Order-View under product 1 become User-View and
            // IsSalesPoint.
            Keys keys = LogicSysPropertiesImpl.getKeys();
            DeLic deLic = new DeLic(keys.getRegisteredName(),
                    keys.getLicenseKey());
            // adjust the rights to the licensed product
            switch (deLic.getProduct()) {
            case 1:
                addSalesPointRights(rtnList);
                removeManufactureRights(rtnList);
                break;
            case 2:
                addSalesPointRights(rtnList);
                addManufactureRights(rtnList);
                break;
            case 3:
                addManufactureRights(rtnList);
                removeSalesPointRights(rtnList);
                break;
            case 4:
                removeManufactureRights(rtnList);
                removeSalesPointRights(rtnList);
                break;
            default:
                rtnList.clear();
            }
        } catch (SQLException e) {
            // return whatever was collected so far
        }
        return rtnList;

    }

    protected static void removeManufactureRights(ArrayList<String> rtnList) {
        // Matches are collected first and removed afterwards, because removing from rtnList inside
        // its own for-each loop would throw ConcurrentModificationException.
        ArrayList<String> manufacturingRights = new ArrayList<String>();
        for (String accessRight : rtnList) {
            // Matching is by name prefix, so every right whose name starts with these words is
            // dropped.
            if (accessRight.startsWith("Manufacture Order") ||
                    accessRight.startsWith("Work Order") ||
                    accessRight.startsWith("Bill of Materials")) {
                manufacturingRights.add(accessRight);
            }
        }
        removeRights(rtnList, manufacturingRights);
    }

    protected static void removeSalesPointRights(ArrayList<String> rtnList) {
        ArrayList<String> rights = new ArrayList<String>();
        for (String accessRight : rtnList) {
            if (accessRight.startsWith("SalesPoint")) {
                rights.add(accessRight);
            }
        }
        removeRights(rtnList, rights);
    }

    protected static void removeRights(ArrayList<String> rtnList, ArrayList<String> rights) {
        for (String right : rights) {
            // ArrayList.remove drops only the first equal entry, which is enough because each
            // collected name was taken from the list once per occurrence.
            rtnList.remove(right);
        }
    }

    protected static void addManufactureRights(ArrayList<String> rtnList) {
        // These flags are added as plain entries next to the module names, and callers find them
        // with contains.
        rtnList.add("IsManufacturing");
    }

    private void addSalesPointRights(ArrayList<String> rtnList) {
        rtnList.add("IsSalesPoint");
    }

    private SelectHelper createGetUserListQuery(EVEvent event) {
        String[] columns = new String[] { "ID", "userName", "firstName",
                "lastName", "initials" };
        SelectHelper helper = new SelectHelper(getDBManager(), "SysUser", columns);
        // All given filters are joined with AND. Name fields use a like clause, while the ID must
        // match exactly.
        if (event.contains(KEY_USER_ID))
            helper.andFilter("ID", event.getString(KEY_USER_ID));
        if (event.contains(KEY_USER_NAME))
            helper.likeClause("userName", event.getString(KEY_USER_NAME));
        if (event.contains(KEY_FIRST_NAME))
            helper.likeClause(KEY_FIRST_NAME, event.getString(KEY_FIRST_NAME));
        if (event.contains(KEY_LAST_NAME))
            helper.likeClause("lastName", event.getString(KEY_LAST_NAME));
        if (event.contains(KEY_INITALS))
            helper.likeClause(KEY_INITALS, event.getString(KEY_INITALS));
        // Show Active wins when both flags are true. When neither is set, active and inactive
        // users are both returned.
        if (event.contains(KEY_SHOW_ACTIVE) && event.getBoolean(KEY_SHOW_ACTIVE))
            helper.andFilter("activeFlag", true, " = ");
        else if (event.contains(KEY_SHOW_INACTIVE) && event.getBoolean(KEY_SHOW_INACTIVE))
            helper.andFilter("activeFlag", false, " = ");
        // The order clause is passed through as given.
        if (event.contains(KeyConst.ORDER_BY))
            helper.orderBy(event.getString(KeyConst.ORDER_BY));
        return helper;
    }

    private ArrayList<UserGroupItem> getAllUserGroups() throws SQLException {
        // Every group is returned with no filtering, and the list is sized to the collection up
        // front.
        Collection<UserGroupRecord> userGroups = userGroupManager.findAll();
        ArrayList<UserGroupItem> list = new ArrayList<UserGroupItem>(userGroups.size());
        for (UserGroupRecord userGroup : userGroups) {
            UserGroupItem groupItem = new UserGroupItem(userGroup.getID(), userGroup.getName());
            list.add(groupItem);
        }
        return list;
    }

    private ArrayList<UserGroupItem> getGroupsForUser(int userID) throws SQLException {
        ArrayList<UserGroupItem> list = new ArrayList<UserGroupItem>();
        StringBuilder select = new StringBuilder("SELECT ");

        select.append("UserGroupRel.ID");
        select.append(", ").append("UserGroupRel.groupID");
        select.append(", ").append("UserGroup.name");
        select.append(" FROM ");
        select.append("UserGroupRel");
        select.append(", ").append("UserGroup");
        select.append(" WHERE ");
        // The groups are joined by WHERE equality, so a user with no memberships gives an empty
        // list.
        select.append("UserGroupRel.userID").append(" = ").append(userID);
        select.append(" AND ");
        select.append("UserGroupRel.groupID").append(" = ").append("UserGroup.ID");
        ResultSet r = getDBManager().select(select.toString());
        // A null result, or one already past its last row, returns an empty list.
        if (r != null && !r.isAfterLast()) {
            while (r.next()) {
                UserGroupItem groupItem = new UserGroupItem(r.getInt("ID"),
                        r.getInt("groupID"), r.getString("name"));
                list.add(groupItem);
            }
            r.close();
        }
        return list;
    }

    private ArrayList<UserToLGItem> getAllLGs(int userID) throws SQLException {
        // Only active location groups are offered, and each item is tagged with the given userID,
        // which is 0 when called from getUserGroupList.
        Collection locationGroups = locationGroupManager.getAllRecords();
        ArrayList<UserToLGItem> list = new ArrayList<UserToLGItem>(locationGroups.size());
        for (Object locationGroup : locationGroups) {
            LocationGroupRecord lgRec = (LocationGroupRecord) locationGroup;
            if (lgRec.isActiveFlag()) {
                UserToLGItem ulgItem = new UserToLGItem(userID, lgRec.getID(), lgRec.getName());
                list.add(ulgItem);
            }
        }
        return list;
    }

    private void checkChatUsers() {
        // Runs only when CHAT is on and CHAT_BEFORE is off, so accounts for existing users are
        // created once. Setting and saving CHAT_BEFORE below makes later startups skip this.
        if (ServerProperties.getPropertyBoolean(PropertyConst.CHAT) && !ServerProperties.getPropertyBoolean(PropertyConst.CHAT_BEFORE)) {
            ArrayList<SysUserRecord> userRecords = new ArrayList<SysUserRecord>();
            try {
                // On SQLException the stack trace is printed and the loop below runs over the
                // empty list.
                userRecords = userManager.findAll();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            ChatConnection chatConnection = new ChatConnection();
            String companyName = LogicSysPropertiesImpl.getKeys().getRegisteredName();
            for (SysUserRecord userRecord : userRecords) {
                chatConnection.createAccount(userRecord.getUserName(), companyName);
            }
            chatConnection.logout();
            ServerProperties.setProperty(PropertyConst.CHAT_BEFORE, true);
            ServerProperties.saveProperties();
        }
    }

}
