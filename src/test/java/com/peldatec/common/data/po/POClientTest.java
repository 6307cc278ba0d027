/*
 * Opens a session and installs a minimal purchase-order module that records every change type it
 * is told about. It registers the shared lists, makes the session the process connection, and then
 * saves a new order. The stored number is compared with the database row, and the test waits until
 * the module hears of the new id. A second order reusing the number must be refused. The first
 * order is then deleted by a raw request, and the finally block clears the process connection and
 * disconnects.
 */
package com.peldatec.common.data.po;

import com.peldatec.client.common.CModule;
import com.peldatec.client.common.ClientSession;
import com.peldatec.client.common.EVEManagerImpl;
import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.data.RunningScheduledTask;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.eve.event.EVEvent;
import com.dortevia.fbdata.setup.FBSchedule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A purchase order saved from the client: stored under the next order number, the change pushed
 * to the client's purchase order module, and a second order with a number already used refused.
 */
class POClientTest {

    @Test
    void anOrderSavedFromTheClientIsStoredAndItsModuleIsTold() throws Exception {
        EVEManagerImpl manager = ClientSession.open();
        // A concurrent set is used because the module is told of changes while the test thread
        // polls the set.
        Set<Integer> changed = ConcurrentHashMap.newKeySet();
        HashMap<String, CModule> modules = new HashMap<>();
        // The map key matches the name the module reports.
        modules.put(Module.PO.getName(), new PurchaseOrderModule(changed));
        manager.setModules(modules);
        manager.getCacheFBData().registerList();
        EVEManagerUtil.setEveManager(manager);
        try {
            PO po = new PO(manager);
            // A new PO already carries an order number before it is saved. The number is kept to
            // compare with the stored row and to reuse for the duplicate.
            String num = po.getPoFpo().getNum();
            PO.save(po, false, null, manager);
            int id = po.getPoFpo().getId();
            assertTrue(id > 0);
            try (Connection connection = MySqlConnectionBuilder.createDataSource(EngineFixture.get().getDatabaseSettings()).getConnection();
                 PreparedStatement statement = connection.prepareStatement("SELECT num FROM po WHERE id = ?")) {
                statement.setInt(1, id);
                ResultSet stored = statement.executeQuery();
                assertTrue(stored.next());
                assertEquals(num, stored.getString(1));
            }
            // The module records the type it is given, and the wait ends once this order's id
            // shows up there.
            ClientSession.await(() -> changed.contains(id));

            PO second = new PO(manager);
            second.getPoFpo().setNum(num);
            // The second save throws an exception instead of returning false.
            FBException refused = assertThrows(FBException.class, () -> PO.save(second, false, null, manager));
            assertEquals("The specified PO Number already exists.", refused.getMessage());

            // the order has no vendor: it is deleted again so that no other test meets it
            EVEvent delete = manager.createRequest(MethodConst.DELETE_PO);
            delete.addObject("po", po.getPoFpo());
            assertFalse(manager.sendAndWait(delete).isMessageException());
        } finally {
            EVEManagerUtil.setEveManager(null);
            manager.disconnect();
        }
    }

    /** The client's purchase order screen as far as the server's change notices reach it. */
    private record PurchaseOrderModule(Set<Integer> changed) implements CModule {

        @Override
        public String getModuleName() {
            return Module.PO.getName();
        }

        @Override
        public boolean showModule(String action, String option, Map<String, String> parameters) {
            // Returns false, since this module has no screen to show.
            return false;
        }

        @Override
        public void refreshSchedules(List<? extends FBSchedule> schedules, List<? extends FBSchedule> ignore, RunningScheduledTask task) {
        }

        @Override
        public void moduleChanged(int type, boolean preventDefault) {
            // This is the only method that records anything; the other overrides do nothing.
            changed.add(type);
        }

        @Override
        public void executeSearch() {
        }
    }
}
