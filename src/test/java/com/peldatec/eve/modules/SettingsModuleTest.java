/*
 * Saves FOB points through UPDATE_FOB_POINT, where id 0 creates a point and an existing id renames
 * it, reads them back through GET_FOB_POINT_LIST and checks the fobpoint table with
 * SessionClient.rows. TAG keeps the names distinct between runs, so a duplicate-name refusal can
 * come only from this test's own rows.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.shipping.FobPointFpo;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * FOB points in the settings: saved with unique names, offered from the server's cache and deleted.
 */
class SettingsModuleTest {

    private static final String TAG = Long.toString(System.nanoTime(), 36);

    @Test
    void fobPointsAreSavedOfferedAndDeleted() throws Exception {
        // Id 0 asks for a new point; both saves must succeed before either point can be found in
        // the list.
        assertFalse(save(0, "Origin " + TAG).isMessageException());
        assertFalse(save(0, "Destination " + TAG).isMessageException());
        FobPointFpo origin = find("Origin " + TAG);
        assertTrue(find("Destination " + TAG).isActiveFlag());

        // Saving with origin's id renames that same row, which the query by id confirms by
        // returning only the new name.
        assertFalse(save(origin.getId(), "Shipping Point " + TAG).isMessageException());
        assertEquals(List.of("Shipping Point " + TAG), SessionClient.rows("SELECT name FROM fobpoint WHERE id = ?", origin.getId())
                .stream().map(row -> row.get("name")).toList());

        // A second point with an existing name and a point with an empty name are both refused;
        // the count of one shows the duplicate was not written.
        assertTrue(save(0, "Destination " + TAG).isMessageException());
        assertTrue(save(0, "").isMessageException());
        assertEquals(1, SessionClient.rows("SELECT 1 FROM fobpoint WHERE name = ?", "Destination " + TAG).size());

        EVEvent deleted = EngineFixture.get().call(MethodConst.DELETE_FOB_POINT, request -> request.add(KeyConst.FOB_POINT, origin.getId()));
        assertFalse(deleted.isMessageException(), deleted.getErrorMessage());
        assertTrue(SessionClient.rows("SELECT 1 FROM fobpoint WHERE id = ?", origin.getId()).isEmpty());
        // Checked in the offered list as well as the table, because the list comes from the
        // server's cache and has to drop the deleted point too.
        assertTrue(points().stream().noneMatch(point -> point.getId() == origin.getId()));
    }

    /**
     * Every save marks the point active, which is why the new Destination point reads back with
     * its active flag set.
     */
    private static EVEvent save(int id, String name) throws Exception {
        return EngineFixture.get().call(MethodConst.UPDATE_FOB_POINT, request -> {
            request.add(KeyConst.ID, id);
            request.add(KeyConst.FOB_POINT, name);
            request.add(KeyConst.ACTIVE_FLAG, true);
        });
    }

    private static FobPointFpo find(String name) throws Exception {
        // Finds the point by exact name in the offered list and throws if it is missing, so a
        // point that was never cached fails the test here.
        return points().stream().filter(point -> name.equals(point.getName())).findFirst().orElseThrow();
    }

    private static List<FobPointFpo> points() throws Exception {
        return EngineFixture.get().call(MethodConst.GET_FOB_POINT_LIST, request -> { }).getList(KeyConst.FOB_POINT_LIST, FobPointFpo.class);
    }
}
