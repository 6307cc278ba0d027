/*
 * Tests the carrier server calls through TestClient: save with services and memos, search,
 * details, the cached whole lists, and delete. Names carry a base-36 time stamp so searches match
 * only this instance's carrier. The seeded carrier named "Will Call" is relied on both to be in
 * the cache and to block a duplicate name. One test points the company's default carrier at a new
 * carrier to show that a carrier in use is not deleted, then puts the previous default back.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;
import com.dortevia.fbo.Carrier;
import com.dortevia.fbo.impl.CarrierImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Carriers and their services: search, details, save with services and memos, delete, and the
 * cached lists.
 */
class CarrierModuleTest {

    /**
     * The nanosecond clock in base 36, appended to carrier names so each search finds only this
     * instance's carrier.
     */
    private final String unique = Long.toString(System.nanoTime(), 36);

    @Test
    @SuppressWarnings("unchecked")
    void carrierIsSavedWithServicesListedAndDeleted() throws Exception {
        Carrier carrier = carrier("Freight " + unique);
        MemoFpo memo = new MemoFpo();
        memo.setMemo("Pickups on Tuesdays");
        memo.setUserName("admin");
        memo.setDateCreated(new Date());
        // One save sends the carrier, two services and one memo; the reply returns all three with
        // their stored IDs.
        EVEvent reply = save(carrier, List.of(service("Ground", "GND"), service("Overnight", "ONT")), new MemoFpo[] {memo});
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        int id = reply.getObject(KeyConst.CARRIER, Carrier.class).getID();
        assertTrue(id > 0);
        assertEquals(2, reply.getList(KeyConst.CARRIER_SERVICE_LIST, CarrierServiceFpo.class).size());
        assertEquals(1, reply.getList(KeyConst.MEMO_LIST, MemoFpo.class).size());

        EVEvent search = TestClient.call(MethodConst.GET_CARRIER_LIST, request -> {
            request.add(CarrierModule.KEY_NAME, "Freight " + unique);
            // Only active carriers are searched; the new carrier was saved active.
            request.add(CarrierModule.KEY_ACTIVE_FLAG, 1);
            request.add(KeyConst.START_INDEX, 0);
            request.add(KeyConst.RECORD_COUNT, 50);
        });
        assertEquals(1, search.getInt(KeyConst.RESULT_COUNT));
        assertEquals(id, search.getList(KeyConst.SEARCH_RESULTS, CarrierSearch.class).get(0).getId());
        // The cached list arrives as a zipped whole list under the key "FBD_WholeList".
        List<CarrierSearch> cached = (List<CarrierSearch>) TestClient.call(MethodConst.LIST_CARRIER, request -> { }).getZip("FBD_WholeList");
        assertTrue(cached.stream().anyMatch(c -> c.getId() == id));
        assertTrue(cached.stream().anyMatch(c -> c.getName().equals("Will Call")), "seeded carrier cached at start");

        // the details hold the services; one dropped on the next save is deleted
        EVEvent details = TestClient.call(MethodConst.GET_CARRIER_DETAILS, request -> request.add(CarrierModule.KEY_ID, id));
        Carrier stored = details.getObject(KeyConst.CARRIER, Carrier.class);
        List<CarrierServiceFpo> services = details.getList(KeyConst.CARRIER_SERVICE_LIST, CarrierServiceFpo.class);
        stored.setDescription("Regional freight");
        // Only the first stored service is sent back, so the save deletes the other one; a null
        // memo array sends no memos at all.
        reply = save(stored, services.subList(0, 1), null);
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        assertEquals("Regional freight", reply.getObject(KeyConst.CARRIER, Carrier.class).getDescription());
        assertEquals(1, reply.getList(KeyConst.CARRIER_SERVICE_LIST, CarrierServiceFpo.class).size());
        List<CarrierServiceFpo> cachedServices = (List<CarrierServiceFpo>) TestClient.call(MethodConst.LIST_CARRIER_SERVICE, request -> { }).getZip("FBD_WholeList");
        // The cached service list is refreshed by the save and shows just one service left for
        // this carrier.
        assertEquals(1, cachedServices.stream().filter(s -> s.getCarrierId() == id).count());

        assertFalse(TestClient.call(MethodConst.DELETE_CARRIER_ITEM, request -> request.add(CarrierModule.KEY_ID, id)).isMessageException());
        cached = (List<CarrierSearch>) TestClient.call(MethodConst.LIST_CARRIER, request -> { }).getZip("FBD_WholeList");
        // Deletion also drops the carrier from the cached list.
        assertFalse(cached.stream().anyMatch(c -> c.getId() == id));
        // This search leaves out the active flag, so it finds nothing only because the carrier is
        // gone.
        assertEquals(0, TestClient.call(MethodConst.GET_CARRIER_LIST, request -> {
            request.add(CarrierModule.KEY_NAME, "Freight " + unique);
            request.add(KeyConst.START_INDEX, 0);
            request.add(KeyConst.RECORD_COUNT, 50);
        }).getInt(KeyConst.RESULT_COUNT));
    }

    @Test
    void duplicateCarrierOrServiceIsRefused() throws Exception {
        assertTrue(save(carrier("Will Call"), List.of(), null).isMessageException(), "the seeded carrier's name");
        // Two services with the same name on one carrier are refused even though their codes
        // differ.
        assertTrue(save(carrier("Dup " + unique), List.of(service("Ground", "G1"), service("Ground", "G2")), null).isMessageException());
    }

    @Test
    @SuppressWarnings("unchecked")
    void carrierInUseIsNotDeleted() throws Exception {
        int id = save(carrier("Default " + unique), List.of(), null).getObject(KeyConst.CARRIER, Carrier.class).getID();
        EVEvent details = TestClient.call(MethodConst.GET_COMPANY_LIST, request -> { });
        CompanyFpo company = details.getObject(KeyConst.COMPANY, CompanyFpo.class);
        // The company reply also carries its address list, which is sent back unchanged with each
        // update.
        ArrayList<AddressFpo> addresses = (ArrayList<AddressFpo>) details.getObject(KeyConst.ADDRESS);
        // The current default is kept so the finally block can put it back, leaving the company as
        // the other tests expect.
        Integer before = company.getDefaultCarrier();
        company.setDefaultCarrier(id);
        assertFalse(updateCompany(company, addresses).isMessageException());
        try {
            EVEvent reply = TestClient.call(MethodConst.DELETE_CARRIER_ITEM, request -> request.add(CarrierModule.KEY_ID, id));
            // The company's default carrier counts as a use, so the delete is refused and the
            // carrier is still readable.
            assertTrue(reply.isMessageException());
            assertTrue(TestClient.call(MethodConst.GET_CARRIER_DETAILS, request -> request.add(CarrierModule.KEY_ID, id))
                    .getObject(KeyConst.CARRIER, Carrier.class) != null);
        } finally {
            company.setDefaultCarrier(before);
            // Runs even when an assertion fails, so a failed test does not leave the company
            // pointing at this carrier.
            updateCompany(company, addresses);
        }
        // A delete request for ID 0 gives an error reply.
        assertTrue(TestClient.call(MethodConst.DELETE_CARRIER_ITEM, request -> request.add(CarrierModule.KEY_ID, 0)).isMessageException());
    }

    /**
     * Sends the whole company with its addresses; both are needed for the update.
     */
    private EVEvent updateCompany(CompanyFpo company, ArrayList<AddressFpo> addresses) throws Exception {
        return TestClient.call(MethodConst.UPDATE_COMPANY, request -> {
            request.addObject(KeyConst.COMPANY, company);
            request.addObject(KeyConst.ADDRESS, addresses);
        });
    }

    /**
     * Saves through the update call. The services are copied into a new list, and memos are added
     * only when given.
     */
    private EVEvent save(Carrier carrier, List<CarrierServiceFpo> services, MemoFpo[] memos) throws Exception {
        return TestClient.call(MethodConst.UPDATE_CARRIER, request -> {
            request.addObject(KeyConst.CARRIER, carrier);
            request.addList(KeyConst.CARRIER_SERVICE_LIST, new ArrayList<>(services));
            if (memos != null) {
                request.addObject(KeyConst.MEMOS, memos);
            }
        });
    }

    /**
     * Builds an active, unsaved carrier with the given name and a fixed description and SCAC.
     */
    private static Carrier carrier(String name) {
        Carrier carrier = new CarrierImpl();
        carrier.setName(name);
        carrier.setDescription("Line haul");
        carrier.setScac("FRT1");
        carrier.setActiveFlag(true);
        return carrier;
    }

    /**
     * A service is identified by name within its carrier; the code differs from one service to the
     * next in these tests.
     */
    private static CarrierServiceFpo service(String name, String code) {
        CarrierServiceFpo service = new CarrierServiceFpo();
        service.setName(name);
        service.setCode(code);
        return service;
    }
}
