/*
 * Tests the part services of PartModule by sending requests through the StockTestSupport helpers
 * and checking both the reply events and the stored rows. The tests cover saving a part with its
 * vendor parts, reorder levels and default location, then cloning, deleting and inactivating
 * parts. They also cover unit-of-measure changes, adding tracking to stocked parts, and the ABC
 * and reorder-point wizards feeding the auto purchase-order suggestions. Each test builds its own
 * parts with newPart, so only the cost-history schedule and the reorder purge touch shared rows.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.partreorder.PartReorder;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.part.PartReorderFpo;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.impl.inventory.AutoPoData;
import com.dortevia.fbo.impl.part.PartReorderLevel;
import com.dortevia.fbo.impl.part.VendorPartHelper;
import com.dortevia.fbo.impl.tracking.PartTrackingImpl;
import com.dortevia.fbo.impl.tracking.TrackingItemImpl;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.StockTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Parts (job 7.31) and their automatic ABC classes and reorder points (7.32) through PartModule.
 */
class PartModuleTest {

    @Test
    void savedPartKeepsVendorPartsReorderLevelsAndDefaultLocation() throws Exception {
        // A new inventory part starts with ABC code "N", which the wizard test later moves to a
        // real class.
        PartFpo part = newPart("I6-PRT", PartTypeConst.INVENTORY);
        assertEquals("N", part.getAbcCode());
        VendorFpo vendor = newVendor();
        VendorPartHelper vendorPart = new VendorPartHelper();
        vendorPart.setVendorId(vendor.getId());
        vendorPart.setVendorPartNum("V-" + part.getNum());
        vendorPart.setLastCost(new Money(3));
        // The default flag makes this vendor part the one whose five-day lead time
        // GET_LEAD_TIME_VENDOR_PART returns further down.
        vendorPart.setDefaultFlag(true);
        vendorPart.setUomId(1);
        vendorPart.setLeadTime(5);
        vendorPart.setQtyMin(Quantity.ONE);
        ArrayList<VendorPartHelper> vendorParts = new ArrayList<>(List.of(vendorPart));
        PartReorderFpo levelFpo = new PartReorderFpo();
        levelFpo.setLocationGroupId(1);
        levelFpo.setReorderPoint(new Quantity(2));
        levelFpo.setOrderUpToLevel(new Quantity(8));
        PartReorder reorder = new PartReorder();
        reorder.addReorderLevel(new PartReorderLevel(levelFpo, "Main"));
        part.setDescription("changed");
        // One save carries the part, its tracking list, vendor parts, reorder levels and location
        // groups together; the asserts below check each piece was stored.
        ok(MethodConst.SAVE_PART, request -> {
            request.addObject(KeyConst.PART, part);
            request.addObject(KeyConst.PART_TRACKING_LIST, new ArrayList<>());
            request.addObject(KeyConst.VENDOR_PART_LIST, vendorParts);
            request.addObject(KeyConst.REORDER_LEVELS, reorder);
            request.addList(KeyConst.LOCATION_GROUPS, new ArrayList<>(List.of(1)));
        });

        assertEquals("changed", row("SELECT description FROM part WHERE id = ?", part.getId()).get("description"));
        // Saving an existing part must update its row in place, so its number still matches
        // exactly one part.
        assertEquals(1, rows("SELECT id FROM part WHERE num = ?", part.getNum()).size());
        Map<String, Object> storedVendorPart = row("SELECT * FROM vendorparts WHERE partId = ?", part.getId());
        assertEquals(vendor.getId(), storedVendorPart.get("vendorId"));
        assertEquals(3, number(storedVendorPart.get("lastCost")));
        Map<String, Object> level = row("SELECT * FROM partreorder WHERE partId = ?", part.getId());
        assertEquals(2, number(level.get("reorderPoint")));
        assertEquals(8, number(level.get("orderUpToLevel")));
        // Passing location group 1 at save gives the part a default location, and the expected
        // value is the support STOCK location.
        assertEquals(STOCK, row("SELECT locationId FROM defaultlocation WHERE partId = ?", part.getId()).get("locationId"));

        EVEvent details = ok(MethodConst.GET_PART_DETAILS, request -> request.add(KeyConst.PART_ID, part.getId()));
        assertEquals("changed", details.getObject(KeyConst.PART, PartFpo.class).getDescription());
        assertEquals(1, ((List<?>) details.getObject(KeyConst.VENDOR_PART_LIST)).size());
        assertEquals(1, details.getObject(KeyConst.REORDER_LEVELS, PartReorder.class).getReorderPoints().size());
        assertEquals(5, ok(MethodConst.GET_LEAD_TIME_VENDOR_PART, request -> request.add(KeyConst.PART_ID, part.getId()))
                .getObject(KeyConst.PART_LEAD_TIME, VendorPartFpo.class).getLeadTime());
        // The default-location lookup returns a map keyed by part id, so the part's own entry is
        // read back.
        Map<Integer, Location> defaults = ok(MethodConst.GET_DEFAULT_LOCATIONS, request -> {
            request.addList(KeyConst.PART_IDS, new ArrayList<>(List.of(part.getId())));
            request.add(KeyConst.LOCATION_GROUP_ID, 1);
        }).getMap(KeyConst.LOCATION_LIST, Integer.class, Location.class);
        assertEquals(STOCK, defaults.get(part.getId()).getLocationID());
        // Searching by the exact number with paging from index 0 should match only this part.
        EVEvent search = ok(MethodConst.GET_PART_LIST, request -> {
            request.add(KeyConst.PART_NUM, part.getNum());
            request.add(KeyConst.START_INDEX, 0);
            request.add(KeyConst.RECORD_COUNT, 20);
        });
        assertEquals(1, search.getInt(KeyConst.RESULT_COUNT));
        // UNIQUE is false because the number is already used by the saved part.
        assertFalse(ok(MethodConst.CHECK_PART_EXISTS, request -> request.add(KeyConst.PART_NUM, part.getNum())).getBoolean(KeyConst.UNIQUE));

        // another part under the same number is refused with the not-unique code
        PartFpo duplicate = new PartFpo();
        // The duplicate has no id, so saving it is an attempt to insert a second part under a
        // number already taken.
        duplicate.setNum(part.getNum());
        duplicate.setTypeId(PartTypeConst.INVENTORY.getId());
        duplicate.setUomId(1);
        // call is used instead of ok because the refusal is expected and its error code is read
        // from the reply.
        EVEvent refused = call(MethodConst.SAVE_PART, request -> {
            request.addObject(KeyConst.PART, duplicate);
            request.addObject(KeyConst.PART_TRACKING_LIST, new ArrayList<>());
        });
        assertEquals(11, refused.getInt("errorCode"));
    }

    @Test
    void cloneCopiesThePartAndDeleteLeavesAPartInUse() throws Exception {
        PartTracking lot = newTracking(PartTrackingTypeConst.TEXT);
        PartFpo part = newPart("I6-CLN", PartTypeConst.INVENTORY, lot);
        // Cloning returns the new part's id and number; the clone also gets the source's tracking
        // link, checked in parttotracking.
        EVEvent cloned = ok(MethodConst.CLONE_PART, request -> request.add(KeyConst.PART_ID, part.getId()));
        int cloneId = cloned.getInt(KeyConst.PART_ID);
        assertEquals("Copy of " + part.getNum(), cloned.getString(KeyConst.PART_NUM));
        assertEquals(lot.getID(), row("SELECT partTrackingId FROM parttotracking WHERE partId = ?", cloneId).get("partTrackingId"));
        // A second clone of the same source numbers itself after the first, so "Copy of X" is
        // followed by "Copy (2) of X".
        assertEquals("Copy (2) of " + part.getNum(),
                ok(MethodConst.CLONE_PART, request -> request.add(KeyConst.PART_ID, part.getId())).getString(KeyConst.PART_NUM));

        ok(MethodConst.DELETE_PART, request -> request.add(KeyConst.PART_ID, cloneId));
        // Once the clone is deleted, the lookup finds no row and gives null.
        assertNull(row("SELECT id FROM part WHERE id = ?", cloneId));

        // a part with stock is not deleted
        PartFpo stocked = newPart("I6-DEL", PartTypeConst.INVENTORY);
        assertFalse(addInventory(stocked.getId(), STOCK, 1, 1).isMessageException());
        // The part holds one unit at STOCK, so the delete is refused with code 12 and the row
        // check below confirms it stayed.
        assertEquals(12, call(MethodConst.DELETE_PART, request -> request.add(KeyConst.PART_ID, stocked.getId())).getInt("errorCode"));
        assertEquals(1, rows("SELECT id FROM part WHERE id = ?", stocked.getId()).size());

        // inactivating a part can take its products along
        newProduct(stocked, 4);
        ok(MethodConst.INACTIVATE_PARTS, request -> {
            request.addList(KeyConst.PART_IDS, new ArrayList<>(List.of(stocked.getId())));
            request.add(KeyConst.UPDATE_PRODUCT, true);
        });
        // With UPDATE_PRODUCT set, inactivating clears activeFlag on both the part and its
        // product.
        assertEquals(false, row("SELECT activeFlag FROM part WHERE id = ?", stocked.getId()).get("activeFlag"));
        assertEquals(false, row("SELECT activeFlag FROM product WHERE partId = ?", stocked.getId()).get("activeFlag"));
    }

    @Test
    void unitOfMeasureChangeNeedsAConversionForTheProducts() throws Exception {
        PartFpo part = newPart("I6-UOM", PartTypeConst.INVENTORY);
        // The product made here is what blocks a plain unit change, as the next check shows.
        newProduct(part, 2);
        EVEvent toFoot = ok(MethodConst.CHECK_PART_UOM, request -> {
            request.add(KeyConst.PART_ID, part.getId());
            request.add(KeyConst.UOM_ID, 2);
        });
        // Moving to unit 2 is flagged as not convertible because the part has a product; the
        // product-less part below gets false.
        assertTrue(toFoot.getBoolean(KeyConst.CANNOT_CONVERT_UOM));
        PartFpo withoutProducts = newPart("I6-UOM", PartTypeConst.INVENTORY);
        assertFalse(ok(MethodConst.CHECK_PART_UOM, request -> {
            request.add(KeyConst.PART_ID, withoutProducts.getId());
            request.add(KeyConst.UOM_ID, 2);
        }).getBoolean(KeyConst.CANNOT_CONVERT_UOM));

        // changed anyway, the product without a conversion takes the new unit too
        EVEvent changed = ok(MethodConst.CHANGE_PART_UOM, request -> {
            request.add(KeyConst.PART_ID, part.getId());
            request.add(KeyConst.UOM_ID, 2);
        });
        assertEquals(2, changed.getObject(KeyConst.PART, PartFpo.class).getUomId());
        assertEquals(2, row("SELECT uomId FROM product WHERE partId = ?", part.getId()).get("uomId"));
        assertEquals("Original UOM: Each (1) New UOM: Foot (2)",
                row("SELECT info FROM inventorylog WHERE partId = ? AND typeId = 69", part.getId()).get("info"));
    }

    @Test
    void trackingAddedToAPartInStockIsGivenToItsTagsAndKeptWhileUsed() throws Exception {
        PartFpo part = newPart("I6-TRK", PartTypeConst.INVENTORY);
        // Adding three units creates a tag for the part, whose id keys the tracking data below.
        assertFalse(addInventory(part.getId(), STOCK, 3, 3).isMessageException());
        long tagId = longValue("SELECT id FROM tag WHERE partId = ?", part.getId());
        PartTracking lot = newTracking(PartTrackingTypeConst.TEXT);
        TrackingItemImpl value = new TrackingItemImpl();
        value.setPartTracking(lot);
        value.setTracking("LOT-1");
        HashMap<Long, ArrayList<TrackingItem>> trackingData = new HashMap<>();
        // Tracking values are given per existing tag, so the stock already on hand receives
        // "LOT-1" when tracking is turned on.
        trackingData.put(tagId, new ArrayList<>(List.of(value)));
        EVEvent saved = ok(MethodConst.SAVE_PART, request -> {
            request.addObject(KeyConst.PART, part);
            request.addObject(KeyConst.PART_TRACKING_LIST, new ArrayList<>(List.of(lot)));
            request.addObject(KeyConst.TRACKING_DATA, trackingData);
        });
        // The part comes back with its tracking flag set, a trackingtext row for the tag and an
        // inventory log entry naming the tracking.
        assertTrue(saved.getObject(KeyConst.PART, PartFpo.class).isTrackingFlag());
        assertEquals("LOT-1", row("SELECT info FROM trackingtext WHERE tagId = ?", tagId).get("info"));
        assertEquals("Enabled tracking: " + lot.getName(), row("SELECT info FROM inventorylog WHERE partId = ? AND typeId = 73", part.getId()).get("info"));
        List<PartTracking> partTracking = ok(MethodConst.GET_PART_TRACKING, request -> request.add(KeyConst.PART_ID, part.getId()))
                .getList(KeyConst.PART_TRACKING_LIST, PartTracking.class);
        assertEquals(List.of(lot.getName()), partTracking.stream().map(PartTracking::getName).toList());

        // the setup list without this tracking is refused while a part uses it; an unused one goes
        List<PartTracking> all = ok(MethodConst.GET_PART_TRACKING, request -> { }).getList(KeyConst.PART_TRACKING_LIST, PartTracking.class);
        ArrayList<PartTracking> withoutLot = new ArrayList<>(all.stream().filter(t -> t.getID() != lot.getID()).toList());
        // Dropping the lot from the list is an attempt to delete it; because this part uses it,
        // the reply is a message exception and the row stays.
        EVEvent inUse = call(MethodConst.CHECK_PART_TRACKING_DELETE, request -> request.addObject(KeyConst.PART_TRACKING_LIST, withoutLot));
        assertTrue(inUse.isMessageException());
        assertEquals(1, rows("SELECT id FROM parttracking WHERE id = ?", lot.getID()).size());
        PartTracking unused = newTracking(PartTrackingTypeConst.DATE);
        // all was read before unused was created, so a copy of all already leaves it out, and
        // sending that list deletes the unused tracking.
        ArrayList<PartTracking> withoutUnused = new ArrayList<>(all);
        ok(MethodConst.CHECK_PART_TRACKING_DELETE, request -> request.addObject(KeyConst.PART_TRACKING_LIST, withoutUnused));
        assertNull(row("SELECT id FROM parttracking WHERE id = ?", unused.getID()));

        // two trackings of one name are refused
        ArrayList<PartTracking> twice = new ArrayList<>(all);
        PartTrackingImpl sameName = new PartTrackingImpl();
        sameName.setName(lot.getName());
        sameName.setAbbr("X" + lot.getAbbr());
        sameName.setTrackingType(PartTrackingTypeConst.TEXT);
        // The added entry shares the lot's name but has a different abbreviation, so the refusal
        // can only come from the repeated name.
        twice.add(sameName);
        assertTrue(call(MethodConst.SAVE_PART_TRACKING, request -> request.addObject(KeyConst.PART_TRACKING_LIST, twice)).isMessageException());
    }

    @Test
    void abcClassesAndReorderPointsAreSetFromTheWizardRows() throws Exception {
        PartFpo part = newPart("I6-ABC", PartTypeConst.INVENTORY);
        // wizard rows: the new class at index 3 and the part at 5; only A, B and C are taken
        ArrayList<Object[]> abcRows = new ArrayList<>();
        abcRows.add(new Object[]{part.getNum(), "", Quantity.ZERO, "B", "N", part.getId()});
        // The row's new class "B" is applied over the old "N".
        ok(MethodConst.SET_AUTO_ABC, request -> request.addObject(KeyConst.PART_ABC, abcRows));
        assertEquals("B", row("SELECT abcCode FROM part WHERE id = ?", part.getId()).get("abcCode"));
        // "Z" is not one of A, B or C, so this second run leaves the part at "B".
        abcRows.set(0, new Object[]{part.getNum(), "", Quantity.ZERO, "Z", "B", part.getId()});
        ok(MethodConst.SET_AUTO_ABC, request -> request.addObject(KeyConst.PART_ABC, abcRows));
        assertEquals("B", row("SELECT abcCode FROM part WHERE id = ?", part.getId()).get("abcCode"));
        // The ABC calculation is only run to check it replies without a message exception over all
        // dates; its rows are not inspected.
        assertFalse(call(MethodConst.GET_AUTO_ABC, request -> {
            request.add(KeyConst.PART_ABC_USE_SALES, true);
            request.add(KeyConst.PART_ABC_USE_MANUF, true);
            request.add(KeyConst.DATE_START, new Date(0));
            request.add(KeyConst.DATE_END, new Date());
        }).isMessageException());

        // reorder rows: point at 3, order-up-to at 4, reorder id at 6, group at 8, part at 9
        ArrayList<Object[]> ropRows = new ArrayList<>();
        // Reorder id 0 makes this a new level for group 1, stored with point 3 and order-up-to 12.
        ropRows.add(new Object[]{part.getNum(), "", "Main", new Quantity(3), new Quantity(12), "", 0, "", 1, part.getId()});
        ok(MethodConst.SET_AUTO_ROP, request -> request.addObject(KeyConst.ROP, ropRows));
        Map<String, Object> level = row("SELECT * FROM partreorder WHERE partId = ?", part.getId());
        assertEquals(3, number(level.get("reorderPoint")));
        assertEquals(12, number(level.get("orderUpToLevel")));
        // The row again has reorder id 0, but the stored count stays one, so the existing level
        // for that part and group is replaced instead of a second one added.
        ropRows.set(0, new Object[]{part.getNum(), "", "Main", new Quantity(4), new Quantity(10), "", 0, "", 1, part.getId()});
        ok(MethodConst.SET_AUTO_ROP, request -> request.addObject(KeyConst.ROP, ropRows));
        List<Map<String, Object>> levels = rows("SELECT * FROM partreorder WHERE partId = ?", part.getId());
        assertEquals(1, levels.size());
        assertEquals(4, number(levels.get(0).get("reorderPoint")));
        // a part at its reorder point is suggested for purchase up to its order-up-to level
        assertFalse(addInventory(part.getId(), STOCK, 4, 4).isMessageException());
        List<AutoPoData> suggestions = ok(MethodConst.GET_INVENTORY_AUTO_PO, request -> {
            request.add(InventoryModule.KEY_SHOW_VENDOR_PART, false);
            request.add(InventoryModule.KEY_SHOW_ZEROS, false);
        }).getList(KeyConst.AUTO_PO_DATA, AutoPoData.class);
        AutoPoData suggestion = suggestions.stream().filter(data -> data.getPartId() == part.getId()).findFirst().orElseThrow();
        assertEquals(new Quantity(4), suggestion.getQtyOnHand());
        // The suggestion fills up to the order-up-to level: 10 minus the 4 on hand gives 6.
        assertEquals(new Quantity(6), suggestion.getQtySuggested());
        // The reorder-point calculation is run with its lead time, safety, basic stock, interval
        // and forecast inputs only to confirm it replies without an error.
        assertFalse(call(MethodConst.GET_AUTO_ROP, request -> {
            request.add(KeyConst.DATE_START, new Date(0));
            request.add(KeyConst.DATE_END, new Date());
            request.add(KeyConst.ROP_LEAD_TIME, 7);
            request.add(KeyConst.ROP_SAFETY_STOCK, 2);
            request.add(KeyConst.ROP_BASIC_STOCK, 3);
            request.add(KeyConst.ROP_ORDER_INTERVAL, 14);
            request.add(KeyConst.ROP_FORECAST_PERCENT, 10.0);
        }).isMessageException());
        // The purge clears every reorder level, not just this part's, so the whole partreorder
        // table is checked empty.
        ok(MethodConst.REMOVE_ALL_PART_REORDER, request -> { });
        assertTrue(rows("SELECT id FROM partreorder").isEmpty());
    }

    @Test
    void costHistoryScheduleTakesTheHourOfTheDay() throws Exception {
        // left inactive, so the snapshot does not start running during the tests
        ok(MethodConst.UPDATE_PART_COST_SCHEDULE, request -> {
            request.add(KeyConst.DATE_SPECIFIC, 5);
            request.add(KeyConst.ACTIVE_FLAG, false);
        });
        Map<String, Object> schedule = row("SELECT * FROM fbschedule WHERE name = 'Part Cost History Snapshot'");
        assertEquals(false, schedule.get("activeFlag"));
        assertEquals("0 0 5 * * *", schedule.get("cronString"));
        // The next run time is still worked out at hour 5 even though the schedule is stored
        // inactive.
        assertEquals(5, ((java.sql.Timestamp) schedule.get("dateNextScheduled")).toLocalDateTime().getHour());
    }

    /**
     * Builds a vendor with default terms, carrier and currency rate 1.0 plus one default
     * main-office address, saves it through UPDATE_VENDOR_ITEM and returns the stored vendor,
     * whose id the vendor part needs.
     */
    private static VendorFpo newVendor() throws Exception {
        VendorFpo vendor = new VendorFpo();
        vendor.setName(unique("I6 Vendor"));
        vendor.setDefaultShipTermsId(ShippingTermsConst.PREPAID_BILLED.getId());
        vendor.setDefaultPaymentTermsId(1);
        vendor.setDefaultCarrierId(1);
        vendor.setCurrencyId(1);
        vendor.setCurrencyRate(1.0);
        AddressFpo address = new AddressFpo();
        // The address takes the vendor's generated name, so it is set after the name above.
        address.setName(vendor.getName());
        address.setType(AddressTypeConst.MAIN_OFFICE);
        address.setStreet("1 Main St");
        address.setCity("Springfield");
        address.setZip("84000");
        address.setCountryId(2);
        address.setDefaultFlag(true);
        ArrayList<AddressFpo> addresses = new ArrayList<>(List.of(address));
        return ok(MethodConst.UPDATE_VENDOR_ITEM, request -> {
            request.addObject(VendorModule.KEY_VENDOR, vendor);
            request.addObject(KeyConst.ADDRESS, addresses);
        }).getObject(VendorModule.KEY_VENDOR, VendorFpo.class);
    }
}
