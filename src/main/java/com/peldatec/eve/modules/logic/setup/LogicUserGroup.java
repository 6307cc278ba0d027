/*
 * Loads, edits and deletes user groups, along with their members, access rights, report access and
 * BI report access. A right is stored as a UserAccess row whose module name is the right string.
 * getAssignedRights reads those strings back, and getProperty turns each possible right into a
 * checkbox row. getGroupDetails gathers everything the group editor shows for one group. The
 * public updateGroup writes the edited data back in one transaction, then applies memo changes.
 * Possible rights come from modules and plugins found by classpath scanning, plus custom fields
 * that carry access rights.
 */
package com.peldatec.eve.modules.logic.setup;

import com.peldatec.client.common.Keys;
import com.peldatec.common.AccessRights;
import com.peldatec.common.Module;
import com.peldatec.common.Troolean;
import com.peldatec.common.data.user.UserGroupItem;
import com.peldatec.eve.modules.BaseModule;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.general.LogicBiScript;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.bi.BiReportAccessFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.reports.ReportFpo;
import com.dortevia.fbdata.reports.ReportTreeFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.UserAccessFpo;
import com.dortevia.fbdata.setup.UserGroupFpo;
import com.dortevia.fbdata.setup.UserGroupRelationFpo;
import com.dortevia.fbdata.setup.UserGroupSearch;
import com.dortevia.fbdata.setup.UserGroupSearchImpl;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.user.UserGroupItemTransformer;
import com.dortevia.gui.util.PropertyTableProperty;
import com.dortevia.plugins.FBPlugin;
import com.dortevia.plugins.PluginScannerUtil;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.jidesoft.grid.BooleanCheckBoxCellEditor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service. Repositories come from the ImplController getters, while BI report logic and
 * memo logic are injected.
 */
@Service
public class LogicUserGroup extends ImplController {
    /**
     * Supplies a group's BI report access in getGroupDetails and stores the edited list in
     * updateGroup.
     */
    @Autowired
    private LogicBiScript logicBiScript;
    /**
     * Removes a deleted group's memos and applies memo edits after a group is saved.
     */
    @Autowired
    private LogicMemo     logicMemo;

    /* Tables affected
        UserGroup
        UserGroupRelation
        UserAccess*/
    @FbTransactional
    public void deleteGroup(int groupId) {
        // An unknown id returns without touching anything, so deleting an already removed group
        // does nothing. Memos, relations, access rows and BI access rows are removed before the
        // group row itself, so none of them remains pointing at a missing group.
        UserGroupFpo groupFpo = getUserGroupRepository().findById(groupId);
        if (groupFpo == null) {
            return;
        }

        // Delete associated memos
        logicMemo.deleteMemos(RecordTypeConst.USER_GROUP, groupId);

        // Delete user relations to group (for this group)
        getUserGroupRelationRepository().deleteByGroupId(groupId);

        // Delete userAccess file
        getUserAccessRepository().deleteByGroupId(groupId);

        // delete bi report access recs
        getBiReportAccessRepository().deleteByUserGroup(groupId);

        // delete group recs
        getUserGroupRepository().delete(groupFpo);
    }


    @FbReadOnlyTransactional
    public HashMap<FBData, Troolean> getAccessReportMap(int groupID) {
        // Only report trees stored under user id 0 are listed.
        List<ReportTreeFpo> reportTrees = getReportTreeRepository().findAllByUserId(0);
        List<ReportFpo> reports = getReportRepository().findAll();

        HashMap<FBData, Troolean> accessMap = new HashMap<>();
        for (ReportTreeFpo reportTree : reportTrees) {
            accessMap.put(reportTree, Troolean.UNSET);
        }

        List<String> assignedRights = getAssignedRights(groupID);
        for (ReportFpo report : reports) {
            // The entry named "No Rights" is left out of the map entirely instead of being given a
            // value.
            if ("No Rights".equals(report.getName())) {
                continue;
            }
            String reportRightName = report.getReportRightName();
            // Example: if the group holds a UserAccess row whose module name equals this report's
            // right name, the report maps to TRUE, otherwise FALSE.
            accessMap.put(report, Troolean.getTroolean(assignedRights.contains(reportRightName)));
        }
        return accessMap;
    }

    /**
     * Saves a new UserAccess row for every existing group, granting the named right to all of
     * them.
     */
    public void addRightToAllGroups(String rightsName) {
        for (UserGroupFpo userGroupFpo : getUserGroupRepository().findAll()) {
            UserAccessFpo userAccessFpo = new UserAccessFpo(userGroupFpo.getId(), rightsName);
            getUserAccessRepository().save(userAccessFpo);
        }
    }

    @FbReadOnlyTransactional
    public List<PropertyTableProperty> getAccessTable(int groupId) {
        Set<PropertyTableProperty> rightsList = new HashSet<>();
        List<CustomFieldFpo> customFieldList = getCustomFieldRepository().findAllWithAccessRights();
        List<String> assignedRights = getAssignedRights(groupId);

        // Its value is set at the end to whether every right of every scanned module, including
        // POS, is assigned.
        PropertyTableProperty fullProperty = new PropertyTableProperty("All Rights");
        fullProperty.setEditorContext(BooleanCheckBoxCellEditor.CONTEXT);
        fullProperty.setCategory("All Modules");
        fullProperty.setDescription("All Rights");
        fullProperty.setType(Boolean.class);
        rightsList.add(fullProperty);

        PropertyTableProperty viewAllProperty = new PropertyTableProperty("View Only");
        viewAllProperty.setEditorContext(BooleanCheckBoxCellEditor.CONTEXT);
        viewAllProperty.setCategory("All Modules");
        viewAllProperty.setDescription("View Only");

        //assume view only is true and disprove if finds otherwise, even if there are no assigned rights at all an empty group is viewable only
        boolean viewAll = true;
        // viewAll starts true and turns false at the first assigned right that neither ends in
        // "-View" nor equals "View Only". Example: {"SO-View", "View Only"} keeps it true; adding
        // "SO-Edit" makes it false. assignRight can also clear it later, when some "-View" right
        // is unassigned.
        for (String assignedRight : assignedRights) {
            if (!(assignedRight.endsWith("-View") || "View Only".equals(assignedRight))) {
                viewAll = false;
                break;
            }
        }
        viewAllProperty.setType(Boolean.class);
        rightsList.add(viewAllProperty);
        // Used only to decide whether the manufacturing modules are shown.
        Keys keys = LogicSysProperties.getKeys();

        // POS gets its Full Rights row up front, because its individual rights are filled in only
        // when the SO module is reached in the loop.
        PropertyTableProperty posProperty = getProperty("Full Rights", Module.POS.getName(), assignedRights);
        rightsList.add(posProperty);
        boolean allRightsSelected = true;
        // Scans the package for BaseModule subclasses. Each one is built with its no-argument
        // constructor and cast to EVEModule; classes that fail to construct are logged and
        // skipped.
        Reflections reflections = new Reflections("com.peldatec.eve.modules", new Scanner[0]);
        Set<Class<? extends BaseModule>> moduleList = reflections.getSubTypesOf(BaseModule.class);
        EVEModule module;
        for (Class<? extends BaseModule> clazz : moduleList) {
            try {
                module = (EVEModule) clazz.getConstructor().newInstance();
            } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                FBLogger.error(e.getMessage(), e);
                continue;
            }


            // Without manufacturing enabled, the MO and BOM modules get no rows.
            if (!keys.isManufacturing()) {
                if (Module.MO.getName().equalsIgnoreCase(module.getModuleName()) || Module.BOM.getName().equalsIgnoreCase(module.getModuleName())) {
                    continue;
                }
            }
            // Custom field rights for the module's table come after the module's own rights.
            String[] customFieldRights = getCustomFieldAccessRights(module.getTableId(), module.getModuleName(), customFieldList);
            String[] moduleRights = module.getAccessList();
            // Example: 3 module rights and 2 custom field rights give an array of 5, with module
            // rights at 0 to 2 and custom field rights at 3 and 4.
            String[] rights = new String[customFieldRights.length + moduleRights.length];
            System.arraycopy(moduleRights, 0, rights, 0, moduleRights.length);
            System.arraycopy(customFieldRights, 0, rights, moduleRights.length, customFieldRights.length);
            // A module with no rights at all gets no rows, not even a Full Rights row.
            if (rights.length <= 0) {
                continue;
            }
            PropertyTableProperty fullRightsProperty = getProperty("Full Rights", module.getModuleName(), assignedRights);
            rightsList.add(fullRightsProperty);
            // assignRight returns [all rights selected, view only]. viewAll is passed in and taken
            // back, so it accumulates across modules.
            boolean[] allModuleRightsSelectedAndViewOnly = assignRight(rightsList, assignedRights, module.getModuleName(), rights, viewAll);
            boolean allModuleRightsSelected = allModuleRightsSelectedAndViewOnly[0];
            viewAll = allModuleRightsSelectedAndViewOnly[1];

            // The module's Full Rights box is checked only when every right in it, custom field
            // rights included, is assigned.
            fullRightsProperty.setValue(allModuleRightsSelected);
            if (!allModuleRightsSelected) {
                allRightsSelected = false;
            }
            // Meeting SO adds the POS rows under the POS category and sets the POS Full Rights row
            // created earlier.
            if (Module.SO.getName().equalsIgnoreCase(module.getModuleName())) {
                //POS rights are assigned together with the SO module
                rights = Module.POS.getAccessRights();
                allModuleRightsSelectedAndViewOnly = assignRight(rightsList, assignedRights, Module.POS.getName(), rights, viewAll);
                allModuleRightsSelected = allModuleRightsSelectedAndViewOnly[0];
                viewAll = allModuleRightsSelectedAndViewOnly[1];

                posProperty.setValue(allModuleRightsSelected);
                if (!allModuleRightsSelected) {
                    allRightsSelected = false;
                }

            }
        }

        //load plugins access
        Set<String> packageSet = PluginScannerUtil.getAllPluginPackageSet();
        // Scans the packages reported by the plugin scanner for FBPlugin subclasses.
        Reflections pluginReflections = new Reflections(packageSet);
        Set<Class<? extends FBPlugin>> pluginModuleList = pluginReflections.getSubTypesOf(FBPlugin.class);
        FBPlugin clientPlugin;
        for (Class<? extends FBPlugin> pluginModule : pluginModuleList) {
            //skip abstract classes of plugins
            if (Modifier.isAbstract(pluginModule.getModifiers())) {
                continue;
            }
            try {
                clientPlugin = pluginModule.getConstructor().newInstance();
            } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                FBLogger.error(e.getMessage(), e);
                continue;
            }
            //skip plugins that do not define a name
            if (clientPlugin.getPluginName() == null) {
                continue;
            }
            PropertyTableProperty fullRightsProperty = getProperty("Full Rights", clientPlugin.getPluginName(), assignedRights);
            rightsList.add(fullRightsProperty);
            // Only the first element of the result is used, for the plugin's Full Rights box. All
            // Rights and View Only are decided by the scanned modules alone.
            boolean[] allModuleRightsSelectedAndViewOnly = assignRight(rightsList, assignedRights, clientPlugin.getPluginName(), clientPlugin.getAccessRights().toArray(new String[0]), viewAll);
            fullRightsProperty.setValue(allModuleRightsSelectedAndViewOnly[0]);
        }
        // The summary values are set only after every module and plugin has been processed.
        viewAllProperty.setValue(viewAll);
        fullProperty.setValue(allRightsSelected);
        return new ArrayList<>(rightsList);
    }

    /**
     * Returns no rights when tableId is null. Otherwise, each custom field on the module's table
     * gives a right named module + "-Edit Custom Field-" + field name. Example: module "SO" with
     * field "Priority" gives "SO-Edit Custom Field-Priority".
     */
    private String[] getCustomFieldAccessRights(Integer tableId, String moduleName, List<CustomFieldFpo> customFieldFpos) {
        if (tableId == null) {
            return new String[0];
        }

        List<String> customFieldAccessRights = new ArrayList<>();
        for (CustomFieldFpo customFieldFpo : customFieldFpos) {
            if (customFieldFpo.getTableId() == tableId) {
                customFieldAccessRights.add(moduleName + "-Edit Custom Field-" + customFieldFpo.getName());
            }
        }
        return customFieldAccessRights.toArray(new String[0]);
    }

    /**
     * Adds one checkbox row per right to rightsList. Element 0 starts true and becomes false when
     * any right is unassigned. Element 1 starts at the incoming viewAll and can only be set false,
     * when an unassigned right ends in "-View". Example: rights {"X-View", "X-Edit"} with only
     * "X-View" assigned return [false, viewAll unchanged].
     */
    private boolean[] assignRight(Set<PropertyTableProperty> rightsList, List<String> assignedRights, String moduleName, String[] rights, boolean viewAll) {
        boolean[] allModuleRightsSelectedAndViewOnly = new boolean[]{true, viewAll};
        for (String right : rights) {
            PropertyTableProperty property = getProperty(right, moduleName, assignedRights);
            rightsList.add(property);
            // A right named "Full Rights" would get a null value from getProperty; its string is
            // "null", not "false", so it clears neither flag.
            if ("false".equalsIgnoreCase(String.valueOf(property.getValue()))) {
                allModuleRightsSelectedAndViewOnly[0] = false;
            }
            if ("false".equalsIgnoreCase(String.valueOf(property.getValue())) && property.getName().endsWith("-View")) {
                allModuleRightsSelectedAndViewOnly[1] = false;
            }
        }
        return allModuleRightsSelectedAndViewOnly;
    }

    @FbReadOnlyTransactional
    public List<UserGroupItem> getAllActiveUsers() {
        List<UserGroupItem> userGroupList = new ArrayList<>();
        for (SysUserFpo userFpo : getSysUserRepository().findAll()) {
            if (!"admin".equalsIgnoreCase(userFpo.getUserName()) && userFpo.isActiveFlag() ) {
                UserGroupItem userItem = new UserGroupItem(userFpo.getId(), userFpo.getUserName());
                userGroupList.add(userItem);
            }
        }
        return userGroupList;
    }

    @FbReadOnlyTransactional
    public Map<Object, Object> getGroupDetails(int groupId) {
        Map<Object, Object> returnVals = new HashMap<>();
        UserGroupFpo groupFPO = getUserGroupRepository().findById(groupId);
        if (groupFPO != null) {
            List<UserGroupItem> availableUsers = getAllActiveUsers();
            List<UserGroupItem> groupUsers = getActiveUsersForGroup(groupId);
            // Matching members against the full list relies on UserGroupItem.equals, since
            // List.remove compares with equals.
            removeGroupUsersFromAll(availableUsers, groupUsers);

            returnVals.put("User Group", groupFPO);
            returnVals.put("Available Users", availableUsers);
            returnVals.put("Member Users", groupUsers);
            // getAccessTable and getAccessReportMap each read the group's assigned rights again.
            returnVals.put("Rights List", getAccessTable(groupId));
            returnVals.put("Report Rights List", getAccessReportMap(groupId));
            returnVals.put(KeyConst.BI_REPORT_ACCESS, logicBiScript.getBiReportForUserGroup(groupId));
        }
        return returnVals;
    }

    /**
     * Searches user groups by name, returning one page of results starting at start.
     */
    @FbReadOnlyTransactional
    public SearchResultsTransformer<UserGroupSearch> getGroupList(int start, int count, String groupName) {
        // Each page row becomes a search item holding only id and name. The repository's total
        // count is kept alongside the page, for paging.
        List<UserGroupSearch> groupSearchList = new ArrayList<>();
        SearchResultsTransformer<UserGroupFpo> searchResult = getUserGroupRepository().findGroupList(groupName, start, count);
        for (UserGroupFpo userGroup : searchResult.getResultList()) {
            UserGroupSearch userGroupSearch = new UserGroupSearchImpl();
            userGroupSearch.setId(userGroup.getId());
            userGroupSearch.setName(userGroup.getName());
            groupSearchList.add(userGroupSearch);
        }
        return new SearchResultsTransformer<>(searchResult.getCount(), groupSearchList);
    }

    /*
    Saves the group, its user relations, access rights, report rights and bi access */

    private int updateGroup(UserGroupFpo groupFPO, List<UserGroupItem> availableUsers, List<UserGroupItem> memberUsers,
                            Map accessTable, Map<ReportFpo, Boolean> reportRights, List<BiReportAccessFpo> biAccessList) {
        // Steps in order: check the name, reject a name owned by another group, save the group,
        // sync members, sync module rights, sync report rights, then store BI access. A blank name
        // stops everything before any write.
        if (Util.isEmpty(groupFPO.getName())) {
            throw new ExceptionMainFree(CodeObjectConst.USER_GROUP, CodeErrorConst.MISSING_INFORMATION_LISTED,
                    new Object[]{"name"});
        }
        int groupId = groupFPO.getId();
        // An id of -1 marks a new group. This is read before saving, because saving gives the
        // group its real id.
        boolean newGroup = groupId == -1;

        // First, save the group:
        UserGroupFpo userGroupFpo = getUserGroupRepository().findByName(groupFPO.getName().trim());
        // The lookup uses the trimmed name. A match with a different id is a duplicate; for a new
        // group (-1), any match is. Example: renaming group 5 to a name held by group 7 throws
        // DB_DUPLICATE, while keeping group 5's own name passes.
        if (userGroupFpo != null && userGroupFpo.getId()!= groupId) {
            throw new ExceptionMainFree(CodeObjectConst.USER_GROUP, CodeErrorConst.DB_DUPLICATE, new Object[]{"'" + groupFPO.getName() + "'"});
        }
        // The saved entity is used from here on so the generated id is available for relation and
        // access rows.
        groupFPO = getUserGroupRepository().save(groupFPO);
        groupId = groupFPO.getId();

        if (newGroup) {
            // Just add all users
            for (UserGroupItem userItem : memberUsers) {
                UserGroupRelationFpo relFPO = new UserGroupRelationFpo();
                relFPO.setGroupId(groupId);
                relFPO.setUserId(userItem.getId());
                getUserGroupRelationRepository().save(relFPO);
            }
        } else {
            for (UserGroupItem userItem : memberUsers) {
                // A relation id of 0 marks a user added in the editor. Members that already have a
                // relation id are left alone.
                if (userItem.getGroupRelId() == 0) { // New, insert
                    UserGroupRelationFpo relFPO = new UserGroupRelationFpo();
                    relFPO.setGroupId(groupId);
                    relFPO.setUserId(userItem.getId());
                    getUserGroupRelationRepository().save(relFPO);
                }
            }
            for (UserGroupItem userItem : availableUsers) {
                // A positive relation id on an available user means the user was moved out of the
                // group, so that relation row is deleted.
                if (userItem.getGroupRelId() > 0) { // no longer in group.
                    UserGroupRelationFpo relFPO = getUserGroupRelationRepository().findById(userItem.getGroupRelId());
                    getUserGroupRelationRepository().delete(relFPO);
                }
            }
        }

        // The group's stored rights are indexed by right name, so each entry of the editor table
        // can be matched to its row.
        List<UserAccessFpo> accessFPOs = getUserAccessRepository().findAllByGroupId(groupId);
        Iterator<UserAccessFpo> accessIter = accessFPOs.iterator();
        HashMap<String, UserAccessFpo> assignedRights = new HashMap<>();
        while (accessIter.hasNext()) {
            UserAccessFpo accessRec = accessIter.next();
            String modName = accessRec.getModuleName();
            assignedRights.put(modName, accessRec);
        }
        Iterator keys = accessTable.keySet().iterator();
        ArrayList<String> stillAssignedList = new ArrayList<>();

        // For each table entry: a stored right set false is deleted, and a missing right set true
        // is inserted with default values. A null value counts as false. Example: {"SO-View":
        // true, "SO-Edit": false} with only SO-Edit stored deletes SO-Edit and inserts SO-View.
        while (keys.hasNext()) {
            String accessName = (String) keys.next();
            Object valObject = accessTable.get(accessName);
            boolean value = false;
            if (valObject != null) {
                value = (Boolean) valObject;
            }

            UserAccessFpo userAccessFpo = assignedRights.get(accessName);
            if (userAccessFpo != null) {
                stillAssignedList.add(accessName);
                if (!value) {
                    getUserAccessRepository().delete(userAccessFpo);
                }
            } else if (value) {
                UserAccessFpo accessFPO = new UserAccessFpo();
                accessFPO.setDefaultValues();
                accessFPO.setGroupId(groupId);
                accessFPO.setModuleName(accessName);
                getUserAccessRepository().save(accessFPO);

            }
        }
        // Update Report Access Rows
        for (Map.Entry<ReportFpo, Boolean> entry : reportRights.entrySet()) {
            // Report rights are matched against accessFPOs as loaded before the loop above. A
            // checked report with no row gets one; an unchecked report has its first matching row
            // deleted.
            String reportRightName = entry.getKey().getReportRightName();
            if (entry.getValue()) {
                boolean foundRight = false;
                for (UserAccessFpo userAccessFpo : accessFPOs) {
                    if (userAccessFpo.getModuleName().equals(reportRightName)) {
                        foundRight = true;
                        break;
                    }
                }

                if (!foundRight) {
                    UserAccessFpo userAccessFpo = new UserAccessFpo();
                    userAccessFpo.setGroupId(groupId);
                    userAccessFpo.setModuleName(reportRightName);
                    getUserAccessRepository().save(userAccessFpo);
                }
            } else {
                for (UserAccessFpo userAccessFpo : accessFPOs) {
                    if (userAccessFpo.getModuleName().equals(reportRightName)) {
                        getUserAccessRepository().delete(userAccessFpo);
                        break;
                    }
                }
            }
        }

        // save bi user access
        logicBiScript.saveUserGroupAccess(groupId, biAccessList);

        // Returns the saved id, which for a new group is the generated one rather than -1.
        return groupId;
    }

    @FbTransactional
    public int updateGroup(UserGroupFpo userGroupFpo, List<UserGroupItem> availableUsers, List<UserGroupItem> memberUsers,
                           List<BiReportAccessFpo> biAccessList, HashMap accessTable, HashMap<ReportFpo, Boolean> reportRights, MemoFpo[] memoList, MemoFpo[] memoDeleteList) {
        int groupId = updateGroup(userGroupFpo, availableUsers, memberUsers, accessTable, reportRights, biAccessList);
        logicMemo.updateMemos(memoList, memoDeleteList, RecordTypeConst.USER_GROUP, groupId);
        return groupId;
    }

    protected List<String> getAssignedRights(int groupID) {
        // One entry per UserAccess row of the group; duplicate rows give duplicate entries.
        List<String> assignedRights = new ArrayList<>();
        for (UserAccessFpo accessFPO : getUserAccessRepository().findAllByGroupId(groupID)) {
            String modName = accessFPO.getModuleName();
            assignedRights.add(modName);
        }
        return assignedRights;
    }

    private PropertyTableProperty getProperty(String name, String category, List<String> assignedRights) {
        // "Full Rights" rows get a description and no value, which the callers set later. Any
        // other row is checked exactly when its name appears in the assigned rights.
        PropertyTableProperty property = new PropertyTableProperty(name);
        property.setEditorContext(BooleanCheckBoxCellEditor.CONTEXT);
        property.setCategory(category);
        property.setType(Boolean.class);
        if ("Full Rights".equals(name)) {
            property.setDescription(name);
        } else if (assignedRights.contains(name)) {
            property.setValue(Boolean.TRUE);
        } else {
            property.setValue(Boolean.FALSE);
        }
        return property;
    }

    private List<UserGroupItem> getActiveUsersForGroup(int groupId) {
        List<UserGroupItem> list = new ArrayList<>();
        // Members carry their relation id, which updateGroup uses to tell existing members from
        // newly added ones.
        for (UserGroupItemTransformer user : getUserGroupRepository().findActiveUsersForGroup(groupId)) {
            list.add(new UserGroupItem(user.getUserGroupId(), user.getSysUserId(), user.getUserName()));
        }
        return list;
    }

    private void removeGroupUsersFromAll(List<UserGroupItem> allUsers, List<UserGroupItem> groupUsers) {
        // Removes from allUsers in place, matching items with equals.
        for (UserGroupItem item : groupUsers) {
            allUsers.remove(item);
        }
    }
}
