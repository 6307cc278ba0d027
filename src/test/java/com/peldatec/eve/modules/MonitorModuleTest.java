/*
 * Tests the monitor module's watch requests end to end through TestClient. Each test sets up parts
 * and stock with StockTestSupport and sends one request at a time. It checks the reply together
 * with rows read back from the watch table through StoredRows. The watch helper builds the record
 * every save starts from, and watches lists user 1's watches through the list request. Saved
 * watches belong to user 1 unless a test sets another owner, and the SQL checks rely on that id.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.monitor.Watch;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.inventory.WatchFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.sdk.constants.LGSumTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Inventory watches of the user: saved, read with the watched part's quantities, auto-created
 * from reorder points and deleted, sent as the client's monitor and watch objects send them.
 */
class MonitorModuleTest {

    @Test
    void watchIsSavedReadAndDeleted() throws Exception {
        PartFpo part = StockTestSupport.newPart("Watched", PartTypeConst.INVENTORY);
        // Five on hand in the stock location; both the single read and the list below must report
        // exactly this 5.
        StockTestSupport.addInventory(part.getId(), StockTestSupport.STOCK, 5, 10.0);
        // The record sent has an alert level of 8 and a critical level of 4 (8 / 2 in watch). The
        // id in the reply's record is the one every later step uses.
        EVEvent reply = TestClient.call(MethodConst.SAVE_WATCH, request -> request.addObject(MonitorModule.KEY_WATCH_RECORD, watch(part, 8)));
        // The reply's error message is the failure text, so a refused save shows the module's
        // reason.
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        int watchId = reply.getObject(MonitorModule.KEY_WATCH_RECORD, WatchFpo.class).getId();
        // The stored row must carry the new id, the part and user 1, so the watch was saved for
        // the right owner.
        assertEquals(1L, StoredRows.value("SELECT COUNT(*) FROM watch WHERE id = ? AND itemId = ? AND sysUserId = 1", watchId, part.getId()));

        // The single read looks the watch up by id. It puts the part number in strId and returns
        // the on-hand quantity under its own key rather than in the record.
        EVEvent read = TestClient.call(MethodConst.GET_WATCH, request -> request.add(MonitorModule.KEY_WATCH_ID, watchId));
        assertEquals(part.getNum(), read.getObject(MonitorModule.KEY_WATCH_RECORD, WatchFpo.class).getStrId());
        assertEquals(new Quantity(5), read.get("QuantityOnHand"));

        // orElseThrow fails the test if the list request leaves out the watch just saved.
        Watch listed = watches().stream().filter(w -> w.getID() == watchId).findFirst().orElseThrow();
        assertEquals(new Quantity(5), listed.getQtyOnHand());

        // the watch screen sends the ids in the encoded form, the monitor in the raw form
        assertFalse(TestClient.call(MethodConst.DELETE_WATCHES, request -> request.addObject(MonitorModule.KEY_WATCH_ID_LIST, new ArrayList<>(List.of(watchId))))
                .isMessageException());
        // After the delete, no row with that id may remain.
        assertEquals(0L, StoredRows.value("SELECT COUNT(*) FROM watch WHERE id = ?", watchId));
        // An empty raw id list must be refused rather than treated as nothing to delete.
        assertTrue(TestClient.call(MethodConst.DELETE_WATCHES, request -> request.addRawObject(MonitorModule.KEY_WATCH_ID_LIST, new ArrayList<Integer>()))
                .isMessageException(), "no ids");
    }

    @Test
    void onlyInventoryPartsAreWatched() throws Exception {
        PartFpo service = StockTestSupport.newPart("Labour", PartTypeConst.SERVICE);
        // The service part gets the same record an inventory part would, so the refusal can only
        // come from the part's type.
        assertTrue(TestClient.call(MethodConst.SAVE_WATCH, request -> request.addObject(MonitorModule.KEY_WATCH_RECORD, watch(service, 1))).isMessageException());
    }

    @Test
    void watchesAreAutoCreatedBelowTheReorderPointAndAllDeleted() throws Exception {
        PartFpo low = StockTestSupport.newPart("Low", PartTypeConst.INVENTORY);
        PartFpo plenty = StockTestSupport.newPart("Plenty", PartTypeConst.INVENTORY);
        StockTestSupport.addInventory(low.getId(), StockTestSupport.STOCK, 3, 3.0);
        StockTestSupport.addInventory(plenty.getId(), StockTestSupport.STOCK, 30, 30.0);
        // Both parts get a reorder row with point 7 and order-up-to 20 in location group 0. Low's
        // 3 is below 7 and plenty's 30 is not.
        for (PartFpo part : List.of(low, plenty)) {
            StoredRows.insert("INSERT INTO partreorder (partId, locationGroupId, reorderPoint, orderUpToLevel) VALUES (?, 0, 7, 20)", part.getId());
        }
        // The create type is sent as 0, the flag asks for existing watches to be deleted first,
        // and the watch type covers all location groups.
        EVEvent reply = TestClient.call(MethodConst.AUTO_CREATE_WATCHES, request -> {
            request.add(MonitorModule.KEY_AUTO_CREATE_TYPE, 0);
            request.add(MonitorModule.KEY_DELETE_ALL_FLAG, true);
            request.add(MonitorModule.KEY_WATCH_TYPE, LGSumTypeConst.ALL.getId());
        });
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        // The reply returns the created watches as a raw list, which the checks below search by
        // item id.
        List<Watch> created = reply.getRawList(KeyConst.WATCH_LIST, Watch.class);
        Watch watch = created.stream().filter(w -> w.getItemID() == low.getId()).findFirst().orElseThrow();
        // The alert level comes from the reorder point, 7.
        assertEquals(new Quantity(7), watch.getAlertLevel());
        // Halving 7 gives 3.5, and the critical level must come back as 4.
        assertEquals(new Quantity(4), watch.getCriticalLevel(), "half the reorder point, rounded for parts counted in each");
        // No watch is created for the part holding 30, since 30 is not below the point of 7.
        assertFalse(created.stream().anyMatch(w -> w.getItemID() == plenty.getId()));
        // The created watch is also stored for user 1 and shows up in the list request.
        assertNotNull(watches().stream().filter(w -> w.getItemID() == low.getId()).findFirst().orElse(null));

        // The delete-all request takes no parameters; afterwards no watch of user 1 may remain.
        assertFalse(TestClient.call(MethodConst.DELETE_ALL_WATCHES, request -> { }).isMessageException());
        assertEquals(0L, StoredRows.value("SELECT COUNT(*) FROM watch WHERE sysUserId = 1"));
    }

    @Test
    void deletingAUserDeletesThatUsersWatchesOnly() throws Exception {
        PartFpo part = StockTestSupport.newPart("Shared", PartTypeConst.INVENTORY);
        // A name made unique with nanoTime lets the test run again against the same database.
        SysUserFpo user = UserModuleTest.saveUser("watcher" + System.nanoTime(), "Wes", "pw-wes", true, List.of(), List.of());
        WatchFpo theirs = watch(part, 6);
        // This watch differs from user 1's on the same part only in its owner.
        theirs.setSysUserId(user.getId());
        assertFalse(TestClient.call(MethodConst.SAVE_WATCH, request -> request.addObject(MonitorModule.KEY_WATCH_RECORD, theirs)).isMessageException());
        int adminWatchId = TestClient.call(MethodConst.SAVE_WATCH, request -> request.addObject(MonitorModule.KEY_WATCH_RECORD, watch(part, 6)))
                .getObject(MonitorModule.KEY_WATCH_RECORD, WatchFpo.class).getId();

        // Deleting the new user must remove that user's watch and leave user 1's watch on the same
        // part.
        EVEvent deleted = TestClient.call(MethodConst.USER_DELETE_USER, request -> request.add(UserModule.KEY_USER_ID, user.getId()));
        assertFalse(deleted.isMessageException(), deleted.getErrorMessage());
        assertEquals(0L, StoredRows.value("SELECT COUNT(*) FROM watch WHERE sysUserId = ?", user.getId()));
        assertEquals(1L, StoredRows.value("SELECT COUNT(*) FROM watch WHERE id = ?", adminWatchId));
    }

    /**
     * Lists user 1's watches, failing the test on an error reply; the list arrives raw under
     * KeyConst.WATCH_LIST.
     */
    private static List<Watch> watches() throws Exception {
        EVEvent reply = TestClient.call(MethodConst.GET_WATCHES, request -> request.add(MonitorModule.KEY_USER_ID, 1));
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        return reply.getRawList(KeyConst.WATCH_LIST, Watch.class);
    }

    /**
     * Builds an unsaved watch of user 1 on the part's QtyOnHand column, with the critical level at
     * half the alert by integer division (an alert of 7 would give 3). The type, comparison, table
     * and group ids are fixed values every test shares.
     */
    private static WatchFpo watch(PartFpo part, int alert) {
        WatchFpo watch = new WatchFpo();
        watch.setSysUserId(1);
        watch.setItemId(part.getId());
        watch.setStrId(part.getNum());
        watch.setItemDesc(part.getDescription());
        watch.setAlertLevel(new Quantity(alert));
        watch.setCriticalLevel(new Quantity(alert / 2));
        watch.setTypeId(1);
        watch.setColumnName("QtyOnHand");
        watch.setComparison(1);
        watch.setTableId(RecordTypeConst.TAG.getId());
        watch.setLgSumTypeId(LGSumTypeConst.ALL.getId());
        return watch;
    }
}
