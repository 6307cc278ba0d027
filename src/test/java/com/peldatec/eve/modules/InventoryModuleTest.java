/*
 * Drives InventoryModule in two ways and checks the rows left in tag, inventorylog, costlayer,
 * partcost, post, and the serial and tracking tables. One way is InvBusinessLogic, which builds
 * and sends the inventory screen's adjust, move, scrap and cycle requests; the other is direct
 * calls through ok and call. StockTestSupport creates the parts, locations and stock and reads
 * rows. The private helpers here build scrap requests, serial boxes and lot tracking, and compare
 * partcost and single query columns. The expected costs assume average costing, which is why the
 * costing-method test switches the method and restores it in a finally block.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.inventory.AdjustData;
import com.peldatec.common.data.inventory.InvBusinessLogic;
import com.peldatec.common.data.inventory.MoveData;
import com.peldatec.common.data.inventory.TagRowData;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.part.PartCostFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.inventory.InventoryQuantities;
import com.dortevia.fbdata.inventory.InventorySearch;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.impl.tracking.SerialBoxImpl;
import com.dortevia.fbo.impl.tracking.SerialNumImpl;
import com.dortevia.fbo.impl.tracking.TagImpl;
import com.dortevia.fbo.impl.tracking.TrackingImpl;
import com.dortevia.fbo.impl.tracking.TrackingItemImpl;
import com.dortevia.fbo.inventory.InvQty;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.LocationTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.StockTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Inventory queries and changes (jobs 7.20, 7.21) through InventoryModule, with the stored tags,
 * inventory log, cost layers, average cost and accounting posts they leave.
 */
class InventoryModuleTest {

    @Test
    void addMoveScrapAndCycleWriteTagsLogCostLayersAndPosts() throws Exception {
        PartFpo part = newPart("I6-CHG", PartTypeConst.INVENTORY);
        int partId = part.getId();
        // InvBusinessLogic holds the adjust and move data it sends and the last response, so
        // getResponse always refers to the most recent send.
        InvBusinessLogic inventory = new InvBusinessLogic(client());

        // two additions to Stock, 4 at 2.50 and 6 at 5.00, each on a tag of its own
        AdjustData adjust = inventory.getAdjustData();
        // AdjustData is reused: cycle false makes each send an addition, and setting a new tag,
        // quantity and cost before each send puts each addition on its own tag.
        adjust.setCycle(false);
        adjust.setTag(newTag(partId, STOCK));
        adjust.setQty(new Quantity(4));
        adjust.setUnitCost(new Money(2.5));
        adjust.setNote("first");
        // sendAdjustment returns the reply's message type, checked against 102; the message
        // supplier is evaluated only when the assertion fails.
        assertEquals(102, inventory.sendAdjustment(), () -> inventory.getResponse().getErrorMessage());
        adjust.setTag(newTag(partId, STOCK));
        adjust.setQty(new Quantity(6));
        adjust.setUnitCost(new Money(5));
        assertEquals(102, inventory.sendAdjustment());
        // Quantity on hand is 4 + 6 = 10.
        assertEquals(new Quantity(10), inventory.getResponse().getQuantity(InventoryModule.KEY_QTY_ON_HAND));

        List<Map<String, Object>> tags = rows("SELECT id, qty FROM tag WHERE partId = ? ORDER BY id", partId);
        assertEquals(2, tags.size());
        // Ids come back as some Number type, so they are widened with longValue.
        long firstTag = ((Number) tags.get(0).get("id")).longValue();
        long secondTag = ((Number) tags.get(1).get("id")).longValue();
        assertEquals(4, number(tags.get(0).get("qty")));
        assertEquals(List.of(10, 10), column(partId, "SELECT typeId FROM inventorylog WHERE partId = ? ORDER BY id"));
        // Each log row keeps the quantity on hand after its change: 4, then 4 + 6 = 10.
        assertEquals(List.of(4.0, 10.0), decimals(partId, "SELECT qtyOnHand FROM inventorylog WHERE partId = ? ORDER BY id"));
        // One cost layer per addition: 4 × 2.50 = 10 and 6 × 5.00 = 30.
        assertEquals(List.of(10.0, 30.0), decimals(partId, "SELECT totalCost FROM costlayer WHERE partId = ? ORDER BY id"));
        // Quantity 10 and total 40, so the average is 40 / 10 = 4.
        assertPartCost(partId, 10, 40, 4);
        // Each addition posts its own value, 10 and 30.
        assertEquals(List.of(10.0, 30.0), decimals(partId, "SELECT amount FROM post WHERE refId = ? AND refItemId = 1 ORDER BY id"));

        // 3 of the first tag to Receiving: a new tag there, the cost layers stay
        MoveData move = inventory.getMoveData();
        // The move takes part of the first tag, named by its id.
        move.setSrcTagID(firstTag);
        move.setDstLocID(RECEIVING);
        move.setQty(new Quantity(3));
        move.setNote("to receiving");
        assertEquals(102, inventory.sendMoveTag(), () -> inventory.getResponse().getErrorMessage());
        // 4 − 3 leaves 1 on the first tag, and the 3 moved form a new tag at Receiving.
        assertEquals(1, number(row("SELECT qty FROM tag WHERE id = ?", firstTag).get("qty")));
        assertEquals(3, number(row("SELECT qty FROM tag WHERE partId = ? AND locationId = ?", partId, RECEIVING).get("qty")));
        Map<String, Object> moveLog = row("SELECT * FROM inventorylog WHERE partId = ? AND typeId = 40", partId);
        assertEquals(STOCK, moveLog.get("begLocationId"));
        assertEquals(RECEIVING, moveLog.get("endLocationId"));
        assertEquals(3, number(moveLog.get("changeQty")));
        // A move leaves the costs alone: still 10 units for 40, average 4.
        assertPartCost(partId, 10, 40, 4);

        // scrapping the last unit of the first tag deletes the tag and takes the first layer's cost
        assertEquals(102, inventory.sendGetDetails(partId, firstTag));
        // Scraps 1 unit of the loaded tag, with no serial list.
        assertEquals(102, inventory.sendScrapTag(new Quantity(1), null, "broken", new Date(), -1, -1));
        assertNull(row("SELECT id FROM tag WHERE id = ?", firstTag));
        Map<String, Object> scrapLog = row("SELECT * FROM inventorylog WHERE partId = ? AND typeId = 67", partId);
        assertEquals(-1, number(scrapLog.get("changeQty")));
        Map<String, Object> scrapPost = row("SELECT * FROM post WHERE refId = ? AND refItemId = 2", partId);
        // The post is at the average cost of 4, while the first layer loses its own unit cost: 10
        // − 2.50 = 7.50.
        assertEquals(4, number(scrapPost.get("amount")));
        assertEquals(RecordTypeConst.POST.getId(), scrapLog.get("tableId"));
        // The scrap's log row points at its post through tableId and recordId.
        assertEquals(((Number) scrapPost.get("id")).longValue(), ((Number) scrapLog.get("recordId")).longValue());
        assertEquals(List.of(7.5, 30.0), decimals(partId, "SELECT totalCost FROM costlayer WHERE partId = ? ORDER BY id"));
        // partcost becomes 10 − 1 = 9 units and 40 − 4 = 36 in total, so the average stays at 4.
        assertPartCost(partId, 9, 36, 4);

        // counting the second tag up from 6 to 8 adds a layer at the average cost and stamps the count
        assertEquals(102, inventory.sendCycleTag(secondTag, null, new Quantity(8), null, "count", null, new Date(), -1, -1));
        // The tag holds the counted 8, and the log records the difference 8 − 6 = 2.
        assertEquals(8, number(row("SELECT qty FROM tag WHERE id = ?", secondTag).get("qty")));
        assertNotNull(row("SELECT dateLastCycleCount FROM tag WHERE id = ?", secondTag).get("dateLastCycleCount"));
        assertEquals(2, number(row("SELECT changeQty FROM inventorylog WHERE partId = ? AND typeId = 64", partId).get("changeQty")));
        // The new layer is 2 × the average of 4 = 8, which is also the amount posted.
        assertEquals(List.of(7.5, 30.0, 8.0), decimals(partId, "SELECT totalCost FROM costlayer WHERE partId = ? ORDER BY id"));
        assertEquals(8, number(row("SELECT amount FROM post WHERE refId = ? AND refItemId = 3", partId).get("amount")));
        // 9 + 2 = 11 units for 36 + 8 = 44, so the average is still 4.
        assertPartCost(partId, 11, 44, 4);

        EVEvent info = ok(MethodConst.GET_INVENTORY_QTY_INFO, request -> request.add(InventoryModule.KEY_PART_ID, partId));
        assertEquals(new Quantity(11), info.getQuantity(InventoryModule.KEY_QTY_ON_HAND));
        // All 11 units, at Stock and at Receiving, count as available.
        assertEquals(new Quantity(11), info.getQuantity(InventoryModule.KEY_QTY_AVAILABLE));
    }

    @Test
    void quantitiesLeaveOutLocationsNotCountedAsAvailable() throws Exception {
        PartFpo part = newPart("I6-QTY", PartTypeConst.INVENTORY);
        int partId = part.getId();
        // A stock-type location created with both flags false; its units count as on hand but not
        // as available.
        int held = newLocation("I6-Held", LocationTypeConst.STOCK, false, false);
        // addInventory's last argument is the total cost: 5 units for 10 and 3 for 6, both 2 per
        // unit.
        assertFalse(addInventory(partId, STOCK, 5, 10).isMessageException());
        assertFalse(addInventory(partId, held, 3, 6).isMessageException());

        EVEvent info = ok(MethodConst.GET_INVENTORY_QTY_INFO, request -> request.add(InventoryModule.KEY_PART_ID, partId));
        // 5 + 3 = 8 on hand; the 3 in the held location are neither available nor pickable,
        // leaving 8 − 3 = 5 available.
        assertEquals(new Quantity(8), info.getQuantity(InventoryModule.KEY_QTY_ON_HAND));
        assertEquals(new Quantity(3), info.getQuantity(InventoryModule.KEY_QTY_NOT_AVAIL));
        assertEquals(new Quantity(3), info.getQuantity(InventoryModule.KEY_QTY_NOT_AVAIL_TO_PICK));
        assertEquals(Quantity.ZERO, info.getQuantity(InventoryModule.KEY_QTY_ALLOCATED));
        assertEquals(new Quantity(5), info.getQuantity(InventoryModule.KEY_QTY_AVAILABLE));
        // Available to sale, for UOM 1, is the same 5.
        assertEquals(new Quantity(5), ok(MethodConst.GET_INVENTORY_QTY_AVAILABLETOSALE, request -> {
            request.add(InventoryModule.KEY_PART_ID, partId);
            request.add(InventoryModule.KEY_UOM_ID, 1);
        }).getQuantity(InventoryModule.KEY_QTY_AVAILABLE));
        // a location group the user does not belong to counts nothing
        assertEquals(Quantity.ZERO, ok(MethodConst.GET_INVENTORY_QTY_AVAILABLETOSALE, request -> {
            // A location group id of 999 is one the user does not belong to.
            request.add(InventoryModule.KEY_PART_ID, partId);
            request.add(InventoryModule.KEY_LOC_GRP_ID, 999);
        }).getQuantity(InventoryModule.KEY_QTY_AVAILABLE));

        // Searching by the part number finds exactly this part; START_INDEX and RECORD_COUNT page
        // the results.
        EVEvent search = ok(MethodConst.GET_INVENTORY_PART_LIST, request -> {
            request.add(InventoryModule.KEY_PART_NUM, part.getNum());
            request.add(KeyConst.START_INDEX, 0);
            request.add(KeyConst.RECORD_COUNT, 20);
        });
        assertEquals(1, search.getInt(KeyConst.RESULT_COUNT));
        assertEquals(new Quantity(8), search.getList(KeyConst.SEARCH_RESULTS, InventorySearch.class).get(0).getQtyOnHand());
        // The parts are sent as a list of ids, and one InventoryQuantities comes back per id.
        List<InventoryQuantities> perPart = ok(MethodConst.GET_INVENTORY_NUMBERS, request -> request.addList(InventoryModule.KEY_PARTS,
                new ArrayList<>(List.of(partId)))).getList(InventoryModule.KEY_INVENTORY_QTYS, InventoryQuantities.class);
        assertEquals(1, perPart.size());
        assertEquals(new Quantity(8), perPart.get(0).getQtyOnHand());
        assertEquals(new Quantity(3), perPart.get(0).getQtyNotAvailable());
        List<InvQty> byLocation = ok(MethodConst.GET_INVENTORY_QTY_BY_LOCATION,
                request -> request.add(InventoryModule.KEY_PART_ID, partId)).getList(InventoryModule.KEY_INVENTORY_QTYS, InvQty.class);
        // One row per location holding the part: Stock and the held location.
        assertEquals(2, byLocation.size());

        EVEvent costing = ok(MethodConst.GET_INVENTORY_COSTING_DETAILS, request -> request.add(InventoryModule.KEY_PART_ID, partId));
        // (10 + 6) / 8 units = an average of 2 and a total of 16, with one layer per addition.
        assertEquals(new Money(2), costing.getMoney(InventoryModule.KEY_AVG_COST));
        assertEquals(new Money(16), costing.getMoney(InventoryModule.KEY_TOTAL_COST));
        assertEquals(2, costing.getTable(InventoryModule.KEY_COST_LAYERS).size());
        assertEquals(new Money(2), ok(MethodConst.GET_INVENTORY_PART_COST, request -> {
            request.add(InventoryModule.KEY_PART_ID, partId);
            request.add(InventoryModule.KEY_UOM_ID, 1);
        }).getMoney(InventoryModule.KEY_PARTCOST_VALUE));

        // the tag by number, and a used number refused by the tag number check
        long tagNum = longValue("SELECT num FROM tag WHERE partId = ? AND locationId = ?", partId, held);
        // GET_INVENTORY_TAG and CHECK_INVENTORY_TAG_NUM both identify the tag by its number, not
        // its id.
        EVEvent tag = ok(MethodConst.GET_INVENTORY_TAG, request -> request.add(InventoryModule.KEY_TAG_NUM, tagNum));
        assertEquals(new Quantity(3), tag.getObject(InventoryModule.KEY_TAG, Tag.class).getQuantity());
        assertTrue(tag.getString(InventoryModule.KEY_LOCATION_NAME).startsWith("I6-Held"));
        EVEvent used = call(MethodConst.CHECK_INVENTORY_TAG_NUM, request -> request.add(InventoryModule.KEY_TAG_NUM, tagNum));
        // A number already on a tag is answered with InventoryModule.ERR_DUP_TAG_NUM.
        assertEquals(InventoryModule.ERR_DUP_TAG_NUM, used.getInt("errorCode"));
        long next = ok(MethodConst.GET_NEXT_INVENTORY_TAG_NUM, request -> { }).getLong(InventoryModule.KEY_TAG_NUM);
        // The next number offered is above every number in use, and the check accepts it.
        assertTrue(next > longValue("SELECT MAX(num) FROM tag"));
        assertFalse(call(MethodConst.CHECK_INVENTORY_TAG_NUM, request -> request.add(InventoryModule.KEY_TAG_NUM, next)).isMessageException());
        // Part id 0 names no part, and GET_INVENTORY_QTYS refuses it.
        assertTrue(call(MethodConst.GET_INVENTORY_QTYS, request -> request.add(InventoryModule.KEY_PART_ID, 0)).isMessageException());
    }

    @Test
    void serialNumbersAreRequiredUniqueAndFollowTheirUnits() throws Exception {
        PartTracking serialTracking = newTracking(PartTrackingTypeConst.SERIAL_NUM);
        PartFpo part = newPart("I6-SER", PartTypeConst.INVENTORY, serialTracking);
        // Creating the part with serial-number tracking sets its serialized flag.
        assertTrue(part.isSerializedFlag());
        int partId = part.getId();
        ArrayList<SerialBox> serials = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // unique gives new serial numbers on every run, since a number already in stock is
            // refused.
            serials.add(serialBox(serialTracking, unique("SN")));
        }
        // Three serial boxes go on one serialized tag: 3 units at 10 each.
        assertFalse(addSerials(partId, serials).isMessageException());
        // Each serial number reaches the part through serial and tag.
        assertEquals(3, rows("SELECT n.serialNum FROM serialnum n JOIN serial s ON s.id = n.serialId JOIN tag t ON t.id = s.tagId"
                + " WHERE t.partId = ?", partId).size());

        // a serial number already in stock and stock without serial numbers are refused
        EVEvent duplicate = addSerials(partId, new ArrayList<>(serials.subList(0, 1)));
        assertEquals(-16631491, duplicate.getInt("errorCode"));
        // Stock without serial numbers is refused for this part, and neither refusal created a
        // tag, so only the first tag exists.
        assertTrue(addInventory(partId, STOCK, 1, 1).isMessageException());
        assertEquals(1, rows("SELECT id FROM tag WHERE partId = ?", partId).size());

        // one serial moved to Receiving and one scrapped, each chosen from the tag's serial list
        long tagId = longValue("SELECT id FROM tag WHERE partId = ?", partId);
        // A fresh InvBusinessLogic, so its details, serial list and move data belong to this tag
        // only.
        InvBusinessLogic inventory = new InvBusinessLogic(client());
        // Loads the tag's serial list; the move and the scrap take their serials from it.
        assertEquals(102, inventory.sendGetDetails(partId, tagId));
        List<SerialBox> inStock = inventory.getSerialList();
        assertEquals(3, inStock.size());
        MoveData move = inventory.getMoveData();
        move.setSrcTagID(tagId);
        move.setDstLocID(RECEIVING);
        move.setQty(Quantity.ONE);
        // Moving one unit of a serialized part takes the serial that goes with it; the first one
        // in the list is moved.
        move.setSerialList(new ArrayList<>(inStock.subList(0, 1)));
        assertEquals(102, inventory.sendMoveTag(), () -> inventory.getResponse().getErrorMessage());
        // The second serial is scrapped and the third stays at Stock; the addition, move and scrap
        // log 3 + 1 + 1 = 5 serial rows in all.
        assertEquals(102, inventory.sendScrapTag(Quantity.ONE, inStock.subList(1, 2), "broken", new Date(), -1, -1));

        List<Map<String, Object>> left = rows("SELECT t.locationId, t.qty, n.serialNum FROM tag t JOIN serial s ON s.tagId = t.id"
                + " JOIN serialnum n ON n.serialId = s.id WHERE t.partId = ? ORDER BY t.locationId", partId);
        // One row per serial left; ordered by locationId, the Stock row with qty 1 comes first and
        // the Receiving row holds the moved serial.
        assertEquals(2, left.size());
        assertEquals(STOCK, left.get(0).get("locationId"));
        assertEquals(1, number(left.get(0).get("qty")));
        assertEquals(RECEIVING, left.get(1).get("locationId"));
        assertEquals(inStock.get(0).getSerialList().get(0).getSerialNum(), left.get(1).get("serialNum"));
        // each change logs the serial numbers it moved
        assertEquals(5, rows("SELECT s.id FROM tiinventorylogsn s JOIN tiinventorylog t ON t.id = s.tiInventoryLogId"
                + " JOIN inventorylog l ON l.id = t.inventoryLogId WHERE l.partId = ?", partId).size());
    }

    @Test
    void costingMethodChoosesTheLayerThatIsUsedAndCosted() throws Exception {
        try {
            // two layers, 2 at 1.00 and 2 at 3.00, then one unit scrapped from the newest tag
            assertEquals(List.of(1.0, 6.0), scrapOneOfTwoLayers(CostingMethodConst.CM_FIFO, 1));
            // FIFO (above) costs a unit at 1.00 from the oldest layer, which drops from 2 to 1,
            // leaving [1, 6]; LIFO costs it at 3.00, the newest layer's 6 / 2, and takes it from
            // that layer, 6 − 3, leaving [2, 3].
            assertEquals(List.of(2.0, 3.0), scrapOneOfTwoLayers(CostingMethodConst.CM_LIFO, 3));
            // Standard costing posts 1.00 and reduces the first layer as FIFO does.
            assertEquals(List.of(1.0, 6.0), scrapOneOfTwoLayers(CostingMethodConst.CM_STANDARD, 1));
            // The change is kept in the 'Acct Costing Method' property.
            assertEquals("Standard Costing", row("SELECT sysValue FROM sysproperties WHERE sysKey = 'Acct Costing Method'").get("sysValue"));
            // The change is also logged under its method name.
            assertEquals(80, longValue("SELECT MAX(typeId) FROM inventorylog WHERE info = ?", "Changed costing method to: Standard Costing"));
        } finally {
            // Restores average costing even when an assertion fails, since the other tests expect
            // average costs.
            changeCostingMethod(CostingMethodConst.CM_AVG);
        }

        // under average costing a part whose stock is used up keeps its last average cost
        PartFpo part = newPart("I6-AVG", PartTypeConst.INVENTORY);
        // 2 units for 10, so the average is 5.
        assertFalse(addInventory(part.getId(), STOCK, 2, 10).isMessageException());
        long tagId = longValue("SELECT id FROM tag WHERE partId = ?", part.getId());
        ok(MethodConst.SCRAP_INVENTORY_TAG, request -> scrap(request, tagId, 2));
        // Scrapping both units empties the stock: quantity and total go to 0, while the average
        // stays 5 and is still offered as the part cost.
        assertPartCost(part.getId(), 0, 0, 5);
        assertEquals(new Money(5), ok(MethodConst.GET_INVENTORY_PART_COST, request -> {
            request.add(InventoryModule.KEY_PART_ID, part.getId());
            request.add(InventoryModule.KEY_UOM_ID, 1);
        }).getMoney(InventoryModule.KEY_PARTCOST_VALUE));
    }

    @Test
    void changesBeyondTheStockOrOntoAUsedTagAreRefused() throws Exception {
        PartFpo part = newPart("I6-REF", PartTypeConst.INVENTORY);
        // 2 units for a total of 4.
        assertFalse(addInventory(part.getId(), STOCK, 2, 4).isMessageException());
        long tagId = longValue("SELECT id FROM tag WHERE partId = ?", part.getId());

        // Scrapping 3 of the 2 units is refused with the exact message asserted.
        EVEvent scrap = call(MethodConst.SCRAP_INVENTORY_TAG, request -> scrap(request, tagId, 3));
        assertEquals("There is not enough inventory to fulfill this request.", scrap.getErrorMessage());
        MoveData tooMuch = new MoveData();
        tooMuch.setSrcTagID(tagId);
        tooMuch.setDstLocID(RECEIVING);
        tooMuch.setQty(new Quantity(3));
        // Moving 3 is refused too; the MoveData is built directly, without InvBusinessLogic.
        assertTrue(call(MethodConst.MOVE_INVENTORY_TAG, request -> request.addObject(InventoryModule.KEY_MOVE_DATA, tooMuch)).isMessageException());
        MoveData ontoUsedTag = new MoveData();
        ontoUsedTag.setSrcTagID(tagId);
        ontoUsedTag.setDstLocID(RECEIVING);
        ontoUsedTag.setQty(Quantity.ONE);
        // The destination tag number is the source tag's own, so it is already in use.
        ontoUsedTag.setDstTagNum(longValue("SELECT num FROM tag WHERE id = ?", tagId));
        EVEvent duplicate = call(MethodConst.MOVE_INVENTORY_TAG, request -> request.addObject(InventoryModule.KEY_MOVE_DATA, ontoUsedTag));
        assertEquals(-16631485, duplicate.getInt("errorCode"));

        // After the three refusals nothing has changed: one tag of 2, only the addition's log row,
        // and partcost 2 units, 4 in total, average 2.
        assertEquals(List.of(2.0), decimals(part.getId(), "SELECT qty FROM tag WHERE partId = ?"));
        assertEquals(List.of(10), column(part.getId(), "SELECT typeId FROM inventorylog WHERE partId = ?"));
        assertPartCost(part.getId(), 2, 4, 2);
    }

    @Test
    void trackingOfATagIsChangedInPlaceAndLogged() throws Exception {
        // Text tracking, used here to hold a lot value.
        PartTracking lot = newTracking(PartTrackingTypeConst.TEXT);
        PartFpo part = newPart("I6-LOT", PartTypeConst.INVENTORY, lot);
        int partId = part.getId();
        TagImpl tag = newTag(partId, STOCK);
        // The new tag carries LOT-A; addInventory with a tag sends 5 units for a total of 5, with
        // no serials.
        tag.setTracking(lotTracking(lot, "LOT-A"));
        EVEvent added = addInventory(tag, 5, 5, null);
        assertFalse(added.isMessageException(), added.getErrorMessage());
        long tagId = longValue("SELECT id FROM tag WHERE partId = ?", partId);
        // The lot value is stored per tag in trackingtext.
        assertEquals("LOT-A", row("SELECT info FROM trackingtext WHERE tagId = ?", tagId).get("info"));

        Tag stored = ok(MethodConst.GET_INVENTORY_TAG, request -> request.add(InventoryModule.KEY_TAG_ID, tagId))
                .getObject(InventoryModule.KEY_TAG, Tag.class);
        // TagRowData changes the tag's tracking in place from LOT-A to LOT-B;
        // MODIFY_INVENTORY_TRACKING then finds the stock by part, location and old tracking, and
        // sets LOT-C.
        TagRowData rowData = new TagRowData(stored);
        rowData.setTracking(lotTracking(lot, "LOT-B"));
        ok(MethodConst.MODIFY_INVENTORY_TAG, request -> request.addObject(InventoryModule.KEY_TAG_DATA, rowData));
        ok(MethodConst.MODIFY_INVENTORY_TRACKING, request -> {
            request.add(InventoryModule.KEY_PART_ID, partId);
            request.add(InventoryModule.KEY_LOCATION_ID, STOCK);
            request.addObject(InventoryModule.KEY_OLD_TRACKING, lotTracking(lot, "LOT-B"));
            request.addObject(InventoryModule.KEY_TRACKING, lotTracking(lot, "LOT-C"));
            request.add(InventoryModule.KEY_WO_ID, 0);
        });
        assertEquals("LOT-C", row("SELECT info FROM trackingtext WHERE tagId = ?", tagId).get("info"));
        // trackingEncoding is the tracking's id, then "=", then the value.
        assertEquals(lot.getID() + "=LOT-C", row("SELECT trackingEncoding FROM tag WHERE id = ?", tagId).get("trackingEncoding"));
        // Each change logs "old to new" under the same typeId, in order.
        assertEquals(List.of("LOT-A to LOT-B", "LOT-B to LOT-C"),
                rows("SELECT info FROM inventorylog WHERE partId = ? AND typeId = 72 ORDER BY id", partId).stream().map(r -> r.get("info")).toList());

        // a count of a lot not yet in Receiving makes a tag for it there
        ok(MethodConst.INVENTORY_CYCLE_BY_LOCATION, request -> {
            // With KEY_CREATE_NEW true, a count of 2 at a unit cost of 3 creates a Receiving tag
            // for LOT-D.
            request.add(InventoryModule.KEY_PART_ID, partId);
            request.add(InventoryModule.KEY_LOCATION_ID, RECEIVING);
            request.add(InventoryModule.KEY_CYCLE_DATE, new Date());
            request.add(InventoryModule.KEY_NOTE, "found");
            request.add(InventoryModule.KEY_QUANTITY, new Quantity(2));
            request.add(InventoryModule.KEY_COST, new Money(3));
            request.add(InventoryModule.KEY_CUSTOMER_ID, -1);
            request.add(InventoryModule.KEY_QBCLASSID, -1);
            request.add(InventoryModule.KEY_CREATE_NEW, true);
            request.addObject(InventoryModule.KEY_TRACKING, lotTracking(lot, "LOT-D"));
        });
        long receivingTag = longValue("SELECT id FROM tag WHERE partId = ? AND locationId = ?", partId, RECEIVING);
        assertEquals("LOT-D", row("SELECT info FROM trackingtext WHERE tagId = ?", receivingTag).get("info"));
        // 5 units for 5, plus 2 × 3 = 6, gives 7 units for 11 and an average of 11 / 7 ≈ 1.5714.
        assertPartCost(partId, 7, 11, 11.0 / 7);

        // by location and lot: one unit of LOT-D to Stock, where it is then scrapped
        Part stockPart = ok(MethodConst.GET_PART, request -> request.add(KeyConst.PART_ID, partId)).getObject(KeyConst.PART, Part.class);
        // MOVE_INVENTORY and SCRAP_INVENTORY take locations as objects, while a move's destination
        // is given by id.
        Location receiving = location(RECEIVING);
        Location stock = location(STOCK);
        ok(MethodConst.MOVE_INVENTORY, request -> {
            request.addObject(InventoryModule.KEY_SOURCE_LOCATION, receiving);
            request.add(InventoryModule.KEY_DESTINATION_LOCATION, STOCK);
            request.addObject(InventoryModule.KEY_PART, stockPart);
            request.add(InventoryModule.KEY_QUANTITY, Quantity.ONE);
            request.addObject(InventoryModule.KEY_TRACKING, lotTracking(lot, "LOT-D"));
            request.add(InventoryModule.KEY_NOTE, "moved");
        });
        // The move splits LOT-D: Receiving keeps 1, and a new Stock tag holds 1 beside the tag of
        // 5; the rows are ordered by id.
        assertEquals(List.of(5.0, 1.0, 1.0), decimals(partId, "SELECT qty FROM tag WHERE partId = ? ORDER BY id"));
        ok(MethodConst.SCRAP_INVENTORY, request -> {
            request.addObject(InventoryModule.KEY_LOCATION, stock);
            request.addObject(InventoryModule.KEY_PART, stockPart);
            request.add(InventoryModule.KEY_QUANTITY, Quantity.ONE);
            request.addObject(InventoryModule.KEY_TRACKING, lotTracking(lot, "LOT-D"));
            request.add(InventoryModule.KEY_NOTE, "spoiled");
            request.add(InventoryModule.KEY_CUSTOMER_ID, -1);
            request.add(InventoryModule.KEY_QBCLASSID, -1);
            request.add(InventoryModule.KEY_DATE, new Date());
        });
        // Scrapping the one LOT-D unit at Stock deletes that tag.
        assertEquals(List.of(5.0, 1.0), decimals(partId, "SELECT qty FROM tag WHERE partId = ? ORDER BY id"));
        // The move and the scrap are logged with the same typeIds that the first test saw for its
        // move and scrap.
        assertEquals(List.of(40, 67), column(partId, "SELECT typeId FROM inventorylog WHERE partId = ? AND typeId IN (40, 67) ORDER BY id"));

        // the next lot number the part offers is kept with the part
        lot.setNextValue("LOT-E");
        // The next value travels on the tracking object, with the part id, and is stored on the
        // part's parttotracking row.
        ok(MethodConst.UPDATE_NEXT_VALUE_INVENTORY, request -> {
            request.addObject(InventoryModule.KEY_TRACKING, lot);
            request.add(InventoryModule.KEY_PART_ID, partId);
        });
        assertEquals("LOT-E", row("SELECT nextValue FROM parttotracking WHERE partId = ?", partId).get("nextValue"));
    }

    @Test
    void savedInventoryValueIsLoggedAndPosted() throws Exception {
        PartFpo part = newPart("I6-COGS", PartTypeConst.INVENTORY);
        // 4 units for 8, so the average is 2.
        assertFalse(addInventory(part.getId(), STOCK, 4, 8).isMessageException());
        PartCostFpo cost = ok(MethodConst.GET_INVENTORY_PART_COGS, request -> request.add(InventoryModule.KEY_PART_ID, part.getId()))
                .getObject(InventoryModule.KEY_PART_COGS_DATA, PartCostFpo.class);
        assertEquals(new Money(2), cost.getAvgCost());
        // Setting the total to 12 makes the average 12 / 4 = 3.
        cost.setTotalCost(new Money(12));
        PartCostFpo saved = ok(MethodConst.SAVE_INVENTORY_PART_COGS, request -> request.addObject(InventoryModule.KEY_PART_COGS_DATA, cost))
                .getObject(InventoryModule.KEY_PART_COGS_DATA, PartCostFpo.class);
        assertEquals(new Money(3), saved.getAvgCost());
        assertPartCost(part.getId(), 4, 12, 3);
        assertEquals("Inventory total value manually adjusted from $8.00 to $12.00",
                row("SELECT info FROM inventorylog WHERE partId = ? AND typeId = 70", part.getId()).get("info"));
        // The amount posted is the difference, 12 − 8 = 4.
        assertEquals(4, number(row("SELECT amount FROM post WHERE refId = ? AND refItemId = 5", part.getId()).get("amount")));
    }

    private static List<Double> scrapOneOfTwoLayers(CostingMethodConst method, double expectedUnitCost) throws Exception {
        // Switches the method and then adds 2 units for 2 and 2 units for 6 to a new part, so the
        // layers cost 1 and 3 per unit. It checks the offered part cost and the scrap's post
        // against expectedUnitCost, and returns the layer totals left afterwards.
        changeCostingMethod(method);
        PartFpo part = newPart("I6-CM", PartTypeConst.INVENTORY);
        assertFalse(addInventory(part.getId(), STOCK, 2, 2).isMessageException());
        assertFalse(addInventory(part.getId(), STOCK, 2, 6).isMessageException());
        assertEquals(new Money(expectedUnitCost), ok(MethodConst.GET_INVENTORY_PART_COST, request -> {
            request.add(InventoryModule.KEY_PART_ID, part.getId());
            request.add(InventoryModule.KEY_UOM_ID, 1);
        }).getMoney(InventoryModule.KEY_PARTCOST_VALUE));
        // MAX(id) is the tag from the second addition, the newest one.
        long newestTag = longValue("SELECT MAX(id) FROM tag WHERE partId = ?", part.getId());
        ok(MethodConst.SCRAP_INVENTORY_TAG, request -> scrap(request, newestTag, 1));
        assertEquals(expectedUnitCost, number(row("SELECT amount FROM post WHERE refId = ? AND refItemId = 2", part.getId()).get("amount")));
        return decimals(part.getId(), "SELECT totalCost FROM costlayer WHERE partId = ? ORDER BY id");
    }

    private static void changeCostingMethod(CostingMethodConst method) throws InterruptedException {
        // The method is sent by its name under COST_METHOD.
        ok(MethodConst.CHANGE_INVENTORY_COSTING_METHOD, request -> request.addObject(KeyConst.COST_METHOD, method.getName()));
    }

    /** The scrap request of the inventory screen for a quantity of a tag. */
    private static void scrap(EVEvent request, long tagId, int qty) {
        // Fills a request that ok or call then sends; -1 is given for both the customer id and the
        // class id.
        request.add(InventoryModule.KEY_TAG_ID, tagId);
        request.add(InventoryModule.KEY_QUANTITY, new Quantity(qty));
        request.add(InventoryModule.KEY_CYCLE_DATE, new Date());
        request.add(InventoryModule.KEY_CUSTOMER_ID, -1);
        request.add(InventoryModule.KEY_QBCLASSID, -1);
    }

    private static EVEvent addSerials(int partId, ArrayList<SerialBox> serials) throws Exception {
        // A serialized Stock tag carrying the boxes; the quantity is the number of boxes and the
        // total cost 10 each, so 3 boxes cost 30.
        TagImpl tag = newTag(partId, STOCK);
        tag.setSerializedFlag(true);
        return addInventory(tag, serials.size(), 10 * serials.size(), serials);
    }

    private static SerialBox serialBox(PartTracking tracking, String serialNumber) {
        // One serial number in its own box, tied to the part's tracking.
        SerialNumImpl serialNum = new SerialNumImpl();
        serialNum.setPartTracking(tracking);
        serialNum.setSerialNum(serialNumber);
        SerialBoxImpl box = new SerialBoxImpl();
        box.addSerialNum(serialNum);
        return box;
    }

    private static Tracking lotTracking(PartTracking lot, String value) {
        // A tracking with a single item holding the lot value; each call builds new objects, so
        // the old and new tracking in one request are separate.
        TrackingItemImpl item = new TrackingItemImpl();
        item.setPartTracking(lot);
        item.setTracking(value);
        TrackingImpl tracking = new TrackingImpl();
        tracking.addTrackingItem(item);
        return tracking;
    }

    private static void assertPartCost(int partId, double qty, double totalCost, double avgCost) throws Exception {
        // Reads the part's partcost row; the looser tolerance on the average allows ratios such as
        // 11 / 7.
        Map<String, Object> cost = row("SELECT qty, totalCost, avgCost FROM partcost WHERE partId = ?", partId);
        assertEquals(qty, number(cost.get("qty")), 1e-9);
        assertEquals(totalCost, number(cost.get("totalCost")), 1e-9);
        assertEquals(avgCost, number(cost.get("avgCost")), 1e-5);
    }

    private static List<Double> decimals(int partId, String sql) throws Exception {
        // Each query here selects one column; the first value of each row is taken as a number.
        return rows(sql, partId).stream().map(r -> number(r.values().iterator().next())).toList();
    }

    private static List<Integer> column(int partId, String sql) throws Exception {
        // Same as decimals, but as ints.
        return rows(sql, partId).stream().map(r -> ((Number) r.values().iterator().next()).intValue()).toList();
    }
}
