/*
 * Drives the company-profile server methods end to end through TestClient, where each request is
 * built in a lambda that adds keyed values and each reply is an EVEvent read by key and type. The
 * update tests first read the stored profile, change it and send the whole address list back, so
 * every write depends on the read before it. Names carry the per-instance unique suffix so each
 * test can find its own records among earlier ones. The registration test points the shared
 * base-URL property at a local HttpServer and removes it in a finally block, because later calls
 * in the same server read that property.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.locationgroup.LocationGroupObject;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.URLConst;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The company profile: details, update with addresses, memos and image, setup data and the
 * location-group addresses.
 */
class CompanyModuleTest {

    /**
     * Base-36 text of the nanosecond clock, appended to names so records from this run differ from
     * earlier ones; JUnit builds a new instance for each test method, so each test gets its own
     * value.
     */
    private final String unique = Long.toString(System.nanoTime(), 36);

    @Test
    @SuppressWarnings("unchecked")
    void companyIsUpdatedWithAddressesMemosAndImage() throws Exception {
        // The empty lambda sends the method with no parameters; the reply holds the company under
        // COMPANY and its addresses under ADDRESS as an ArrayList, which the unchecked cast relies
        // on.
        EVEvent details = TestClient.call(MethodConst.GET_COMPANY_LIST, request -> { });
        assertFalse(details.isMessageException(), details.getErrorMessage());
        CompanyFpo company = details.getObject(KeyConst.COMPANY, CompanyFpo.class);
        ArrayList<AddressFpo> addresses = (ArrayList<AddressFpo>) details.getObject(KeyConst.ADDRESS);
        // The update below resends this list, so the test requires that a main-office address is
        // already stored before it adds more.
        assertTrue(addresses.stream().anyMatch(a -> a.getType() == AddressTypeConst.MAIN_OFFICE));

        company.setName("Company " + unique);
        // New addresses are appended to the list that was read, so the update carries every stored
        // address plus the new shipping and billing ones.
        addresses.add(address("Warehouse " + unique, AddressTypeConst.SHIPPING));
        addresses.add(address("Billing " + unique, AddressTypeConst.BILLING));
        MemoFpo memo = new MemoFpo();
        memo.setMemo("Moved to a new warehouse");
        memo.setUserName("admin");
        memo.setDateCreated(new java.util.Date());
        // These bytes go out through addEncodedBytes and must come back byte for byte under IMAGE
        // in the update reply.
        byte[] image = ImageModuleTest.png(40, 30);
        // Company, memos, addresses and image go in a single UPDATE_COMPANY call; the memos are
        // sent as an array, the addresses as the list.
        EVEvent reply = TestClient.call(MethodConst.UPDATE_COMPANY, request -> {
            request.addObject(KeyConst.COMPANY, company);
            request.addObject(KeyConst.MEMOS, new MemoFpo[] {memo});
            request.addObject(KeyConst.ADDRESS, addresses);
            request.addEncodedBytes(KeyConst.IMAGE, image);
        });
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        assertEquals(company.getName(), reply.getObject(KeyConst.COMPANY, CompanyFpo.class).getName());
        List<AddressFpo> stored = (List<AddressFpo>) reply.getObject(KeyConst.ADDRESS);
        // The warehouse address is built without an account id, so finding it under the company's
        // account id shows the update attaches new addresses to the company.
        assertTrue(stored.stream().anyMatch(a -> a.getName().equals("Warehouse " + unique) && a.getAccountId() == company.getAccountId()));
        // Counting exactly one memo with this text checks that it was stored once; other memos
        // already on the company are ignored by the filter.
        assertEquals(1, reply.getList(KeyConst.MEMO_LIST, MemoFpo.class).stream().filter(m -> m.getMemo().equals(memo.getMemo())).count());
        assertArrayEquals(image, reply.getEncodedBytes(KeyConst.IMAGE));

        // A separate read by company id confirms the name was stored, not just echoed back in the
        // update reply.
        EVEvent read = TestClient.call(MethodConst.GET_COMPANY_DETAILS, request -> request.add(KeyConst.COMPANY_ID, company.getId()));
        assertEquals(company.getName(), read.getObject(KeyConst.COMPANY, CompanyFpo.class).getName());
        // The billing address must also appear in the list this method returns under ADDRESS_LIST.
        assertTrue(TestClient.call(MethodConst.GET_COMPANY_ADDRESSES_OBJECTS, request -> { })
                .getList(KeyConst.ADDRESS_LIST, AddressFpo.class).stream().anyMatch(a -> a.getName().equals("Billing " + unique)));
    }

    @Test
    void companyWithoutNameIsRefused() throws Exception {
        // Starting from the stored company keeps every field valid except the name blanked next.
        CompanyFpo company = TestClient.call(MethodConst.GET_COMPANY_LIST, request -> { }).getObject(KeyConst.COMPANY, CompanyFpo.class);
        company.setName("");
        EVEvent reply = TestClient.call(MethodConst.UPDATE_COMPANY, request -> {
            request.addObject(KeyConst.COMPANY, company);
            // An empty address list is sent so the request has every part the update reads.
            request.addObject(KeyConst.ADDRESS, new ArrayList<AddressFpo>());
        });
        assertTrue(reply.isMessageException());
        // After the refusal the stored company is read again; its name must not be null, so the
        // failed update left the record in place.
        assertNotNull(TestClient.call(MethodConst.GET_COMPANY_LIST, request -> { }).getObject(KeyConst.COMPANY, CompanyFpo.class).getName());
    }

    @Test
    void setupDataIsSavedAndReadBack() throws Exception {
        // Unlike GET_COMPANY_LIST, this reply holds a single address object, which must be the
        // main office.
        EVEvent setup = TestClient.call(MethodConst.GET_COMPANY_SETUP_DATA, request -> { });
        assertFalse(setup.isMessageException(), setup.getErrorMessage());
        CompanyFpo company = setup.getObject(KeyConst.COMPANY, CompanyFpo.class);
        AddressFpo address = setup.getObject(KeyConst.ADDRESS, AddressFpo.class);
        assertEquals(AddressTypeConst.MAIN_OFFICE, address.getType());

        address.setStreet(unique + " Harbour Rd");
        company.setAbn("ABN-" + unique);
        EVEvent reply = TestClient.call(MethodConst.SET_COMPANY_SETUP_DATA, request -> {
            request.addObject(KeyConst.ADDRESS, address);
            request.addObject(KeyConst.COMPANY, company);
            // SAVE_DATA true is sent here; the registration test below sends no SAVE_DATA flag.
            request.add(KeyConst.SAVE_DATA, true);
        });
        assertFalse(reply.isMessageException(), reply.getErrorMessage());

        // Both values are read back from a fresh setup call, so the assertions see what was
        // stored.
        setup = TestClient.call(MethodConst.GET_COMPANY_SETUP_DATA, request -> { });
        assertEquals(unique + " Harbour Rd", setup.getObject(KeyConst.ADDRESS, AddressFpo.class).getStreet());
        assertEquals("ABN-" + unique, setup.getObject(KeyConst.COMPANY, CompanyFpo.class).getAbn());
    }

    @Test
    void setupContactsAreSentToTheRegistrationService() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress().getPort() when
        // the base URL is set; backlog 0 takes the system default.
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's own thread, so a blocking queue passes the recorded
        // request to the test thread, which waits for it with poll.
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        service.createContext("/register/company", exchange -> {
            // Records the request as "METHOD body", the exact form the assertion below compares.
            received.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        service.start();
        // The property is global to the server, so the finally block removes it and stops the
        // local server even when an assertion fails.
        ServerProperties.setProperty(URLConst.BASE_URL_KEY, "http://127.0.0.1:" + service.getAddress().getPort());
        try {
            EVEvent setup = TestClient.call(MethodConst.GET_COMPANY_SETUP_DATA, request -> { });
            CompanyFpo company = setup.getObject(KeyConst.COMPANY, CompanyFpo.class);
            AddressFpo address = setup.getObject(KeyConst.ADDRESS, AddressFpo.class);
            // MAIN supplies the phone and EMAIL the email value that appear in the posted form
            // below.
            address.getAddressInformationList().add(contact(AddressInformationTypeConst.MAIN, "555-0100"));
            address.getAddressInformationList().add(contact(AddressInformationTypeConst.EMAIL, "office@example.com"));
            EVEvent reply = TestClient.call(MethodConst.SET_COMPANY_SETUP_DATA, request -> {
                request.addObject(KeyConst.ADDRESS, address);
                request.addObject(KeyConst.COMPANY, company);
            });
            assertFalse(reply.isMessageException(), reply.getErrorMessage());
            // The expected body is form-encoded: the company name goes through URLEncoder and the
            // "@" becomes %40. poll gives up after 10 seconds and returns null, which then fails
            // the comparison.
            assertEquals("POST company=" + URLEncoder.encode(company.getName(), StandardCharsets.UTF_8) + "&phone=555-0100&email=office%40example.com",
                    received.poll(10, TimeUnit.SECONDS));
            // No contact row holds the email, so the contact was posted to the service but not
            // written to the contact table.
            assertEquals(0L, StoredRows.value("SELECT COUNT(*) FROM contact WHERE datus = 'office@example.com'"), "sent, not saved");
        } finally {
            ServerProperties.removeProperty(URLConst.BASE_URL_KEY);
            service.stop(0);
        }
        // with the service unreachable the setup still answers
        EVEvent setup = TestClient.call(MethodConst.GET_COMPANY_SETUP_DATA, request -> { });
        AddressFpo address = setup.getObject(KeyConst.ADDRESS, AddressFpo.class);
        address.getAddressInformationList().add(contact(AddressInformationTypeConst.MAIN, "555-0101"));
        assertFalse(TestClient.call(MethodConst.SET_COMPANY_SETUP_DATA, request -> {
            request.addObject(KeyConst.ADDRESS, address);
            request.addObject(KeyConst.COMPANY, setup.getObject(KeyConst.COMPANY, CompanyFpo.class));
        }).isMessageException());
    }

    /**
     * Builds an unsaved contact entry named "Office"; only its type and data differ between
     * callers.
     */
    private static AddressInformationFpo contact(AddressInformationTypeConst type, String data) {
        AddressInformationFpo contact = new AddressInformationFpo();
        contact.setName("Office");
        contact.setType(type);
        contact.setData(data);
        return contact;
    }

    @Test
    @SuppressWarnings("unchecked")
    void locationGroupAddressesComeFromTheCompanyAccount() throws Exception {
        // A new location group is saved first so the company address below can point at its id.
        LocationGroupFpo groupFpo = new LocationGroupFpo();
        groupFpo.setName("Branch " + unique);
        int groupId = TestClient.call(MethodConst.UPDATE_LOCATION_GROUP, request -> {
            request.addObject(LocationGroupModule.KEY_GROUP, new LocationGroupObject(groupFpo));
            // cascadeActivationChange is sent as 1 with the group; the id comes back in the group
            // object of the reply.
            request.add("cascadeActivationChange", 1);
        }).getObject(LocationGroupModule.KEY_GROUP, LocationGroupObject.class).getId();

        EVEvent details = TestClient.call(MethodConst.GET_COMPANY_LIST, request -> { });
        CompanyFpo company = details.getObject(KeyConst.COMPANY, CompanyFpo.class);
        ArrayList<AddressFpo> addresses = (ArrayList<AddressFpo>) details.getObject(KeyConst.ADDRESS);
        // A default shipping address linked to the new group is appended to the full stored list
        // and sent through UPDATE_COMPANY.
        AddressFpo groupAddress = address("Branch ship " + unique, AddressTypeConst.SHIPPING);
        groupAddress.setLocationGroupId(groupId);
        groupAddress.setDefaultFlag(true);
        addresses.add(groupAddress);
        assertFalse(TestClient.call(MethodConst.UPDATE_COMPANY, request -> {
            request.addObject(KeyConst.COMPANY, company);
            request.addObject(KeyConst.ADDRESS, addresses);
        }).isMessageException());

        // The reply maps group id to that group's addresses; the new group must hold exactly the
        // one address added.
        Map<Integer, List<AddressFpo>> byGroup = (Map<Integer, List<AddressFpo>>) TestClient.call(MethodConst.GET_COMPANY_LG_ADDRESSES, request -> { })
                .getObject(KeyConst.ADDRESS);
        assertEquals(List.of(groupAddress.getName()), byGroup.get(groupId).stream().map(AddressFpo::getName).toList());
        // Asking by group id alone must return the same single address.
        assertEquals(List.of(groupAddress.getName()), TestClient.call(MethodConst.GET_ADDRESS_LIST_BY_LG, request -> request.add(LocationGroupModule.KEY_LG_ID, groupId))
                .getList(KeyConst.ADDRESS_LIST, AddressFpo.class).stream().map(AddressFpo::getName).toList());

        // Lookup by address type id and group id; for shipping the group has its own address, so
        // that one is returned.
        AddressFpo found = TestClient.call(MethodConst.GET_COMPANY_LG_ADDRESS, request -> {
            request.add("addressType", AddressTypeConst.SHIPPING.getId());
            request.add("id", groupId);
        }).getObject(KeyConst.ADDRESS, AddressFpo.class);
        assertEquals(groupAddress.getName(), found.getName());
        // a group without its own address of that type gets the main office
        AddressFpo fallback = TestClient.call(MethodConst.GET_COMPANY_LG_ADDRESS, request -> {
            request.add("addressType", AddressTypeConst.BILLING.getId());
            request.add("id", groupId);
        }).getObject(KeyConst.ADDRESS, AddressFpo.class);
        // For billing the group has no address of its own, and the main-office address comes back
        // in its place.
        assertEquals(AddressTypeConst.MAIN_OFFICE, fallback.getType());
        // At least two addresses are expected: the main office and the group's shipping address.
        assertTrue(TestClient.call(MethodConst.GET_COMPANY_ADDRESSES, request -> { })
                .getList(KeyConst.ADDRESS, AddressFpo.class).size() >= 2);
    }

    /**
     * Builds an unsaved address with fixed street details; only the name and type vary, and the
     * tests find their records by name.
     */
    private static AddressFpo address(String name, AddressTypeConst type) {
        AddressFpo address = new AddressFpo();
        address.setName(name);
        address.setAttn("Reception");
        address.setStreet("1 Dock St");
        address.setCity("Portsmouth");
        address.setZip("03801");
        address.setCountryId(2);
        address.setType(type);
        return address;
    }
}
