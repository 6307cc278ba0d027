/*
 * Calls each Address module method through TestClient and checks both the reply and what is stored
 * or listed afterwards. Adds go through ADD_COUNTRY, ADD_STATE and ADD_ADDRESS, and reads go
 * through GET_ADDRESS and GET_DEFAULT_EMAIL. The LIST_* methods return a whole cached list under
 * the FBD_WholeList key, which wholeList reads. Names carry a per-instance suffix so that repeated
 * runs against one database do not trip the uniqueness rules these tests check.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The address book: countries, states and addresses added through the Address module and the
 * lists it serves from the caches filled at start.
 */
class AddressModuleTest {

    /**
     * Base-36 text of nanoTime, made once per test instance. Its last four characters build short
     * codes that differ between runs.
     */
    private final String unique = Long.toString(System.nanoTime(), 36);

    @Test
    void countryAndStatesAreAddedAndListed() throws Exception {
        CountryFpo country = new CountryFpo();
        country.setName("Testland " + unique);
        // 'T' plus the last four characters of the suffix gives a five-character code.
        country.setCode("T" + unique.substring(unique.length() - 4));
        EVEvent reply = TestClient.call(MethodConst.ADD_COUNTRY, request -> request.addObject(KeyConst.COUNTRY_NEW, country));
        // The error message is passed as the assertion text, so a refused add shows its reason.
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        int countryId = reply.getInt(KeyConst.COUNTRY_ID);
        assertTrue(countryId > 0);

        // Two states for the new country, whose codes are the first two letters of their names:
        // 'No' and 'So'.
        for (String name : new String[] {"North", "South"}) {
            StateFpo state = new StateFpo();
            state.setName(name);
            state.setCode(name.substring(0, 2));
            state.setCountryID(countryId);
            reply = TestClient.call(MethodConst.ADD_STATE, request -> request.addObject(KeyConst.STATE_NEW, state));
            assertFalse(reply.isMessageException(), reply.getErrorMessage());
            assertTrue(reply.getInt(KeyConst.STATE_ID) > 0);
        }

        // The list is expected to hold the new country alongside the seeded ones, so an add must
        // update the cache as well as the table.
        List<CountryFpo> countries = wholeList(MethodConst.LIST_COUNTRY);
        assertTrue(countries.stream().anyMatch(c -> c.getId() == countryId && c.getName().equals(country.getName())));
        assertTrue(countries.stream().anyMatch(c -> "US".equals(c.getCode())), "seeded countries are cached at start");
        List<StateFpo> states = wholeList(MethodConst.LIST_STATES);
        // Counting by country id keeps this test's states apart from the seeded ones.
        assertEquals(2, states.stream().filter(s -> s.getCountryID() == countryId).count());
    }

    @Test
    void duplicateCountryNameOrStateCodeIsRefused() throws Exception {
        CountryFpo country = new CountryFpo();
        country.setName("Dupland " + unique);
        country.setCode("D" + unique.substring(unique.length() - 4));
        // Only the id is taken from the reply. The duplicate checks below depend on this first add
        // having succeeded.
        int countryId = TestClient.call(MethodConst.ADD_COUNTRY, request -> request.addObject(KeyConst.COUNTRY_NEW, country)).getInt(KeyConst.COUNTRY_ID);

        // Same name with a different code, so the name alone must be what makes the server refuse
        // it.
        CountryFpo sameName = new CountryFpo();
        sameName.setName(country.getName());
        sameName.setCode("X" + unique.substring(unique.length() - 4));
        assertTrue(TestClient.call(MethodConst.ADD_COUNTRY, request -> request.addObject(KeyConst.COUNTRY_NEW, sameName)).isMessageException());

        StateFpo state = new StateFpo();
        state.setName("East");
        state.setCode("EA");
        state.setCountryID(countryId);
        assertFalse(TestClient.call(MethodConst.ADD_STATE, request -> request.addObject(KeyConst.STATE_NEW, state)).isMessageException());
        // The same code 'EA' under the same country with a different name is refused, so state
        // codes are unique within a country.
        StateFpo sameCode = new StateFpo();
        sameCode.setName("Eastern");
        sameCode.setCode("EA");
        sameCode.setCountryID(countryId);
        assertTrue(TestClient.call(MethodConst.ADD_STATE, request -> request.addObject(KeyConst.STATE_NEW, sameCode)).isMessageException());
    }

    @Test
    void companyAddressIsSavedUnderTheCompanyAccountAndNamesAreUnique() throws Exception {
        // Saved through the company module with contact id 0.
        AddressFpo first = address("Branch " + unique);
        EVEvent reply = TestClient.call(MethodConst.ADD_ADDRESS, request -> {
            request.add(KeyConst.MODULE_NAME, Module.COMPANY.getName());
            request.add(KeyConst.CONTACT_ID, 0);
            request.addObject(KeyConst.ADDRESS, first);
        });
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        assertEquals("Address '" + first.getName() + "' saved successfully", reply.getString(KeyConst.MESSAGE));

        // The reply carries only a message, so the stored address is found by name in the cached
        // list.
        AddressFpo stored = this.<AddressFpo>wholeList(MethodConst.LIST_ADDRESS).stream()
                .filter(a -> first.getName().equals(a.getName())).findFirst().orElseThrow();
        // Company addresses land on account 1, the same account that the seeded main office
        // (address id 1) belongs to.
        assertEquals(1, stored.getAccountId());
        assertTrue(this.<AddressFpo>wholeList(MethodConst.LIST_ADDRESS).stream().anyMatch(a -> a.getId() == 1), "the seeded main office is cached at start");
        assertEquals("12 Main St", stored.getStreet());

        // The upper-cased name is still refused, so the name check ignores case.
        reply = TestClient.call(MethodConst.ADD_ADDRESS, request -> {
            request.add(KeyConst.MODULE_NAME, Module.COMPANY.getName());
            request.add(KeyConst.CONTACT_ID, 0);
            request.addObject(KeyConst.ADDRESS, address(first.getName().toUpperCase()));
        });
        assertTrue(reply.isMessageException(), "a second address of the same name on one account");
    }

    @Test
    @SuppressWarnings("unchecked")
    void addressAndCompanyEmailsAreRead() throws Exception {
        // An address with one default email entry, sent without a contact id.
        AddressFpo office = address("Sales office " + unique);
        AddressInformationFpo email = new AddressInformationFpo();
        email.setName("Sales desk");
        email.setData("sales-" + unique + "@example.com");
        email.setType(AddressInformationTypeConst.EMAIL);
        email.setDefaultFlag(true);
        office.getAddressInformationList().add(email);
        assertFalse(TestClient.call(MethodConst.ADD_ADDRESS, request -> {
            request.add(KeyConst.MODULE_NAME, Module.COMPANY.getName());
            request.addObject(KeyConst.ADDRESS, office);
        }).isMessageException());
        // The new address id is read back by its unique name, and then a contact row linking it to
        // account 1 is expected.
        int addressId = ((Number) StoredRows.value("SELECT id FROM address WHERE name = ?", office.getName())).intValue();
        assertEquals(1L, StoredRows.value("SELECT COUNT(*) FROM contact WHERE addressId = ? AND accountId = 1", addressId));

        // GET_ADDRESS returns the stored address along with its information list, whose first
        // entry is the email saved above.
        AddressFpo read = TestClient.call(MethodConst.GET_ADDRESS, request -> request.add(UtilModule.KEY_ADDRESS_ID, addressId))
                .getObject(KeyConst.ADDRESS, AddressFpo.class);
        assertEquals("Springfield", read.getCity());
        assertEquals(email.getData(), read.getAddressInformationList().get(0).getData());

        // With emailType 0 and no customer or vendor id, only the company list is expected to have
        // entries.
        EVEvent emails = TestClient.call(MethodConst.GET_DEFAULT_EMAIL, request -> request.add("emailType", 0));
        assertFalse(emails.isMessageException(), emails.getErrorMessage());
        assertTrue(emails.getList("emailAddressList", AddressInformationFpo.class).isEmpty(), "no customer or vendor named");
        assertTrue(emails.getList("companyEmailAddressList", AddressInformationFpo.class).stream().anyMatch(e -> email.getData().equals(e.getData())));
    }

    /**
     * Every address shares the same street, city and zip, and only the name varies, which the
     * duplicate-name check relies on.
     */
    private static AddressFpo address(String name) {
        AddressFpo address = new AddressFpo();
        address.setName(name);
        address.setAttn("Shipping desk");
        address.setStreet("12 Main St");
        address.setCity("Springfield");
        address.setZip("12345");
        address.setCountryId(2);
        address.setType(AddressTypeConst.SHIPPING);
        return address;
    }

    /**
     * Calls a list method with an empty request and casts the FBD_WholeList payload without a
     * check. A wrong element type shows up only when an element is used.
     */
    @SuppressWarnings("unchecked")
    private <T> List<T> wholeList(MethodConst method) throws Exception {
        EVEvent reply = TestClient.call(method, request -> { });
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        return (List<T>) reply.getZip("FBD_WholeList");
    }
}
