/*
 * Loads, edits and deletes user groups: their member users, their module access rights and their
 * report rights. Every right is a user access record holding a group ID and a right name string.
 * getAccessTable and getAccessReportMap read these names through getAssignedRights and turn them
 * into checkbox rows or a report-to-Troolean map. updateGroup matches the edited names back
 * against the stored records. getGroupDetails bundles everything one edit screen needs under fixed
 * string keys, and deleteGroup removes a group's memos, memberships and rights before the group
 * record itself.
 */
package com.peldatec.eve.modules.logicImpl.setup;

import com.peldatec.client.common.Keys;
import com.peldatec.common.Troolean;
import com.peldatec.common.data.user.UserGroupItem;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.useraccess.UserAccessManager;
import com.peldatec.common.tables.useraccess.UserAccessRecord;
import com.peldatec.common.tables.usergroup.UserGroupManager;
import com.peldatec.common.tables.usergroup.UserGroupRecord;
import com.peldatec.common.tables.usergrouprel.UserGroupRelManager;
import com.peldatec.common.tables.usergrouprel.UserGroupRelRecord;
import com.peldatec.eve.MessageHandler;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.EveMemoModule;
import com.peldatec.eve.modules.SOModule;
import com.peldatec.eve.modules.SelectHelper;
import com.peldatec.eve.modules.logic.setup.LogicUserGroup;
import com.peldatec.fb.util.DBUtil;
import com.peldatec.util.PropertyTableProperty;
import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.reports.Report;
import com.dortevia.fbdata.reports.ReportTree;
import com.dortevia.fbdata.setup.UserGroupSearch;
import com.dortevia.fbdata.setup.UserGroupSearchImpl;
import com.dortevia.repo.RepositoryReports;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.jidesoft.grid.BooleanCheckBoxCellEditor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class LogicUserGroupImpl implements LogicUserGroup{

    /**
     * Report ID that getAccessReportMap leaves out of the map; it is compared against each
     * report's ID.
     */
    private static final Integer noAccessReportID = 75;
    private EVETransactionManager eveTransactionManager;

    private RepositoryReports repoReports;
    private UserGroupManager userGroupManager;
    private UserGroupRelManager userGroupRelManager;
    private UserAccessManager userAccessManager;
    private EveMemoModule eveMemoModule;
    private SysUserManager userManager;

    /**
     * All table managers come from the transaction manager's DB manager; the memo module is also
     * used in getAccessTable to reach the message handler's registered modules.
     */
    public LogicUserGroupImpl(EVETransactionManager eveTransactionManager, EveMemoModule eveMemoModule, RepositoryReports repoReports){
        this.eveTransactionManager = eveTransactionManager;
        this.repoReports = repoReports;
        this.userGroupManager = UserGroupManager.getInstance(eveTransactionManager.getDBManager());
        this.userGroupRelManager = UserGroupRelManager.getInstance(eveTransactionManager.getDBManager());
        this.userAccessManager = UserAccessManager.getInstance(eveTransactionManager.getDBManager());
        this.userManager = SysUserManager.getInstance(eveTransactionManager.getDBManager());
        this.eveMemoModule = eveMemoModule;
    }

    @Override
    public void deleteGroup(int groupID) {
        UserGroupRecord groupRec = userGroupManager.findByID(groupID);
        if(groupRec == null){
            return;
        }
        // memos
        eveMemoModule.deleteMemos(UserGroupRecord.RECORD_TYPE, groupID);

        // user group relations
        for( UserGroupRelRecord record: userGroupRelManager.findAllByGroupID(groupID)){
            try {
                eveTransactionManager.delete(record);
            } catch (SQLException e) {
                e.printStackTrace();
                throw new ExceptionMainFree(CodeObjectConst.USER_GROUP_RELATION, CodeErrorConst.DB_DELETE, e);
            }
        }

        // accesses
        for( UserAccessRecord record: userAccessManager.findAllByGroupID(groupID)){
            try {
                eveTransactionManager.delete(record);
            } catch (SQLException e) {
                e.printStackTrace();
                throw new ExceptionMainFree(CodeObjectConst.USER_ACCESS, CodeErrorConst.DB_DELETE, e);
            }
        }

        // Now finally delete the record
        try {
            eveTransactionManager.delete(groupRec);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.USER_GROUP, CodeErrorConst.DB_DELETE, e);
        }


    }

    @Override
    public HashMap<FBData, Troolean> getAccessReportMap(int groupID){
        final List<ReportTree> reportTrees = repoReports.getReportTrees(0);
        final List<Report> reports = repoReports.getFullReportList();
        final HashMap<FBData, Troolean> accessMap = new HashMap<>();
        for (ReportTree reportTree : reportTrees) {
            accessMap.put(reportTree, Troolean.UNSET);
        }
        List<String> assignedRights = getAssignedRights(groupID);
        for (Report report : reports) {
            // No Access report is not in the list
            if(report.getId() == noAccessReportID){
                continue;
            }
            String reportRightName = report.getReportRightName();
            accessMap.put(report, Troolean.getTroolean(assignedRights.contains(reportRightName)));
        }
        return accessMap;
    }

    @Override
    public void addRightToAllGroups(String rightsName) {
        try {
            for(UserGroupRecord userGroupRecord : userGroupManager.findAll()){
                UserAccessRecord userAccessRecord = userAccessManager.getNewRecord();
                userAccessRecord.setGroupID(userGroupRecord.getID());
                userAccessRecord.setModuleName(rightsName);
                eveTransactionManager.save(userAccessRecord, CodeObjectConst.USER_ACCESS);
            }
        } catch (SQLException e) {
            throw new ExceptionMainFree(CodeObjectConst.USER_ACCESS,
                    CodeErrorConst.DB_RETRIEVE, e);
        }
    }

    @Override
    public List<PropertyTableProperty> getAccessTable(int groupID) {
        List<PropertyTableProperty> rightsList = new ArrayList<PropertyTableProperty>();
        List<String> assignedRights = getAssignedRights(groupID);
        
        // A TreeSet without a comparator sorts the modules by their natural ordering, which they
        // must implement; modules that compare equal collapse into one entry.
        TreeSet<Object> sortedSet = new TreeSet<Object>(((MessageHandler)eveMemoModule.getBroadcaster()).getRegisteredModules().values());
        Object[] modules = sortedSet.toArray();
        // add the truly special properties
        PropertyTableProperty fullProperty = new PropertyTableProperty("All Rights");
        fullProperty.setEditorContext(BooleanCheckBoxCellEditor.CONTEXT);
        fullProperty.setCategory("All Rights");
        fullProperty.setDescription("All Rights");
        fullProperty.setType(Boolean.class);
        rightsList.add(fullProperty);
        
        
        Keys keys = LogicSysPropertiesImpl.getKeys();
        // Without the manufacturing key, the Manufacture Order and Bill of Materials modules are
        // left out of the table below.
        boolean isManufacturing = Keys.isManufacturing(keys);

        // add the POS property
        rightsList.add(getProperty("Full Rights", "SalesPoint", assignedRights));
        
        // add all of the reg modules 
        for(Object module1 : modules){
            if(module1 instanceof EVEModule){
                EVEModule module = (EVEModule) module1;
                // The module names are compared ignoring case.
                if(!isManufacturing && (module.getModuleName().equalsIgnoreCase("Manufacture Order")||module.getModuleName().equalsIgnoreCase("Bill of Materials"))){
                    continue;
                }
                String[] rights = module.getAccessList();
                // A module with an empty access list gets no "Full Rights" row, and assignRight
                // adds nothing for it, so it does not appear at all.
                if(rights.length > 0){
                	rightsList.add(getProperty("Full Rights", module.getModuleName(), assignedRights));
                }
                assignRight(rightsList, assignedRights, module.getModuleName(), rights);
                // The Sales Order module also supplies POS rights, listed under the "SalesPoint"
                // category, whose "Full Rights" row was already added before the loop.
                if(((EVEModule)module1).getModuleName().equals("Sales Order")){
                    rights = ((SOModule)module).getPOSAccessList(); 
        			assignRight(rightsList, assignedRights, "SalesPoint", rights);
                }
              }

        }
       
        // add the Dashboard property
        rightsList.add(getProperty("Full Rights", "Dashboard", assignedRights));
        // The dashboard rights are matched by their plain names, so the "Report" row is checked
        // only when an access record named exactly "Report" exists.
        rightsList.add(getProperty("Open Sales Orders", "Dashboard", assignedRights));
        rightsList.add(getProperty("Open Purchase Orders", "Dashboard", assignedRights));
        rightsList.add(getProperty("Open Work Orders", "Dashboard", assignedRights));
        rightsList.add(getProperty("Open Transfer Orders", "Dashboard", assignedRights));
        rightsList.add(getProperty("Open RMA Orders", "Dashboard", assignedRights));
        rightsList.add(getProperty("Items to be Picked", "Dashboard", assignedRights));
        rightsList.add(getProperty("Items to be Received", "Dashboard", assignedRights));
        rightsList.add(getProperty("Items to be Shipped", "Dashboard", assignedRights));
        rightsList.add(getProperty("Report", "Dashboard", assignedRights));
        rightsList.add(getProperty("Quick Links", "Dashboard", assignedRights));

        // add the Import / Export property
        rightsList.add(getProperty("Import / Export", "Imports / Export", assignedRights));
        
        
        return rightsList;
    }

    /**
     * Appends one checkbox row per right name under the given module category, in the order of the
     * rights array.
     */
    protected void assignRight(List<PropertyTableProperty> rightsList,
			List<String> assignedRights, String moduleName, String[] rights) {
		for (String right : rights){
            rightsList.add(getProperty(right, moduleName, assignedRights));
          }
	}
    
    @Override
    public List<UserGroupItem> getAllActiveUsers(){
        List<SysUserRecord> users;
        try {
            users = userManager.findAll();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.USER, CodeErrorConst.DB_RETRIEVE, e);
        }
        List<UserGroupItem> list = new ArrayList<UserGroupItem>(users.size());
        for(SysUserRecord userRec : users){
            // Do not show the admin user, it is a special user
            // Or inactive users
            if("admin".equals(userRec.getUserName()) || !userRec.getActiveFlag()){
                continue;
            }
            UserGroupItem userItem = new UserGroupItem(userRec.getID(), userRec.getUserName());
            list.add(userItem);
        }
        return(list);
    }

    @Override
    public Map<Object, Object> getGroupDetails(int groupID) {
        Map<Object, Object> returnVals = new HashMap<Object, Object>();
        UserGroupRecord groupRec = userGroupManager.findByID(groupID);
        if(groupRec != null){
            List<UserGroupItem> availableUsers = getAllActiveUsers();
            List<UserGroupItem> groupUsers = getActiveUsersForGroup(groupID);
            removeGroupUsersFromAll(availableUsers, groupUsers);
            returnVals.put("User Group", groupRec.getCore());
            returnVals.put("Available Users", availableUsers);
            returnVals.put("Member Users", groupUsers);
            returnVals.put("Access Table", getAccessTable(groupID));
            returnVals.put("Report Rights List", getAccessReportMap(groupID));
        }
        
        return(returnVals);
    }

    @Override
    public List<UserGroupSearch> getGroupList(int start, int count, String orderBy, String groupName) {
        List<UserGroupSearch> list = new ArrayList<UserGroupSearch>();
        String[] columns = {
                "ID",
                "name"
        };

        SelectHelper helper = new SelectHelper(eveTransactionManager.getDBManager(), "UserGroup", columns);
        if (groupName != null) {
            helper.likeClause("name", groupName);
        }
        if (orderBy != null) {
            helper.orderBy(orderBy);
        }

        ResultSet rs = null;
        try {
            rs = helper.runSelect(start, count);
            while (rs.next()) {
                UserGroupSearch userGroupSearch = new UserGroupSearchImpl();
                userGroupSearch.setId(rs.getInt("ID"));
                userGroupSearch.setName(rs.getString("name"));

                list.add(userGroupSearch);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(
                    CodeObjectConst.USER_GROUP,
                    CodeErrorConst.DB_RETRIEVE, e);
        } finally {
            DBUtil.closeResultSet(rs);
        }

        return list;
    }

    @Override
    public int updateGroup(UserGroupRecord groupRec, List<UserGroupItem> availableUsers, List<UserGroupItem> memberUsers, Map accessTable, HashMap<Report, Boolean> reportRights) {
        if(groupRec.getName().trim().isEmpty()){
            throw new ExceptionMainFree(CodeObjectConst.USER_GROUP, CodeErrorConst.MISSING_INFORMATION_LISTED, new Object[]{"name"});
        }
        int groupID = groupRec.getID();
        boolean newGroup = groupID == 0;
        // check for duplicate names
        try {
            UserGroupRecord userGroupRecord = userGroupManager.findByName(groupRec.getName().trim());
            if(userGroupRecord != null && userGroupRecord.getID() != groupID){
                throw new ExceptionMainFree(CodeObjectConst.USER_GROUP, CodeErrorConst.DB_DUPLICATE, "'" + groupRec.getName() + "'");
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.USER_GROUP, CodeErrorConst.UNKNOWN, e);
        }
        // Update Group record
        try {
            // The record is rebuilt from its core and saved. groupID is then read again, so the
            // relation and access records below use the saved record's ID rather than the 0 a new
            // group started with.
            groupRec = userGroupManager.getRecord(groupRec.getCore());
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.USER_GROUP, CodeErrorConst.UNKNOWN, e);
        }
        eveTransactionManager.save(groupRec, CodeObjectConst.USER_GROUP);
        groupID = groupRec.getID();
        // Update User Group Rel data
        if(newGroup){
            for(UserGroupItem userItem : memberUsers){
                UserGroupRelRecord relRec = userGroupRelManager.getNewRecord();
                relRec.setGroupID(groupID);
                relRec.setUserID(userItem.getID());
                eveTransactionManager.save(relRec,CodeObjectConst.USER_GROUP_RELATION);
            }
        }else{
            for(UserGroupItem userItem : memberUsers){
                if(userItem.getGroupRelID() == 0){
                    UserGroupRelRecord relRec = userGroupRelManager.getNewRecord();
                    relRec.setGroupID(groupID);
                    relRec.setUserID(userItem.getID());
                    try {
                        eveTransactionManager.save(relRec);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
            for(UserGroupItem userItem : availableUsers) {
                if(userItem.getGroupRelID() > 0){
                    UserGroupRelRecord relRec = userGroupRelManager.findByID(userItem.getGroupRelID());
                    try {
                        eveTransactionManager.delete(relRec);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Update User Access data
        Collection<UserAccessRecord> accessRecs = userAccessManager.findAllByGroupID(groupID);
        Iterator<UserAccessRecord> accessIter = accessRecs.iterator();
        HashMap<String, UserAccessRecord> assignedRights = new HashMap<String, UserAccessRecord>();
        while (accessIter.hasNext()) {
            UserAccessRecord accessRec = accessIter.next();
            String modName = accessRec.getModuleName();
            assignedRights.put(modName, accessRec);
        }
        Iterator keys = accessTable.keySet().iterator();
        ArrayList<String> stillAssignedList = new ArrayList<String>();
        while(keys.hasNext()){
            String accessName = (String) keys.next();
            Object valObject = accessTable.get(accessName);
            boolean value = false;
            if(valObject != null){
                value = (Boolean) valObject;
            }
            UserAccessRecord aRec =  assignedRights.get(accessName);
            if(aRec != null){
                stillAssignedList.add(accessName);
                if (!value){
                    eveTransactionManager.delete(aRec,CodeObjectConst.USER_ACCESS);
                }
            }else{
                if(value){
                    UserAccessRecord accessRec = userAccessManager.getNewRecord();
                    accessRec.setDefaultValues();
                    accessRec.setGroupID(groupID);
                    accessRec.setModuleName(accessName);
                    eveTransactionManager.save(accessRec, CodeObjectConst.USER_ACCESS);
                }
            }
        }
        // Report right names are added to the kept list so the sweep below does not delete them;
        // the report loop further down handles them instead.
        for (Report report : reportRights.keySet()) {
            stillAssignedList.add(report.getReportRightName());
        }
        // Any existing right whose name never appeared as a key in the access table, nor as a
        // report right name, is deleted too. The access table therefore has to list every right the group should keep, not only
        // the changed ones.
        Iterator<String> contKeys = assignedRights.keySet().iterator();
        while(contKeys.hasNext()){
            String s = contKeys.next();
            if(!stillAssignedList.contains(s)){
                UserAccessRecord delRecord = assignedRights.get(s);
                eveTransactionManager.delete(delRecord, CodeObjectConst.USER_ACCESS);
            }
        }

        // Report Rights
        for (Map.Entry<Report,Boolean> entry : reportRights.entrySet()) {
            String reportRightName = entry.getKey().getReportRightName();
            if (entry.getValue()) {
                boolean foundRight = false;
                for (UserAccessRecord userAccessRecord : accessRecs) {
                    if (userAccessRecord.getModuleName().equals(reportRightName)) {
                        foundRight = true;
                        break;
                    }
                }
                if (!foundRight) {
                    UserAccessRecord userAccessRecord = userAccessManager.getNewRecord();
                    userAccessRecord.setGroupID(groupID);
                    userAccessRecord.setModuleName(reportRightName);
                    eveTransactionManager.save(userAccessRecord, CodeObjectConst.USER_ACCESS);
                }
            } else {
                for (UserAccessRecord userAccessRecord : accessRecs) {
                    if(userAccessRecord.getModuleName().equals(reportRightName)) {
                        eveTransactionManager.delete(userAccessRecord, CodeObjectConst.USER_ACCESS);
                        break;
                    }
                }
            }
        }
        return groupID;
    }

    /**
     * Returns one name per access record of the group, keeping duplicates, in the order the
     * manager returns them.
     */
    protected List<String> getAssignedRights(int groupID) {
        List<String> assignedRights = new ArrayList<String>();
        for(UserAccessRecord accessRec : userAccessManager.findAllByGroupID(groupID)){
            String modName = accessRec.getModuleName();
            assignedRights.add(modName);
        }
        return assignedRights;
    }
  
    /**
     * "Full Rights" rows get a description and no value; every other row gets TRUE or FALSE. For
     * example, with assignedRights ["Add"], a row named "Add" is TRUE and a row named "Delete" is
     * FALSE.
     */
    private PropertyTableProperty getProperty(String name, String category,
			List<String> assignedRights) {
		PropertyTableProperty property = new PropertyTableProperty(name);
		property.setEditorContext(BooleanCheckBoxCellEditor.CONTEXT);
		property.setCategory(category);
		property.setType(Boolean.class);
		if (name.equals("Full Rights")) {
			property.setDescription(name);
		} else if (assignedRights.contains(name)) {
			property.setValue(Boolean.TRUE);
		} else {
			property.setValue(Boolean.FALSE);
		}
		return property;
	}

    // private methods
    private ArrayList<UserGroupItem> getActiveUsersForGroup(int groupID){
        // Items use the three-argument constructor (relation ID, user ID, user name). A null
        // result set gives an empty list. Unlike getAllActiveUsers, an active "admin" member is
        // not filtered out here.
        ArrayList<UserGroupItem> list = new ArrayList<UserGroupItem>();
        String select;
        select = createActiveUsersForGroupQuery(groupID);
        ResultSet resultSet = null;
        try {
            resultSet = eveTransactionManager.getDBManager().select(select);
            if(resultSet != null){
                while(resultSet.next()){
                    UserGroupItem userItem = new UserGroupItem(resultSet.getInt("ID"),resultSet.getInt("userID"), resultSet.getString("userName"));
                    list.add(userItem);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.USER_GROUP_RELATION, CodeErrorConst.DB_RETRIEVE, e);
        }finally{
        	DBUtil.closeResultSet(resultSet);
        }
        return(list);
    }

    /**
     * Builds an implicit join of UserGroupRel and SysUser on the user ID, limited to the given
     * group and to users whose activeFlag is 1. groupID is appended straight into the SQL text as
     * an int.
     */
    private String createActiveUsersForGroupQuery(int groupID){
        StringBuffer select = new StringBuffer("SELECT ");
        select.append("UserGroupRel.ID");
        select.append(", ").append("UserGroupRel.userID");
        select.append(", ").append("SysUser.userName");
        select.append(" FROM ");
        select.append("UserGroupRel");
        select.append(", ").append("SysUser");
        select.append(" WHERE ");
        select.append("UserGroupRel.groupID").append(" = ").append(groupID);
        select.append(" AND ");
        select.append("UserGroupRel.userID").append(" = ").append("SysUser.ID");
        select.append(" AND ");
        select.append("activeFlag").append(" = 1");
        return select.toString();
    }

    /**
     * Changes allUsers in place. List.remove drops only the first element that
     * UserGroupItem.equals matches, so whether a member is removed depends on how that method
     * compares the two-argument and three-argument items.
     */
    private void removeGroupUsersFromAll(List<UserGroupItem> allUsers, List<UserGroupItem> groupUsers) {
        for(UserGroupItem item : groupUsers){
            allUsers.remove(item);
        }
    }
  
}
