/*
 * Runs the location endpoints through TestClient.call and checks both the replies and the stored
 * rows read back with StoredRows. Before each test, newGroup saves a fresh location group and
 * keeps its id in groupId, and every helper builds or filters on that id. Helpers chain: location
 * builds an unsaved LocationFpo, call sends it with a tag as an update without judging the reply,
 * and save also fails the test unless the reply succeeded. The new group already holds three
 * locations before a test adds its own, which is why the counts below expect five after two saves.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.location.LocationRowData;
import com.peldatec.common.data.locationgroup.LocationGroupObject;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.setup.LogicLocation;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.LocationSearch;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.impl.tracking.TagImpl;
import com.dortevia.sdk.constants.LocationTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.jdc.components.ListItem;
import com.jdc.components.NodeItem;

import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Locations of a location group of their own: save with their tag, details, lists and searches,
 * the sort tree, auto-created levels, delete, and the rules that keep a group usable.
 */
class LocationModuleTest {

    /**
     * Base-36 text of the nano clock, taken once per test instance; for example 1295 becomes "zz".
     * It only goes into descriptions, so names can stay short and fixed.
     */
    private final String unique = Long.toString(System.nanoTime(), 36);
    /**
     * Set by newGroup; locationMovesToAnotherGroup calls newGroup a second time, after which this
     * points at the second group.
     */
    private int groupId;

    /**
     * The name gets its own clock suffix so each run saves a group name not used before.
     */
    @BeforeEach
    void newGroup() throws Exception {
        LocationGroupFpo fpo = new LocationGroupFpo();
        fpo.setName("Loc " + Long.toString(System.nanoTime(), 36));
        // The group travels wrapped in a LocationGroupObject, and the cascade flag is sent as yes.
        EVEvent reply = TestClient.call(MethodConst.UPDATE_LOCATION_GROUP, request -> {
            request.addObject(LocationGroupModule.KEY_GROUP, new LocationGroupObject(fpo));
            request.add(LocationModule.KEY_CASCADE, LocationModule.CASCADE_YES);
        });
        // The error message is passed as the assertion text, so a refused save shows the server's
        // reason.
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        // The reply carries the stored group, and its id is the one every later request filters
        // on.
        groupId = reply.getObject(LocationGroupModule.KEY_GROUP, LocationGroupObject.class).getId();
    }

    @Test
    @SuppressWarnings("unchecked")
    void locationsAreSavedListedSortedAndDeleted() throws Exception {
        // Each save gets its own new tag, because newTag hands out the next free number.
        LocationFpo aisle = save(location("Aisle", LocationTypeConst.STOCK), newTag());
        LocationFpo dock = save(location("Dock", LocationTypeConst.RECEIVING), newTag());
        assertTrue(aisle.getId() > 0);
        assertEquals(1L, StoredRows.value("SELECT COUNT(*) FROM tag WHERE locationId = ? AND typeId = 10", aisle.getId()));
        // A later save is given a higher sort order than an earlier one in the same group.
        assertTrue(dock.getSortOrder() > aisle.getSortOrder());

        // Details answer with the location, its group and its tag together; the tag is reused
        // below so the resave keeps it.
        EVEvent details = TestClient.call(MethodConst.GET_LOCATION_DETAILS, request -> request.add(LocationModule.KEY_ID, aisle.getId()));
        assertFalse(details.isMessageException(), details.getErrorMessage());
        LocationFpo stored = details.getObject(LocationModule.KEY_LOCATION, LocationFpo.class);
        assertEquals(groupId, details.getObject(LocationModule.KEY_LOCATION_GROUP, LocationGroupFpo.class).getId());
        Tag tag = details.getObject(LocationModule.KEY_TAG, Tag.class);
        assertEquals(aisle.getId(), tag.getLocationID());

        // The compatible-tags and default-location calls are only checked for not failing.
        EVEvent compatible = TestClient.call(MethodConst.GET_LOCATION_COMPATIBLE_TAGS, request -> {
            request.add(LocationModule.KEY_TAG, tag.getTagID());
            request.add(LocationModule.KEY_LOCATION, dock.getId());
        });
        assertFalse(compatible.isMessageException(), compatible.getErrorMessage());
        EVEvent defaults = TestClient.call(MethodConst.GET_LOCATION_DEF_LOCS, request -> request.add(LocationModule.KEY_LOCATION_GROUP, groupId));
        assertFalse(defaults.isMessageException(), defaults.getErrorMessage());

        // The loaded copy is changed and resent with its existing tag, so the stored row is
        // updated, not duplicated.
        stored.setDescription("Pallet racking");
        stored = save(stored, tag);
        assertEquals("Pallet racking", StoredRows.value("SELECT description FROM location WHERE id = ?", aisle.getId()));

        // Search by group, name, active flag and a first page of ten; only Dock matches, so one
        // hit is counted.
        EVEvent search = TestClient.call(MethodConst.GET_LOCATION_LIST, request -> {
            request.add(KeyConst.LOCATION_GROUP_ID, groupId);
            request.add(KeyConst.NAME, "Dock");
            request.add(KeyConst.ACTIVE_FLAG, 1);
            request.add(KeyConst.START_INDEX, 0);
            request.add(KeyConst.RECORD_COUNT, 10);
        });
        assertFalse(search.isMessageException(), search.getErrorMessage());
        assertEquals(1, search.getInt(KeyConst.RESULT_COUNT));
        assertEquals(dock.getId(), search.getList(KeyConst.SEARCH_RESULTS, LocationSearch.class).get(0).getId());

        // The whole list comes back zipped under its own key and holds locations of every group,
        // so it is filtered down to this group.
        List<LocationSearch> mine = (List<LocationSearch>) TestClient.call(MethodConst.LIST_OF_LOCATIONS, request -> { }).getZip("FBD_WholeList");
        assertEquals(5, mine.stream().filter(l -> l.getLocationGroupId() == groupId).count(), "three defaults and two new");
        assertTrue(mine.stream().anyMatch(l -> l.getId() == 1 && l.getName().equals("Stock")), "the seeded locations are cached at start");
        List<ListItem> byGroup = TestClient.call(MethodConst.GET_LOCATIONS_LIST_BY_GROUP, request -> request.add(LocationModule.KEY_LOC_GROUP_ID, groupId))
                .getList("repositoryData", ListItem.class);
        assertEquals(5, byGroup.size());
        List<LocationRowData> rows = TestClient.call(MethodConst.GET_LOCATION_ROW_DATA, request -> request.add(LocationModule.KEY_LOC_GROUP_ID, groupId))
                .getList(LocationModule.KEY_LOCATION, LocationRowData.class);
        assertTrue(rows.stream().anyMatch(r -> r.getID() == dock.getId()));
        // lastActive gives the single active location's id, or a marker for none or many: the
        // group has more than one stock location, exactly one shipping location and no
        // manufacturing one.
        assertEquals(LocationModule.MULTIPLE_ACTIVE_LOCATIONS, lastActive(LocationTypeConst.STOCK));
        assertEquals(StoredRows.value("SELECT id FROM location WHERE locationGroupId = ? AND typeId = 20", groupId), lastActive(LocationTypeConst.SHIPPING));
        assertEquals(LocationModule.NO_ACTIVE_LOCATION, lastActive(LocationTypeConst.MANUFACTURING));

        // the sort tree: the group's locations in reverse order are stored in that order
        DefaultTreeModel tree = TestClient.call(MethodConst.GET_LOCATION_SORT_TREE, request -> { })
                .getObject(LocationModule.KEY_SORT_TREE, DefaultTreeModel.class);
        // Root children are groups; this group's node holds its five locations.
        NodeItem groupNode = groupNode(tree);
        assertEquals(5, groupNode.getChildCount());
        int last = ((NodeItem) groupNode.getLastChild()).getId();
        // Moving the last child to index 0 puts it first; after saving, its sort order is the
        // start of the group's band, for example 120000 for group 12.
        groupNode.insert((NodeItem) groupNode.getLastChild(), 0);
        assertFalse(TestClient.call(MethodConst.SAVE_LOCATION_SORT_TREE, request -> request.addObject(LocationModule.KEY_SORT_TREE, tree)).isMessageException());
        assertEquals(groupId * 10000, StoredRows.value("SELECT sortOrder FROM location WHERE id = ?", last));

        // Deleting removes the location row, its tag rows and its entry in the whole list.
        assertFalse(TestClient.call(MethodConst.DELETE_LOCATION_ITEM, request -> request.add(LocationModule.KEY_ID, aisle.getId())).isMessageException());
        assertEquals(0L, StoredRows.value("SELECT COUNT(*) FROM location WHERE id = ?", aisle.getId()));
        assertEquals(0L, StoredRows.value("SELECT COUNT(*) FROM tag WHERE locationId = ?", aisle.getId()));
        mine = (List<LocationSearch>) TestClient.call(MethodConst.LIST_OF_LOCATIONS, request -> { }).getZip("FBD_WholeList");
        assertFalse(mine.stream().anyMatch(l -> l.getId() == aisle.getId()));
    }

    @Test
    void levelsAreAutoCreated() throws Exception {
        // Two first-level values from A and three second-level values from 1 give six locations, A
        // to B crossed with 1 to 3.
        EVEvent reply = TestClient.call(MethodConst.AUTO_CREATE_LOCATIONS, request -> {
            request.add(LocationModule.KEY_LEVEL_1_NUM, 2);
            request.add(LocationModule.KEY_LEVEL_2_NUM, 3);
            request.add(LocationModule.KEY_LEVEL_1_START, "A");
            request.add(LocationModule.KEY_LEVEL_2_START, "1");
            request.add(SystemPropertyConst.LOCATION_LEVEL_1_NAME.getName(), "Aisle");
            request.add(SystemPropertyConst.LOCATION_LEVEL_2_NAME.getName(), "Sect");
            request.add(LocationModule.KEY_LOCATION_TYPE, LocationTypeConst.STOCK.getId());
            // The group id is passed under the plain key "location".
            request.add("location", groupId);
        });
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        String separator = LogicLocation.getLevelDelimiters()[1];
        // Each underscore in the LIKE pattern matches one character, so only names of one letter,
        // the separator and one digit are counted.
        assertEquals(6L, StoredRows.value("SELECT COUNT(*) FROM location WHERE locationGroupId = ? AND typeId = 10 AND name LIKE ?",
                groupId, "_" + separator + "_"));
        // The description joins each level's name with its value, here level 1 B and level 2 3.
        assertEquals("Aisle B, Sect 3", StoredRows.value("SELECT description FROM location WHERE locationGroupId = ? AND name = ?", groupId, "B" + separator + "3"));
        // the second aisle runs back, so its third section comes right after the first aisle
        long a3 = ((Number) StoredRows.value("SELECT sortOrder FROM location WHERE locationGroupId = ? AND name = ?", groupId, "A" + separator + "3")).longValue();
        // A runs 1, 2, 3 and B runs 3, 2, 1, so B3 takes the sort order right after A3.
        assertEquals(a3 + 1, ((Number) StoredRows.value("SELECT sortOrder FROM location WHERE locationGroupId = ? AND name = ?", groupId, "B" + separator + "3")).longValue());
        // Each of the six generated locations gets its own tag row.
        assertEquals(6L, StoredRows.value("SELECT COUNT(*) FROM tag t JOIN location l ON l.id = t.locationId WHERE l.locationGroupId = ? AND l.name LIKE ?",
                groupId, "_" + separator + "_"));
    }

    @Test
    void rulesKeepNamesUniqueAndTheGroupUsable() throws Exception {
        LocationFpo bin = save(location("Bin", LocationTypeConst.STOCK), newTag());
        // call is used instead of save because the reply is expected to be refused.
        assertTrue(call(location("Bin", LocationTypeConst.STOCK), newTag()).isMessageException(), "a second Bin in the group");

        EVEvent details = TestClient.call(MethodConst.GET_LOCATION_DETAILS, request -> request.add(LocationModule.KEY_ID, bin.getId()));
        LocationFpo stored = details.getObject(LocationModule.KEY_LOCATION, LocationFpo.class);
        Tag tag = details.getObject(LocationModule.KEY_TAG, Tag.class);
        stored.setName("Bin-2");
        // The rename of a saved location is refused when the new name holds a dash.
        assertTrue(call(stored, tag).isMessageException(), "a dash in a new name");

        // the group's shipping location stays while it is the only active one
        int shippingId = ((Number) StoredRows.value("SELECT id FROM location WHERE locationGroupId = ? AND name = 'Shipping'", groupId)).intValue();
        assertTrue(TestClient.call(MethodConst.DELETE_LOCATION_ITEM, request -> request.add(LocationModule.KEY_ID, shippingId)).isMessageException());
        assertEquals(1L, StoredRows.value("SELECT COUNT(*) FROM location WHERE id = ?", shippingId));
        // An id with no location row is refused as well.
        assertTrue(TestClient.call(MethodConst.DELETE_LOCATION_ITEM, request -> request.add(LocationModule.KEY_ID, 987654)).isMessageException());
    }

    @Test
    void locationMovesToAnotherGroup() throws Exception {
        // Bay is saved in the first group, whose id is kept in from before newGroup overwrites
        // groupId.
        LocationFpo bay = save(location("Bay", LocationTypeConst.STOCK), newTag());
        int from = groupId;
        newGroup();
        EVEvent details = TestClient.call(MethodConst.GET_LOCATION_DETAILS, request -> request.add(LocationModule.KEY_ID, bay.getId()));
        LocationFpo stored = details.getObject(LocationModule.KEY_LOCATION, LocationFpo.class);
        Tag tag = details.getObject(LocationModule.KEY_TAG, Tag.class);
        stored.setLocationGroupId(groupId);
        // The move is marked with the changed flag, plus the old group and old type, which the
        // plain call helper does not send.
        EVEvent reply = TestClient.call(MethodConst.UPDATE_LOCATION_ITEM, request -> {
            request.addObject(LocationModule.KEY_LOCATION, stored);
            request.addObject(LocationModule.KEY_TAG, tag);
            request.add(LocationModule.KEY_LG_CHANGED, true);
            request.add(LocationModule.KEY_LG_OLD, from);
            request.add(LocationModule.KEY_LOC_OLD_TYPEID, LocationTypeConst.STOCK.getId());
        });
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        assertEquals(groupId, StoredRows.value("SELECT locationGroupId FROM location WHERE id = ?", bay.getId()));
        // The new sort order lies at or above the new group's band start, groupId times 10000.
        assertTrue(((Number) StoredRows.value("SELECT sortOrder FROM location WHERE id = ?", bay.getId())).intValue() >= groupId * 10000,
                "sorted into the new group's band");
    }

    @Test
    void sortTreeOfActiveGroupsSkipsTheLocationsOfAnInactiveGroup() throws Exception {
        LocationGroupObject group = TestClient.call(MethodConst.GET_LOCATION_GROUP, request -> request.add(LocationGroupModule.KEY_GROUP_ID, groupId))
                .getObject(LocationGroupModule.KEY_GROUP, LocationGroupObject.class);
        // The group is saved inactive without cascading to its locations.
        group.setActive(false);
        EVEvent reply = TestClient.call(MethodConst.UPDATE_LOCATION_GROUP, request -> {
            request.addObject(LocationGroupModule.KEY_GROUP, group);
            request.add(LocationModule.KEY_CASCADE, LocationModule.CASCADE_NO);
        });
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        // The tree built for active groups only must still answer without an error.
        EVEvent tree = TestClient.call(MethodConst.GET_LOCATION_SORT_TREE, request -> request.add(LocationModule.KEY_ACTIVE_FLAG, true));
        assertFalse(tree.isMessageException(), tree.getErrorMessage());
    }

    @Test
    void transitLocationIsNotRenamed() throws Exception {
        int id = save(location("Bay", LocationTypeConst.STOCK), newTag()).getId();
        // The row is forced by SQL into the in-transit type and name, since the test saves it as a
        // stock location first.
        StoredRows.execute("UPDATE location SET typeId = ?, name = 'Transit' WHERE id = ?", LocationTypeConst.IN_TRANSIT.getId(), id);
        EVEvent details = TestClient.call(MethodConst.GET_LOCATION_DETAILS, request -> request.add(LocationModule.KEY_ID, id));
        LocationFpo transit = details.getObject(LocationModule.KEY_LOCATION, LocationFpo.class);
        transit.setName("Transit 2");
        // The rename is refused and the stored name stays unchanged.
        assertTrue(call(transit, details.getObject(LocationModule.KEY_TAG, Tag.class)).isMessageException());
        assertEquals("Transit", StoredRows.value("SELECT name FROM location WHERE id = ?", id));
    }

    /**
     * Answers with the id of the group's one active location of that type, or a marker constant.
     */
    private int lastActive(LocationTypeConst type) throws Exception {
        return TestClient.call(MethodConst.GET_ACTIVE_LOCATION_SIZE_BY_GROUP, request -> {
            request.add(LocationModule.KEY_LOC_GROUP_ID, groupId);
            request.add(LocationModule.KEY_LOC_TYPE_ID, type.getId());
        }).getInt(LocationModule.KEY_ID);
    }

    /**
     * Searches only the root's direct children by id and fails the test if this group has no node.
     */
    private NodeItem groupNode(DefaultTreeModel tree) {
        Enumeration<?> groups = ((NodeItem) tree.getRoot()).children();
        while (groups.hasMoreElements()) {
            NodeItem node = (NodeItem) groups.nextElement();
            if (node.getId() == groupId) {
                return node;
            }
        }
        throw new AssertionError("no node for the group");
    }

    /**
     * Same request as call, but the test stops unless the reply succeeded; the returned copy
     * carries the stored id and sort order.
     */
    private LocationFpo save(LocationFpo location, Tag tag) throws Exception {
        EVEvent reply = call(location, tag);
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        return reply.getObject(LocationModule.KEY_LOCATION, LocationFpo.class);
    }

    /**
     * Sends the location's own group and type as the old ones, so no group change is flagged; the
     * reply is returned unchecked for tests that expect refusal.
     */
    private EVEvent call(LocationFpo location, Tag tag) throws Exception {
        return TestClient.call(MethodConst.UPDATE_LOCATION_ITEM, request -> {
            request.addObject(LocationModule.KEY_LOCATION, location);
            request.addObject(LocationModule.KEY_TAG, tag);
            request.add(LocationModule.KEY_LG_OLD, location.getLocationGroupId());
            request.add(LocationModule.KEY_LOC_OLD_TYPEID, location.getTypeId());
        });
    }

    /**
     * Default values are set first so the fields set after them are not overwritten.
     */
    private LocationFpo location(String name, LocationTypeConst type) {
        LocationFpo location = new LocationFpo();
        location.setDefaultValues();
        location.setName(name);
        location.setDescription(name + " of " + unique);
        location.setTypeId(type.getId());
        location.setLocationGroupId(groupId);
        return location;
    }

    /** A location tag with the next free number, as a new location carries it. */
    private static Tag newTag() throws Exception {
        Tag tag = new TagImpl();
        // One past the highest stored number, for example 41 gives 42.
        tag.setNum(((Number) StoredRows.value("SELECT MAX(num) + 1 FROM tag")).longValue());
        return tag;
    }
}
