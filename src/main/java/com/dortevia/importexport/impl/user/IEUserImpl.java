/*
 * Imports and exports system users as CSV rows, along with their user group and location group
 * memberships. On import, doImport builds name-keyed lookup maps of user groups and active
 * location groups and puts them in props. It then hands over to the base import with the injected
 * self reference. importRow uses those maps to upsert one user and reconcile that user's group
 * links, deleting links the row no longer lists. On export, doExport builds id-keyed maps and
 * writes one row per user. The default location group reaches each row through the defLocGrpStr
 * field, so createLocationGroupStr must run before that column is set.
 */
package com.dortevia.importexport.impl.user;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.setup.LogicUser;
import com.peldatec.security.Password;
import com.peldatec.ui.EmailUtil;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.UserGroupFpo;
import com.dortevia.fbdata.setup.UserGroupRelationFpo;
import com.dortevia.fbdata.setup.UserToLgFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.mail.MessagingException;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportUsers")
@FishbowlExport(name = "ExportUsers")
public class IEUserImpl extends IEBaseImpl {

    /**
     * These column names are both the CSV header text and the keys for row.get and row.set, so
     * renaming one changes the file format for import and export alike.
     */
    public static final String COL_USERNAME = "UserName";
    public static final String COL_FIRST_NAME = "FirstName";
    public static final String COL_LAST_NAME = "LastName";
    public static final String COL_INITIALS = "Initials";
    public static final String COL_ACTIVE = "Active";
    public static final String COL_USER_GROUPS = "UserGroups";
    public static final String COL_DEFAULT_LOC_GROUP = "DefaultLocGroup";
    public static final String COL_LOC_GROUPS = "LocGroups";
    public static final String COL_EMAIL = "Email";
    public static final String COL_PHONE = "Phone";

    /**
     * Fixed column order for the exported header and the template; getHeader appends one column
     * per custom field after these.
     */
    public static final String[] defaultHeader = {
            COL_USERNAME,
            COL_FIRST_NAME,
            COL_LAST_NAME,
            COL_INITIALS,
            COL_ACTIVE,
            COL_USER_GROUPS,
            COL_DEFAULT_LOC_GROUP,
            COL_LOC_GROUPS,
            COL_EMAIL,
            COL_PHONE
    };

    private static final String defaultFilename = "Users.csv";
    private static final String exportDescription = "Export User information.";
    private static final String importDescription = "Import Users.";
    private static final String instructionFilename = "/importexport/user/IEUser.html";

    /**
     * The pipe separates several names within one cell, and is used for both the UserGroups and
     * LocGroups columns.
     */
    private static final String USER_GROUP_SEPARATOR = "|";
    /**
     * A bare "|" given to String.split is regex alternation of two empty patterns, which would
     * split between every character, so the pipe is wrapped in a character class to match it
     * literally.
     */
    private static final String USER_GROUP_SEPARATOR_REGEX = "[" + USER_GROUP_SEPARATOR + "]";
    /**
     * This key and the next are where doImport leaves its lookup maps in props for importRow to
     * read back and cast.
     */
    private static final String KEY_USER_GROUP = "keyUserGroup";
    private static final String KEY_LOCATION_GROUP = "keyLocationGroup";

    /**
     * Holds the default location group name of the user last passed to createLocationGroupStr,
     * which resets it for each user; doExport reads it right after that call.
     */
    private String defLocGrpStr = "";

    @Autowired
    private LogicUser logicUser;
    @Autowired
    private ObjectManager objectManager;
    @Autowired
    private IEUserImpl self;

    public IEUserImpl() {
        super(defaultFilename, exportDescription, importDescription, instructionFilename);
    }

    @Override
    public boolean doImport(Object data, Map props, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
        // Custom field definitions for the SYS_USER record type are loaded once per import and
        // passed along to every row.
        List<CustomFieldFpo> customFieldFpoList = getCustomFieldRepository().findByTableId(
                RecordTypeConst.SYS_USER.getId(), true);

        Map<String, UserGroupFpo> userGroupMap = new HashMap<>();

        List<UserGroupFpo> userGroupList = getUserGroupRepository().findAll();

        //Building the Group Map
        for (UserGroupFpo userGroup : userGroupList) {
            // Keys are the exact group names, so UserGroups cell values must match case exactly;
            // if two groups share a name, the later one in the list wins.
            userGroupMap.put(userGroup.getName(), userGroup);
        }

        props.put(KEY_USER_GROUP, userGroupMap);

        Map<String, LocationGroupFpo> locationGroupMap = new HashMap<>();

        List<LocationGroupFpo> locationGroupList = getLocationGroupRepository().findAll();

        //Get only active locations groups
        //For the map and location validation
        for (LocationGroupFpo locationGroup : locationGroupList) {
            // Inactive location groups are left out of the map, so a row naming one fails later
            // with "Invalid Location Group".
            if (locationGroup.isActiveFlag()) {
                // Uppercasing with Locale.US makes the later lookup case-insensitive and
                // independent of the server's default locale.
                locationGroupMap.put(locationGroup.getName().toUpperCase(Locale.US), locationGroup);
            }
        }

        props.put(KEY_LOCATION_GROUP, locationGroupMap);

        return doImport(data, props, COL_USERNAME, defaultHeader, self, customFieldFpoList, commitEachLine);
    }

    @FbNewTransactional
    @Override
    public void importRow(StringRowData row, Map props, List<CustomFieldFpo> customFieldFpoList) throws FBException {

        String username = CSVUtil.unwrap(row.get(COL_USERNAME));

        // Rows with no user name are skipped silently instead of failing.
        if (Util.isEmpty(username)) {
            return;
        }

        //The admin user is skipped by the import
        if (username.equalsIgnoreCase("admin")) {
            return;
        }

        boolean newUser = false;

        // An existing user matched by name is updated in place; otherwise a new entity is built
        // and flagged so that post-save setup runs once.
        SysUserFpo sysUserFpo = getSysUserRepository().findByUsername(username);

        if (sysUserFpo == null) {
            sysUserFpo = new SysUserFpo();
            sysUserFpo.setUserName(username);
            newUser = true;
        }

        String firstName = CSVUtil.unwrap(row.get(COL_FIRST_NAME));
        String lastName = CSVUtil.unwrap(row.get(COL_LAST_NAME));
        String initials = CSVUtil.unwrap(row.get(COL_INITIALS));
        String email = CSVUtil.unwrap(row.get(COL_EMAIL));
        String phone = CSVUtil.unwrap(row.get(COL_PHONE));
        // Email is validated before anything is saved, so an invalid address aborts the row with
        // no changes.
        if (!EmailUtil.validateEmail(email)) throw new FBException("You must provide a valid email address.");

        String activeStr = CSVUtil.unwrap(row.get(COL_ACTIVE));
        // An empty or missing Active cell means active; otherwise row.getBoolean decides, so ""
        // gives true.
        boolean active =
            activeStr == null || activeStr.length() <= 0 || row.getBoolean(COL_ACTIVE);

        sysUserFpo.setActiveFlag(active);
        sysUserFpo.setFirstName(firstName);
        sysUserFpo.setLastName(lastName);
        sysUserFpo.setInitials(initials);
        sysUserFpo.setEmail(email);
        sysUserFpo.setPhone(phone);

        // An id of zero or less means the user was never persisted. Only such users get a
        // password: a random UUID passed through Password.encode, whose plain value is not kept.
        if (sysUserFpo.getId() <= 0) {
            try {
                sysUserFpo.setUserPwd(new String(Password.encode(UUID.randomUUID().toString())));
            } catch (IOException | NoSuchAlgorithmException | MessagingException e) {
                throw new FBException("Unable to set default password.", e);
            }
        }

        // Custom field values from the row are merged into the user's existing custom field map.
        sysUserFpo.setCustomFieldMap(IEUtil.getCustomFields(customFieldFpoList, row, sysUserFpo.getCustomFieldMap()));
        // The save must come before the group links, the cache update and the report tree, because
        // those need the saved user's id; the entity is replaced by what save returns.
        sysUserFpo = getSysUserRepository().save(sysUserFpo);

        ServerCache.addCacheObject(CacheListType.USER, sysUserFpo);

        // The report tree is created only for users first created by this row.
        if (newUser) logicUser.createReportTreeForUser(sysUserFpo);

        // Unlike the name fields, group cells are read without CSVUtil.unwrap.
        String userGroupStr = row.get(COL_USER_GROUPS);

        // An empty UserGroups cell returns early in createUserGroupAssociations, leaving existing
        // memberships untouched.
        createUserGroupAssociations(userGroupStr, sysUserFpo, (HashMap) props.get(KEY_USER_GROUP));

        String defaultLocationGroupName = row.get(COL_DEFAULT_LOC_GROUP);
        String locationGroupName = row.get(COL_LOC_GROUPS);

        // These location group checks run after the user and its user group links have already
        // been saved in this method.
        if (defaultLocationGroupName.length() <= 0) {
            throw new FBException("A Default Location Group must be defined for each User.");

        } else if (defaultLocationGroupName.contains(USER_GROUP_SEPARATOR)) {
            throw new FBException("You can only specify one Default Location Group ('DefaultLocGroup') for each User.");

        } else if (locationGroupName.length() <= 0) {
            throw new FBException("At least one Location Group must be defined for each User.");

        } else if (!locationGroupName.toUpperCase(Locale.US).contains(defaultLocationGroupName.toUpperCase(Locale.US))) {
            throw new FBException("The default Location Group must be included in 'LocGroups'.");
        }

        createLocationGroupAssociations(
                defaultLocationGroupName,
                locationGroupName,
                sysUserFpo,
                (HashMap) props.get(KEY_LOCATION_GROUP));
    }

    @SuppressWarnings("Duplicates")
    @Override
    public List<StringRowData> doExport(Map props, Integer[] locationGroupIds) {
        // Export maps are keyed by id and include inactive location groups, unlike the name-keyed
        // import maps.
        Map<Integer, UserGroupFpo> userGroupMap = new HashMap<>();

        List<UserGroupFpo> userGroupList = getUserGroupRepository().findAll();

        for (UserGroupFpo userGroup : userGroupList) {
            userGroupMap.put(userGroup.getId(), userGroup);
        }

        Map<Integer, LocationGroupFpo> locationGroupMap = new HashMap<>();

        List<LocationGroupFpo> locationGroupList = getLocationGroupRepository().findAll();

        for (LocationGroupFpo locationGroup : locationGroupList) {
            locationGroupMap.put(locationGroup.getId(), locationGroup);
        }

        StringRowData row;
        // The header includes the custom field columns from getHeader, so every row is sized to
        // fit them.
        StringRowData header = new StringRowData(getHeader().toArray());
        List<StringRowData> exportedData = new ArrayList<>();
        exportedData.add(header);

        List<SysUserFpo> userList = getSysUserRepository().findAll();

        for (SysUserFpo user : userList) {

            String userGroups = createUserGroupStr(user, userGroupMap);

            //defLocGrpStr is set inside createLocationGroupStr
            String locGroups = createLocationGroupStr(user, locationGroupMap);

            // Naming the row's columns after the header is what lets the set calls below address
            // cells by column name.
            row = new StringRowData(header.size());
            row.setColumnNames(header);
            row.set(COL_USERNAME, user.getUserName());
            row.set(COL_FIRST_NAME, user.getFirstName());
            row.set(COL_LAST_NAME, user.getLastName());
            row.set(COL_INITIALS, user.getInitials());
            // Boolean.toString writes "true" or "false", which the import reads back through
            // row.getBoolean.
            row.set(COL_ACTIVE, Boolean.toString(user.isActiveFlag()));
            row.set(COL_USER_GROUPS, userGroups);
            // This is the value createLocationGroupStr left for this user, or empty if no link is
            // flagged as default.
            row.set(COL_DEFAULT_LOC_GROUP, defLocGrpStr);
            row.set(COL_LOC_GROUPS, locGroups);
            row.set(COL_EMAIL, user.getEmail());
            row.set(COL_PHONE, user.getPhone());
            IEUtil.exportCustomFields(row, user.getCustomFieldMap());

            exportedData.add(row);
        }

        return exportedData;
    }

    @SuppressWarnings("Duplicates")
    private void createUserGroupAssociations(String userGroupStr, SysUserFpo sysUserFpo, Map<String, UserGroupFpo> userGroupMap) throws FBException {

        // An empty cell changes nothing, so existing user group links stay as they are.
        if (Util.isEmpty(userGroupStr)) return;

        String[] userGroups;
        // A cell such as "Sales|Admin" splits into two names; a cell without a pipe is used whole
        // as one name.
        if (userGroupStr.contains(USER_GROUP_SEPARATOR)) {
            userGroups = userGroupStr.split(USER_GROUP_SEPARATOR_REGEX);
        } else {
            userGroups = new String[]{userGroupStr};
        }

        Map<Integer, UserGroupRelationFpo> currentMap = new HashMap<>();

        for (String userGroup : userGroups) {
            UserGroupFpo userGroupFpo = userGroupMap.get(userGroup);
            // An unknown name aborts the row, but links already saved earlier in this loop remain.
            if (userGroupFpo == null) throw new FBException("Invalid User Group.");

            // An existing link is reused, so importing the same file twice creates no duplicates.
            UserGroupRelationFpo userGroupRelationFpo =
                    getUserGroupRelationRepository().findByUserAndGroupId(sysUserFpo.getId(), userGroupFpo.getId());

            if (userGroupRelationFpo == null) {
                userGroupRelationFpo = new UserGroupRelationFpo();
                userGroupRelationFpo.setGroupId(userGroupFpo.getId());
                userGroupRelationFpo.setUserId(sysUserFpo.getId());
                userGroupRelationFpo = getUserGroupRelationRepository().save(userGroupRelationFpo);
            }

            // Ids of the links named in the cell are collected so that the cleanup pass can tell
            // which links to keep.
            currentMap.put(userGroupRelationFpo.getId(), userGroupRelationFpo);
        }

        //Now i need to check all others user group associations that aren't on List
        //GroupId != param.groupId
        List<UserGroupRelationFpo> userGroupRelationList = getUserGroupRelationRepository().findAllByUserId(sysUserFpo.getId());

        // Example: a user in groups A, B and C imported with "A|B" keeps links A and B, and the
        // link to C is deleted.
        for (UserGroupRelationFpo userGroupRelationFpo : userGroupRelationList) {
            if (!currentMap.containsKey(userGroupRelationFpo.getId())) getUserGroupRelationRepository().delete(userGroupRelationFpo); //Delete
        }
    }

    @SuppressWarnings("Duplicates")
    private String createUserGroupStr(SysUserFpo sysUserFpo, Map<Integer, UserGroupFpo> userGroupMap) {
        // Group names are joined with the pipe in the order the repository returns the links,
        // matching the format the import splits.
        StringBuilder userGroupString = new StringBuilder();

        List<UserGroupRelationFpo> userGroupRelationList = getUserGroupRelationRepository().findAllByUserId(sysUserFpo.getId());

        for (UserGroupRelationFpo userGroupRelation : userGroupRelationList) {

            // Because the builder starts empty, the separator goes before every name except the
            // first.
            if (!Util.isEmpty(userGroupString)) userGroupString.append(USER_GROUP_SEPARATOR);

            // The map holds every user group, so each link's group id is expected to be found
            // here.
            UserGroupFpo userGroup = userGroupMap.get(userGroupRelation.getGroupId());
            userGroupString.append(userGroup.getName());
        }

        return userGroupString.toString();
    }

    private void createLocationGroupAssociations(
            String defLocGroupStr,
            String locationGroupStr,
            SysUserFpo sysUserFpo,
            Map<String, LocationGroupFpo> locationGroupMap) throws FBException {

        if (Util.isEmpty(locationGroupStr)) return;

        String[] locationGroups;

        if (locationGroupStr.contains(USER_GROUP_SEPARATOR)) {
            locationGroups = locationGroupStr.split(USER_GROUP_SEPARATOR_REGEX);
        } else {
            locationGroups = new String[]{locationGroupStr};
        }

        Map<Integer, UserToLgFpo> currentMap = new HashMap<>();

        for (String locationGroup : locationGroups) {

            // Uppercasing here matches the keys built in doImport, so "west" finds a group named
            // "West".
            LocationGroupFpo locationGroupFpo = locationGroupMap.get(locationGroup.toUpperCase(Locale.US));

            if (locationGroupFpo == null) {
                throw new FBException("Invalid Location Group: " + locationGroup);
            }

            UserToLgFpo userToLocGroup = getUserToLgRepository().findByUserAndGroupId(sysUserFpo.getId(), locationGroupFpo.getId());

            if (userToLocGroup == null) {
                userToLocGroup = new UserToLgFpo();
                userToLocGroup.setLocationGroupId(locationGroupFpo.getId());
                userToLocGroup.setUserId(sysUserFpo.getId());
                // A new link is the default only if its name equals the default name, ignoring
                // case; every other link gets false.
                userToLocGroup.setDefaultFlag(defLocGroupStr.equalsIgnoreCase(locationGroup));
                getUserToLgRepository().save(userToLocGroup);

            } else if (userToLocGroup.isDefaultFlag() != defLocGroupStr.equalsIgnoreCase(locationGroup)){
                userToLocGroup.setDefaultFlag(defLocGroupStr.equalsIgnoreCase(locationGroup));
                getUserToLgRepository().save(userToLocGroup);
            }

            currentMap.put(userToLocGroup.getId(), userToLocGroup);
        }

        // Every link this user has that was not named in the cell is removed, the same
        // reconciliation used for user groups.
        List<UserToLgFpo> userToLgList = getUserToLgRepository().findAllByUserId(sysUserFpo.getId());

        for (UserToLgFpo userToLgFpo : userToLgList) {
            if (!currentMap.containsKey(userToLgFpo.getId())) getUserToLgRepository().delete(userToLgFpo);
        }
    }

    private String createLocationGroupStr(SysUserFpo sysUserFpo, Map<Integer, LocationGroupFpo> locationGroupMap) {
        // The reset means a user with no default link exports an empty DefaultLocGroup, not the
        // previous user's value.
        defLocGrpStr = "";
        StringBuilder locationGroupString = new StringBuilder();

        List<UserToLgFpo> userToLocGroupList = getUserToLgRepository().findAllByUserId(sysUserFpo.getId());

        for (UserToLgFpo userToLocGroup : userToLocGroupList) {

            if (!Util.isEmpty(locationGroupString)) locationGroupString.append(USER_GROUP_SEPARATOR);

            LocationGroupFpo locationGroupFpo = locationGroupMap.get(userToLocGroup.getLocationGroupId());
            locationGroupString.append(locationGroupFpo.getName());

            // If several links are flagged as default, the last one in repository order is the one
            // exported.
            if (userToLocGroup.isDefaultFlag()) defLocGrpStr = locationGroupFpo.getName();
        }

        return locationGroupString.toString();
    }

    @SuppressWarnings("Duplicates")
    public List<String> getHeader() {
        //make a mutable arraylist so we can add custom fields to it
        List<String> header = new ArrayList<>(Arrays.asList(defaultHeader));
        // Each custom field defined for SYS_USER adds a column named with the "CF-" prefix after
        // the fixed columns.
        List<CustomField> customFieldList = objectManager.getCustomFields(RecordTypeConst.SYS_USER.getId(), true);

        for (CustomField customField : customFieldList) {
            header.add("CF-" + customField.getName());
        }

        return header;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<>();
        // The template is a single header row, the same for import and export, whatever isImport
        // is.
        headerList.add(new StringRowData(getHeader().toArray()));
        return headerList;
    }
}
