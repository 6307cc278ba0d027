/*
 * Exercises the user-group save, delete, list and rights calls through the shared engine fixture.
 * Each test checks the reply event and the rows left in usergroup, usergrouprel and useraccess.
 * Every save goes through the private save helper, which always sends all five request keys.
 * Member users are created with UserModuleTest.saveUser. The tests rely on seeded data: a group
 * named Admin and user id 1, admin, who belongs to group 1.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.user.UserGroupItem;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.UserGroupFpo;
import com.dortevia.fbdata.setup.UserGroupSearch;
import com.dortevia.gui.util.PropertyTableProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * User groups: their members, module rights, names and deletion.
 */
class UserGroupModuleTest {

    /**
     * System.nanoTime in radix 36 gives a short alphanumeric suffix, fixed once per class load, so
     * names from different runs against the same database don't collide.
     */
    private static final String TAG = Long.toString(System.nanoTime(), 36);

    @Test
    void groupIsSavedWithItsMembersAndRights() throws Exception {
        SysUserFpo ann = UserModuleTest.saveUser("gann" + TAG, "Ann", "pw", true, List.of(), List.of());
        SysUserFpo bob = UserModuleTest.saveUser("gbob" + TAG, "Bob", "pw", true, List.of(), List.of());
        UserGroupFpo group = new UserGroupFpo();
        group.setName("Receiving " + TAG);
        // Wrapped in a HashMap because Map.of is immutable and the test later flips Part-Edit with
        // put. Only entries set to true become useraccess rows, so Customer-View produces none and
        // exactly two rows are expected below.
        HashMap<String, Boolean> rights = new HashMap<>(Map.of("Part-View", true, "Part-Edit", true, "Customer-View", false));
        // Nothing is available and both users are members, so a new group gets one usergrouprel
        // row per member.
        EVEvent saved = save(group, List.of(), List.of(new UserGroupItem(ann.getId(), ann.getUserName()),
                new UserGroupItem(bob.getId(), bob.getUserName())), rights);
        assertFalse(saved.isMessageException(), saved.getErrorMessage());
        // The returned group carries its assigned id, and it is sent back unchanged later so that
        // the second save edits this group instead of creating another.
        UserGroupFpo stored = saved.getObject(UserGroupModule.KEY_USER_GROUP, UserGroupFpo.class);
        int groupId = stored.getId();
        // ORDER BY keeps the comparison stable: Part-Edit sorts before Part-View.
        assertEquals(List.of(Map.of("moduleName", "Part-Edit"), Map.of("moduleName", "Part-View")),
                SessionClient.rows("SELECT moduleName FROM useraccess WHERE groupId = ? ORDER BY moduleName", groupId));
        assertEquals(2, SessionClient.rows("SELECT 1 FROM usergrouprel WHERE groupId = ?", groupId).size());

        // The reply is the group's details: its members and every right, checked where granted.
        List<UserGroupItem> members = saved.getList(UserGroupModule.KEY_MEMBER_USERS, UserGroupItem.class);
        // The reply lists the members in the order asserted here, which matches the order they
        // were sent.
        assertEquals(List.of(ann.getUserName(), bob.getUserName()), members.stream().map(UserGroupItem::getName).toList());
        Map<String, Object> rightValues = new HashMap<>();
        for (PropertyTableProperty right : saved.getList(UserGroupModule.KEY_RIGHTS_LIST, PropertyTableProperty.class)) {
            rightValues.put(right.getName(), right.getValue());
        }
        assertEquals(true, rightValues.get("Part-Edit"));
        assertEquals(false, rightValues.get("Customer-View"));

        // Bob leaves the group and Part-Edit is unchecked.
        UserGroupItem leaving = members.stream().filter(item -> item.getId() == bob.getId()).findFirst().orElseThrow();
        rights.put("Part-Edit", false);
        // The departing item is sent as available and the rest as members, with the same rights
        // map now holding Part-Edit false. The assertions below show the save drops that
        // membership and the unchecked right's row but keeps the group id.
        EVEvent updated = save(stored, List.of(leaving), members.stream().filter(item -> item != leaving).toList(), rights);
        assertEquals(List.of(ann.getUserName()), updated.getList(UserGroupModule.KEY_MEMBER_USERS, UserGroupItem.class).stream()
                .map(UserGroupItem::getName).toList());
        assertEquals(List.of(Map.of("moduleName", "Part-View")),
                SessionClient.rows("SELECT moduleName FROM useraccess WHERE groupId = ?", groupId));
        assertEquals(List.of(Map.of("userId", ann.getId())), SessionClient.rows("SELECT userId FROM usergrouprel WHERE groupId = ?", groupId));
    }

    @Test
    void groupNeedsAUniqueName() throws Exception {
        UserGroupFpo unnamed = new UserGroupFpo();
        // An empty name is refused, and the message mentions the name.
        unnamed.setName("");
        EVEvent empty = save(unnamed, List.of(), List.of(), new HashMap<>());
        assertTrue(empty.isMessageException());
        assertTrue(empty.getErrorMessage().contains("name"), empty.getErrorMessage());

        UserGroupFpo copy = new UserGroupFpo();
        // The padded name still collides with the seeded Admin group, so the uniqueness check
        // ignores surrounding blanks. The error quotes the name exactly as sent, spaces included,
        // and TRIM below confirms no second row appeared.
        copy.setName(" Admin ");
        EVEvent duplicate = save(copy, List.of(), List.of(), new HashMap<>());
        assertTrue(duplicate.isMessageException());
        assertTrue(duplicate.getErrorMessage().contains("'" + copy.getName() + "'"), duplicate.getErrorMessage());
        assertEquals(1, SessionClient.rows("SELECT 1 FROM usergroup WHERE TRIM(name) = 'Admin'").size());
    }

    @Test
    void deletedGroupTakesItsMembershipsAndRights() throws Exception {
        UserGroupFpo group = new UserGroupFpo();
        group.setName("Temporary " + TAG);
        // One member and one right are given so that each of the three tables has a row for the
        // delete to remove.
        EVEvent saved = save(group, List.of(), List.of(new UserGroupItem(1, "admin")), new HashMap<>(Map.of("Part-View", true)));
        int groupId = saved.getObject(UserGroupModule.KEY_USER_GROUP, UserGroupFpo.class).getId();

        EVEvent deleted = EngineFixture.get().call(MethodConst.USER_GROUP_DELETE_ITEM,
                request -> request.add(UserGroupModule.KEY_GROUP_ID, groupId));
        assertFalse(deleted.isMessageException(), deleted.getErrorMessage());
        // Each string is a table plus its key column, completed by " = ?" so one loop checks all
        // three tables.
        for (String table : List.of("usergroup WHERE id", "usergrouprel WHERE groupId", "useraccess WHERE groupId")) {
            assertTrue(SessionClient.rows("SELECT 1 FROM " + table + " = ?", groupId).isEmpty(), table);
        }
        // The delete removes rows for this group only, so admin's seeded membership in group 1
        // survives.
        assertEquals(1, SessionClient.rows("SELECT 1 FROM usergrouprel WHERE userId = 1 AND groupId = 1").size());
    }

    @Test
    void groupsAreListedAndRightsOffered() throws Exception {
        // Both names share the Shift prefix and this run's TAG.
        for (String name : List.of("Shift A " + TAG, "Shift B " + TAG)) {
            UserGroupFpo group = new UserGroupFpo();
            group.setName(name);
            save(group, List.of(), List.of(), new HashMap<>());
        }
        EVEvent page = EngineFixture.get().call(MethodConst.GET_USER_GROUP_LIST, request -> {
            request.add(UserGroupModule.KEY_GROUP_NAME, "Shift");
            // With two matches, start index 1 and a count of 1 return only the second one, Shift
            // B, while RESULT_COUNT still reports the total of 2.
            request.add(KeyConst.START_INDEX, 1);
            request.add(KeyConst.RECORD_COUNT, 1);
        });
        assertEquals(2, page.getInt(KeyConst.RESULT_COUNT));
        assertEquals(List.of("Shift B " + TAG), page.getList(KeyConst.SEARCH_RESULTS, UserGroupSearch.class).stream()
                .map(UserGroupSearch::getName).toList());

        // A new group starts from every right, none of them granted.
        EVEvent template = EngineFixture.get().call(MethodConst.GET_ALL_USER_GROUP_RIGHTS, request -> { });
        List<PropertyTableProperty> rights = template.getList(UserGroupModule.KEY_RIGHTS_LIST, PropertyTableProperty.class);
        // Besides the per-module rights, the template offers an entry named All Rights.
        assertTrue(rights.stream().anyMatch(right -> "All Rights".equals(right.getName())));
        assertTrue(rights.stream().anyMatch(right -> "Part-Edit".equals(right.getName()) && Boolean.FALSE.equals(right.getValue())));

        // The candidates for membership leave out the administrator and inactive users.
        SysUserFpo inactive = UserModuleTest.saveUser("gidle" + TAG, "Ida", "pw", false, List.of(), List.of());
        // This reply returns the membership candidates under KEY_AVAILABLE_USERS.
        List<String> candidates = EngineFixture.get().call(MethodConst.GET_USER_LIST, request -> { })
                .getList(UserGroupModule.KEY_AVAILABLE_USERS, UserGroupItem.class).stream().map(UserGroupItem::getName).toList();
        assertFalse(candidates.contains("admin"));
        assertFalse(candidates.contains(inactive.getUserName()));
    }

    /**
     * Always sends every key the update reads, and the report-rights map is always empty, so these
     * tests never grant report rights. The lists are copied into new ArrayLists before being
     * added.
     */
    private static EVEvent save(UserGroupFpo group, List<UserGroupItem> available, List<UserGroupItem> members,
                                HashMap<String, Boolean> rights) throws Exception {
        return EngineFixture.get().call(MethodConst.USER_GROUP_UPDATE_ITEM, request -> {
            request.addObject(UserGroupModule.KEY_USER_GROUP, group);
            request.addList(UserGroupModule.KEY_AVAILABLE_USERS, new ArrayList<>(available));
            request.addList(UserGroupModule.KEY_MEMBER_USERS, new ArrayList<>(members));
            request.addObject(UserGroupModule.KEY_RIGHTS_LIST, rights);
            request.addObject(UserGroupModule.KEY_REPORT_RIGHTS_LIST, new HashMap<>());
        });
    }
}
