/*
 * Imports and exports users as CSV-style rows, one row per user, with the columns in
 * defaultHeader. importData builds name-keyed lookups of user groups and active location groups,
 * then for each row creates or updates the SysUserRecord and brings its user-group and
 * location-group links in line with the row, adding missing links and deleting any not listed.
 * exportData builds ID-keyed lookups and writes a header row followed by one row per user, with
 * group names joined by a pipe. Both entry points call init first, because every helper reads the
 * shared managers and eveModule held statically on IEUtil.
 */
package com.dortevia.importexport.impl.user;

import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.usergroup.UserGroupManager;
import com.peldatec.common.tables.usergroup.UserGroupRecord;
import com.peldatec.common.tables.usergrouprel.UserGroupRelManager;
import com.peldatec.common.tables.usergrouprel.UserGroupRelRecord;
import com.peldatec.common.tables.usertolg.UserToLGRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IEUserImpl implements IImport, IExport {

    private static final String defaultExportFilename   = "Users.csv";
    private static final String exportDescription	    = "Export User information.";
    private static final String importDescription	    = "Import Users.";
    private static final String exportInstructionFile   = "/com/dortevia/importexport/impl/user/IEUser.html";
    private static final String importInstructionFile   = "/com/dortevia/importexport/impl/user/IEUser.html";

    /**
     * Column order used for every exported row and assumed for imported rows when the data has no
     * header line of its own.
     */
    public static final String[] defaultHeader = {
            "UserName", "FirstName", "LastName", "Initials", "Active", "UserGroups", "DefaultLocGroup", "LocGroups"
    };
    /**
     * One separator serves both the UserGroups and LocGroups cells, so a cell such as
     * "Sales|Admin" names two groups.
     */
    private static final String USER_GROUP_SEPARATOR = "|";
    /**
     * String.split takes a regex, so the pipe is wrapped in a character class; a bare "|" would be
     * an empty alternation and split between every character.
     */
    private static final String USER_GROUP_SEPARATOR_REGEX = "[|]";

    // Logging
    private final transient Log log = LogFactory.getLog(getClass());

    // IMPORT

    @Override
    public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine) throws FBException {
        // Must run before anything below, since IEUtil's managers and eveModule are read
        // throughout the import.
        init(eveModule);

        // Kept outside the try so the catch block can report the row that failed.
        int lineNumber = 0;

        try {
            StringRowData header = null;

            // Fill UserGroup Map
            UserGroupManager userGroupManager = UserGroupManager.getInstance(IEUtil.dbManager);
            // Fallback header: rows are mapped by position onto defaultHeader when the first row
            // is not a header.
            ArrayList<String> userHeaderArray = new ArrayList<String>(Arrays.asList(defaultHeader));
            StringRowData userHeader = new StringRowData(userHeaderArray.toArray());

            // User groups are keyed by their exact name, so names in the UserGroups cell must
            // match in case.
            Collection userGroups = userGroupManager.findAll();
            HashMap<String, UserGroupRecord> userGroupMap = new HashMap<String, UserGroupRecord>();
            Iterator iter = userGroups.iterator();
            while (iter.hasNext()) {
                UserGroupRecord userGroup = (UserGroupRecord) iter.next();
                userGroupMap.put(userGroup.getName(), userGroup);
            }

            // Only active location groups are loaded, keyed by upper-case name, so LocGroups
            // lookups ignore case and naming an inactive group fails as invalid.
            Collection locationGroups = IEUtil.locationGroupManager.findAll();
            HashMap<String, LocationGroupRecord> locationGroupMap = new HashMap<String, LocationGroupRecord>();
            iter = locationGroups.iterator();
            while (iter.hasNext()) {
                LocationGroupRecord locationGroup = (LocationGroupRecord) iter.next();
                if ( locationGroup.isActiveFlag() )
                    locationGroupMap.put(locationGroup.getName().toUpperCase(), locationGroup);
            }

            if ( !(data instanceof List) ) {
                throw new FBException(1505);
            }
            List rows = (List)data;
            iter = rows.iterator();
            while (iter.hasNext()) {
                StringRowData row = (StringRowData)iter.next();
                lineNumber++;

                // Only the first row can be a header, and only when its first cell is "UserName"
                // in any case; that row then fixes column names for every later row.
                if ( lineNumber == 1 && row.get(0).equalsIgnoreCase("UserName") ) {
                    header = row;
                    continue;
                }
                if ( header == null ) {
                    header = userHeader;
                }

                // Lets the cells below be read by column name whatever order the header gave.
                row.setColumnNames(header);

                String firstName;
                String lastName;
                String username;
                String initials;
                boolean active;
                SysUserRecord sysUserRecord;


                username = CSVUtil.unwrap(row.get("UserName"));
                // Rows with an empty user name and the "admin" account are skipped entirely;
                // nothing is saved for them.
                if ( username != null && username.length() > 0 && !username.equals("admin") ) {
                    // Is this user defined?
                    sysUserRecord = IEUtil.sysUserManager.findByUsername(username);
                    if (sysUserRecord == null) {
                        // insert
                        sysUserRecord = IEUtil.sysUserManager.getNewRecord();
                        sysUserRecord.setDefaultValues();
                        sysUserRecord.setUserName(username);
                    }

                    firstName = CSVUtil.unwrap(row.get("FirstName"));
                    lastName = CSVUtil.unwrap(row.get("LastName"));
                    initials = CSVUtil.unwrap(row.get("Initials"));

                    String activeStr = CSVUtil.unwrap(row.get("Active"));
                    // A missing or empty Active cell means active; only a non-empty cell is passed
                    // to the row's boolean reading, so blank means true, not false.
                    if (activeStr == null || activeStr.length() <= 0 || row.getBoolean("Active")) {
                        active = true;
                    } else {
                        active = false;
                    }
                    sysUserRecord.setActiveFlag(active);
                    sysUserRecord.setFirstName(firstName);
                    sysUserRecord.setLastName(lastName);
                    sysUserRecord.setInitials(initials);
                    // Only new users get a password, a random UUID string, so re-importing an
                    // existing user leaves its password as it was.
                    if ( sysUserRecord.isNew() ) {
                        sysUserRecord.setUserPwd(UUID.randomUUID().toString());
                    }
                    // The user is saved before the associations because the link records below
                    // take sysUserRecord.getID().
                    eveModule.save(sysUserRecord);

                    // Passed as read, without CSVUtil.unwrap, to the helper that splits it on the
                    // pipe.
                    String userGroupStr = row.get("UserGroups");
                    createUserGroupAssociations(userGroupStr, sysUserRecord, userGroupMap);

                    String defLocGrpStr = row.get("DefaultLocGroup");
                    String locGrpsStr = row.get("LocGroups");

                    // These checks run after the user and its user groups were saved; a failure
                    // here still aborts the whole import through the catch block's rollback.
                    if ( defLocGrpStr.length() <= 0 ) {
                        throw new FBException("A Default Location Group must be defined for each User.");
                    }

                    if ( defLocGrpStr.indexOf(USER_GROUP_SEPARATOR) >= 0 ) {
                        throw new FBException("You can only specify one Default Location Group ('DefaultLocGroup') for each User.");
                    }

                    if ( locGrpsStr.length() <= 0 ) {
                        throw new FBException("At least one Location Group must be defined for each User.");
                    }

                    // Case-insensitive substring test: DefaultLocGroup "Main" passes against
                    // LocGroups "MAIN|East". The default flag itself is set later only on an exact
                    // case-insensitive name match.
                    if ( locGrpsStr.toUpperCase().indexOf(defLocGrpStr.toUpperCase()) < 0 ) {
                        throw new FBException("The default Location Group must be included in 'LocGroups'.");
                    }

                    createLocationGroupAssociations(defLocGrpStr, locGrpsStr, sysUserRecord, locationGroupMap);

                    // With commitEachLine each finished row is committed at once, so a later
                    // failure's rollback only undoes work after the last commit.
                    if ( commitEachLine ) {
                        eveModule.commit();
                    }

                }
            }
            // Final commit covers all rows when commitEachLine is false.
            eveModule.commit();

            return true;

        } catch (Exception e) {
            // Any exception, including the FBExceptions thrown above for bad rows, lands here;
            // work since the last commit is rolled back and the error is rethrown with the failing
            // line number appended.
            eveModule.rollback();

            FBException fbe = new FBException(e, log);
            fbe.setMessage("The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n" +
                e.getMessage() + "\nLine Number: " + lineNumber
            );
            throw fbe;
        }
    }


    @Override
    public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs) {
        // Sets up IEUtil's shared managers before the lookups below read them.
        init(eveModule);

        ArrayList<StringRowData> exportedData = new ArrayList<StringRowData>();

        try {
            SysUserManager sysUserManager = IEUtil.sysUserManager;

            // Create lookup Maps
            UserGroupManager userGroupManager = UserGroupManager.getInstance(IEUtil.dbManager);
            // Export resolves links by ID, so these maps are keyed by record ID rather than by
            // name as on import.
            HashMap<Integer, UserGroupRecord> userGroupMap = new HashMap<Integer, UserGroupRecord>();
            HashMap<Integer, LocationGroupRecord> locationGroupMap = new HashMap<Integer, LocationGroupRecord>();

            Collection userGroups = userGroupManager.findAll();
            Iterator iter = userGroups.iterator();
            while ( iter.hasNext() ) {
                UserGroupRecord userGroup = (UserGroupRecord)iter.next();
                userGroupMap.put(Integer.valueOf(userGroup.getID()), userGroup);
            }

            Collection locationGroups = IEUtil.locationGroupManager.findAll();
            iter = locationGroups.iterator();
            while ( iter.hasNext() ) {
                LocationGroupRecord locationGroup = (LocationGroupRecord)iter.next();
                locationGroupMap.put(Integer.valueOf(locationGroup.getID()), locationGroup);
            }

            // Always true, so the active check below lets every user through and inactive users
            // are exported too.
            boolean includeInactives = true;

            // Populate table
            Collection users = sysUserManager.findAll();
            ArrayList<String> userHeader = new ArrayList<String>(Arrays.asList(defaultHeader));
            StringRowData header = new StringRowData(userHeader.toArray());
            // The header is the first element of the returned list, so consumers see the column
            // names before any data row.
            exportedData.add(header);

            iter = users.iterator();
            while ( iter.hasNext() ) {
                SysUserRecord sysUserRecord = (SysUserRecord)iter.next();

                if ( includeInactives || sysUserRecord.isActiveFlag() ) {
                    String usergroups = createUserGroupStr(sysUserRecord, userGroupMap);
                    // Also sets the defLocGrpStr field as a side effect; it must run before the
                    // DefaultLocGroup cell is set at the line reading that field.
                    String locGroups = createLocationGroupStr(sysUserRecord, locationGroupMap);
                    StringRowData row = new StringRowData(header.size());
                    row.setColumnNames(header);
                    row.set("UserName", sysUserRecord.getUserName());
                    row.set("FirstName", sysUserRecord.getFirstName());
                    row.set("LastName", sysUserRecord.getLastName());
                    row.set("Initials", sysUserRecord.getInitials());
                    row.set("Active", Boolean.toString(sysUserRecord.getActiveFlag()));
                    row.set("UserGroups", usergroups);
                    // Reads the default location group name left by createLocationGroupStr for
                    // this same user; it is empty when the user has no link flagged as default.
                    row.set("DefaultLocGroup", defLocGrpStr);
                    row.set("LocGroups", locGroups);
                    exportedData.add(row);
                }
            }

            return exportedData;

        } catch (Exception e) {
            // Any failure ends the export with an unchecked exception, so no partial list is
            // returned.
            e.printStackTrace();
            throw new RuntimeException("Unable to export users.", e);
        }
    }

    /**
     * Create all User Group Associations for a given User
     *
     * @param userGroupStr   User Groups from the importFile
     * @param sysUserRecord         The sysUser that we're associating the UserGroup to
     * @param userGroupMap  The User Group Hashmap to use
     * @throws com.peldatec.fb.util.FBException
     */
    private void createUserGroupAssociations(String userGroupStr, SysUserRecord sysUserRecord, HashMap<String, UserGroupRecord> userGroupMap) throws FBException {
        // An empty cell returns before the removal step, so a user's existing group links are kept
        // unchanged rather than cleared.
        if ( userGroupStr.length() == 0 ) {
            return;
        }

        UserGroupRelManager userGroupRelManager = UserGroupRelManager.getInstance(IEUtil.dbManager);
        String[] userGroups;
        // Splitting is only done when the pipe appears after position 0; otherwise the whole cell
        // is treated as one group name.
        if (userGroupStr.indexOf(USER_GROUP_SEPARATOR) > 0 )
            userGroups = userGroupStr.split(USER_GROUP_SEPARATOR_REGEX);
        else {
            userGroups = new String[]{userGroupStr};
        }

        UserGroupRecord userGroupRecord;
        UserGroupRelRecord userGroupRelRecord;
        // Holds the IDs of every link named in this row, found or newly created, for the removal
        // pass below.
        HashMap<Integer, UserGroupRelRecord> currentMap = new HashMap<Integer, UserGroupRelRecord>();

        try {

            for (String userGroup : userGroups) {
                userGroupRecord = userGroupMap.get(userGroup);
                if (userGroupRecord == null) {
                    // An unknown name aborts the row, and the caller's catch block rolls back the
                    // whole import.
                    throw new FBException("Invalid User Group.");
                }

                // An existing link is reused as is, so importing the same row twice creates no
                // duplicate relation.
                userGroupRelRecord = userGroupRelManager.findByUserAndGroupID(sysUserRecord.getID(), userGroupRecord.getID());

                if (userGroupRelRecord == null) {
                    userGroupRelRecord = userGroupRelManager.getNewRecord();
                    userGroupRelRecord.setGroupID(userGroupRecord.getID());
                    userGroupRelRecord.setUserID(sysUserRecord.getID());
                    IEUtil.eveModule.save(userGroupRelRecord);
                }

                currentMap.put(Integer.valueOf(userGroupRelRecord.getID()), userGroupRelRecord);
            }

            // we are only synchronizing with the last import file, so if some UserGroupRels
            // weren't specified, they have to be removed
            Collection<UserGroupRelRecord> c = userGroupRelManager.findAllByUserID(sysUserRecord.getID());
            // Example: the user is linked to A and C and the cell reads "A|B"; A is kept, B is
            // inserted above, and C is deleted here because its ID is not in currentMap.
            for ( UserGroupRelRecord oldRel : c ) {
                userGroupRelRecord = (UserGroupRelRecord) oldRel;
                if ( !currentMap.containsKey( userGroupRelRecord.getID() ) ) {
                    IEUtil.eveModule.delete( userGroupRelRecord );
                }
            }

        } catch (SQLException e) {
            throw new FBException(e, log);
        }
    }

    /**
     * This is used when exporting.  We're passed a record and we compile a string
     * of user groups.
     *
     * @param sysUserRecord      SysUserRecord
     * @param userGroupMap UserGroup cache to use
     * @return The pipe delimited string of user Groups
     */
    private String createUserGroupStr(SysUserRecord sysUserRecord, HashMap<Integer, UserGroupRecord> userGroupMap) {
        // Builds a pipe-joined list such as "Sales|Admin" in the order findAllByUserID returns the
        // links.
        StringBuilder sb = new StringBuilder();

        try {
            UserGroupRelManager userGroupRelManager = UserGroupRelManager.getInstance(IEUtil.dbManager);
            UserGroupRecord userGroupRecord;
            UserGroupRelRecord userGroupRelRecord;

            Collection<UserGroupRelRecord> userGroupRels = userGroupRelManager.findAllByUserID(sysUserRecord.getID());
            for ( UserGroupRelRecord userGroupRelRecord1 : userGroupRels ) {
                userGroupRelRecord = (UserGroupRelRecord) userGroupRelRecord1;
                // The group is looked up by its ID in the map built once in exportData, so no
                // extra query per link is needed.
                userGroupRecord = userGroupMap.get(Integer.valueOf(userGroupRelRecord.getGroupID()));

                if ( sb.length() > 0 ) {
                    sb.append(USER_GROUP_SEPARATOR);
                }
                sb.append(userGroupRecord.getName());
            }
        } catch (SQLException e) {
            // A database error is only printed; the user is still exported with whatever names
            // were gathered before it.
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Create all User to LG Associations for a given User
     *
     * @param locationGroupStr   Location Groups from the importFile
     * @param defLocGroupStr  defaultLocGroup String pulled from import file
     * @param sysUserRecord   the user that we're associating to
     * @param locationGroupMap   The Location Group Hashmap to use
     * @throws com.peldatec.fb.util.FBException
     */
    private void createLocationGroupAssociations(	String defLocGroupStr, String locationGroupStr,
                                                        SysUserRecord sysUserRecord,HashMap<String, LocationGroupRecord> locationGroupMap ) throws FBException {

        // As with user groups, an empty cell leaves all existing location links in place;
        // importData already rejects an empty LocGroups before calling here.
        if ( locationGroupStr.length() == 0 ) {
            return;
        }
        String[] locationGroups;
        if ( locationGroupStr.indexOf(USER_GROUP_SEPARATOR) > 0 )
            locationGroups = locationGroupStr.split(USER_GROUP_SEPARATOR_REGEX);
        else {
            locationGroups = new String[]{locationGroupStr};
        }

        LocationGroupRecord locationGroupRecord;
        UserToLGRecord userToLGRecord;
        HashMap<Integer, UserToLGRecord> currentMap = new HashMap<Integer, UserToLGRecord>();

        try {

            for ( String locationGroup : locationGroups ) {
                // Names are upper-cased to match the keys of the map built in importData.
                locationGroupRecord = locationGroupMap.get(locationGroup.toUpperCase());
                if (locationGroupRecord == null) {
                    throw new FBException("Invalid Location Group: " + locationGroup);
                }

                userToLGRecord = IEUtil.userToLGManager.findByUserAndGroupID(sysUserRecord.getID(), locationGroupRecord.getID());

                if ( userToLGRecord == null ) {
                    // insert
                    userToLGRecord = IEUtil.userToLGManager.getNewRecord();
                    userToLGRecord.setLocationGroupID(locationGroupRecord.getID());
                    userToLGRecord.setUserID( sysUserRecord.getID());
                    // New links are flagged default only when their name equals DefaultLocGroup
                    // ignoring case; with default "Main" and cell "Main|East", Main gets true and
                    // East false.
                    userToLGRecord.setDefaultFlag(defLocGroupStr.equalsIgnoreCase(locationGroup));
                    IEUtil.eveModule.save(userToLGRecord);
                } else if ( userToLGRecord.isDefaultFlag() != defLocGroupStr.equalsIgnoreCase(locationGroup) ) {
                    // update
                    userToLGRecord.setDefaultFlag(defLocGroupStr.equalsIgnoreCase(locationGroup));
                    IEUtil.eveModule.save(userToLGRecord);
                }

                currentMap.put( Integer.valueOf(userToLGRecord.getID()), userToLGRecord );
            }

            // we are only synchronizing with the last import file, so if some UserToLGs
            // weren't specified, they have to be removed
            Collection<UserToLGRecord> c = IEUtil.userToLGManager.findAllByUserID(sysUserRecord.getID());
            // Removes every location link of this user not named in the row, so after import the
            // links match the LocGroups cell exactly.
            for (UserToLGRecord oldRecord : c) {
                userToLGRecord = (UserToLGRecord) oldRecord;
                if (!currentMap.containsKey(userToLGRecord.getID())) {
                    IEUtil.eveModule.delete(userToLGRecord);
                }
            }

        } catch (SQLException e) {
            throw new FBException(e, log);
        }
    }

    /**
     * Instance field written by createLocationGroupStr and read by exportData for the row being
     * built; it is only valid right after that call for the same user.
     */
    private String defLocGrpStr = "";
    /**
     * Builds the pipe-joined location group names for one user and records the name of the link
     * flagged default in defLocGrpStr.
     */
    private String createLocationGroupStr(SysUserRecord sysUserRecord, HashMap<Integer, LocationGroupRecord> locationGroupMap) {
        StringBuilder sb = new StringBuilder();

        try {
            LocationGroupRecord locationGroupRecord;
            UserToLGRecord userToLGRecord;
            // Cleared per user so a previous user's default name is not carried into this row.
            defLocGrpStr = "";

            Collection<UserToLGRecord> userToLGs = IEUtil.userToLGManager.findAllByUserID(sysUserRecord.getID());
            for ( UserToLGRecord userToLGRec : userToLGs ) {
                userToLGRecord = (UserToLGRecord) userToLGRec;
                locationGroupRecord = locationGroupMap.get(Integer.valueOf(userToLGRecord.getLocationGroupID()));

                if ( sb.length() > 0 ) {
                    sb.append(USER_GROUP_SEPARATOR);
                }
                sb.append(locationGroupRecord.getName());

                if ( userToLGRecord.isDefaultFlag() ) {
                    // If more than one link carries the default flag, the last one seen wins.
                    defLocGrpStr = locationGroupRecord.getName();
                }
            }

        } catch (SQLException e) {
            // On a database error the string and default name built so far are returned after the
            // stack trace is printed.
            e.printStackTrace();
        }

        return sb.toString();
    }


    /**
     * Both instruction getters return the same HTML resource path, since import and export share
     * one instruction file.
     */
    @Override
    public String getDefaultExportFilename() {
        return defaultExportFilename;
    }

    @Override
    public String getExportDescription() {
        return exportDescription;
    }

    @Override
    public String getImportDescription() {
        return importDescription;
    }

    @Override
    public String getExportInstructionFile() {
        return exportInstructionFile;
    }

    @Override
    public String getImportInstructionFile() {
        return importInstructionFile;
    }


    /**
     * Both entry points call this first; the helpers depend on the static state that IEUtil.init
     * receives.
     */
    private void init(EVEModule eveModule) {
        IEUtil.init(eveModule);
    }

}
