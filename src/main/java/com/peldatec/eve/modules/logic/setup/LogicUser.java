/*
 * Manages system user accounts. It covers searching, loading a user together with its group and
 * location-group memberships, saving edits, deleting, passwords, login events, module access and
 * LDAP sign-in. Read methods return maps keyed by display strings such as "Member Groups", and
 * updateUser rebuilds those same entries after saving so the caller sees the stored state. For
 * each membership kind the client sends two lists: items the user should belong to and items left
 * available. The private helpers add or delete relation rows from those lists. Saved and deleted
 * users are mirrored into ServerCache's USER list, which the static getSysUser reads.
 */
package com.peldatec.eve.modules.logic.setup;

import com.peldatec.client.common.Keys;
import com.peldatec.common.CacheListType;
import com.peldatec.common.Module;
import com.peldatec.common.data.user.UserGroupItem;
import com.peldatec.common.data.user.UserToLGItem;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.extra.LogicReport;
import com.peldatec.eve.modules.logic.inventory.LogicMonitor;
import com.peldatec.security.Password;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.reports.ReportTreeFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.UserGroupFpo;
import com.dortevia.fbdata.setup.UserGroupRelationFpo;
import com.dortevia.fbdata.setup.UserLogFpo;
import com.dortevia.fbdata.setup.UserToLgFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.user.LocationGroupForUserTransformer;
import com.dortevia.fbdata.transformers.user.UserGroupTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.User;
import com.dortevia.k.DeLic;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.bi.AccessLevelConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicUser extends ImplController
{
    /**
     * Collaborators for memos, report trees, watch dependencies and client user objects. They are
     * injected by Spring, so the class only works as a managed bean.
     */
    @Autowired
    private LogicReport logicReport;
    @Autowired
    private LogicMemo logicMemo;
    @Autowired
    private LogicMonitor logicMonitor;
    @Autowired
    private ObjectManager objectManager;

    /**
     * Search for all the users that match the provided search criteria
     *
     * @param userId
     * @param userName
     * @param firstName
     * @param lastName
     * @param initials
     * @param activeFlag
     * @param customFieldList
     * @param startRecord
     * @param recordCount
     * @return
     */
    @FbReadOnlyTransactional
    public SearchResultsTransformer<SysUserFpo> getUserList(Integer userId, String userName, String firstName, String lastName, String initials, Boolean activeFlag, List<CustomField> customFieldList,
                                                            int startRecord, int recordCount)
    {
        // All filters and the paging window, startRecord and recordCount, go to the repository
        // unchanged. Any null handling for the boxed filters happens there.
        return getSysUserRepository().findUserList(userId, userName, firstName, lastName, initials, activeFlag, customFieldList, startRecord, recordCount);
    }

    @FbReadOnlyTransactional
    public List<UserGroupItem> getAllUserGroups()
    {
        List<UserGroupItem> list = new ArrayList<>();
        // Every group is returned with no filtering. getUserDetails and updateUser subtract the
        // user's own groups from this list to get the available ones.
        for (UserGroupFpo userGroup : getUserGroupRepository().findAll())
        {
            list.add(new UserGroupItem(userGroup.getId(), userGroup.getName()));
        }
        return list;
    }

    @FbReadOnlyTransactional
    public List<UserToLGItem> getAllLocationGroups(int userId)
    {
        List<UserToLGItem> list = new ArrayList<>();
        for (LocationGroupFpo locationGroupFpo : getLocationGroupRepository().findAll())
        {
            // Inactive location groups are never offered, so they never appear in the "Available
            // LGs" list.
            if (locationGroupFpo.isActiveFlag())
            {
                list.add(new UserToLGItem(userId, locationGroupFpo.getId(), locationGroupFpo.getName()));
            }
        }
        return list;
    }

    @FbReadOnlyTransactional
    public Map<Object, Object> getUserDetails(int userId)
    {
        // If no user has this id, the map comes back empty, so callers must check for the "User"
        // key rather than assume every entry is present.
        Map<Object, Object> resultMap = new HashMap<>();

        SysUserFpo sysUserFpo = getSysUserRepository().findById(userId);

        if (sysUserFpo != null)
        {
            List<UserGroupItem> availableGroups = getAllUserGroups();
            List<UserGroupItem> userGroups = getGroupsForUser(userId);

            // The available groups are all groups minus the member groups. removeAll matches them
            // through UserGroupItem.equals, so the result depends on how that method compares
            // items.
            availableGroups.removeAll(userGroups);

            List<UserToLGItem> availableLGs = getAllLocationGroups(userId);
            List<UserToLGItem> userToLGItemList = new ArrayList<>();
            // Member location groups carry the link row id, the default flag and the read-only
            // flag. updateLocationGroupMembership later uses that link id to find or delete the
            // row.
            for (LocationGroupForUserTransformer list : getUserToLgRepository().getLocationGroupsForUser(userId))
            {
                userToLGItemList.add(new UserToLGItem(list.getUserToLgId(), userId, list.getLocationGroupId(), list.getLocationGroupName(), list.isDefaultFlag(), list.isReadOnly()));
            }

            // As with groups, the available location groups are the active groups minus the ones
            // already linked, matched through UserToLGItem.equals.
            availableLGs.removeAll(userToLGItemList);

            // Add all the results to the map.
            resultMap.put("User", sysUserFpo);
            resultMap.put("Available Groups", availableGroups);
            resultMap.put("Member Groups", userGroups);
            resultMap.put("Available LGs", availableLGs);
            resultMap.put("Member LGs", userToLGItemList);
            // Memos for the user are loaded under the SYS_USER record type, the same type
            // updateMemos and deleteMemos use.
            resultMap.put(KeyConst.MEMO_LIST, logicMemo.getMemoList(RecordTypeConst.SYS_USER, userId));
        }

        return resultMap;
    }

    /**
     * Update and existing user or add a new user. This calls several helper methods to split up the logic to make the code much more readable.
     *
     * @param availableUserGroupList
     * @param memberUserGroupList
     * @param availableLocationGroupList
     * @param memberLocationGroupList
     * @param sysUserFpo
     * @return
     */
    @FbTransactional
    public Map<Object, Object> updateUser(List<UserGroupItem> availableUserGroupList, List<UserGroupItem> memberUserGroupList, List<UserToLGItem> availableLocationGroupList, List<UserToLGItem> memberLocationGroupList, MemoFpo[] memos, MemoFpo[] deletedMemos, SysUserFpo sysUserFpo)
    {
        String oldSoSalesman = null;
        // An id of zero or below marks a user that has not been stored yet. For example, id 0
        // makes newUser true, and a report tree is created after the save.
        boolean newUser = sysUserFpo.getId() <= 0;

        String userName = sysUserFpo.getUserName();
        SysUserFpo existingUser = getSysUserRepository().findByUsername(userName);

        // A name that already belongs to a different id is rejected before anything is written.
        // For example, saving id 7 as "clerk" when "clerk" is held by id 3 throws DB_DUPLICATE,
        // while saving id 7 under its own current name passes.
        if (existingUser != null && sysUserFpo.getId() != existingUser.getId())
            throw new ExceptionMainFree(CodeObjectConst.USER, CodeErrorConst.DB_DUPLICATE, new Object[]{userName});

        // If user already exists then do extra work
        if (!newUser)
        {
            // The stored row is read before the save below overwrites it. If the name changed, the
            // old name is kept so sales orders can be renamed afterwards.
            SysUserFpo curUserFPO = getSysUserRepository().findById(sysUserFpo.getId());
            if (!curUserFPO.getUserName().equals(userName))
                oldSoSalesman = curUserFPO.getUserName();
        }

        // The returned entity is used from here on, because a new user only gets its id from the
        // save, and the memo and membership calls below need that id.
        sysUserFpo = getSysUserRepository().save(sysUserFpo);
        int userId = sysUserFpo.getId();

        logicMemo.updateMemos(memos, deletedMemos, RecordTypeConst.SYS_USER, userId);

        // The group count reports how many submitted groups no longer exist. It is returned to the
        // client as "Groups Removed".
        int removedCount = updateUserGroupMembership(userId, availableUserGroupList, memberUserGroupList);
        updateLocationGroupMembership(userId, availableLocationGroupList, memberLocationGroupList);


        // Update the availability and member lists, in case of changes
        availableUserGroupList = getAllUserGroups();
        // The lists are rebuilt from the repository instead of reusing the client's lists, so the
        // reply shows what was actually stored.
        memberUserGroupList = getGroupsForUser(userId);
        availableUserGroupList.removeAll(memberUserGroupList);

        availableLocationGroupList = getAllLocationGroups(userId);
        List<LocationGroupForUserTransformer> memberLgObjectList = getUserToLgRepository().getLocationGroupsForUser(userId);
        memberLocationGroupList = new ArrayList<>();
        for (LocationGroupForUserTransformer list : memberLgObjectList)
        {
            memberLocationGroupList.add(new UserToLGItem(list.getUserToLgId(), userId, list.getLocationGroupId(), list.getLocationGroupName(), list.isDefaultFlag(), list.isReadOnly()));
        }

        availableLocationGroupList.removeAll(memberLocationGroupList);

        // Sales orders are updated by salesman name, so after a rename every order that held the
        // old name is rewritten to the new one.
        if (oldSoSalesman != null)
            getSoRepository().updateSalesmanName(oldSoSalesman, userName);

        // Only a first save creates the user's favorites report tree. Later edits never add a
        // second tree.
        if (newUser)
            this.createReportTreeForUser(sysUserFpo);

        // The cache is refreshed after all writes so readers of the USER list see the saved
        // record.
        ServerCache.addCacheObject(CacheListType.USER, sysUserFpo);

        Map<Object, Object> resultMap = new HashMap<>();

        // Add all the results to the map.
        resultMap.put("User", sysUserFpo);
        resultMap.put("Available Groups", availableUserGroupList);
        resultMap.put("Member Groups", memberUserGroupList);
        resultMap.put("Groups Removed", removedCount);
        resultMap.put("Available LGs", availableLocationGroupList);
        resultMap.put("Member LGs", memberLocationGroupList);
        resultMap.put(KeyConst.MEMO_LIST, logicMemo.getMemoList(RecordTypeConst.SYS_USER, sysUserFpo.getId()));

        return resultMap;
    }

    /**
     * Updates the user properties like default phone and email
     *
     * @param phone
     * @param email
     * @param userId
     */
    @FbTransactional
    public void setMissingUserData(String phone, String email, int userId)
    {
        // A missing user is ignored silently. Nothing is saved and the cache is left untouched.
        SysUserFpo userFpo = getSysUserRepository().findById(userId);

        if (userFpo == null)
            return;

        // Only non-empty values overwrite the stored ones, so passing an empty phone keeps the
        // existing phone.
        if (!Util.isEmpty(phone))
            userFpo.setPhone(phone);

        if (!Util.isEmpty(email))
            userFpo.setEmail(email);

        userFpo = getSysUserRepository().save(userFpo);
        // The cached copy is replaced with the saved entity so cache reads match the stored
        // record.
        ServerCache.addCacheObject(CacheListType.USER, userFpo);

    }

    @FbTransactional
    public void deleteUser(int userId)
    {
        // The guard checks run before any delete. The first reference found throws with its own
        // message, and no rows are removed at that point.
        if (getCustomerRepository().existsByDefaultSalesman(userId))
            throw new ExceptionMainFree("Unable to delete user. User is a Sales Rep for a Customer.");

        if (getSoRepository().existsBySalesman(userId))
            throw new ExceptionMainFree("Unable to delete user. User is assigned as salesperson to a sales order.");

        if (getSoRepository().existsByCreatedBy(userId))
            throw new ExceptionMainFree("Unable to delete user. User created a sales order.");

        if (getPoRepository().existsByBuyer(userId))
            throw new ExceptionMainFree("Unable to delete user. User is assigned as buyer to a purchase order.");

        if (getOrderHistoryRepository().existsByUserId(userId))
            throw new ExceptionMainFree("Unable to delete user. User has order history.");

        if (getWorkOrderAssignedUsersRepository().existsByUserId(userId))
            throw new ExceptionMainFree("Unable to delete user. User is assigned to a work order.");

        if (getWorkOrderRepository().existsByUserId(userId))
            throw new ExceptionMainFree("Unable to delete user. User has modified a manufacture order.");

        if (getPickRepository().existsByUserId(userId))
            throw new ExceptionMainFree("Unable to delete user. User is assigned to a pick.");

        if (getUserLogRepository().existsByUserId(userId))
            throw new ExceptionMainFree("Unable to delete user. User is in the logs.");

        // Group relations and location-group links are removed by user id before the user is
        // looked up, so they are deleted even when no user row has that id.
        getUserGroupRelationRepository().deleteByUserId(userId);

        getUserToLgRepository().deleteByUserId(userId);

        SysUserFpo user = getSysUserRepository().findById(userId);
        if (user != null)
        {
            // delete the user's report tree
            logicReport.deleteReportTree(logicReport.getReportTreeByUserID(user.getId()), true);

            // remove watch dependencies and make sure no sales order still references the user name
            if (!logicMonitor.deleteWatchDependencies(userId) || getSoRepository().existsByUsername(user.getUserName()))
                throw new ExceptionMainFree("Unable to delete user.");

            // Memos, log rows and GUI properties that point at the user are cleared before the
            // user row itself is deleted.
            logicMemo.deleteMemos(RecordTypeConst.SYS_USER, user.getId());
            getUserLogRepository().deleteUserLog(user.getId());
            getGuiPropertyRepository().deleteByUserId(user.getId());

            getSysUserRepository().delete(user);

            // The cache entry is removed by id only when a user row was actually found and
            // deleted.
            ServerCache.removeCacheObject(CacheListType.USER, userId);
        }
    }


    /**
     * Sets the user's password, given as plain text, in its stored form; the user record stamps
     * the time of a change. The caller saves the user.
     */
    public static void updatePassword(SysUserFpo sysUserFpo, String password)
    {
        sysUserFpo.setUserPwd(Password.hash(password));
    }

    @FbTransactional
    public void setPassword(String name, String password)
    {
        // Blank passwords are refused before any lookup. An unknown user name then does nothing
        // and raises no error.
        if (Util.isEmpty(password))
        {
            throw new ExceptionMainFree("Password cannot be set to blank.");
        }

        SysUserFpo sysUserFpo = getSysUserRepository().findByUsername(name);
        if (sysUserFpo != null)
        {
            sysUserFpo.setUserPwd(password);
            getSysUserRepository().save(sysUserFpo);
        }
    }

    @FbReadOnlyTransactional
    public boolean checkUserOverride(SysUserFpo sysUserFpo, String password, String key)
    {
        // The result is false for a null user, an inactive user or a password that does not match
        // the stored value. No access lookup happens in those cases.
        if (sysUserFpo != null && sysUserFpo.isActiveFlag() && sysUserFpo.getUserPwd().equals(password))
        {
            // When the password matches, the key must be among the user's licensed module rights.
            // The alternative is a user named "admin" in any letter case, which passes regardless
            // of rights.
            return getModuleAccess(sysUserFpo.getId()).contains(key) || sysUserFpo.getUserName().equalsIgnoreCase("admin");
        }
        return false;
    }

    @FbReadOnlyTransactional
    public SysUserFpo getUser(String username)
    {
        // The lookup is straight to the repository, unlike getSysUser, which reads the cache by
        // display name.
        return getSysUserRepository().findByUsername(username);
    }

    /**
     * Return the list of Groups that the specified userId is a member of.
     *
     * @param userId
     * @return
     */
    private List<UserGroupItem> getGroupsForUser(int userId)
    {

        List<UserGroupItem> list = new ArrayList<>();
        // Each item is built from the relation row's id plus the group's id and name. The relation
        // id is what updateUserGroupMembership later deletes by.
        for (UserGroupTransformer userGroup : getUserGroupRelationRepository().findUserGroupsByUser(userId))
        {
            list.add(new UserGroupItem(userGroup.getId(), userGroup.getGroupId(), userGroup.getUserGroupName()));
        }
        return list;
    }

    /**
     * This method updates the user membership list for any changes that were done on the client-side. The additional userId
     * parameter is needed to give us the ability to directly access the MEMBER table and make a change.
     *
     * @param userId
     * @param availableUserGroupList
     * @param memberUserGroupList
     */
    private Integer updateUserGroupMembership(Integer userId, List<UserGroupItem> availableUserGroupList, List<UserGroupItem> memberUserGroupList)
    {

        // The count covers submitted groups that no longer exist, in both the member list and the
        // available list. Those items are skipped.
        int removedCount = 0;
        for (UserGroupItem groupItem : memberUserGroupList)
        {
            UserGroupFpo groupFpo = getUserGroupRepository().findById(groupItem.getId());
            if (groupFpo == null)
            {
                removedCount++;
                continue;
            }

            // A group relation id of 0 marks a group the user joined on the client. The existence
            // check stops a second row being written if the relation is already stored. For
            // example, group 5 sent with relation id 0 and no stored row gets a new relation.
            if (groupItem.getGroupRelId() == 0 && !getUserGroupRelationRepository().doesRelationshipExist(userId, groupItem.getId()))
            {
                UserGroupRelationFpo userGroupRelationFpo = new UserGroupRelationFpo();
                userGroupRelationFpo.setGroupId(groupItem.getId());
                userGroupRelationFpo.setUserId(userId);
                getUserGroupRelationRepository().save(userGroupRelationFpo);
            }
        }

        for (UserGroupItem groupItem : availableUserGroupList)
        {
            UserGroupFpo groupFpo = getUserGroupRepository().findById(groupItem.getId());
            if (groupFpo == null)
            {
                removedCount++;
                continue;
            }

            // Only items that still carry a relation id are deleted. A group that was never joined
            // has relation id 0 and is left alone.
            if (groupItem.getGroupRelId() > 0)
            {
                getUserGroupRelationRepository().delete(groupItem.getGroupRelId());
            }
        }
        return removedCount;
    }

    /**
     * Authenticates a user against an active directory LDAP server
     *
     * @param username
     * @param password
     * @return boolean if the user is authenticated
     */
    public boolean authenticateLdap(String username, String password)
    {
        // Empty user names or passwords fail at once, without contacting any server.
        if (!Util.isEmpty(username) && !Util.isEmpty(password))
        {
            String ldapAdServer = SystemPropertyConst.COMPANY_LDAP_SERVER.getString();
            String ldapAdPort = SystemPropertyConst.COMPANY_LDAP_PORT.getString();
            String ldapSearch = SystemPropertyConst.COMPANY_LDAP_SEARCH.getString();
            String ldapUsername = SystemPropertyConst.COMPANY_LDAP_USERNAME.getString();
            String ldapPassword = SystemPropertyConst.COMPANY_LDAP_PASSWORD.getString();
            String ldapDomain = SystemPropertyConst.COMPANY_LDAP_DOMAIN.getString();
            boolean ldapSsl = SystemPropertyConst.COMPANY_LDAP_SSL.getBoolean();

            // The server, search base, service user and password must all be configured. The port
            // is not checked and the domain is optional.
            if (ldapAdServer != null && ldapSearch != null && !Util.isEmpty(ldapUsername) && ldapPassword != null)
            {
                Hashtable<String, Object> env = new Hashtable<String, Object>();
                String urlHeader = "ldap://";
                // With SSL enabled, the URL scheme and the security protocol both switch.
                if (ldapSsl)
                {
                    urlHeader = "ldaps://";
                    env.put(Context.SECURITY_PROTOCOL, "ssl");
                }

                String ldapUrl = urlHeader + ldapAdServer + ":" + ldapAdPort;
                env.put(Context.PROVIDER_URL, ldapUrl);
                env.put(Context.SECURITY_AUTHENTICATION, "simple");
                env.put(Context.SECURITY_PRINCIPAL, ldapUsername);
                env.put(Context.SECURITY_CREDENTIALS, ldapPassword);
                env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                // This JNDI property asks for objectSID to be returned as bytes rather than as a
                // string.
                env.put("java.naming.ldap.attributes.binary", "objectSID");

                // look up the user with the configured service account
                try
                {
                    // The first bind uses the service account only to confirm that exactly one
                    // directory account has this name. It checks nothing about the user's
                    // password.
                    LdapContext ctx = new InitialLdapContext(env, null);
                    ctx.setRequestControls(null);
                    SearchResult ldapUser = findAccountByAccountName(ctx, ldapSearch, username);

                    // An unknown or ambiguous account name fails here, before the user's own
                    // credentials are tried.
                    if (ldapUser == null)
                        return false;
                    else
                        ctx.close();
                }
                catch (NamingException e)
                {
                    //log error here
                    FBLogger.info(e.getMessage(), e);
                    return false;
                }
                //verify credentials against the LDAP server
                try
                {
                    // The user name gets "@domain" appended. The domain is the configured one when
                    // it is set and the name has no "@", or the local host's domain when no domain
                    // is configured.
                    String domainName = "";
                    //check for domain or take it from Java
                    if (ldapDomain == null || !username.contains("@"))
                        if (ldapDomain == null)
                        {
                            try
                            {
                                String fqdn = InetAddress.getLocalHost().getCanonicalHostName();
                                // For a canonical host name "a.b.c", the domain becomes "b.c". A
                                // single-label name leaves the domain empty, so nothing is
                                // appended.
                                if (fqdn.split("\\.").length > 1)
                                    domainName = fqdn.substring(fqdn.indexOf(".") + 1);
                            }
                            catch (UnknownHostException ignore)
                            {
                                //we don't care if domain is not found here
                            }
                        }
                        else
                            domainName = ldapDomain;

                    //append domain name
                    if (!domainName.isEmpty())
                        username = username + "@" + domainName;
                    // The second bind uses the user's own name and password. A successful
                    // connection is the authentication itself, and a rejected bind surfaces as a
                    // NamingException.
                    Hashtable<String, Object> authEnv = new Hashtable<String, Object>();
                    authEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
                    authEnv.put(Context.SECURITY_PRINCIPAL, username);
                    authEnv.put(Context.SECURITY_CREDENTIALS, password);
                    authEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                    authEnv.put(Context.PROVIDER_URL, ldapUrl);
                    authEnv.put("java.naming.ldap.attributes.binary", "objectSID");

                    // The context is opened only to test the credentials and is closed straight
                    // away.
                    LdapContext authCtx = new InitialLdapContext(authEnv, null);
                    authCtx.setRequestControls(null);
                    authCtx.close();
                    return true;
                }
                catch (NamingException e)
                {
                    //log error here
                    FBLogger.info(e.getMessage(), e);
                    return false;
                }
            }
            else
            {
                // Missing configuration is logged as an error and treated as a failed sign-in.
                FBLogger.error("Your LDAP integration is not setup.");
                return false;
            }
        }
        return false;
    }

    /**
     * This method updates the user to LG membership list. The additional userId parameter is needed to give us the
     * ability to directly access the LG table and make a change.
     *
     * @param userId
     * @param availableList
     * @param memberList
     */
    private void updateLocationGroupMembership(Integer userId, List<UserToLGItem> availableList, List<UserToLGItem> memberList)
    {

        // A link row found by the item's link id is reused. Otherwise a new row is built for this
        // user and location group.
        for (UserToLGItem groupItem : memberList)
        {
            UserToLgFpo userToLgFpo = getUserToLgRepository().findById(groupItem.getUserToLGID());

            if (userToLgFpo == null)
            {
                userToLgFpo = new UserToLgFpo();
                userToLgFpo.setLocationGroupId(groupItem.getLgId());
                userToLgFpo.setUserId(userId);
            }

            // The default flag is always taken from the client item, so existing links are saved
            // again even when nothing else changed.
            userToLgFpo.setDefaultFlag(groupItem.isDefaultLG());
            getUserToLgRepository().save(userToLgFpo);
        }

        for (UserToLGItem userToLgItem : availableList)
        {
            // Every item in the available list is deleted by its link id, whether or not the user
            // was linked to it.
            getUserToLgRepository().delete(userToLgItem.getUserToLGID());
        }
    }

    @FbTransactional
    public void logUserEvent(Integer userId, Boolean isLogin)
    {
        UserLogFpo userLog = new UserLogFpo();
        // Defaults are applied first so the date, login flag and user id set below are not
        // overwritten.
        userLog.setDefaultValues();

        userLog.setEventDate(new Date());
        // True records a login and false records the other event kind. deleteUser refuses any user
        // with rows here.
        userLog.setLogin(isLogin);
        userLog.setUserId(userId);

        getUserLogRepository().save(userLog);
    }

    /**
     * Returns the client-side user objects for the given ids.
     *
     * @param userIds
     * @return
     */
    @FbReadOnlyTransactional
    public List<User> getUserObjects(int[] userIds)
    {
        // Conversion to client User objects is left to ObjectManager.
        return objectManager.getUsers(userIds);
    }

    @FbTransactional
    public void createReportTreeForUser(SysUserFpo userFpo)
    {
        // A first name "X" gives a tree named "X's Favorites".
        String name = userFpo.getFirstName() + "'s Favorites";

        // The last argument ties the tree to the user's id. That is the id deleteUser passes to
        // getReportTreeByUserID.
        ReportTreeFpo tree = new ReportTreeFpo(-1, name, null, true, userFpo.getId());

        logicReport.saveReportTree(tree);
    }

    @FbReadOnlyTransactional
    public Map<Integer, AccessLevelConst> getBiReportAccess(int userId)
    {
        // Access levels are keyed by integer ids, as returned by the repository.
        return getBiReportAccessRepository().findAllByUser(userId);
    }

    @FbReadOnlyTransactional
    public boolean hasAccess(int userId, String accessName)
    {
        // User id 1 always passes and skips both the stored rights and the license adjustment.
        if (userId == 1)
        {
            return true;
        }
        return getModuleAccess(userId).contains(accessName);
    }

    @FbReadOnlyTransactional
    public Set<String> getModuleAccess(int userId)
    {
        // The user's stored rights are the starting point. The licensed product then adds flags or
        // strips rights.
        Set<String> accessSet = getSysUserRepository().findModuleAccess(userId);

        Keys keys = LogicSysProperties.getKeys();
        DeLic deLic = keys.getDeLic();

        // Product codes are handled in pairs, and each pair applies the same rules. For example,
        // product 3 or 7 adds "IsManufacturing" and strips every right starting with the POS
        // module name. An unlisted code clears every right.
        switch (deLic.getProduct())
        {
            case 1:
            case 5:
            {
                accessSet.add("IsPos");

                removeManufactureRights(accessSet);
                break;
            }
            case 2:
            case 6:
            {
                accessSet.add("IsPos");
                accessSet.add("IsManufacturing");
                break;
            }
            case 3:
            case 7:
            {
                accessSet.add("IsManufacturing");

                removePosRights(accessSet);
                break;
            }
            case 4:
            case 8:
            {
                removeManufactureRights(accessSet);
                removePosRights(accessSet);
                break;
            }
            default:
            {
                // if we don't have a certain product licensed, we don't have access to anything
                accessSet.clear();
                break;
            }
        }

        return accessSet;
    }

    private void removeManufactureRights(Set<String> accessSet)
    {
        // Matches are collected first and removed afterwards, because removing from the set while
        // iterating over it would throw ConcurrentModificationException.
        List<String> manufacturingRights = new ArrayList<>();
        for (String accessRight : accessSet)
        {
            // Rights are matched by name prefix, so any right starting with one of these three
            // phrases is removed.
            if (accessRight.startsWith("Manufacture Order") || accessRight.startsWith("Work Order") || accessRight.startsWith("Bill of Materials"))
            {
                manufacturingRights.add(accessRight);
            }
        }
        accessSet.removeAll(manufacturingRights);
    }

    private void removePosRights(Set<String> accessSet)
    {
        List<String> rights = new ArrayList<>();
        for (String accessRight : accessSet)
        {
            // The POS prefix comes from Module.POS.getName(), so POS rights are matched by that
            // module's name.
            if (accessRight.startsWith(Module.POS.getName()))
            {
                rights.add(accessRight);
            }
        }
        accessSet.removeAll(rights);
    }

    /**
     * Find our user
     *
     * @param ctx
     * @param ldapSearchBase
     * @param accountName
     * @return
     * @throws NamingException
     */
    private SearchResult findAccountByAccountName(DirContext ctx, String ldapSearchBase, String accountName) throws NamingException
    {

        // the account name is passed as a filter argument so it gets escaped
        String searchFilter = "(&(objectClass=user)(sAMAccountName={0}))";

        SearchControls searchControls = new SearchControls();
        // Subtree scope searches the whole tree below the configured base, not just its direct
        // children.
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        // The account name fills the {0} placeholder as a filter argument rather than being
        // concatenated into the filter.
        NamingEnumeration<SearchResult> results = ctx.search(ldapSearchBase, searchFilter, new Object[]{accountName}, searchControls);

        SearchResult searchResult = null;
        // Zero matches return null. Two or more matches are logged and also return null, so only a
        // single unambiguous account is returned.
        if (results.hasMoreElements())
        {
            searchResult = results.nextElement();

            //make sure there is not another item available, there should be only 1 match
            if (results.hasMoreElements())
            {
                FBLogger.info("Matched multiple users for the accountName: " + accountName);
                return null;
            }
        }

        return searchResult;
    }

    public static SysUserFpo getSysUser(String name)
    {
        // Empty names return null without touching the cache.
        if (Util.isEmpty(name))
        {
            return null;
        }
        // The match is made against the display name, ignoring case, within the cached USER list.
        // No repository query is made.
        return CacheListType.USER.getByPropertyIgnoreCase(name, SysUserFpo::getDisplayName);
    }
}
