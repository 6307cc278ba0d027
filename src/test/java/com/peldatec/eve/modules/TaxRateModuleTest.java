/*
 * Exercises the tax rate methods through TestClient against a stored database. rate() builds an
 * unsaved rate and call() sends it as an update-item request; save() also requires a reply without
 * error and returns the rate from the reply, which carries its stored id. Each test then checks
 * the replies of the search, detail, type-list and whole-list methods, and checks the stored
 * taxrate rows through StoredRows. Names carry the per-instance unique suffix so that rows left by
 * earlier runs do not match. Row id 1 is expected to be the default rate, and
 * defaultRateMovesAndIsKept hands the flag back to it before it ends.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.taxrate.TaxRateListItem;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.impl.TaxRateImpl;
import com.dortevia.sdk.constants.TaxRateTypeConst;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tax rates: saved, searched, read by id and name, listed by type, made the default and deleted.
 */
class TaxRateModuleTest {

    /**
     * The nanoTime in base 36 gives each test instance its own suffix, so the name searches and
     * the duplicate-name refusal see only this instance's rows.
     */
    private final String unique = Long.toString(System.nanoTime(), 36);

    @Test
    @SuppressWarnings("unchecked")
    void taxRatesAreSavedListedAndDeleted() throws Exception {
        TaxRate state = save(rate("State " + unique, "ST", TaxRateTypeConst.PERCENTAGE, 0.0625));
        TaxRate bag = save(rate("Bag fee " + unique, "BAG", TaxRateTypeConst.FLAT_RATE, 0));
        // The stored column is read directly, so the check does not depend on the reply object;
        // the 1e-9 tolerance absorbs floating-point storage of 0.0625.
        assertEquals(0.0625, ((Number) StoredRows.value("SELECT rate FROM taxrate WHERE id = ?", state.getID())).doubleValue(), 1e-9);

        // The name, active and type filters together should match only the flat-rate bag fee,
        // since the state rate shares the suffix but is a percentage.
        EVEvent search = TestClient.call(MethodConst.GET_TAX_RATE_LIST, request -> {
            request.add(TaxRateModule.KEY_NAME, unique);
            request.add(TaxRateModule.KEY_ACTIVE_FLAG, 1);
            request.add(TaxRateModule.KEY_TYPE, TaxRateTypeConst.FLAT_RATE.getId());
            request.add(KeyConst.START_INDEX, 0);
            request.add(KeyConst.RECORD_COUNT, 10);
        });
        assertEquals(List.of(bag.getID()), search.getList(KeyConst.SEARCH_RESULTS, TaxRateSearch.class).stream().map(TaxRateSearch::getId).toList());

        // The rate is looked up by its exact full name; the unit cost of 0.10 comes from rate(),
        // which sets it on every rate built here.
        TaxRate byName = TestClient.call(MethodConst.GET_TAX_RATE_DETAILS, request -> request.add(TaxRateModule.KEY_NAME, "Bag fee " + unique))
                .getObject(TaxRateModule.KEY_TAX_RATE, TaxRate.class);
        assertEquals(new Money(0.10), byName.getUnitCost());
        TaxRate byId = TestClient.call(MethodConst.GET_TAX_RATE, request -> request.add(KeyConst.RecordID, state.getID()))
                .getObject(TaxRateModule.KEY_TAX_RATE, TaxRate.class);
        // The copy read by id is saved again with a changed description, so the same update method
        // that creates rates also updates them.
        byId.setDescription("State sales tax");
        assertEquals("State sales tax", save(byId).getDescription());

        // Asking for vendors adds a map under KEY_VENDORS next to the list; this test expects that
        // map to hold the key 0.
        EVEvent types = TestClient.call(MethodConst.GET_TAX_RATE_TYPE_LIST, request -> {
            request.add(TaxRateModule.KEY_TYPE, TaxRateTypeConst.PERCENTAGE.getId());
            request.add(TaxRateModule.KEY_VENDORS, true);
        });
        assertFalse(types.isMessageException(), types.getErrorMessage());
        List<TaxRateListItem> items = types.getList(KeyConst.SEARCH_RESULTS, TaxRateListItem.class);
        assertTrue(items.stream().anyMatch(i -> i.getID() == state.getID()));
        assertFalse(items.stream().anyMatch(i -> i.getID() == bag.getID()), "only percentage rates");
        // Row 1 is expected first because it is the default rate.
        assertEquals(1, items.get(0).getID(), "the default rate comes first");
        assertTrue(((Map<Integer, String>) types.getObject(TaxRateModule.KEY_VENDORS)).containsKey(0));

        // The whole list comes back zipped under FBD_WholeList; finding the new description in it
        // shows that the cached list follows the update saved above.
        List<TaxRateSearch> cached = (List<TaxRateSearch>) TestClient.call(MethodConst.GET_LIST_TAX_RATE, request -> { }).getZip("FBD_WholeList");
        assertTrue(cached.stream().anyMatch(t -> t.getId() == state.getID() && "State sales tax".equals(t.getDescription())));
        assertTrue(cached.stream().anyMatch(t -> t.getId() == 1), "the seeded rate is cached at start");

        // After the delete, both the table row and the cached list entry are expected to be gone.
        assertFalse(TestClient.call(MethodConst.TAX_RATE_DELETE_ITEM, request -> request.add(KeyConst.RecordID, bag.getID())).isMessageException());
        assertEquals(0L, StoredRows.value("SELECT COUNT(*) FROM taxrate WHERE id = ?", bag.getID()));
        cached = (List<TaxRateSearch>) TestClient.call(MethodConst.GET_LIST_TAX_RATE, request -> { }).getZip("FBD_WholeList");
        assertFalse(cached.stream().anyMatch(t -> t.getId() == bag.getID()));
    }

    @Test
    void aListedRateIsFoundByItsIdUnderAnotherName() throws Exception {
        TaxRate town = save(rate("Town " + unique, "TWN", TaxRateTypeConst.PERCENTAGE, 0.015));
        HashSet<TaxRateListItem> items = new HashSet<>(TestClient.call(MethodConst.GET_TAX_RATE_TYPE_LIST,
                request -> request.add(TaxRateModule.KEY_TYPE, TaxRateTypeConst.PERCENTAGE.getId())).getList(KeyConst.SEARCH_RESULTS, TaxRateListItem.class));
        // The name and rate given here differ from the stored ones, so this holds only if
        // TaxRateListItem equality and hashing go by the id.
        assertTrue(items.contains(new TaxRateListItem(town.getID(), "Town renamed " + unique, 0.02, false)));
    }

    @Test
    void defaultRateMovesAndIsKept() throws Exception {
        TaxRate county = rate("County " + unique, "CTY", TaxRateTypeConst.PERCENTAGE, 0.01);
        county.setDefaultFlag(true);
        TaxRate saved = save(county);
        try {
            // The query reads a single value, so the county rate must be the only row flagged as
            // default once it is saved with the flag.
            assertEquals(saved.getID(), StoredRows.value("SELECT id FROM taxrate WHERE defaultFlag = 1"));
            assertTrue(TestClient.call(MethodConst.TAX_RATE_DELETE_ITEM, request -> request.add(KeyConst.RecordID, saved.getID())).isMessageException(),
                    "the default rate is not deleted");
        } finally {
            // Row 1 is made the default again inside finally, so later tests find it first even
            // when an assertion above fails.
            TaxRate none = TestClient.call(MethodConst.GET_TAX_RATE, request -> request.add(KeyConst.RecordID, 1)).getObject(TaxRateModule.KEY_TAX_RATE, TaxRate.class);
            none.setDefaultFlag(true);
            save(none);
        }
        assertEquals(1, StoredRows.value("SELECT id FROM taxrate WHERE defaultFlag = 1"));
    }

    @Test
    void invalidRatesAreRefused() throws Exception {
        TaxRate city = save(rate("City " + unique, "CIT", TaxRateTypeConst.PERCENTAGE, 0.02));
        // The second rate reuses the first name with a new code, so it can be refused only because
        // of the name.
        assertTrue(call(rate("City " + unique, "CI2", TaxRateTypeConst.PERCENTAGE, 0.03)).isMessageException(), "a duplicate name");
        assertTrue(call(rate("No code " + unique, "", TaxRateTypeConst.PERCENTAGE, 0.03)).isMessageException(), "no tax code");
        assertTrue(TestClient.call(MethodConst.GET_TAX_RATE_DETAILS, request -> request.add(TaxRateModule.KEY_NAME, "Missing " + unique)).isMessageException());

        TaxRate stale = TestClient.call(MethodConst.GET_TAX_RATE, request -> request.add(KeyConst.RecordID, city.getID())).getObject(TaxRateModule.KEY_TAX_RATE, TaxRate.class);
        // After the pause, saving city gives the stored row a later modification date than the
        // stale copy read just before it; the stale save is then refused.
        Thread.sleep(1100); // the modification date is kept to whole seconds
        city.setRate(0.025);
        save(city);
        stale.setRate(0.03);
        assertTrue(call(stale).isMessageException(), "a copy older than the stored row");
    }

    /**
     * The reply is expected to hold the rate as stored, id included, which the callers use for
     * later lookups.
     */
    private TaxRate save(TaxRate rate) throws Exception {
        EVEvent reply = call(rate);
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        return reply.getObject(TaxRateModule.KEY_TAX_RATE, TaxRate.class);
    }

    private static EVEvent call(TaxRate rate) throws Exception {
        return TestClient.call(MethodConst.TAX_RATE_UPDATE_ITEM, request -> request.addObject(TaxRateModule.KEY_TAX_RATE, rate));
    }

    /**
     * Description is set to the name and the unit cost to 0.10 on every rate. All rates are
     * active, so the active-flag search filter does not exclude them.
     */
    private static TaxRate rate(String name, String code, TaxRateTypeConst type, double rate) {
        TaxRate taxRate = new TaxRateImpl();
        taxRate.setName(name);
        taxRate.setTaxCode(code);
        taxRate.setDescription(name);
        taxRate.setTypeID(type.getId());
        taxRate.setRate(rate);
        taxRate.setUnitCost(new Money(0.10));
        taxRate.setActiveFlag(true);
        return taxRate;
    }
}
