/*
 * Tests saving, reading, listing and deleting discounts. Records are sent and read through the
 * raw-object accessors, not the keyed ones. Each test instance builds its names from a base-36
 * nanoTime suffix, so the duplicate check fires only where a test repeats a name. The save helper
 * asserts success and message type 102, and returns the stored record, whose id the later calls
 * use.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.dortevia.fbo.Discount;
import com.dortevia.sdk.constants.ItemAdjustTypeConst;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Discounts, sent and read as the client's discount record and discount manager do (raw objects).
 */
class DiscountModuleTest {

    /**
     * JUnit creates a new instance for each test method by default, so every test gets its own
     * suffix.
     */
    private final String unique = Long.toString(System.nanoTime(), 36);

    @Test
    @SuppressWarnings("unchecked")
    void discountsAreSavedListedAndDeleted() throws Exception {
        // Two discounts are saved: an active percentage discount and an inactive amount discount.
        DiscountFpo tenPercent = save(discount("Spring " + unique, ItemAdjustTypeConst.PERCENTAGE, true));
        DiscountFpo fiveOff = save(discount("Five off " + unique, ItemAdjustTypeConst.AMOUNT, false));
        assertTrue(tenPercent.getId() > 0);

        EVEvent read = TestClient.call(MethodConst.GET_DISCOUNT, request -> request.add(DiscountModule.KEY_DISCOUNT_ID, fiveOff.getId()));
        DiscountFpo stored = read.getRawObject(DiscountModule.KEY_DISCOUNT_RECORD, DiscountFpo.class);
        // Read back by id, the amount discount still holds 5 and is still inactive.
        assertEquals(new Money(5), stored.getAmount());
        assertFalse(stored.isActiveFlag());

        Discount object = TestClient.call(MethodConst.GET_DISCOUNT_OBJECT, request -> request.add(DiscountModule.KEY_DISCOUNT_ID, tenPercent.getId()))
                .getRawObject(DiscountModule.KEY_DISCOUNT, Discount.class);
        // The object form reports its type as the text "Percentage".
        assertEquals("Percentage", object.getType());

        // all(false) lists only active discounts, so the inactive one must be missing; all(true)
        // must include it.
        List<DiscountFpo> active = all(false);
        assertTrue(active.stream().anyMatch(d -> d.getId() == tenPercent.getId()));
        assertFalse(active.stream().anyMatch(d -> d.getId() == fiveOff.getId()));
        assertTrue(all(true).stream().anyMatch(d -> d.getId() == fiveOff.getId()));
        // The cached whole list holds inactive discounts as well.
        List<DiscountFpo> cached = (List<DiscountFpo>) TestClient.call(MethodConst.LIST_DISCOUNT, request -> { }).getZip("FBD_WholeList");
        assertTrue(cached.stream().anyMatch(d -> d.getId() == fiveOff.getId()));

        // Saving the loaded record again returns it with the changed description.
        stored.setDescription("Five dollars off");
        assertEquals("Five dollars off", save(stored).getDescription());

        assertFalse(TestClient.call(MethodConst.DISCOUNT_DELETE, request -> request.add(DiscountModule.KEY_DISCOUNT_ID, fiveOff.getId())).isMessageException());
        // After the delete, a read by the same id returns no record under the key.
        assertNull(TestClient.call(MethodConst.GET_DISCOUNT, request -> request.add(DiscountModule.KEY_DISCOUNT_ID, fiveOff.getId()))
                .getRawObject(DiscountModule.KEY_DISCOUNT_RECORD));
        // The cached list is read again after the delete and must no longer hold the discount.
        cached = (List<DiscountFpo>) TestClient.call(MethodConst.LIST_DISCOUNT, request -> { }).getZip("FBD_WholeList");
        assertFalse(cached.stream().anyMatch(d -> d.getId() == fiveOff.getId()));
    }

    @Test
    void duplicateNameAndUnknownIdAreRefused() throws Exception {
        // The second save repeats the name with a different type and is refused with this exact
        // message.
        save(discount("Loyalty " + unique, ItemAdjustTypeConst.PERCENTAGE, true));
        EVEvent reply = TestClient.call(MethodConst.DISCOUNT_SAVE,
                request -> request.addRawObject(DiscountModule.KEY_DISCOUNT_RECORD, discount("Loyalty " + unique, ItemAdjustTypeConst.AMOUNT, true)));
        assertTrue(reply.isMessageException());
        assertEquals("The Discount already exists.", reply.getErrorMessage());
        // A delete with id 0 is refused.
        assertTrue(TestClient.call(MethodConst.DISCOUNT_DELETE, request -> request.add(DiscountModule.KEY_DISCOUNT_ID, 0)).isMessageException());
    }

    private List<DiscountFpo> all(boolean showAll) throws Exception {
        return TestClient.call(MethodConst.DISCOUNT_GET_ALL, request -> request.add(DiscountModule.KEY_SHOW_ALL, showAll))
                .getRawList(DiscountModule.KEY_ALL_DISCOUNTS, DiscountFpo.class);
    }

    /**
     * Fails the test unless the save succeeds with message type 102, then returns the stored
     * record.
     */
    private DiscountFpo save(DiscountFpo discount) throws Exception {
        EVEvent reply = TestClient.call(MethodConst.DISCOUNT_SAVE, request -> request.addRawObject(DiscountModule.KEY_DISCOUNT_RECORD, discount));
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        assertEquals(102, reply.getMessageType());
        return reply.getRawObject(DiscountModule.KEY_DISCOUNT_RECORD, DiscountFpo.class);
    }

    /**
     * Every discount carries both a 10% percentage and an amount of 5, so only the name, type and
     * active flag differ between them.
     */
    private static DiscountFpo discount(String name, ItemAdjustTypeConst type, boolean active) {
        DiscountFpo discount = new DiscountFpo();
        discount.setName(name);
        discount.setTypeId(type.getId());
        discount.setPercentage(new Percent(0.10));
        discount.setAmount(new Money(5));
        discount.setActiveFlag(active);
        return discount;
    }
}
