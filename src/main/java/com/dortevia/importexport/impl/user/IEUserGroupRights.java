/*
 * Exports every user group's access rights as one CSV row per group and right, and imports such
 * rows by creating any missing groups and adding any missing rights. Import first loads all
 * existing groups into a name-to-id map stored in props. It then hands the rows to the base class,
 * which calls importRow through the injected self reference, so each row runs in its own new
 * transaction. importRow reads that shared map and extends it whenever it creates a group. Import
 * only adds groups and rights; it never removes any.
 */
package com.dortevia.importexport.impl.user;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.setup.UserAccessFpo;
import com.dortevia.fbdata.setup.UserGroupFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportUserGroupRights", hidden = true)
@FishbowlExport(name = "ExportUserGroupRights", hidden = true)
public class IEUserGroupRights extends IEBaseImpl {

    public static final String COL_GROUP_NAME = "GroupName";
    public static final String COL_ACCESS_RIGHT = "AccessRight";

    public static final String[] defaultHeader = {
        COL_GROUP_NAME,
        COL_ACCESS_RIGHT
    };

    /**
     * Props key that links doImport to importRow; importRow casts whatever is stored here, so
     * doImport must fill it before any row is imported.
     */
    private static final String KEY_GROUP_MAP = "keyGroupMap";

    protected static final String INSTRUCTION_PATH = "/importexport/user/userGroupRights.html";

    @Autowired
    private IEUserGroupRights self;

    public IEUserGroupRights() {
        super(
            "UserGroupRights.csv",
            "Export user group rights.",
            "Import user group rights.",
            INSTRUCTION_PATH);
    }

    @Override
    protected List<StringRowData> doExport(Map props, Integer[] locationGroupIds) {
        //Creates output, exports
        List<StringRowData> exportedData = new ArrayList<>();
        StringRowData row;
        //add header
        StringRowData header = new StringRowData(defaultHeader);
        exportedData.add(header);

        // Runs one access-right query per group, so the export produces one row per group and
        // right pair.
        List<UserGroupFpo> userGroupList = getUserGroupRepository().findAll();

        for (UserGroupFpo userGroup : userGroupList) {
            List<UserAccessFpo> userAccessList = getUserAccessRepository().findAllByGroupId(userGroup.getId());
            for (UserAccessFpo userAccess : userAccessList) {
                // The row is sized to the header and named by it, so the cells can be set by
                // column name.
                row = new StringRowData(header.size());
                row.setColumnNames(header);
                row.set(COL_GROUP_NAME, userGroup.getName());
                row.set(COL_ACCESS_RIGHT, userAccess.getModuleName());
                exportedData.add(row);
            }
        }

        return exportedData;
    }

    @Override
    protected boolean doImport(Object data, Map props, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {

        // Keys are exact, case-sensitive group names, so a row naming "sales" creates a new group
        // when only "Sales" exists.
        Map<String, Integer> groupMap = new HashMap<>();

        List<UserGroupFpo> userGroupList = getUserGroupRepository().findAll();

        for (UserGroupFpo userGroup : userGroupList) {
            groupMap.put(userGroup.getName(), userGroup.getId());
        }

        props.put(KEY_GROUP_MAP, groupMap);

        return doImport(data, props, COL_GROUP_NAME, defaultHeader, self, null, commitEachLine);
    }

    @FbNewTransactional
    @Override
    public void importRow(StringRowData row, Map props, List<CustomFieldFpo> customFieldFpoList) throws FBException {

        // The same map instance is shared by all rows; groups created here are added to it, so
        // later rows with the same name reuse the new id instead of creating a duplicate.
        Map<String, Integer> groupMap = (HashMap) props.get(KEY_GROUP_MAP);

        String groupName = row.get(COL_GROUP_NAME);
        if (Util.isEmpty(groupName)) throw new FBException("GroupName cannot be empty.");

        String accessRight = row.get(COL_ACCESS_RIGHT);
        if (Util.isEmpty(accessRight)) throw new FBException("AccessRight cannot be empty.");

        // For example, with no Shipping group, the row "Shipping,Receiving" saves the group and
        // maps Shipping to its new id; a later "Shipping,Picking" row reuses that id.
        if (!groupMap.containsKey(groupName)) {
            UserGroupFpo userGroup = new UserGroupFpo(groupName);
            userGroup = getUserGroupRepository().save(userGroup);
            groupMap.put(userGroup.getName(), userGroup.getId());
        }

        Integer groupId = groupMap.get(groupName);
        // Existing rights are skipped, so importing the same file twice adds nothing the second
        // time.
        if (!getUserAccessRepository().containsAccessRight(groupId, accessRight)) {
            UserAccessFpo userAccessFpo = new UserAccessFpo(groupId, accessRight);
            getUserAccessRepository().save(userAccessFpo);
        }
    }

    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(new StringRowData(defaultHeader));
        return headerList;
    }
}
