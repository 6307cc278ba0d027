/*
 * Exercises the FOB point handlers of the Settings and setup modules: points are saved through
 * UPDATE_FOB_POINT, read back through the listing calls and the database, and one is deleted. The
 * private helpers build each request: call sends the id, name and active flag, save also asserts
 * success, list fetches FOB_POINT_LIST and find picks one point by its exact name. An id of 0
 * saves a new point and an existing id renames that point. Names carry a per-instance suffix, so
 * points left in the database by earlier runs do not clash with the ones a run creates.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.shipping.FobPointFpo;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * FOB points of the Settings module: saved, listed from the cache and deleted.
 */
class FobPointSettingsTest {

    /**
     * The nanosecond clock written in base 36; a nanoTime of 46655, for example, gives "zzz".
     * JUnit creates a new instance for each test method, so each test gets its own suffix.
     */
    private final String unique = Long.toString(System.nanoTime(), 36);

    @Test
    @SuppressWarnings("unchecked")
    void fobPointsAreSavedListedAndDeleted() throws Exception {
        // Two new points, both sent with id 0 and the active flag set.
        save(0, "Origin " + unique, true);
        save(0, "Destination " + unique, true);
        // orElseThrow fails the test at this line when no listed point has the name.
        FobPointFpo origin = find("Origin " + unique);
        // The seeded "N/A" point keeps id 1 and is listed alongside the new ones.
        assertTrue(find("N/A").getId() == 1, "the seeded point is cached at start");

        // Saving with the origin's id updates that row in place: the name is replaced and the
        // active flag becomes false.
        save(origin.getId(), "Origin dock " + unique, false);
        // The stored name is read straight from the fobpoint table, so the check does not depend
        // on any cache.
        assertEquals("Origin dock " + unique, StoredRows.value("SELECT name FROM fobpoint WHERE id = ?", origin.getId()));
        // LIST_FOB_POINT answers the cached whole list as a zipped object under "FBD_WholeList";
        // the raw cast is why the method suppresses the unchecked warning. The list still holds
        // the point that is now inactive.
        List<FobPointFpo> cached = (List<FobPointFpo>) TestClient.call(MethodConst.LIST_FOB_POINT, request -> { }).getZip("FBD_WholeList");
        assertTrue(cached.stream().anyMatch(f -> f.getId() == origin.getId() && !f.isActiveFlag()));

        // The delete request carries only the point's id, under FOB_POINT.
        assertFalse(TestClient.call(MethodConst.DELETE_FOB_POINT, request -> request.add(KeyConst.FOB_POINT, origin.getId())).isMessageException());
        // assertEquals compares boxed values here, so the expected count is written as a long to
        // match what the count query returns.
        assertEquals(0L, StoredRows.value("SELECT COUNT(*) FROM fobpoint WHERE id = ?", origin.getId()));
        // After the delete the point is also gone from GET_FOB_POINT_LIST, not just from the
        // table.
        assertFalse(list().stream().anyMatch(f -> f.getId() == origin.getId()));
    }

    @Test
    void theSetupModulesListShowsASavedPoint() throws Exception {
        // An administrator session calls the setup module's own handlers, where the other tests go
        // through TestClient.
        try (SessionClient admin = SessionClient.admin()) {
            // Takes the same fields as the Settings save: id 0 for a new point, the name under
            // FOB_POINT, and the active flag.
            EVEvent saved = admin.call(new EventLocation(SpringFactoryEve.SERVER_NAME, SetupModule.MODULE_NAME, SetupModule.METHOD_UPDATE_FOB_POINT), request -> {
                request.add(KeyConst.ID, 0);
                request.add(KeyConst.FOB_POINT, "Quay Side " + unique);
                request.add(KeyConst.ACTIVE_FLAG, true);
            });
            assertFalse(saved.isMessageException(), saved.getErrorMessage());
            List<FobPointFpo> points = admin.call(new EventLocation(SpringFactoryEve.SERVER_NAME, SetupModule.MODULE_NAME, SetupModule.METHOD_GET_FOB_POINT_LIST),
                    request -> { }).getList(KeyConst.FOB_POINT_LIST, FobPointFpo.class);
            // The whole list is the failure message, so every listed name shows when the point is
            // missing.
            assertTrue(points.stream().anyMatch(point -> point.getName().equals("Quay Side " + unique)), points.toString());
        }
    }

    @Test
    void emptyOrDuplicateNameIsRefused() throws Exception {
        // "N/A" already exists, so a new point with that name is a duplicate; both refusals come
        // back as exception replies, not as thrown exceptions.
        assertTrue(call(0, "N/A", true).isMessageException());
        assertTrue(call(0, "", true).isMessageException());
    }

    private static FobPointFpo find(String name) throws Exception {
        // Matches on the exact name, so the run's suffix must be part of it.
        return list().stream().filter(f -> f.getName().equals(name)).findFirst().orElseThrow();
    }

    private static List<FobPointFpo> list() throws Exception {
        // Sends an empty request and reads the points stored under FOB_POINT_LIST.
        return TestClient.call(MethodConst.GET_FOB_POINT_LIST, request -> { }).getList(KeyConst.FOB_POINT_LIST, FobPointFpo.class);
    }

    private static void save(int id, String name, boolean active) throws Exception {
        EVEvent reply = call(id, name, active);
        // A refused save fails here with the server's error message.
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
    }

    /**
     * Returns the raw reply without checking it, for the test that expects refusals.
     */
    private static EVEvent call(int id, String name, boolean active) throws Exception {
        return TestClient.call(MethodConst.UPDATE_FOB_POINT, request -> {
            request.add(KeyConst.ID, id);
            request.add(KeyConst.FOB_POINT, name);
            request.add(KeyConst.ACTIVE_FLAG, active);
        });
    }
}
