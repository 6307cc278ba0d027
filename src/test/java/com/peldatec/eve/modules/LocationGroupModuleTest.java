/*
 * Tests drive the location group module through TestClient calls and check the stored rows
 * directly with StoredRows queries. Each test names its groups with the instance's unique suffix
 * so that searches and counts only match rows it made. Every write goes through save or call,
 * which send UPDATE_LOCATION_GROUP with a cascade flag. The list, search, lookup and limit methods
 * are then called on that data. The limit test fills the table and must remove its filler rows
 * afterwards so later saves can still add groups.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.locationgroup.LocationGroupObject;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.fbdata.setup.LocationGroupFpo;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Location groups: a new group with its default locations and the administrator's assignment,
 * lists and searches, user assignments, the checks on saving and the group limit.
 */
class LocationGroupModuleTest {

    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own
     * base-36 suffix from the nanosecond clock.
     */
    private final String unique = Long.toString(System.nanoTime(), 36);

    @Test
    @SuppressWarnings("unchecked")
    void newGroupsGetDefaultLocationsAndAreListed() throws Exception {
        LocationGroupObject north = save(newGroup("North " + unique), 1);
        LocationGroupObject south = save(newGroup("South " + unique), 1);
        // Ids are expected to rise in save order, so the group saved second must have the larger
        // id.
        assertTrue(north.getId() > 0 && south.getId() > north.getId());
        // Saving a new group is expected to create three default locations and one tag for each of
        // them.
        assertEquals(3L, StoredRows.value("SELECT COUNT(*) FROM location WHERE locationGroupId = ? AND defaultFlag = 1", north.getId()));
        assertEquals(3L, StoredRows.value("SELECT COUNT(*) FROM tag t JOIN location l ON l.id = t.locationId WHERE l.locationGroupId = ?", north.getId()));
        assertEquals(1L, StoredRows.value("SELECT COUNT(*) FROM usertolg WHERE userId = 1 AND locationGroupId = ?", south.getId()));

        List<LocationGroup> all = (List<LocationGroup>) TestClient.call(MethodConst.LIST_ENTIRE_LOCATION_GROUP, request -> { }).getZip("FBD_WholeList");
        assertTrue(all.stream().anyMatch(g -> g.getId() == north.getId()));
        assertTrue(all.stream().anyMatch(g -> g.getId() == 1), "the seeded group");
        List<LocationGroup> mine = (List<LocationGroup>) TestClient.call(MethodConst.LIST_USER_LOCATION_GROUP, request -> { }).getZip("FBD_WholeList");
        assertTrue(mine.stream().anyMatch(g -> g.getId() == south.getId()));

        // The unique suffix matches both North and South, but RECORD_COUNT 1 from START_INDEX 0
        // asks for only the first page of one row.
        EVEvent search = TestClient.call(MethodConst.GET_LOCATION_GROUP_SEARCH_LIST, request -> {
            request.add(LocationGroupModule.KEY_NAME, unique);
            request.add(LocationGroupModule.KEY_ACTIVE_FLAG, 0);
            request.add(KeyConst.START_INDEX, 0);
            request.add(KeyConst.RECORD_COUNT, 1);
        });
        // RESULT_COUNT gives the total of matches (2), not the size of the returned page.
        assertEquals(2, search.getInt(KeyConst.RESULT_COUNT));
        assertEquals(1, search.getList(KeyConst.SEARCH_RESULTS, LocationGroup.class).size(), "one page of one row");

        LocationGroupObject byName = TestClient.call(MethodConst.GET_LOCATION_GROUP, request -> request.add(LocationGroupModule.KEY_NAME, "South " + unique))
                .getObject(LocationGroupModule.KEY_GROUP, LocationGroupObject.class);
        assertEquals(south.getId(), byName.getId());
        LocationGroup object = TestClient.call(MethodConst.GET_LG_OBJECT, request -> request.add(LocationGroupModule.KEY_GROUP_ID, north.getId()))
                .getObject(LocationGroupModule.KEY_GROUP, LocationGroup.class);
        assertEquals("North " + unique, object.getLocationGroupName());
        assertFalse(TestClient.call(MethodConst.OVER_LG_LIMIT, request -> { }).getBoolean(LocationGroupModule.KEY_LG_LIMIT));
        // Assigning user 1 to new groups leaves that user's default group at 1.
        assertEquals(1, TestClient.call(MethodConst.GET_DEFAULT_LOCATION_GROUP_FOR_USER, request -> request.add(KeyConst.USER_ID, 1))
                .getInt(LocationGroupModule.KEY_LG_ID));
    }

    @Test
    void userIsAssignedAndGroupWithUsersIsNotDeactivated() throws Exception {
        // The new user must appear in the saved group's user list, otherwise orElseThrow fails the
        // test.
        int userId = UserModuleTest.saveUser("lg" + unique, "Lg", "pw", true, List.of(), List.of()).getId();
        LocationGroupObject group = save(newGroup("East " + unique), 1);
        LocationGroupObject.UserLocal user = group.getUsers().stream().filter(u -> u.getID() == userId).findFirst().orElseThrow();
        // The membership is added on the group's user entry, and the group is saved again to store
        // it; the row is expected with defaultFlag 1.
        user.addLocGroup(group.getId());
        group = save(group, 1);
        assertEquals(1L, StoredRows.value("SELECT COUNT(*) FROM usertolg WHERE userId = ? AND locationGroupId = ? AND defaultFlag = 1", userId, group.getId()));
        assertEquals(group.getId(), TestClient.call(MethodConst.GET_DEFAULT_LOCATION_GROUP_FOR_USER, request -> request.add(KeyConst.USER_ID, userId))
                .getInt(LocationGroupModule.KEY_LG_ID));
        Map<Integer, LocationGroupObject.UserLocal> hash = TestClient.call(MethodConst.GET_USER_HASH, request -> { })
                .getRawMap(KeyConst.USERS, Integer.class, LocationGroupObject.UserLocal.class);
        assertTrue(hash.get(userId).memberOf(group.getId()));
        // User 1 is expected to be missing from the user hash even though it is assigned to the
        // group.
        assertFalse(hash.containsKey(1), "the administrator is left out");

        // a group a user works in is not deactivated; the locations keep their flag
        group.setActive(false);
        int groupId = group.getId();
        EVEvent reply = call(group, 1);
        assertTrue(reply.isMessageException());
        // Error code 12 is the refusal to deactivate a group that has users, and all three
        // locations stay active.
        assertEquals(12, reply.getInt("errorCode"));
        assertEquals(3L, StoredRows.value("SELECT COUNT(*) FROM location WHERE locationGroupId = ? AND activeFlag = 1", groupId));
    }

    @Test
    void savingChecksNameCopyAndCascadeChoice() throws Exception {
        LocationGroupObject west = save(newGroup("West " + unique), 1);
        assertTrue(call(newGroup("West " + unique), 1).isMessageException(), "a duplicate name");

        // This copy is loaded before west is renamed, so it carries the older modification date.
        LocationGroupObject stale = TestClient.call(MethodConst.GET_LOCATION_GROUP, request -> request.add(LocationGroupModule.KEY_GROUP_ID, west.getId()))
                .getObject(LocationGroupModule.KEY_GROUP, LocationGroupObject.class);
        // Without the pause, both saves could fall in the same second and the stale copy would not
        // look older.
        Thread.sleep(1100); // the modification date is kept to whole seconds
        west.setName("West " + unique + " (main)");
        save(west, 1);
        stale.setName("West renamed " + unique);
        assertTrue(call(stale, 1).isMessageException(), "a copy older than the stored row");

        // With cascade 0, a save is refused with error code 13.
        assertEquals(13, call(newGroup("Central " + unique), 0).getInt("errorCode"), "no answer whether to cascade the active flag");
        // An id with no stored group gives a message exception instead of an object.
        assertTrue(TestClient.call(MethodConst.GET_LOCATION_GROUP, request -> request.add(LocationGroupModule.KEY_GROUP_ID, 987654)).isMessageException());
    }

    @Test
    void noGroupIsAddedPastTheLimit() throws Exception {
        long groups = (Long) StoredRows.value("SELECT COUNT(*) FROM locationgroup");
        // Filler groups are inserted until the table holds 999 rows; with 4 existing groups, seq
        // runs 1 to 995. They are inactive and named with the unique suffix so they can be
        // deleted.
        StoredRows.execute("INSERT INTO locationgroup (name, activeFlag, qbClassId) SELECT CONCAT('Limit ', ?, ' ', seq), 0, 1 FROM seq_1_to_999 WHERE seq <= ?",
                unique, 999 - groups);
        try {
            assertTrue(TestClient.call(MethodConst.OVER_LG_LIMIT, request -> { }).getBoolean(LocationGroupModule.KEY_LG_LIMIT));
            assertTrue(call(newGroup("One more " + unique), 1).isMessageException());
            // The refused save must leave no row behind, not only report an error.
            assertEquals(0L, StoredRows.value("SELECT COUNT(*) FROM locationgroup WHERE name = ?", "One more " + unique));
        } finally {
            // This runs even when an assertion fails, so the filler rows never stay and block
            // other tests.
            StoredRows.execute("DELETE FROM locationgroup WHERE name LIKE ?", "Limit " + unique + " %");
        }
    }

    /**
     * Fails the test with the reply's error message when the save is refused, and returns the
     * group as the server sent it back.
     */
    private LocationGroupObject save(LocationGroupObject group, int cascade) throws Exception {
        EVEvent reply = call(group, cascade);
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        return reply.getObject(LocationGroupModule.KEY_GROUP, LocationGroupObject.class);
    }

    /**
     * Returns the raw reply so tests can check failures and error codes that save would treat as
     * test failures.
     */
    private EVEvent call(LocationGroupObject group, int cascade) throws Exception {
        return TestClient.call(MethodConst.UPDATE_LOCATION_GROUP, request -> {
            request.addObject(LocationGroupModule.KEY_GROUP, group);
            request.add("cascadeActivationChange", cascade);
        });
    }

    /**
     * Only the name is set, so the group reaches the server as a new one built from a bare
     * LocationGroupFpo.
     */
    private static LocationGroupObject newGroup(String name) {
        LocationGroupFpo fpo = new LocationGroupFpo();
        fpo.setName(name);
        return new LocationGroupObject(fpo);
    }
}
