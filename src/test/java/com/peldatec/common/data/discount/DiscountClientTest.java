/*
 * Saves two discounts through the client: one by amount, and one inactive discount by percentage.
 * They are then read back through DiscountManager and Discount.setID. A third discount with a
 * duplicate name is tried, and the amount discount is deleted. The tag keeps the names unique for
 * each run.
 */
package com.peldatec.common.data.discount;

import com.peldatec.client.common.ClientSession;
import com.peldatec.client.common.EVEManagerImpl;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.dortevia.sdk.constants.ItemAdjustTypeConst;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The discount screen's client side over a logged-in connection: discounts saved, listed, read
 * back and deleted, and a duplicate name refused.
 */
class DiscountClientTest {

    private static EVEManagerImpl manager;

    @BeforeAll
    static void connect() throws Exception {
        manager = ClientSession.open();
    }

    @AfterAll
    static void disconnect() {
        manager.disconnect();
    }

    @Test
    void discountsAreSavedListedAndDeletedFromTheClient() {
        String tag = Long.toString(System.nanoTime(), 36);
        // Saved with an amount of -4 and a 0% percentage.
        Discount amount = new Discount(manager, "Client amount " + tag, ItemAdjustTypeConst.AMOUNT.getId(), new Money(-4), new Percent("0%"));
        assertTrue(amount.save(), amount.getErrorMessage());
        Discount percent = new Discount(manager);
        percent.setName("Client percent " + tag);
        percent.setPercentage(new Percent("-15%"));
        percent.setActiveFlag(false);
        assertTrue(percent.save(), percent.getErrorMessage());

        DiscountManager discounts = new DiscountManager(manager);
        // The negative inputs read back as positive values: -4 becomes 4, and -15% becomes 15%.
        assertEquals(new Money(4), discounts.get(amount.getID()).getAmount());
        assertEquals("Client percent " + tag, discounts.get(percent.getID()).getName());
        assertEquals(new Percent("15%"), discounts.get(percent.getID()).getPercentage());
        // With showAll off, get no longer returns the inactive percentage discount.
        discounts.setShowAll(false);
        assertNull(discounts.get(percent.getID()));

        Discount readBack = new Discount(manager);
        // setID loads the stored discount and reports whether it was found.
        assertTrue(readBack.setID(amount.getID()));
        assertEquals("Client amount " + tag, readBack.getName());

        Discount duplicate = new Discount(manager);
        duplicate.setName("Client amount " + tag);
        // The name matches the saved amount discount, so the save is refused.
        assertFalse(duplicate.save());

        assertTrue(discounts.delete(amount.getID()), discounts.getErrorMessage());
        // After the delete, get returns null for the removed id.
        assertNull(discounts.get(amount.getID()));
        // A second manager's list is checked as well.
        assertFalse(new DiscountManager(manager).getDiscountList().stream().anyMatch(d -> d.getID() == amount.getID()));
    }
}
