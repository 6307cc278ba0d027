/*
 * Drives the currency methods through TestClient: SAVE_CURRENCY returns the stored record with its
 * id, the search filters by name fragment and active flag, GET_CURRENCY reads one record by id,
 * and LIST_CURRENCY returns the whole cached list under "FBD_WholeList". The cached list must
 * follow saves and deletes, and the duplicate-name check must refuse a second currency with an
 * existing name.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.sdk.constants.setup.CurrencySymbolConst;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Currencies: save, search, details, the cached list and delete.
 */
class CurrencyModuleTest {

    /**
     * Base-36 nanosecond suffix; names carry it, codes do not, so the search below finds only this
     * test's currencies.
     */
    private final String unique = Long.toString(System.nanoTime(), 36);

    @Test
    @SuppressWarnings("unchecked")
    void currenciesAreSavedSearchedAndDeleted() throws Exception {
        CurrencyFpo euro = save(currency("Euro " + unique, "EUR", 0.92, true));
        CurrencyFpo pound = save(currency("Pound " + unique, "GBP", 0.79, false));
        assertTrue(euro.getId() > 0 && pound.getId() > 0);

        EVEvent search = TestClient.call(MethodConst.GET_CURRENCY_SEARCH_LIST, request -> {
            request.add(KeyConst.CURRENCY_NAME, unique);
            // Code is empty and active is 1, so the name fragment and the active flag decide the
            // result and the inactive pound is left out.
            request.add(KeyConst.CURRENCY_CODE, "");
            request.add(KeyConst.CURRENCY_ACTIVE, 1);
        });
        List<CurrencyFpo> found = search.getList(KeyConst.SEARCH_RESULTS, CurrencyFpo.class);
        assertEquals(List.of("EUR"), found.stream().map(CurrencyFpo::getCode).toList(), "only the active one");

        CurrencyFpo read = TestClient.call(MethodConst.GET_CURRENCY, request -> request.add(KeyConst.ID, pound.getId()))
                .getObject(KeyConst.CURRENCY, CurrencyFpo.class);
        // Rates are doubles, so they are compared within 1e-9.
        assertEquals(0.79, read.getRate(), 1e-9);
        assertFalse(read.isActiveFlag());
        read.setRate(0.8);
        // The read record keeps its id, so saving it under its own name must not trip the
        // duplicate-name refusal.
        assertEquals(0.8, save(read).getRate(), 1e-9, "saved again under its own name");

        List<CurrencyFpo> cached = (List<CurrencyFpo>) TestClient.call(MethodConst.LIST_CURRENCY, request -> { }).getZip("FBD_WholeList");
        assertTrue(cached.stream().anyMatch(c -> c.getId() == euro.getId()));
        // Id 1 must be in the cache and marked as the home currency.
        assertTrue(cached.stream().anyMatch(c -> c.getId() == 1 && c.isHomeCurrency()), "seeded home currency cached at start");

        assertFalse(TestClient.call(MethodConst.DELETE_CURRENCY, request -> request.add(KeyConst.ID, pound.getId())).isMessageException());
        // After the delete, GET_CURRENCY returns no object rather than an error reply.
        assertNull(TestClient.call(MethodConst.GET_CURRENCY, request -> request.add(KeyConst.ID, pound.getId())).getObject(KeyConst.CURRENCY, CurrencyFpo.class));
        cached = (List<CurrencyFpo>) TestClient.call(MethodConst.LIST_CURRENCY, request -> { }).getZip("FBD_WholeList");
        assertFalse(cached.stream().anyMatch(c -> c.getId() == pound.getId()));
    }

    @Test
    void duplicateNameIsRefused() throws Exception {
        save(currency("Yen " + unique, "JPY", 150, true));
        // Same name, different rate: the second save must be refused.
        EVEvent reply = TestClient.call(MethodConst.SAVE_CURRENCY,
                request -> request.addObject(KeyConst.CURRENCY, currency("Yen " + unique, "JPY", 151, true)));
        assertTrue(reply.isMessageException());
    }

    /**
     * Fails the test with the server's message on any error and returns the record from the reply,
     * which carries the stored id.
     */
    private CurrencyFpo save(CurrencyFpo currency) throws Exception {
        EVEvent reply = TestClient.call(MethodConst.SAVE_CURRENCY, request -> request.addObject(KeyConst.CURRENCY, currency));
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        return reply.getObject(KeyConst.CURRENCY, CurrencyFpo.class);
    }

    private static CurrencyFpo currency(String name, String code, double rate, boolean active) {
        CurrencyFpo currency = new CurrencyFpo();
        currency.setName(name);
        currency.setCode(code);
        currency.setRate(rate);
        // Every test currency uses the same symbol; only name, code, rate and active flag vary.
        currency.setSymbolConst(CurrencySymbolConst.UNITED_STATES);
        currency.setActiveFlag(active);
        return currency;
    }
}
