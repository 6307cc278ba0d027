/*
 * Exercises the payment terms requests through TestClient and checks the paymentterms rows with
 * StoredRows. Every test adds the unique suffix to its term names, so searches and the
 * name-uniqueness check see only this run's records. save asserts that the reply is not an error
 * before returning the stored terms, whose id and modification time later saves depend on.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Percent;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.TermsSearch;
import com.dortevia.fbo.impl.setup.PaymentTerms;
import com.dortevia.sdk.constants.PaymentTermsTypeConst;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Payment terms: saved, searched, read, made the default, checked and deleted.
 */
class PaymentTermsModuleTest {

    /**
     * Base-36 text of the nanosecond clock, taken once per test instance. JUnit makes a new
     * instance for each test method, so each test gets its own suffix.
     */
    private final String unique = Long.toString(System.nanoTime(), 36);

    @Test
    @SuppressWarnings("unchecked")
    void termsAreSavedSearchedAndDeleted() throws Exception {
        // A discount of 0.02 is stored as that fraction, as the read below shows, not as 2.
        PaymentTerms net30 = save(terms("Net 30 " + unique, PaymentTermsTypeConst.NET, 30, 10, 0.02));
        PaymentTerms month = save(terms("EOM " + unique, PaymentTermsTypeConst.MONTH, 15, 5, 0));
        assertTrue(net30.getId() > 0 && month.getId() > 0);
        assertEquals(0.02, ((Number) StoredRows.value("SELECT discount FROM paymentterms WHERE id = ?", net30.getId())).doubleValue(), 1e-9);

        EVEvent search = TestClient.call(MethodConst.GET_PAYMENT_TERMS_LIST, request -> {
            // The name filter matches the shared suffix of both names, limited to active terms.
            request.add("termsName", unique);
            request.add("activeFlag", 1);
            request.add(KeyConst.START_INDEX, 0);
            // Asks for a page of one record starting at the first.
            request.add(KeyConst.RECORD_COUNT, 1);
        });
        assertEquals(2, search.getInt(KeyConst.RESULT_COUNT), "the count of all matches, not of the page");
        assertEquals(1, search.getList(KeyConst.SEARCH_RESULTS, TermsSearch.class).size());

        PaymentTerms read = TestClient.call(MethodConst.GET_PAYMENT_TERMS, request -> request.add("id", month.getId())).getObject("Terms", PaymentTerms.class);
        assertEquals(PaymentTermsTypeConst.MONTH, read.getType());
        assertEquals(15, read.getNetDays());
        // Saving the read copy updates it in place: the id is kept and the new net days come back.
        read.setNetDays(20);
        assertEquals(20, save(read).getNetDays());

        // LIST_PAYMENT_TERMS answers from a cached whole list. The list reflects saves and
        // deletes, so the updated net days show up here and the deleted terms are gone later.
        List<PaymentTermsFpo> cached = (List<PaymentTermsFpo>) TestClient.call(MethodConst.LIST_PAYMENT_TERMS, request -> { }).getZip("FBD_WholeList");
        assertTrue(cached.stream().anyMatch(t -> t.getId() == month.getId() && t.getNetDays() == 20));
        assertTrue(cached.stream().anyMatch(t -> t.getName().equals("COD")), "the seeded terms are cached at start");
        // The reply's termsName flag is false when the name is already taken and true when it is
        // free.
        assertFalse(TestClient.call(MethodConst.UNIQUE_PAYMENT_TERMS_NAME, request -> request.add("termsName", "Net 30 " + unique)).getBoolean("termsName"));
        assertTrue(TestClient.call(MethodConst.UNIQUE_PAYMENT_TERMS_NAME, request -> request.add("termsName", "Net 45 " + unique)).getBoolean("termsName"));

        assertFalse(TestClient.call(MethodConst.DELETE_PAYMENT_TERMS, request -> request.add("id", net30.getId())).isMessageException());
        assertNull(StoredRows.value("SELECT id FROM paymentterms WHERE id = ?", net30.getId()));
        cached = (List<PaymentTermsFpo>) TestClient.call(MethodConst.LIST_PAYMENT_TERMS, request -> { }).getZip("FBD_WholeList");
        assertFalse(cached.stream().anyMatch(t -> t.getId() == net30.getId()));
    }

    @Test
    void oneTermIsTheDefault() throws Exception {
        PaymentTerms terms = terms("Default " + unique, PaymentTermsTypeConst.NET, 10, 0, 0);
        // Saving a default term leaves exactly one row with the flag, as the count below shows.
        terms.setDefaultTerm(true);
        PaymentTerms saved = save(terms);
        try {
            assertEquals(1L, StoredRows.value("SELECT COUNT(*) FROM paymentterms WHERE defaultTerm = 1"));
            assertEquals(saved.getId(), StoredRows.value("SELECT id FROM paymentterms WHERE defaultTerm = 1"));
            saved.setActiveFlag(false);
            // A default term cannot be made inactive, so the update is refused.
            assertTrue(TestClient.call(MethodConst.UPDATE_PAYMENT_TERMS, request -> request.addObject("Terms", saved)).isMessageException(),
                    "the default is active");
        } finally {
            // Restores terms id 1 as the default whatever happened above, so later tests find the
            // seeded default. Making it the default also takes the flag off the terms saved in
            // this test.
            PaymentTerms cod = TestClient.call(MethodConst.GET_PAYMENT_TERMS, request -> request.add("id", 1)).getObject("Terms", PaymentTerms.class);
            cod.setDefaultTerm(true);
            save(cod);
        }
        assertEquals(1, StoredRows.value("SELECT id FROM paymentterms WHERE defaultTerm = 1"));
    }

    @Test
    void invalidTermsAreRefused() throws Exception {
        PaymentTerms first = save(terms("Net 7 " + unique, PaymentTermsTypeConst.NET, 7, 0, 0));
        // The same name as first is refused even with different net days.
        assertTrue(call(terms("Net 7 " + unique, PaymentTermsTypeConst.NET, 8, 0, 0)).isMessageException(), "a duplicate name");
        assertTrue(call(terms("Long name that goes past the limit " + unique, PaymentTermsTypeConst.NET, 8, 0, 0)).isMessageException(), "over 31 characters");
        assertTrue(call(terms("Bad month " + unique, PaymentTermsTypeConst.MONTH, 40, 0, 0)).isMessageException(), "no day 40 in a month");
        // 1.5 is 150 %, because discounts are kept as fractions.
        assertTrue(call(terms("Bad discount " + unique, PaymentTermsTypeConst.NET, 30, 10, 1.5)).isMessageException(), "over 100 %");

        // Reads a second copy before the update below, so it carries the older modification date.
        PaymentTerms stale = TestClient.call(MethodConst.GET_PAYMENT_TERMS, request -> request.add("id", first.getId())).getObject("Terms", PaymentTerms.class);
        Thread.sleep(1100); // the modification date is kept to whole seconds
        first.setNetDays(9);
        save(first);
        stale.setNetDays(10);
        // stale is refused because its date is older than the row written when first was saved.
        assertTrue(call(stale).isMessageException(), "a copy older than the stored row");

        PaymentTerms locked = terms("Locked " + unique, PaymentTermsTypeConst.NET, 5, 0, 0);
        // Read-only terms can be saved but not deleted, and the row stays.
        locked.setReadOnly(true);
        int lockedId = save(locked).getId();
        assertTrue(TestClient.call(MethodConst.DELETE_PAYMENT_TERMS, request -> request.add("id", lockedId)).isMessageException());
        assertEquals(lockedId, StoredRows.value("SELECT id FROM paymentterms WHERE id = ?", lockedId));
    }

    private PaymentTerms save(PaymentTerms terms) throws Exception {
        EVEvent reply = call(terms);
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        return reply.getObject("Terms", PaymentTerms.class);
    }

    private static EVEvent call(PaymentTerms terms) throws Exception {
        return TestClient.call(MethodConst.UPDATE_PAYMENT_TERMS, request -> request.addObject("Terms", terms));
    }

    /**
     * Builds new, unsaved terms with next month set to 0. UPDATE_PAYMENT_TERMS inserts such terms,
     * as the id greater than 0 check in termsAreSavedSearchedAndDeleted shows.
     */
    private static PaymentTerms terms(String name, PaymentTermsTypeConst type, int netDays, int discountDays, double discount) {
        PaymentTerms terms = new PaymentTerms();
        terms.setName(name);
        terms.setType(type);
        terms.setNetDays(netDays);
        terms.setDiscountDays(discountDays);
        terms.setDiscount(new Percent(discount));
        terms.setNextMonth(0);
        return terms;
    }
}
