/*
 * Drives the shipping-terms requests through TestClient and checks the results in replies and,
 * through StoredRows, in the shipterms table. Every name carries a per-instance suffix, so a rerun
 * against the same database never meets rows left by an earlier run. Ids are only known after a
 * save by looking the name up, and are then reused for the update, the uniqueness check and the
 * delete, so the steps depend on the order written.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.dortevia.fbdata.setup.ShipTermFpo;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Shipping terms: saved, listed (active ones, all, cached), checked for a unique name and deleted.
 */
class ShipTermsModuleTest {

    /**
     * Base-36 nanosecond stamp; JUnit makes a new instance for each test method, so each test gets
     * its own suffix.
     */
    private final String unique = Long.toString(System.nanoTime(), 36);

    @Test
    @SuppressWarnings("unchecked")
    void shipTermsAreSavedListedAndDeleted() throws Exception {
        // Id 0 asks for a new row; the two terms differ in active flag so the active-only list can
        // be told apart from the full one.
        save(0, "Third party " + unique, true);
        save(0, "Consignee " + unique, false);
        // The save's reply is discarded, so ids are recovered by name from the full list, which
        // also holds inactive terms.
        ShipTermFpo thirdParty = find(all(MethodConst.GET_FULL_SHIP_TERMS_LIST), "Third party " + unique);
        ShipTermFpo consignee = find(all(MethodConst.GET_FULL_SHIP_TERMS_LIST), "Consignee " + unique);
        assertFalse(all(MethodConst.GET_SHIP_TERMS_LIST).stream().anyMatch(t -> t.getId() == consignee.getId()), "inactive terms are left out");
        assertTrue(all(MethodConst.GET_SHIP_TERMS_LIST).stream().anyMatch(t -> t.getId() == thirdParty.getId()));

        // Reusing the stored id renames and activates the same row instead of adding one.
        save(consignee.getId(), "Consignee billed " + unique, true);
        assertEquals("Consignee billed " + unique, StoredRows.value("SELECT name FROM shipterms WHERE id = ?", consignee.getId()));
        // The cached list is read with getZip under FBD_WholeList rather than the list key, hence
        // the unchecked cast.
        List<ShipTermFpo> cached = (List<ShipTermFpo>) TestClient.call(MethodConst.LIST_SHIP_TERMS, request -> { }).getZip("FBD_WholeList");
        // The renamed term must appear active in the cache, so the update refreshed the cached
        // copy as well as the table.
        assertTrue(cached.stream().anyMatch(t -> t.getId() == consignee.getId() && t.isActiveFlag()));
        assertTrue(cached.stream().anyMatch(t -> t.getId() == 10), "the seeded terms are cached at start");

        // With id 0, any stored row of that name is a clash; passing the term's own id excludes
        // its row, so a record keeps its name when edited.
        assertFalse(isUnique("Third party " + unique, 0));
        assertTrue(isUnique("Third party " + unique, thirdParty.getId()), "its own name");

        // Delete is keyed by KEY_SHIP_TERM, the key that carries the name on update; the count and
        // the cache reread show the row and the cached entry are both gone.
        assertFalse(TestClient.call(MethodConst.DELETE_SHIP_TERMS, request -> request.add(ShipTermsModule.KEY_SHIP_TERM, thirdParty.getId())).isMessageException());
        assertEquals(0L, StoredRows.value("SELECT COUNT(*) FROM shipterms WHERE id = ?", thirdParty.getId()));
        cached = (List<ShipTermFpo>) TestClient.call(MethodConst.LIST_SHIP_TERMS, request -> { }).getZip("FBD_WholeList");
        assertFalse(cached.stream().anyMatch(t -> t.getId() == thirdParty.getId()));
    }

    @Test
    void emptyOrDuplicateNameIsRefused() throws Exception {
        save(0, "Collect " + unique, true);
        assertTrue(call(0, "Collect " + unique, true).isMessageException());
        assertTrue(call(0, "", true).isMessageException());
    }

    /**
     * Id is the term being edited, or 0 for a new one.
     */
    private boolean isUnique(String name, int id) throws Exception {
        return TestClient.call(MethodConst.IS_SHIP_TERMS_NAME_UNIQUE, request -> {
            request.add(ShipTermsModule.KEY_PROPOSED_SHIP_TERM, name);
            request.add(ShipTermsModule.KEY_SHIP_TERM_ID, id);
        }).getBoolean(ShipTermsModule.KEY_UNIQUE);
    }

    private static ShipTermFpo find(List<ShipTermFpo> terms, String name) {
        // Throws NoSuchElementException when no term has the exact name, which fails the test.
        return terms.stream().filter(t -> t.getName().equals(name)).findFirst().orElseThrow();
    }

    private static List<ShipTermFpo> all(MethodConst method) throws Exception {
        return TestClient.call(method, request -> { }).getList(ShipTermsModule.KEY_SHIP_TERMS_LIST, ShipTermFpo.class);
    }

    private static void save(int id, String name, boolean active) throws Exception {
        EVEvent reply = call(id, name, active);
        // Fails the test with the server's error message.
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
    }

    /**
     * Returns the reply unchecked, for tests that expect a refusal.
     */
    private static EVEvent call(int id, String name, boolean active) throws Exception {
        return TestClient.call(MethodConst.UPDATE_SHIP_TERMS, request -> {
            request.add(ShipTermsModule.KEY_SHIP_TERM_ID, id);
            request.add(ShipTermsModule.KEY_SHIP_TERM, name);
            request.add(ShipTermsModule.KEY_SHIP_TERM_ACTIVE_FLAG, active);
        });
    }
}
