/*
 * Drives transfer orders through the engine's requests and checks what they leave in the xo,
 * xoitem and pickitem tables and in the inventory quantity info. Orders are built in memory by
 * newOrder and addLine, sent with SAVE_TO, and then moved through issue, unissue, void, delete and
 * close-short. The read-back helpers sort by line item, so their lists follow the order in which
 * lines were added. Parts come with stock in the STOCK location. Every order number is made
 * unique, so stored rows from other runs never match a query.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.impl.orders.TransferOrderImpl;
import com.dortevia.fbo.impl.orders.TransferOrderItemImpl;
import com.dortevia.fbo.orders.TransferOrder;
import com.dortevia.fbo.orders.TransferOrderItem;
import com.dortevia.fbo.part.Part;
import com.dortevia.sdk.constants.LocationTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.to.TOItemStatusConst;
import com.dortevia.sdk.constants.to.TOItemTypeConst;
import com.dortevia.sdk.constants.to.TOStatusConst;
import com.dortevia.sdk.constants.to.TOTypeConst;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.StockTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Transfer orders (job 7.44) through TOModule: the order and its lines, the picks an issued order
 * gets and the stock it holds for them.
 */
class TOModuleTest {

    @Test
    void issuedOrderHoldsStockAndGetsPicksUntilUnissuedOrVoided() throws Exception {
        // The first part has 10 on hand and the second 5; the lines below ask for 4 and 2, which
        // is within both.
        PartFpo first = stockedPart("I6-TOA", 10);
        PartFpo second = stockedPart("I6-TOB", 5);
        TransferOrderImpl order = newOrder(TOStatusConst.ENTERED);
        addLine(order, first, 4);
        addLine(order, second, 2);
        // The returned order carries the stored id that every later query and request uses.
        TransferOrder saved = save(order);
        Map<String, Object> stored = row("SELECT * FROM xo WHERE id = ?", saved.getID());
        assertEquals(order.getTransferOrderNum(), stored.get("num"));
        assertEquals(TOStatusConst.ENTERED.getId(), stored.get("statusId"));
        // User 1 is the user whose credentials TestClient attaches to every request.
        assertEquals(1, stored.get("userId"));
        // While the order is entered, both lines read status 10, no picks exist and nothing is
        // allocated.
        assertEquals(List.of(10, 10), itemStatuses(saved.getID()));
        assertEquals(Quantity.ZERO, allocatedTo(first));

        // Issuing is done by saving the same order with the issued status; that save sets
        // dateIssued and makes one pick line per order line.
        saved.setStatusID(TOStatusConst.ISSUED.getId());
        TransferOrder issued = save(saved);
        assertEquals(TOStatusConst.ISSUED.getId(), issued.getStatusID());
        assertNotNull(row("SELECT dateIssued FROM xo WHERE id = ?", saved.getID()).get("dateIssued"));
        // Pick quantities come back as doubles in line order, 4 and 2, matching the two lines.
        assertEquals(List.of(4.0, 2.0), pickQuantities(saved.getID()));
        assertEquals(new Quantity(4), allocatedTo(first));
        EVEvent info = ok(MethodConst.GET_INVENTORY_QTY_INFO, request -> request.add(InventoryModule.KEY_PART_ID, first.getId()));
        // Available is on hand minus allocated: 10 - 4 = 6.
        assertEquals(new Quantity(6), info.getQuantity(InventoryModule.KEY_QTY_AVAILABLE));

        // The search filters on the unique order number with a page of 20 from index 0, so exactly
        // one hit is expected.
        EVEvent search = ok(MethodConst.TO_GET_SEARCH_LIST, request -> {
            request.add(TOModule.KEY_TO_NUM, order.getTransferOrderNum());
            request.add(KeyConst.START_INDEX, 0);
            request.add(KeyConst.RECORD_COUNT, 20);
        });
        assertEquals(1, search.getInt(KeyConst.RESULT_COUNT));
        // GET_TO also finds an order by its number instead of its id.
        TransferOrder byNumber = ok(MethodConst.GET_TO, request -> request.add(TOModule.KEY_TO_NUM, order.getTransferOrderNum()))
                .getObject(TOModule.KEY_TO, TransferOrder.class);
        assertEquals(2, byNumber.getItemsList().size());

        // Unissuing puts the order back to entered and removes its picks, which brings the
        // allocation back to zero.
        ok(MethodConst.UNISSUE_TO, request -> request.add(TOModule.KEY_TO_ID, saved.getID()));
        assertEquals(TOStatusConst.ENTERED.getId(), row("SELECT statusId FROM xo WHERE id = ?", saved.getID()).get("statusId"));
        assertTrue(pickQuantities(saved.getID()).isEmpty());
        assertEquals(Quantity.ZERO, allocatedTo(first));

        // The order is read again by id and issued a second time, so voiding starts from an issued
        // order that has picks.
        TransferOrder reloaded = ok(MethodConst.GET_TO, request -> request.add(TOModule.KEY_TO_ID, saved.getID()))
                .getObject(TOModule.KEY_TO, TransferOrder.class);
        reloaded.setStatusID(TOStatusConst.ISSUED.getId());
        save(reloaded);
        ok(MethodConst.VOID_TO, request -> request.add(TOModule.KEY_TO_ID, saved.getID()));
        assertEquals(TOStatusConst.VOID.getId(), row("SELECT statusId FROM xo WHERE id = ?", saved.getID()).get("statusId"));
        // Voided lines read status 80; as with unissuing, the picks and the allocation are gone.
        assertEquals(List.of(80, 80), itemStatuses(saved.getID()));
        assertTrue(pickQuantities(saved.getID()).isEmpty());
        assertEquals(Quantity.ZERO, allocatedTo(first));
    }

    @Test
    void onlyAnEnteredOrderIsDeletedAndAnIssuedOneIsClosedShort() throws Exception {
        PartFpo part = stockedPart("I6-TOC", 3);
        TransferOrderImpl entered = newOrder(TOStatusConst.ENTERED);
        addLine(entered, part, 1);
        TransferOrder saved = save(entered);
        // another order under the same number is refused
        TransferOrderImpl sameNumber = newOrder(TOStatusConst.ENTERED);
        // Only the number is copied; everything else is a fresh entered order.
        sameNumber.setTransferOrderNum(entered.getTransferOrderNum());
        // The refusal leaves the first order as the only row with that number.
        assertTrue(call(MethodConst.SAVE_TO, request -> request.addObject(TOModule.KEY_TO, sameNumber)).isMessageException());
        assertEquals(1, rows("SELECT id FROM xo WHERE num = ?", entered.getTransferOrderNum()).size());
        // Deleting an entered order removes its xo row and its xoitem lines.
        ok(MethodConst.DELETE_TO, request -> request.add(TOModule.KEY_TO_ID, saved.getID()));
        assertTrue(rows("SELECT id FROM xo WHERE id = ?", saved.getID()).isEmpty());
        assertTrue(rows("SELECT id FROM xoitem WHERE xoId = ?", saved.getID()).isEmpty());

        // An order saved already issued gets its picks on that first save.
        TransferOrderImpl issued = newOrder(TOStatusConst.ISSUED);
        addLine(issued, part, 2);
        TransferOrder savedIssued = save(issued);
        assertEquals(List.of(2.0), pickQuantities(savedIssued.getID()));
        // An issued order cannot be deleted; it has to be closed short instead.
        assertTrue(call(MethodConst.DELETE_TO, request -> request.add(TOModule.KEY_TO_ID, savedIssued.getID())).isMessageException());
        // Closing short returns the order with status CLOSED_SHORT, sets its one line to void and
        // removes the pick.
        TransferOrder closed = ok(MethodConst.CLOSE_SHORT_TO, request -> request.add(TOModule.KEY_TO_ID, savedIssued.getID()))
                .getObject(TOModule.KEY_TO, TransferOrder.class);
        assertEquals(TOStatusConst.CLOSED_SHORT.getId(), closed.getStatusID());
        assertEquals(List.of(TOItemStatusConst.VOID.getId()), itemStatuses(savedIssued.getID()));
        assertTrue(pickQuantities(savedIssued.getID()).isEmpty());
        // Id 0 names no order, so the request is refused.
        assertTrue(call(MethodConst.CLOSE_SHORT_TO, request -> request.add(TOModule.KEY_TO_ID, 0)).isMessageException());
    }

    @Test
    void putawayOrderIsFilledWithTheFreeStockOfTheLocation() throws Exception {
        int dock = newLocation("I6-Dock", LocationTypeConst.STOCK, true, true);
        PartFpo part = newPart("I6-PUT", PartTypeConst.INVENTORY);
        // Two separate receipts into the dock, 3 and 2 units.
        assertFalse(addInventory(part.getId(), dock, 3, 3).isMessageException());
        assertFalse(addInventory(part.getId(), dock, 2, 2).isMessageException());
        // Populating a putaway for the dock gives a single line for the part with both receipts
        // summed: 3 + 2 = 5.
        List<TransferOrderItem> items = ok(MethodConst.POPULATE_TO, request -> {
            request.add(TOModule.KEY_TO_TYPE, TOTypeConst.PUTAWAY.getId());
            request.add(TOModule.KEY_TO_LOCATION, dock);
        }).getList(TOModule.KEY_TO_ITEMS, TransferOrderItem.class);
        assertEquals(1, items.size());
        assertEquals(part.getId(), items.get(0).getPart().getID());
        assertEquals(new Quantity(5), items.get(0).getQuantityToFulfill());
    }

    @Test
    void replenishOrderFillsUpToTheOrderUpToLevel() throws Exception {
        PartFpo part = stockedPart("I6-TOR", 2);
        // The reorder row for group 1 has reorder point 3 and order-up-to level 10; the part has 2
        // in stock.
        StoredRows.insert("INSERT INTO partreorder (locationGroupId, partId, reorderPoint, orderUpToLevel) VALUES (1, ?, 3, 10)", part.getId());
        // Populating a move into group 1 may also return lines for other parts with their own
        // reorder rows.
        List<TransferOrderItem> items = ok(MethodConst.POPULATE_TO, request -> {
            request.add(TOModule.KEY_TO_TYPE, TOTypeConst.MOVE.getId());
            request.add(TOModule.KEY_TO_TO_LG, 1);
        }).getList(TOModule.KEY_TO_ITEMS, TransferOrderItem.class);
        // 2 on hand is below the reorder point 3, so the line brings the group up to 10
        assertEquals(new Quantity(8), items.stream().filter(i -> i.getPart().getID() == part.getId()).findFirst().orElseThrow().getQuantityToFulfill());
    }

    /**
     * Makes an inventory part and adds qty units of it to the STOCK location, failing the test if
     * the add is refused.
     */
    private static PartFpo stockedPart(String prefix, int qty) throws Exception {
        PartFpo part = newPart(prefix, PartTypeConst.INVENTORY);
        assertFalse(addInventory(part.getId(), STOCK, qty, qty).isMessageException());
        return part;
    }

    /** A moving order within location group 1 (Main), as the transfer order screen starts it. */
    private static TransferOrderImpl newOrder(TOStatusConst status) {
        // The group is built in memory with id 1, and the same object is used as both ship-from
        // and ship-to.
        LocationGroup main = new LocationGroup();
        main.setId(1);
        main.setLocationGroupID(1);
        main.setLocationGroupName("Main");
        TransferOrderImpl order = new TransferOrderImpl();
        // The number must be unique, because a second order under the same number is refused.
        order.setTransferOrderNum(unique("I6-TO"));
        order.setTypeID(TOTypeConst.MOVE.getId());
        order.setStatusID(status.getId());
        order.setOwner(true);
        order.setShipFromLG(main);
        order.setShipToLG(main);
        order.setDateScheduled(new Date());
        return order;
    }

    /**
     * Appends a line that ships qty units of the part, with the part and its UOM read from the
     * engine.
     */
    private static void addLine(TransferOrderImpl order, PartFpo part, int qty) throws Exception {
        TransferOrderItemImpl item = new TransferOrderItemImpl();
        // Line items count from 1 in the order they are added; itemStatuses and pickQuantities
        // sort by this value.
        item.setLineItem(order.getItemsList().size() + 1);
        item.setLineNumber(part.getNum());
        item.setLineDescription(part.getDescription());
        // The part and its UOM are read through GET_PART and GET_PART_INFO, so the line carries
        // the engine's own objects.
        item.setPart(ok(MethodConst.GET_PART, request -> request.add(KeyConst.PART_ID, part.getId())).getObject(KeyConst.PART, Part.class));
        item.setUOM(ok(MethodConst.GET_PART_INFO, request -> request.add(KeyConst.PART_ID, part.getId())).getObject(KeyConst.UOM, UOM.class));
        item.setTypeID(TOItemTypeConst.DATA_SEND.getId());
        item.setStatusID(TOItemStatusConst.ENTERED.getId());
        item.setQuantityToFulfill(new Quantity(qty));
        item.setDateScheduled(new Date());
        order.getItemsList().add(item);
    }

    /**
     * Sends the order with SAVE_TO and returns the order in the reply, which has the stored id.
     */
    private static TransferOrder save(TransferOrder order) throws Exception {
        return ok(MethodConst.SAVE_TO, request -> request.addObject(TOModule.KEY_TO, order)).getObject(TOModule.KEY_TO, TransferOrder.class);
    }

    /**
     * Reads the quantity of the part that is held for picks, as GET_INVENTORY_QTY_INFO reports it.
     */
    private static Quantity allocatedTo(PartFpo part) throws Exception {
        return ok(MethodConst.GET_INVENTORY_QTY_INFO, request -> request.add(InventoryModule.KEY_PART_ID, part.getId()))
                .getQuantity(InventoryModule.KEY_QTY_ALLOCATED_TO);
    }

    /**
     * Line statuses of one order in line item order, read from the statusId column as Integer.
     */
    private static List<Integer> itemStatuses(int orderId) throws Exception {
        return rows("SELECT statusId FROM xoitem WHERE xoId = ? ORDER BY lineItem", orderId).stream()
                .map(r -> (Integer) r.get("statusId")).toList();
    }

    /**
     * Pick quantities of one order, joined to their order lines so they come back in line item
     * order, converted with number() so they compare as doubles.
     */
    private static List<Double> pickQuantities(int orderId) throws Exception {
        return rows("SELECT i.qty FROM pickitem i JOIN xoitem x ON x.id = i.xoItemId WHERE x.xoId = ? ORDER BY x.lineItem", orderId)
                .stream().map(r -> number(r.get("qty"))).toList();
    }
}
