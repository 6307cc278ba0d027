/*
 * Serves user administration and login to clients as event handlers. Each client-called method
 * reads named values from the incoming EVEvent, passes them to LogicUser or the user repository,
 * and copies the results into a response event under the same keys. Login also weighs local and
 * LDAP credentials, binds the session to the user and its address, and registers an API session
 * when one is supplied. A server-wide user cache is filled on init with password fields blanked,
 * and can be rebuilt by clearing it, refilling it and signalling a refresh, in that order.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.data.user.UserGroupItem;
import com.peldatec.common.data.user.UserToLGItem;
import com.peldatec.eve.Eve;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.setup.LogicUser;
import com.peldatec.eve.security.ApiSession;
import com.peldatec.util.KeyConst;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.Util;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.UserSearch;
import com.dortevia.fbdata.setup.UserSearchImpl;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.PropertyConst;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class UserModule extends BaseModule implements UserModuleConst {

    /**
     * Injected by Spring after construction, so it cannot be used in the constructor; every
     * handler that calls it relies on injection having finished before the first client call.
     */
    @Autowired
    private LogicUser logicUser;

    /**
     * Event keys shared by requests, by the maps LogicUser returns and by responses, so changing
     * one string changes the contract on all three sides at once.
     */
    public static final String KEY_AVAILABLE_GROUPS = "Available Groups";
    public static final String	KEY_AVAILABLE_LGS =  "Available LGs";
    public static final String	KEY_FIRST_NAME =  "firstName";
    public static final String	KEY_GROUPS_REMOVED =  "Groups Removed";
    public static final String	KEY_INITALS =  "initials";
    public static final String	KEY_LAST_NAME =  "Last Name";
    public static final String	KEY_MEMBER_GROUPS =  "Member Groups";
    public static final String	KEY_MEMBER_LGS =  "Member LGs";
    public static final String	KEY_PASSWORD =  "Data";
    public static final String	KEY_USER =  "User";
    public static final String	KEY_USERS =  "users";
    public static final String	KEY_USER_ID =  "User ID";
    public static final String	KEY_USER_IDS =  "userIDs";
    public static final String	KEY_USER_NAME =  "User Name";
    public static final String	KEY_SHOW_ACTIVE =  "Show Active";
    public static final String	KEY_SHOW_INACTIVE =  "Show Inactive";
    public static final String	KEY_SHOW_ALL =  "Show All";
    public static final String KEY_SECURITY_KEY = "SecurityKey";
    public static final String KEY_HAS_ACCESS = "HasSecurityAccess";



    /**
     * Only registers the module identity with the base class; injected members are not available
     * yet.
     */
    public UserModule() {
        super();

        setModuleDetails( Module.USER );
    }



    /**
     * Runs after base initialisation so the base module's repository is ready; setupCache does
     * nothing if the user cache already holds entries.
     */
    @Override
    public void onInit() {
        super.onInit();
        setupCache();

    }
    /**
     * Answers from the list held for CacheListType.USER rather than the database, zipped under
     * FBD_WholeList and sent as a command message rather than a plain response.
     */
    @ClientCalled(methodName = MethodConst.USER_LIST_USER)
    public EVEvent getListUser(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
        response.addZip("FBD_WholeList", CacheListType.USER.getList());
        return response;
    }

    /**
     * Forwards the client's event unchanged to every listener through the broadcaster, then
     * acknowledges the sender with an empty response.
     */
    @ClientCalled(methodName = MethodConst.USER_BROADCAST_MESSAGE)
    public EVEvent broadcastMessage(EVEvent event) {
        getBroadcaster().broadcastEvent(event);
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.USER_GET_USER_LIST)
    public EVEvent getUserList(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

        Integer userId = event.getIntValue(KEY_USER_ID);
        String userName = event.getString(KEY_USER_NAME);
        String firstName = event.getString(KEY_FIRST_NAME);
        String lastName = event.getString(KEY_LAST_NAME);
        String initials = event.getString(KEY_INITALS);

        // Null means no filter on active state. Show Active wins when both flags are true; Show
        // Active false with Show Inactive true gives false; both false, or only Show All, leaves
        // null.
        Boolean activeFlag = null;
        if (event.contains(KEY_SHOW_ACTIVE) && event.getBoolean(KEY_SHOW_ACTIVE)) {
            activeFlag = true;
        } else if (event.contains(KEY_SHOW_INACTIVE) && event.getBoolean(KEY_SHOW_INACTIVE)) {
            activeFlag = false;
        }

        List<CustomField> customFieldList = event.getList(KeyConst.CUSTOM_FIELDS,
                CustomField.class);

        // Paging window passed straight to the search, where startRecord is the offset of the
        // first row wanted.
        int startRecord = event.getInt(KeyConst.START_INDEX);
        int recordCount = event.getInt(KeyConst.RECORD_COUNT);

        SearchResultsTransformer<SysUserFpo> userListData = logicUser.getUserList(userId, userName, firstName, lastName, initials, activeFlag, customFieldList, startRecord, recordCount);

        List<UserSearch> userList = new ArrayList<>();

        // Copies only the ID and name fields into UserSearch items, so no password or other
        // SysUserFpo data leaves this method.
        for(SysUserFpo sysUser : userListData.getResultList()) {
            UserSearch user = new UserSearchImpl();
            user.setId(sysUser.getId());
            user.setUserName(sysUser.getUserName());
            user.setFirstName(sysUser.getFirstName());
            user.setLastName(sysUser.getLastName());
            user.setInitials(sysUser.getInitials());
            userList.add(user);
        }

        // A short first page is itself the full result, so its size is the total; otherwise the
        // query's overall count is used. E.g. start 0, count 50, 12 rows gives 12, while start 0
        // with 50 rows, or start 100 with any rows, gives getCount().
        int resultCount = userList.size();
        if (resultCount == recordCount || startRecord > 0 ) {
            resultCount = userListData.getCount();
        }

        response.addList(KeyConst.SEARCH_RESULTS, userList);
        response.add(KeyConst.RESULT_COUNT, resultCount);

        return response;
    }

    @ClientCalled(methodName = MethodConst.USER_GET_GROUP_LIST)
    public EVEvent getUserGroupList(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

        // Groups are always returned; location groups are added only when the request contains the
        // Available LGs key, whatever its value, with -1 passed to the lookup.
        List<UserGroupItem> allGroups = logicUser.getAllUserGroups();
        response.addList(KEY_AVAILABLE_GROUPS, allGroups);

        if (event.contains(KEY_AVAILABLE_LGS)) {
            List<UserToLGItem> allLGs = logicUser.getAllLocationGroups(-1);
            response.addList(KEY_AVAILABLE_LGS, allLGs);
        }

        return response;
    }

    @ClientCalled(methodName = MethodConst.USER_GET_USER_DETAILS)
    public EVEvent getUserDetails(EVEvent event) {
        // An empty or missing details map yields exception event code 1 instead of a response.
        // Otherwise each value is cast from the map by this class's keys, and a missing key gives
        // null.
        int userId = event.getInt(KEY_USER_ID);
        Map userDetails = logicUser.getUserDetails(userId);

        if (Util.isEmpty(userDetails)) {
            return EVEventUtil.exceptionEvent(event, 1);
        }

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

        response.addObject(KEY_USER, (Serializable) userDetails.get(KEY_USER));
        response.addList(KEY_AVAILABLE_GROUPS, (List) userDetails.get(KEY_AVAILABLE_GROUPS));
        response.addList(KEY_MEMBER_GROUPS, (List) userDetails.get(KEY_MEMBER_GROUPS));
        response.addList(KEY_AVAILABLE_LGS, (List) userDetails.get(KEY_AVAILABLE_LGS));
        response.addList(KEY_MEMBER_LGS, (List) userDetails.get(KEY_MEMBER_LGS));
        response.addList(KeyConst.MEMO_LIST, (List) userDetails.get(KeyConst.MEMO_LIST));

        return response;
    }

    @ClientCalled(methodName = MethodConst.USER_UPDATE_USER)
    public EVEvent updateUser(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

        List<UserGroupItem> availableList = event.getList(KEY_AVAILABLE_GROUPS, UserGroupItem.class);
        List<UserGroupItem> memberList = event.getList(KEY_MEMBER_GROUPS, UserGroupItem.class);
        List<UserToLGItem> availLGList = event.getList(KEY_AVAILABLE_LGS, UserToLGItem.class);
        List<UserToLGItem> memberLgList = event.getList(KEY_MEMBER_LGS, UserToLGItem.class);
        // Memos and the user arrive as serialized objects and are cast directly; a value of any
        // other type throws ClassCastException.
        MemoFpo[] memos = (MemoFpo[]) event.getObject(KeyConst.MEMOS);
        MemoFpo[] deletedMemos = (MemoFpo[]) event.getObject(KeyConst.MEMOS_DELETE);
        SysUserFpo sysUserFpo = (SysUserFpo) event.getObject(KEY_USER);
        // Sends the edited user, both sides of the group and location-group assignments and the
        // added and deleted memos in one call, then echoes the refreshed state LogicUser returns.
        Map resultMap = logicUser.updateUser(availableList, memberList, availLGList, memberLgList, memos, deletedMemos, sysUserFpo);

        response.addObject(KEY_USER, (Serializable) resultMap.get(KEY_USER));
        response.addList(KEY_AVAILABLE_GROUPS, (List) resultMap.get(KEY_AVAILABLE_GROUPS));
        response.addList(KEY_MEMBER_GROUPS, (List) resultMap.get(KEY_MEMBER_GROUPS));
        // Unboxed directly, so the result map must hold an Integer under Groups Removed or a
        // NullPointerException is thrown.
        response.add(KEY_GROUPS_REMOVED, ((Integer) resultMap.get(KEY_GROUPS_REMOVED)).intValue());
        response.addList(KEY_AVAILABLE_LGS, (List) resultMap.get(KEY_AVAILABLE_LGS));
        response.addList(KEY_MEMBER_LGS, (List) resultMap.get(KEY_MEMBER_LGS));
        response.addList(KeyConst.MEMO_LIST, (List) resultMap.get(KeyConst.MEMO_LIST));

        return response;
    }

    @ClientCalled(methodName = MethodConst.USER_GET_USER_OBJECTS)
    public EVEvent getUserObjects(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

        // IDs arrive as an int array; the matching user objects go back under the users key.
        int[] userIds = event.getObject(KEY_USER_IDS, int[].class);

        response.addList(KEY_USERS, logicUser.getUserObjects(userIds));
        return response;
    }


    @ClientCalled(methodName = MethodConst.USER_DELETE_USER)
    public EVEvent deleteUser(EVEvent event) {
        // Deletes by ID and always answers with an empty response; a failure reaches the client
        // only as an exception from LogicUser.
        logicUser.deleteUser(event.getInt(KEY_USER_ID));
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.USER_SET_MISSING_DATA)
    public EVEvent setMissingData(EVEvent event) {
        String phone = event.getString(KeyConst.PHONE);
        String email = event.getString(KeyConst.EMAIL);
        // Reads the user under the generic ID key, not User ID as the other handlers do.
        int userId = event.getInt(KeyConst.ID);

        logicUser.setMissingUserData(phone, email, userId);

        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.USER_SET_PASSWORD)
    public EVEvent setPassword(EVEvent event) {
        // Targets the user by name rather than ID; the new value is read from the key held in
        // KEY_PASSWORD.
        String name = event.getString(KEY_USER_NAME);
        String password = event.getString(KEY_PASSWORD);

        logicUser.setPassword(name, password);
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.USER_VERIFY_USER)
    public EVEvent verifyUserOverride(EVEvent event) {

        // Looks the user up in the repository directly, not through the cache, then hands the
        // user, the passwordEncrypted value and the security key to checkUserOverride and returns
        // its answer as HasSecurityAccess.
        String username = event.getString("username");
        String password = event.getString("passwordEncrypted");
        SysUserFpo sysUserFpo = getSysUserRepository().findByUsername(username);
        String key = event.getString(KEY_SECURITY_KEY);

        EVEvent response = EVEventUtil.createResponse(event);
        response.add(KEY_HAS_ACCESS, logicUser.checkUserOverride(sysUserFpo,password,key));

        return response;
    }

    @ClientCalled(methodName = MethodConst.USER_GET_USER_ACCESS)
    public EVEvent getUserAccess(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event);
        // Access is computed for the user bound to this session, never for an ID taken from the
        // request.
        response.addList(KeyConst.MODULE_ACCESS, new ArrayList<>(logicUser.getModuleAccess(this.getUserID())));
        return response;
    }

    @ClientCalled(methodName = MethodConst.USER_AUTHENTICATE_USER)
    public EVEvent authenticateUser(EVEvent event) {

        // Refuses logins while the server is shutting down, before any credential is checked or
        // logged.
        if (getEve().isShuttingDown()) {
            EVEvent response = EVEventUtil.createResponse(event);
            response.add("loginResults", false);
            response.add(KeyConst.MESSAGE, "Server is currently shutting down. Please try again later.");
            return response;
        }

        String username = event.getString("username");
        String basePassword = event.getString("password");
        // The socket and REST logins send the password in its stored (encoded) form as "password".
        String encryptedPassword = event.contains("passwordEncrypted") ? event.getString("passwordEncrypted") : basePassword;
        boolean ldapAuthenticated = false;
        // LDAP sees the plain password and is asked only when enabled; the local comparison uses
        // the encoded form.
        boolean ldapActive = SystemPropertyConst.COMPANY_LDAP_ACTIVE.getBoolean().booleanValue();

        if (ldapActive) {
            ldapAuthenticated = logicUser.authenticateLdap(username, basePassword);
        }

        SysUserFpo user = logicUser.getUser(username);
        Boolean passwordDisabled = SystemPropertyConst.COMPANY_LDAP_DISABLE_FB_PASSWORD.getBoolean();
        // Accepted when the user exists and any one holds: the stored password matches with LDAP
        // off; LDAP is on and accepted; the name is admin in any case and the stored password
        // matches; or LDAP is on, local passwords are not disabled and the stored password
        // matches. E.g. LDAP on and rejecting, local passwords disabled, a non-admin with a
        // matching stored password is refused.
        if (user != null && (user.getUserPwd().equals(encryptedPassword) && !ldapActive || // local password, LDAP inactive
                (ldapActive && ldapAuthenticated) || // LDAP authentication
                (username.equalsIgnoreCase("admin") && user.getUserPwd().equals(encryptedPassword)) || (ldapActive && !passwordDisabled && user.getUserPwd().equals(encryptedPassword)))) {

            // Inactive accounts are caught only after the credentials match, so a wrong password
            // on an inactive account gets the generic failure message.
            if (!user.isActiveFlag()) {
                EVEvent response = EVEventUtil.createResponse(event);
                response.add("loginResults", false);
                response.add(KeyConst.MESSAGE, "The user is inactive and cannot login. Contact your Fishbowl administrator to correct this.");
                return response;
            }

            logicUser.logUserEvent(user.getId(), Boolean.TRUE);

            // Falls back to UnknownUM when the database name property is not set.
            String dbName = ServerProperties.getProperty(PropertyConst.DB_NAME, "UnknownUM");

            // Binds this connection's session to the authenticated user and records the source
            // address of the login event.
            getSession().setUserID(user.getId());
            getSession().setClientIpAddress(event.getSource().getPrimaryAddress());

            // The API session is registered server-wide only when the request carries one; the
            // same object is echoed back below.
            if (event.contains(KeyConst.API_SESSION)) {
                Eve.addApiSession(event.getObject(KeyConst.API_SESSION, ApiSession.class));
            }

            EVEvent response = EVEventUtil.createResponse(event);
            response.add("loginResults", true);
            response.add("userid", user.getId());
            response.add(KeyConst.DB_NAME, dbName);
            // Joined with one space by string concatenation, so a null name part appears as the
            // text null.
            response.add(KeyConst.FULL_NAME, user.getFirstName() + " " + user.getLastName());
            response.addList(KeyConst.MODULE_ACCESS, new ArrayList<>(logicUser.getModuleAccess(user.getId())));
            response.addMap(KeyConst.BI_REPORT_ACCESS, logicUser.getBiReportAccess(user.getId()));
            response.add(KeyConst.SUBSCRIPTION_ACTIVE, SystemPropertyConst.SUBSCRIPTION_ACTIVE.getBoolean());
            response.addObject(KeyConst.API_SESSION, (Serializable) event.getObject(KeyConst.API_SESSION, ApiSession.class));
            return response;
        }

        // An unknown user and a wrong password share one message, so the client cannot tell the
        // two cases apart.
        EVEvent response = EVEventUtil.createResponse(event);
        response.add("loginResults", false);
        response.add(KeyConst.MESSAGE, "Unknown username or password.  NOTE: Usernames and Passwords are case-sensitive.");
        return response;

    }

    /**
     * Synchronized on this instance so init and a big refresh cannot fill the cache at the same
     * time. It fills only an empty cache, keyed by user ID, so a second call keeps the first
     * contents.
     */
    private synchronized void setupCache() {
        Map<Integer, SysUserFpo> serverCache = ServerCache.getServerCache(CacheListType.USER);

        if (!Util.isEmpty(serverCache)) {
            return;
        }

        // Loads every user, inactive ones included, since the loop applies no filter.
        for (SysUserFpo userFPO : getSysUserRepository().findAll()) {
            // A refresh may run inside a writing transaction: the blanked password must not be stored.
            getSysUserRepository().detach(userFPO);
            userFPO.setUserPwd(null);
        	serverCache.put(userFPO.getId(), userFPO);
        }
    }

    /**
     * Order matters: clearing first lets setupCache's empty check pass, and refreshCache runs only
     * once the new entries are in place.
     */
    public void listUserBigRefresh() {
        ServerCache.clearServerCache(CacheListType.USER);
        setupCache();
        ServerCache.refreshCache(CacheListType.USER);
    }
}
