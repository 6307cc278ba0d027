/*
 * Tests picking in two ways: through PickModule requests sent with the SalesData helpers, and by
 * calling PickItemAssignment.updateItemStatus and LogicPick.getSuggestedTags directly on parts,
 * tags and locations built in memory. The module tests share one customer and two stocked
 * products, created once before any test runs. Each of those tests issues its own order and finds
 * that order's pick by the order id, so tests that share the products do not read each other's
 * picks. Results are checked through the reply events and through SQL read back with value and
 * rows.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbo.LocationInfo;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.impl.LocationImpl;
import com.dortevia.fbo.impl.LocationInfoImpl;
import com.dortevia.fbo.impl.part.PartImpl;
import com.dortevia.fbo.impl.picking.PickItemImpl;
import com.dortevia.fbo.impl.tracking.TagImpl;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.fbo.impl.wo.ConsumeItem;
import com.dortevia.sdk.UOMUtil;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.warehouse.PickSearch;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.pick.PickStatusConst;
import com.peldatec.eve.modules.logic.pick.LogicPick;
import com.peldatec.fb.pick.PickItemAssignment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.SalesData.call;
import static com.peldatec.eve.modules.SalesData.ok;
import static com.peldatec.eve.modules.SalesData.rows;
import static com.peldatec.eve.modules.SalesData.unique;
import static com.peldatec.eve.modules.SalesData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Picking (job 7.36) through PickModule as the picking screen calls it.
 */
class PickModuleTest {

    private static CustomerFpo customer;
    private static ProductFpo widget;
    private static ProductFpo bolt;

    /**
     * Runs once before all tests, so the stock of widget and bolt is used up across tests rather
     * than reset for each one.
     */
    @BeforeAll
    static void records() throws Exception {
        customer = SalesData.customer(unique("Pick Customer "));
        widget = SalesData.stockedProduct(unique("KW"), 9.00, 30);
        bolt = SalesData.stockedProduct(unique("KB"), 1.00, 30);
    }

    @Test
    void pickIsSearchedViewedAndSaved() throws Exception {
        // Two order lines give the pick two items, which the size check on the fetched pick relies
        // on.
        int soId = issuedOrder(widget, 4, bolt, 6);
        String orderNum = (String) value("SELECT num FROM so WHERE id = ?", soId);

        // The search is capped at 50 records, and the results are filtered afterwards, so other
        // orders' picks in the reply do no harm.
        EVEvent list = ok(MethodConst.GET_PICK_SEARCH_LIST, request -> {
            request.add(PickModule.KEY_ORDER_NUM, orderNum);
            request.add(KeyConst.RECORD_COUNT, 50);
        });
        // the number filter matches any part of the numbers of every order type: other orders may come too
        List<PickSearch> found = list.getList(KeyConst.SEARCH_RESULTS, PickSearch.class).stream()
                .filter(pick -> ("SO" + orderNum).equals(pick.getOrderNum())).toList();
        // Exactly one pick must belong to this order; its pick number feeds the GET_PICK request
        // below.
        assertEquals(1, found.size());
        String pickNum = found.get(0).getPickNum();

        EVEvent reply = ok(MethodConst.GET_PICK, request -> request.add(PickModule.KEY_PICK_NUM, pickNum));
        Pick pick = reply.getObject(PickModule.KEY_PICK, Pick.class);
        assertEquals(2, pick.getItemsList().size());
        // No picking has happened yet, so the pick is still in the entered status.
        assertEquals(PickStatusConst.ENTERED.getId(), pick.getStatusID());
        // The memo list is only required to come back without an error.
        ok(MethodConst.GET_PICK_MEMO_LIST, request -> request.add(PickModule.KEY_PICK_ID, pick.getPickID()));

        // the location list shows where each part can be picked from
        EVEvent locations = ok(MethodConst.GET_PICK_LOCATION_LIST, request -> {
            // All pick items go in under one key, and a one-element location array goes under
            // KEY_LOC_LIST; the reply returns a map under that same key, with one entry for each
            // of the two items.
            request.addList(PickModule.KEY_ALL_PICKS, new ArrayList<>(pick.getItemsList()));
            request.addObject(PickModule.KEY_LOC_LIST, new Integer[] {1});
        });
        assertEquals(2, locations.getObject(PickModule.KEY_LOC_LIST, java.util.HashMap.class).size());

        // Picking the whole order finishes the pick, marks both order lines picked and leaves
        // exactly one shipment for the order.
        SalesData.pickOrder(soId);
        assertEquals(PickStatusConst.FINISHED.getId(), value("SELECT statusId FROM pick WHERE id = ?", pick.getPickID()));
        assertEquals(2L, value("SELECT COUNT(*) FROM soitem WHERE soId = ? AND statusId = ?", soId, SOItemStatusConst.PICKED.getId()));
        assertEquals(1L, value("SELECT COUNT(*) FROM ship WHERE soId = ?", soId));
    }

    @Test
    void picksAreSearchedByStatusName() throws Exception {
        // A fresh one-line order whose pick has not been picked, so only the "Entered" filter
        // should match it.
        int soId = issuedOrder(bolt, 1);
        String orderNum = (String) value("SELECT num FROM so WHERE id = ?", soId);
        // The status name is also passed as the assertion message, so a failure shows which filter
        // went wrong.
        for (String status : List.of("Entered", "Finished")) {
            EVEvent list = ok(MethodConst.GET_PICK_SEARCH_LIST, request -> {
                request.add(PickModule.KEY_ORDER_NUM, orderNum);
                request.add(PickModule.KEY_PICK_STATUS, status);
                request.add(KeyConst.RECORD_COUNT, 50);
            });
            // the new order's pick is Entered: it is found by that status alone
            assertEquals(status.equals("Entered") ? 1 : 0, list.getList(KeyConst.SEARCH_RESULTS, PickSearch.class).stream()
                    .filter(pick -> ("SO" + orderNum).equals(pick.getOrderNum())).count(), status);
        }
    }

    @Test
    void aShortLineIsLeftShortAndTheRestPicked() throws Exception {
        // Only 2 are stocked, against an order for 5, so the line cannot be filled in full.
        ProductFpo scarce = SalesData.stockedProduct(unique("KS"), 5.00, 2);
        int soId = issuedOrder(scarce, 5);
        SalesData.pickOrder(soId);
        // the 2 on hand are picked; the 3 short wait on the pick below Entered, without a location
        String sum = "SELECT SUM(qty) FROM pickitem WHERE orderId = ? AND orderTypeId = 20 AND ";
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, and a
        // sum of 2.00 would not equal 2.
        assertEquals(0, new BigDecimal(2).compareTo((BigDecimal) value(sum + "statusId = 40", soId)));
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) value(sum + "statusId < 10", soId)));
    }

    @Test
    void aStartedLineInAnotherUnitIsSplitInItsOwnUnit() throws Exception {
        // 120 in (10 ft) started at a location that now holds only 6 ft of the part
        PickItemImpl item = line(OrderTypeConst.SO, 2, 4, 120);
        // Marked started, with its source location set to the location of a tag holding 6; the
        // split is checked against that location's stock.
        item.setStatus(PickItemStatusConst.STARTED);
        item.setSourceLocation(tag(5, 7, 6).getLocation());
        // The map is keyed by part number, so the line finds its locations through its part;
        // worked numbers: 10 ft is 120 in, 6 ft on hand is 72 in, and 120 − 72 leaves 48 in still
        // to place.
        List<PickItem> items = PickItemAssignment.updateItemStatus(List.of(0), new ArrayList<>(List.of(item)),
                Map.of(item.getPart().getNum(), locations(tag(5, 7, 6))), -1, false);
        // 72 in stay at the location and 48 in wait for another
        assertEquals(List.of(72.0, 48.0), items.stream().map(i -> i.getQty().doubleValue()).toList());
    }

    @Test
    void theRestOfAStartedLineClaimsStockOnlyWhereItIsPlaced() throws Exception {
        // a started line of 10 at a location that now holds 6; two other locations hold 10 each
        PickItemImpl started = line(OrderTypeConst.SO, 1, 1, 10);
        // Worked numbers: the started line wants 10 but its location holds 6, so 4 are left over.
        started.setStatus(PickItemStatusConst.STARTED);
        started.setSourceLocation(tag(21, 21, 6).getLocation());
        // and a new line of 16 of the same part
        PickItemImpl entered = line(OrderTypeConst.SO, 1, 1, 16);
        // Shares the started line's part, so both lines look up the same location entry in the map
        // and compete for the same tags.
        entered.setPart(started.getPart());
        entered.setPickItemID(1);
        entered.setSoItemId(1);
        entered.setStatus(PickItemStatusConst.ENTERED);
        // Worked numbers: 4 left over plus 16 new is 20, which equals the 10 + 10 at tags 22 and
        // 23, so no line should end up short.
        List<PickItem> items = PickItemAssignment.updateItemStatus(List.of(0, 1), new ArrayList<>(List.of(started, entered)),
                Map.of(started.getPart().getNum(), locations(tag(21, 21, 6), tag(22, 22, 10), tag(23, 23, 10))), -1, false);
        // the 4 left of the started line and the 16 fit the 20 at the other two locations
        assertTrue(items.stream().noneMatch(i -> i.getStatus() == PickItemStatusConst.SHORT),
                items.stream().map(i -> i.getStatus() + ":" + i.getQty()).toList().toString());
    }

    @Test
    void preferredStockShortOfTheLineIsToppedUpElsewhere() throws Exception {
        // a work order line of 10: its preferred location holds 4 (tag 11), another one 20 (tag 12)
        PickItemImpl item = line(OrderTypeConst.WO, 1, 1, 10);
        String num = item.getPart().getNum();
        // The preferred-location map holds only tag 11, while the full map holds tags 11 and 12.
        // Worked numbers: the 4 preferred are taken first, and the remaining 10 − 4 = 6 come from
        // tag 12.
        List<PickItem> items = LogicPick.getSuggestedTags(new ArrayList<>(List.of(item)), 1,
                Map.of(num, locations(tag(11, 1, 4), tag(12, 2, 20))), Map.of(num, new HashMap<>()), Map.of(num, locations(tag(11, 1, 4))), null);
        // Each result is written as tag id:quantity, so both the split and the order of the tags
        // are checked.
        assertEquals(List.of("11:4.0", "12:6.0"), items.stream().map(i -> i.getTag().getTagID() + ":" + i.getQty().doubleValue()).toList());
    }

    /**
     * Each call makes a new inventory part with its own number, so map keys never clash between
     * tests; the line starts on a tag with id 0, location 0 and zero quantity.
     */
    private static PickItemImpl line(OrderTypeConst orderType, int partUomId, int uomId, int qty) {
        PartImpl part = new PartImpl();
        part.setNum(unique("KL"));
        part.setType(PartTypeConst.INVENTORY);
        part.setUOM(UOMUtil.getUom(partUomId, true));
        PickItemImpl item = new PickItemImpl();
        item.setOrderTypeID(orderType.getId());
        item.setPickItemType(PickItemTypeConst.NORMAL);
        item.setPart(part);
        item.setUOM(UOMUtil.getUom(uomId, true));
        item.setQty(new Quantity(qty));
        item.setTag(tag(0, 0, 0));
        return item;
    }

    /**
     * The creation date is taken from the id, so tags with lower ids have earlier dates; every
     * location is in group 1.
     */
    private static Tag tag(long id, int locationId, int qty) {
        LocationImpl location = new LocationImpl();
        location.setLocationID(locationId);
        location.setLocationGroupID(1);
        TagImpl tag = new TagImpl();
        tag.setTagID(id);
        tag.setLocation(location);
        tag.setQuantity(new Quantity(qty));
        tag.setDateCreated(new Date(id));
        return tag;
    }

    /** One location for each tag. */
    private static ArrayList<LocationInfo> locations(Tag... tags) {
        // Each LocationInfo takes its tag's location id and holds a mutable one-tag list.
        ArrayList<LocationInfo> locations = new ArrayList<>();
        for (Tag tag : tags) {
            LocationInfoImpl location = new LocationInfoImpl();
            location.setLocationID(tag.getLocationID());
            location.setTagList(new ArrayList<>(List.of(tag)));
            locations.add(location);
        }
        return locations;
    }

    @Test
    void picksOfTwoOrdersAreGroupedAndUngrouped() throws Exception {
        // Two single-line orders, each with its own pick to begin with.
        int first = issuedOrder(widget, 1);
        int second = issuedOrder(bolt, 2);
        int firstPick = pickId(first);
        int secondPick = pickId(second);

        // The pick-orders system property is sent with the request as 10; the reply carries the id
        // of the combined pick.
        int grouped = ok(MethodConst.GROUP_PICKS, request -> {
            request.addList(PickModule.KEY_LIST_PICK_IDS, new ArrayList<>(List.of(firstPick, secondPick)));
            request.add(SystemPropertyConst.PICK_DEFAULT_PICK_ORDERS.getName(), 10);
        }).getInt(PickModule.KEY_PICK_ID);
        // After grouping, the lowest pick id on each order's lines is the grouped pick.
        assertEquals(grouped, pickId(first));
        assertEquals(grouped, pickId(second));

        // Only the grouped pick id is sent; after ungrouping, the two orders must again be on
        // different picks.
        ok(MethodConst.UNGROUP_PICKS, request -> {
            request.addList(PickModule.KEY_LIST_PICK_IDS, new ArrayList<>(List.of(grouped)));
            request.add(PickModule.PICK_CREATION_ORDER_STR, true);
        });
        assertTrue(pickId(first) != pickId(second));
    }

    @Test
    void massSaveCommitsAndVoidPutsGoodsBack() throws Exception {
        int soId = issuedOrder(widget, 2, bolt, 3);
        int pickId = pickId(soId);
        // Mass save moves the listed picks to committed, and the reply echoes the same id list.
        EVEvent mass = ok(MethodConst.SAVE_MASS_PICKS, request -> {
            request.addList(PickModule.KEY_LIST_PICK_IDS, new ArrayList<>(List.of(pickId)));
            request.add(PickModule.KEY_PICK_STATUS, PickStatusConst.COMMITTED.getId());
        });
        assertEquals(List.of(pickId), mass.getObject(PickModule.KEY_LIST_PICK_IDS, ArrayList.class));
        assertEquals(PickStatusConst.COMMITTED.getId(), value("SELECT statusId FROM pick WHERE id = ?", pickId));

        // Widget stock is summed over all its tags at location 1, joining product to tag through
        // the part id.
        BigDecimal stockBefore = (BigDecimal) value("SELECT SUM(t.qty) FROM tag t JOIN product p ON p.partId = t.partId WHERE p.id = ? AND t.locationId = 1", widget.getId());
        SalesData.pickOrder(soId);
        // Picking takes out the 2 widgets ordered: the stock before minus 2 must equal the new
        // sum.
        assertEquals(0, stockBefore.subtract(new BigDecimal(2)).compareTo((BigDecimal) value(
                "SELECT SUM(t.qty) FROM tag t JOIN product p ON p.partId = t.partId WHERE p.id = ? AND t.locationId = 1", widget.getId())));

        // voiding the finished pick also clears the shipment it was waiting in
        Pick voided = ok(MethodConst.VOID_PICK, request -> request.add(PickModule.KEY_PICK_ID, pickId)).getObject(PickModule.KEY_PICK, Pick.class);
        // Voiding pushes every item's status below the picked value of 40.
        assertTrue(voided.getItemsList().stream().allMatch(item -> item.getStatusID() < 40));
        // After the void, widget stock at location 1 is back to its level before picking.
        assertEquals(0, stockBefore.compareTo((BigDecimal) value(
                "SELECT SUM(t.qty) FROM tag t JOIN product p ON p.partId = t.partId WHERE p.id = ? AND t.locationId = 1", widget.getId())));
        assertEquals(0L, value("SELECT COUNT(*) FROM soitem WHERE soId = ? AND statusId = ?", soId, SOItemStatusConst.PICKED.getId()));
        assertEquals(0L, value("SELECT COUNT(*) FROM shipitem WHERE orderId = ? AND orderTypeId = 20", soId));
    }

    @Test
    void singleItemsAreVoidedAndAnUnknownPickIsRefused() throws Exception {
        int soId = issuedOrder(widget, 1, bolt, 1);
        // pickOrder returns the picked pick, but it is fetched again by id so the void request
        // below gets its saved state.
        Pick pick = SalesData.pickOrder(soId);
        Pick current = ok(MethodConst.GET_PICK, request -> request.add(PickModule.KEY_PICK_ID, pick.getPickID())).getObject(PickModule.KEY_PICK, Pick.class);
        // The bolt line is found by part number; orElseThrow fails the test if it is missing.
        PickItem boltItem = current.getItemsList().stream().filter(i -> i.getPart().getNum().equals(bolt.getNum())).findFirst().orElseThrow();
        ok(MethodConst.VOID_PICK_ITEMS, request -> {
            request.addList(PickModule.KEY_PICK_ITEMS, new ArrayList<>(List.of(boltItem)));
            request.addObject(PickModule.KEY_PICK, current);
        });
        // Sorted by status: the voided bolt item reads 10, and the widget item stays picked at 40.
        assertEquals(List.of(10, 40), rows("SELECT statusId FROM pickitem WHERE orderId = ? AND orderTypeId = 20 ORDER BY statusId", soId)
                .stream().map(r -> r.get("statusId")).toList());

        // call, unlike ok, does not require success, so the reply's message type can be checked
        // for the unknown pick id 999_999.
        assertEquals(201, call(MethodConst.VOID_PICK, request -> request.add(PickModule.KEY_PICK_ID, 999_999)).getMessageType());
    }

    @Test
    void consumedPartsArePricedAtTheirCurrentCost() throws Exception {
        // 4 widgets are consumed, while the bolt line has zero quantity and so should get no
        // price.
        ConsumeItem used = new ConsumeItem();
        used.setPartId(widget.getPartId());
        used.setUomQuantity(new UOMQuantityImpl(new Quantity(4), UOMUtil.getUom(1, true)));
        ConsumeItem none = new ConsumeItem();
        none.setPartId(bolt.getPartId());
        none.setUomQuantity(new UOMQuantityImpl(Quantity.ZERO, UOMUtil.getUom(1, true)));
        @SuppressWarnings("unchecked")
        List<Object[]> costs = ok(MethodConst.GET_PICK_CONSUME_ITEM_COSTS,
                request -> request.addList(PickModule.KEY_CONSUME_ITEMS, new ArrayList<>(List.of(used, none))))
                .getList(PickModule.KEY_CONSUME_ITEMS, Object[].class);
        // only the line with a quantity is priced: 4 at the unit cost of 3.00
        assertEquals(1, costs.size());
        // Element 1 of each row holds the cost: 4 at the unit cost of 3.00 gives 12.00.
        assertEquals(new Money("12.00"), costs.get(0)[1]);
    }

    /**
     * The arguments alternate product and quantity. The order is saved with false, and the result
     * is saved again with true; the returned sales order id is what the tests use to find the
     * order's pick lines.
     */
    private static int issuedOrder(Object... productsAndQtys) throws Exception {
        return SalesData.save(SalesData.save(SalesData.order(customer, productsAndQtys), false), true).getSoFpo().getId();
    }

    /**
     * MIN returns one pick id even when an order's lines sit on several picks, as happens after a
     * short line is split. The result goes through Number because the SQL aggregate's Java type is
     * not fixed.
     */
    private static int pickId(int soId) throws Exception {
        return ((Number) value("SELECT MIN(pickId) FROM pickitem WHERE orderId = ? AND orderTypeId = 20", soId)).intValue();
    }
}
