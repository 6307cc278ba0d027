/*
 * Serves client requests for user groups: a paged search by name, a group's details, saving a
 * group with its members, rights, report access and memos, the list of active users, deleting a
 * group, and the rights lookup for group id 0. Each handler reads its inputs from the event, calls
 * LogicUserGroup, LogicMemo or LogicBiScript, and answers with a MSG_RESPONSE event.
 * getGroupDetails and updateGroup send back the same set of values, so after a save the client
 * receives the group as it is read back, not as it was sent.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.data.user.UserGroupItem;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.general.LogicBiScript;
import com.peldatec.eve.modules.logic.setup.LogicUserGroup;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.bi.BiReportAccessFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.reports.ReportFpo;
import com.dortevia.fbdata.setup.UserGroupFpo;
import com.dortevia.fbdata.setup.UserGroupSearch;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.sdk.constants.RecordTypeConst;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class UserGroupModule extends BaseModule {

    /**
     * The KEY_USER_GROUP through KEY_REPORT_RIGHTS_LIST strings serve both as event keys and as
     * the keys read from the map that LogicUserGroup.getGroupDetails returns. That map must use
     * these exact values, so renaming one breaks both the client exchange and that lookup.
     */
    public static final String KEY_AVAILABLE_USERS = "Available Users";
    public static final String KEY_MEMBER_USERS = "Member Users";
    public static final String KEY_MODULE_NAMES = "Module Names";
    public static final String KEY_USER_GROUP = "User Group";
    public static final String KEY_GROUP_ID = "Group ID";
    public static final String KEY_GROUP_NAME = "Group Name";
    public static final String KEY_RIGHTS_LIST = "Rights List";
    public static final String KEY_REPORT_RIGHTS_LIST = "Report Rights List";

    @Autowired
    private LogicUserGroup logicUserGroup;

    @Autowired
    private LogicBiScript logicBiScript;

    @Autowired
    private LogicMemo logicMemo;


    public UserGroupModule() {
        setModuleDetails(Module.USER_GROUP);
    }

    @ClientCalled(methodName = MethodConst.GET_USER_GROUP_LIST)
    public EVEvent getGroupList(EVEvent event) {

        String groupName = event.getString(KEY_GROUP_NAME);
        // start and count page the search, and groupName filters it; the count the logic layer
        // reports goes out under RESULT_COUNT next to the result list.
        int start = event.getInt(KeyConst.START_INDEX);
        int count = event.getInt(KeyConst.RECORD_COUNT);


        SearchResultsTransformer<UserGroupSearch> searchResult = logicUserGroup.getGroupList(start, count, groupName);
        //Now return a response packet back to the GUI.

        //add the search results to a response packet
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.add(KeyConst.RESULT_COUNT, searchResult.getCount());
        response.addList(KeyConst.SEARCH_RESULTS, searchResult.getResultList());
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_USER_GROUP_DETAILS)
    public EVEvent getGroupDetails(EVEvent event) {

        EVEvent response;

        int groupId = event.getInt(KEY_GROUP_ID);

        // The logic layer returns every part of the group in one untyped map, and each value is
        // cast to the type its response method takes.
        Map<Object, Object> details = logicUserGroup.getGroupDetails(groupId);
        response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addObject(KEY_USER_GROUP, (Serializable) details.get(KEY_USER_GROUP));
        response.addList(KEY_AVAILABLE_USERS, (List<UserGroupItem>) details.get(KEY_AVAILABLE_USERS));
        response.addList(KEY_MEMBER_USERS, (List<UserGroupItem>) details.get(KEY_MEMBER_USERS));
        response.addList(KEY_RIGHTS_LIST, (List<Integer>) details.get(KEY_RIGHTS_LIST));
        response.addList(KeyConst.BI_REPORT_ACCESS, (List<BiReportAccessFpo>) details.get(KeyConst.BI_REPORT_ACCESS));
        response.addMap(KEY_REPORT_RIGHTS_LIST, (HashMap<Integer, Boolean>) details.get(KEY_REPORT_RIGHTS_LIST));
        // Memos are not in that map; they are fetched separately by record type USER_GROUP and the
        // group id.
        response.addList(KeyConst.MEMO_LIST, logicMemo.getMemoList(RecordTypeConst.USER_GROUP, groupId));
        return response;
    }

    @ClientCalled(methodName = MethodConst.USER_GROUP_UPDATE_ITEM)
    public EVEvent updateGroup(EVEvent event) {
        EVEvent response;
        //grab the values out of the event
        UserGroupFpo userGroupFpo = (UserGroupFpo) event.getObject(KEY_USER_GROUP);
        List<UserGroupItem> availableUsers = event.getList(KEY_AVAILABLE_USERS, UserGroupItem.class);
        List<UserGroupItem> memberUsers = event.getList(KEY_MEMBER_USERS, UserGroupItem.class);
        List<BiReportAccessFpo> biAccessList = event.getList(KeyConst.BI_REPORT_ACCESS, BiReportAccessFpo.class);
        HashMap accessTable = (HashMap) event.getObject(KEY_RIGHTS_LIST);
        HashMap<ReportFpo, Boolean> reportRights = (HashMap) event.getObject(KEY_REPORT_RIGHTS_LIST);
        MemoFpo[] memoList = (MemoFpo[]) event.getObject(KeyConst.MEMOS);
        MemoFpo[] memoDeleteList = (MemoFpo[]) event.getObject(KeyConst.MEMOS_DELETE);


        // The group, both user lists, BI access, rights table, report rights and the memos to keep
        // and to delete go to the logic layer in one call. The reply is rebuilt from a fresh read
        // with the id it returns, not from the values received.
        int groupId = logicUserGroup.updateGroup(userGroupFpo, availableUsers, memberUsers, biAccessList,
                accessTable, reportRights, memoList, memoDeleteList);

        Map<Object, Object> details = logicUserGroup.getGroupDetails(groupId);
        response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addObject(KEY_USER_GROUP, (Serializable) details.get(KEY_USER_GROUP));
        response.addList(KEY_AVAILABLE_USERS, (List<UserGroupItem>) details.get(KEY_AVAILABLE_USERS));
        response.addList(KEY_MEMBER_USERS, (List<UserGroupItem>) details.get(KEY_MEMBER_USERS));
        response.addList(KEY_RIGHTS_LIST, (List<Integer>) details.get(KEY_RIGHTS_LIST));
        response.addList(KeyConst.BI_REPORT_ACCESS, (List<BiReportAccessFpo>) details.get(KeyConst.BI_REPORT_ACCESS));
        response.addMap(KEY_REPORT_RIGHTS_LIST, (HashMap<Integer, Boolean>) details.get(KEY_REPORT_RIGHTS_LIST));
        response.addList(KeyConst.MEMO_LIST, this.logicMemo.getMemoList(RecordTypeConst.USER_GROUP, groupId));
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_USER_LIST)
    public EVEvent getUserList(EVEvent event) {
        // Only active users are returned, under the same key that group details use for users
        // outside the group.
        List<UserGroupItem> allActiveUsers = logicUserGroup.getAllActiveUsers();
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addList(KEY_AVAILABLE_USERS, allActiveUsers);
        return response;
    }


    @ClientCalled(methodName = MethodConst.USER_GROUP_DELETE_ITEM)
    public EVEvent deleteGroup(EVEvent event) {
        EVEvent response;
        int groupId = event.getInt(KEY_GROUP_ID);
        // The response has no content; it only shows that deleteGroup returned without throwing.
        logicUserGroup.deleteGroup(groupId);
        response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        return response;
    }


    @ClientCalled(methodName = MethodConst.GET_ALL_USER_GROUP_RIGHTS)
    public EVEvent getAllGroupRights(EVEvent event) {
        EVEvent response;
        response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // Each of the three lookups is given group id 0 rather than a group from the event. The
        // results go out under the same keys as a group's own rights in getGroupDetails.
        response.addList(KEY_RIGHTS_LIST, logicUserGroup.getAccessTable(0));
        response.addMap(KEY_REPORT_RIGHTS_LIST, (HashMap) logicUserGroup.getAccessReportMap(0));
        response.addList(KeyConst.BI_REPORT_ACCESS, logicBiScript.getBiReportForUserGroup(0));
        return response;
    }

}
