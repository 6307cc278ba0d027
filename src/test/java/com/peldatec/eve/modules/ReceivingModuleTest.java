/*
 * Drives the receiving service end to end through client calls, then checks the database directly:
 * stock tags, cost layers, part cost, inventory log, order and receipt status, and the accounting
 * post rows. Each test builds its own parts, vendor and issued purchase order with unique numbers,
 * or in one case a credit-return sales order. It asks for the receipt details, edits the returned
 * ReceiveItem lines and sends them back. The private helpers pick lines by part, mark them for
 * stock and reload a receipt's lines by status, so each test's steps must follow the order in
 * which receipt lines change status.
 */
package com.peldatec.eve.modules;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.po.PO;
import com.peldatec.common.data.so.SO;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.receiving.ReceiptFpo;
import com.dortevia.fbo.receiving.ReceiveItem;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.PurchasingData.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Receiving (7.42 ReceivingModule): receive, reconcile, reject and void the items of an issued
 * purchase order, the receipt list and landed cost, and the inventory, cost layers and accounting
 * post rows that receiving adds.
 */
class ReceivingModuleTest {

    /**
     * Status ids as the SQL checks compare them; ENTERED is the status of receipt quantity still
     * to come, as the partial receipt below shows.
     */
    private static final int ENTERED = 10;
    private static final int RECEIVED = 30;
    private static final int FULFILLED = 40;
    /**
     * Status a voided cost layer carries; it shares RECEIVED's value but is compared against the
     * costlayer table, not receiptitem.
     */
    private static final int VOID_LAYER = 30;

    /**
     * Client from the statically imported helpers, passed to issuedPo whenever an order is built.
     */
    private final EVEManager client = client();

    /**
     * Widgets are 5 at 2.0 (10 in all) and gadgets 3 at 4.0 (12 in all). Receiving all widgets and
     * two gadgets leaves the order PARTIAL. Reconciling the widgets at a billed 12 raises their
     * layer from 10 to 12. Fulfilling the last gadget brings gadget cost to 8 + 4 = 12 and closes
     * both the order and the receipt.
     */
    @Test
    void receivePartlyReconcileThenFulfilTheRest() throws Exception {
        PartFpo widget = part(unique("RW"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo gadget = part(unique("RG"), PartTypeConst.INVENTORY, Money.ZERO);
        PO po = issuedPo(client, vendor(unique("RV")), widget, 5, 2.0, gadget, 3, 4.0);

        // Receipt details are looked up by order id here; later lookups in this test go by receipt
        // id through receiptItems.
        EVEvent details = ok(call(MethodConst.GET_RECEIPT_DETAILS, r -> r.add(ReceivingModule.KEY_PO, po.getID())));
        ReceiptFpo receipt = details.getObject(ReceivingModule.KEY_RECEIPT, ReceiptFpo.class);
        List<ReceiveItem> items = details.getList(ReceivingModule.KEY_RECEIPT_ITEM_DETAILS, ReceiveItem.class);
        assertEquals(2, items.size());
        assertEquals(po.getNumber(), details.getObject(ReceivingModule.KEY_PO, com.dortevia.fbdata.purchasing.PurchaseOrderFpo.class).getNum());

        // The widgets keep the returned quantity of 5 and their ordered cost, since only the
        // gadget line is edited.
        ReceiveItem widgets = toReceive(item(items, widget));
        ReceiveItem gadgets = toReceive(item(items, gadget));
        // two of the three gadgets, at their share of the line's cost
        gadgets.setQuantity(new Quantity(2));
        // 2 × 4.0 = 8; the Mc copy is given the same amount.
        gadgets.setBilledTotalCost(new Money(8));
        gadgets.setMcBilledTotalCost(new Money(8));
        ok(call(MethodConst.RECEIVE_ITEMS, r -> r.addList(ReceivingModule.KEY_RECEIPT_ITEM_DETAILS, list(widgets, gadgets))));

        // Stock lands at the STOCK location chosen by toReceive: 5 widgets and 2 gadgets.
        assertEquals(5.0, sum("SELECT SUM(qty) FROM tag WHERE partId = ? AND locationId = ?", widget.getId(), STOCK));
        assertEquals(2.0, sum("SELECT SUM(qty) FROM tag WHERE partId = ? AND locationId = ?", gadget.getId(), STOCK));
        // Layers hold the received cost: 5 × 2.0 = 10 for the widgets, the billed 8 for the
        // gadgets.
        assertEquals(10.0, sum("SELECT SUM(totalCost) FROM costlayer WHERE partId = ?", widget.getId()));
        assertEquals(8.0, sum("SELECT SUM(totalCost) FROM costlayer WHERE partId = ?", gadget.getId()));
        assertEquals(5.0, sum("SELECT SUM(changeQty) FROM inventorylog WHERE partId = ?", widget.getId()));
        // With one gadget still out, the order goes to PARTIAL rather than FULFILLED.
        assertEquals(POStatusConst.PARTIAL.getId(), intValue("SELECT statusId FROM po WHERE id = ?", po.getID()));
        // The undelivered gadget stays on the receipt as an ENTERED quantity of 3 − 2 = 1.
        assertEquals(1.0, sum("SELECT SUM(qty) FROM receiptitem WHERE receiptId = ? AND statusId = ?", receipt.getId(), ENTERED));

        // the vendor's bill: the widgets cost 12 in all, the two gadgets as ordered
        List<ReceiveItem> received = receiptItems(receipt.getId(), RECEIVED);
        // Both received lines are reconciled together, but only the widgets' cost is changed.
        assertEquals(2, received.size());
        ReceiveItem billedWidgets = item(received, widget);
        billedWidgets.setBilledTotalCost(new Money(12));
        billedWidgets.setLandedTotalCost(new Money(12));
        billedWidgets.setMcBilledTotalCost(new Money(12));
        billedWidgets.setMcLandedTotalCost(new Money(12));
        billedWidgets.setRefNo("BILL-1");
        ok(call(MethodConst.RECONCILE_ITEMS, r -> r.addList(ReceivingModule.KEY_RECEIPT_ITEM_DETAILS, new ArrayList<>(received))));
        // Reconciling moves the widget layer from the received 10 to the billed 12.
        assertEquals(12.0, sum("SELECT SUM(totalCost) FROM costlayer WHERE partId = ?", widget.getId()));
        // The average cost follows the layer: 12 / 5 = 2.4.
        assertEquals(2.4, sum("SELECT avgCost FROM partcost WHERE partId = ?", widget.getId()), 1e-9);
        // Reconciled lines leave the RECEIVED status, so none are left in it.
        assertEquals(0.0, sum("SELECT COUNT(*) FROM receiptitem WHERE receiptId = ? AND statusId = ?", receipt.getId(), RECEIVED));

        // the last gadget is received and reconciled at once
        ReceiveItem lastGadget = toReceive(item(receiptItems(receipt.getId(), ENTERED), gadget));
        // RECEIVING_FULFILL_ITEMS receives and reconciles in one call, taking the ENTERED line
        // through without a separate reconcile.
        ok(call(MethodConst.RECEIVING_FULFILL_ITEMS, r -> r.addList(ReceivingModule.KEY_RECEIPT_ITEM_DETAILS, list(lastGadget))));
        assertEquals(3.0, sum("SELECT SUM(qty) FROM tag WHERE partId = ? AND locationId = ?", gadget.getId(), STOCK));
        // Gadget layers now hold 8 + 1 × 4.0 = 12.
        assertEquals(12.0, sum("SELECT SUM(totalCost) FROM costlayer WHERE partId = ?", gadget.getId()));
        assertEquals(POStatusConst.FULFILLED.getId(), intValue("SELECT statusId FROM po WHERE id = ?", po.getID()));
        // The receipt status is compared with the local FULFILLED constant, the order status with
        // POStatusConst.
        assertEquals(FULFILLED, intValue("SELECT statusId FROM receipt WHERE id = ?", receipt.getId()));
        // every received line is queued for accounting
        assertEquals(3.0, sum("SELECT COUNT(*) FROM postpoitem i JOIN postpo p ON p.id = i.postPoId WHERE p.poId = ?", po.getID()));
        // Three post rows, one per receive (widgets, two gadgets, one gadget), total 12 + 8 + 4 =
        // 24; the widgets must count at their reconciled 12, since 10 would give 22.
        assertEquals(24.0, sum("SELECT SUM(i.postedTotalCost) FROM postpoitem i JOIN postpo p ON p.id = i.postPoId WHERE p.poId = ?", po.getID()));

        // The receipt list is searched by order number and order type, one page from index 0 of up
        // to 10 rows; exactly one receipt exists for this order.
        EVEvent found = ok(call(MethodConst.RECEIVING_GET_LIST, r -> {
            r.add(KeyConst.ORDER_NUM, po.getNumber());
            r.add(ReceivingModule.KEY_ORDER_TYPE, OrderTypeConst.PO.getId());
            r.add(KeyConst.START_INDEX, 0);
            r.add(KeyConst.RECORD_COUNT, 10);
        }));
        assertEquals(1, found.getInt(KeyConst.RESULT_COUNT));
    }

    /**
     * Bolts (10 at 0.5) and nuts (20 at 0.25) are received in full, then only the bolt line is
     * voided. Its stock goes to 0, its cost layer is voided, and the order falls back from
     * FULFILLED to PARTIAL while the nuts stay in stock.
     */
    @Test
    void receiveWholeOrderThenVoidOneLine() throws Exception {
        PartFpo bolt = part(unique("RB"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo nut = part(unique("RN"), PartTypeConst.INVENTORY, Money.ZERO);
        PO po = issuedPo(client, vendor(unique("RV")), bolt, 10, 0.5, nut, 20, 0.25);

        // receiveWholePo, from the statically imported helpers, returns the receipt id used for
        // every lookup below.
        int receiptId = receiveWholePo(po);
        assertEquals(10.0, sum("SELECT SUM(qty) FROM tag WHERE partId = ?", bolt.getId()));
        assertEquals(20.0, sum("SELECT SUM(qty) FROM tag WHERE partId = ?", nut.getId()));
        assertEquals(POStatusConst.FULFILLED.getId(), intValue("SELECT statusId FROM po WHERE id = ?", po.getID()));

        List<ReceiveItem> fulfilled = receiptItems(receiptId, FULFILLED);
        // Nothing has been used from the new stock yet, so the consumed-items check must find
        // nothing.
        EVEvent consumed = ok(call(MethodConst.FIND_CONSUMED_ITEMS, r -> r.addList(ReceivingModule.KEY_RECEIPT_ITEM_DETAILS, new ArrayList<>(fulfilled))));
        assertTrue(((Collection<?>) consumed.getObject(KeyConst.ITEMS)).isEmpty());

        // The void call is given receipt line ids, not ReceiveItem objects.
        int boltLine = item(fulfilled, bolt).getID();
        ok(call(MethodConst.RECEIVING_VOID_ITEMS, r -> {
            r.addList(ReceivingModule.KEY_RECEIPT_ITEM_DETAILS, new ArrayList<>(List.of(boltLine)));
            // KEY_VOID_STATUS is the status the voided line returns to; ENTERED puts it back among
            // the quantities still to receive, as checked below.
            r.add(ReceivingModule.KEY_VOID_STATUS, ENTERED);
        }));
        assertEquals(0.0, sum("SELECT SUM(qty) FROM tag WHERE partId = ?", bolt.getId()));
        // the bolts' cost layer is voided and the part's cost holds nothing any more
        assertEquals(VOID_LAYER, intValue("SELECT statusId FROM costlayer WHERE partId = ?", bolt.getId()));
        // The bolts' partcost quantity falls to 0 once their only layer is voided.
        assertEquals(0.0, sum("SELECT qty FROM partcost WHERE partId = ?", bolt.getId()));
        // The nut line is untouched by voiding the bolts.
        assertEquals(20.0, sum("SELECT SUM(qty) FROM tag WHERE partId = ?", nut.getId()));
        assertEquals(ENTERED, intValue("SELECT statusId FROM receiptitem WHERE id = ?", boltLine));
        assertEquals(POStatusConst.PARTIAL.getId(), intValue("SELECT statusId FROM po WHERE id = ?", po.getID()));
    }

    /**
     * Small is 2 at 5.0 (10) and large is 6 at 5.0 (30). Rejecting one small part, landing a
     * freight charge of 16 and adding a client-made line are all checked on the same receipt.
     */
    @Test
    void rejectNewLinesAndLandedCost() throws Exception {
        PartFpo small = part(unique("RS"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo large = part(unique("RL"), PartTypeConst.INVENTORY, Money.ZERO);
        PO po = issuedPo(client, vendor(unique("RV")), small, 2, 5.0, large, 6, 5.0);
        EVEvent details = ok(call(MethodConst.GET_RECEIPT_DETAILS, r -> r.add(ReceivingModule.KEY_PO, po.getID())));
        ReceiptFpo receipt = details.getObject(ReceivingModule.KEY_RECEIPT, ReceiptFpo.class);
        List<ReceiveItem> items = details.getList(ReceivingModule.KEY_RECEIPT_ITEM_DETAILS, ReceiveItem.class);

        // Rejection takes the line id, a quantity of one, a REJECT_RESPONSIBLE value and a
        // free-text reason.
        int smallLine = item(items, small).getID();
        ok(call(MethodConst.REJECT_ITEM, r -> {
            r.add(KeyConst.ID, smallLine);
            r.add(KeyConst.QUANTITY, Quantity.ONE);
            r.add(KeyConst.REJECT_RESPONSIBLE, 1);
            r.add(KeyConst.REJECT_REASON, "cracked");
        }));
        // The rejection is stored as its own receipt item row with typeId 20, carrying the reason
        // and no landed cost.
        assertEquals("cracked", value("SELECT reason FROM receiptitem WHERE receiptId = ? AND typeId = 20", receipt.getId()));
        assertEquals(0.0, sum("SELECT SUM(landedTotalCost) FROM receiptitem WHERE receiptId = ? AND typeId = 20", receipt.getId()));

        // freight of 16 landed by quantity (2 : 6) and by cost (10 : 30)
        ReceiveItem freight = item(items, small);
        // freight is the same object as the small line in items, so the billed 16 also travels
        // inside lines.
        freight.setBilledTotalCost(new Money(16));
        freight.setMcBilledTotalCost(new Money(16));
        ArrayList<ReceiveItem> lines = list(item(items, small), item(items, large));
        // By quantity, 16 is split over 8 units: 16 × 2 / 8 = 4 for small and 16 × 6 / 8 = 12 for
        // large. The cost split of 10 : 30 gives the same shares, but only the quantity mode is
        // called.
        EVEvent byQuantity = ok(call(MethodConst.CALCULATE_LANDED_COST, r -> {
            r.addObject(ReceivingModule.KEY_RECEIPT_ITEM_DETAILS, freight);
            r.addList(ReceivingModule.KEY_LIST, lines);
            r.add(ReceivingModule.KEY_LANDED_COST_TYPE, ReceivingModule.KEY_LANDED_COST_QUANTITY);
        }));
        // The landed lines come back under KEY_LIST, one for each line sent.
        List<ReceiveItem> landed = byQuantity.getList(ReceivingModule.KEY_LIST, ReceiveItem.class);
        assertEquals(new Money(4), item(landed, small).getLandedTotalCost());
        assertEquals(new Money(12), item(landed, large).getLandedTotalCost());

        // a line added to the receipt by the client is stored with the id sent back
        ReceiveItem extra = item(items, large);
        // With its id cleared to 0, the line is sent as new; the reply must carry a positive id
        // that points at this receipt.
        extra.setID(0);
        extra.setQuantity(Quantity.ONE);
        extra.setItemType(1);
        extra.setItemStatus(ENTERED);
        EVEvent created = ok(call(MethodConst.CREATE_RECEIPTS, r -> r.addList(ReceivingModule.KEY_LIST, list(extra))));
        int newLine = created.getList(ReceivingModule.KEY_LIST, ReceiveItem.class).get(0).getID();
        assertTrue(newLine > 0);
        // The new row is tied to the receipt from the earlier details call, although only the line
        // was sent.
        assertEquals(receipt.getId(), intValue("SELECT receiptId FROM receiptitem WHERE id = ?", newLine));
    }

    /**
     * The order has the same part on two lines (1 and 2), so there are two separate lines to
     * spoil. Both refusals must leave the database as it was: no stock for the part and the order
     * still ISSUED.
     */
    @Test
    void receivingRefusesStaleItemsAndMissingLocations() throws Exception {
        PartFpo part = part(unique("RX"), PartTypeConst.INVENTORY, Money.ZERO);
        PO po = issuedPo(client, vendor(unique("RV")), part, 1, 1.0, part, 2, 1.0);
        List<ReceiveItem> items = ok(call(MethodConst.GET_RECEIPT_DETAILS, r -> r.add(ReceivingModule.KEY_PO, po.getID())))
                .getList(ReceivingModule.KEY_RECEIPT_ITEM_DETAILS, ReceiveItem.class);

        ReceiveItem noLocation = toReceive(items.get(0));
        // A suggested location of 0 is refused, and the error message must name the part's number.
        noLocation.setSuggestedLocationId(0);
        EVEvent reply = call(MethodConst.RECEIVE_ITEMS, r -> r.addList(ReceivingModule.KEY_RECEIPT_ITEM_DETAILS, list(noLocation)));
        assertTrue(reply.isMessageException());
        assertTrue(reply.getErrorMessage().contains(part.getNum()), reply.getErrorMessage());

        ReceiveItem gone = toReceive(items.get(1));
        // Integer.MAX_VALUE is used as a line id that no row has.
        gone.setID(Integer.MAX_VALUE);
        reply = call(MethodConst.RECONCILE_ITEMS, r -> r.addList(ReceivingModule.KEY_RECEIPT_ITEM_DETAILS, list(gone)));
        assertTrue(reply.isMessageException());
        // Neither refused call put anything in stock.
        assertEquals(0.0, sum("SELECT SUM(qty) FROM tag WHERE partId = ?", part.getId()));
        assertEquals(POStatusConst.ISSUED.getId(), intValue("SELECT statusId FROM po WHERE id = ?", po.getID()));
    }

    /**
     * A credit-return line of 3 is issued and one unit is received back. The line is then raised
     * to 4, and the ENTERED quantity left on the receipt must be 4 − 1 = 3, not the new total.
     */
    @Test
    void raisingAPartlyReturnedLineLeavesOnlyTheRestToReceive() throws Exception {
        SO so = SalesData.order(SalesData.customer(unique("RC")), SalesData.product(unique("RR"), 2.0, PartTypeConst.INVENTORY), 3);
        so.getSoItems().forEach(line -> {
            // Each line becomes a credit return and is repriced for the current date before the
            // first save.
            line.setType(SOItemTypeConst.CREDIT_RETURN);
            line.updateToBestPrice(new Date());
        });
        // The order is saved twice, first with false and then with true; the result of the second
        // save is what the receipt is built from.
        SO issued = SalesData.save(SalesData.save(so, false), true);
        // Receipt details are asked for by sales order id under KEY_SO, not by purchase order.
        EVEvent details = ok(call(MethodConst.GET_RECEIPT_DETAILS, r -> r.add(ReceivingModule.KEY_SO, issued.getSoFpo().getId())));
        int receiptId = details.getObject(ReceivingModule.KEY_RECEIPT, ReceiptFpo.class).getId();
        ReceiveItem one = toReceive(details.getList(ReceivingModule.KEY_RECEIPT_ITEM_DETAILS, ReceiveItem.class).get(0));
        one.setQuantity(Quantity.ONE);
        ok(call(MethodConst.RECEIVE_ITEMS, r -> r.addList(ReceivingModule.KEY_RECEIPT_ITEM_DETAILS, list(one))));

        // The order is reloaded by number, so the quantity change is made on its stored state.
        SO stored = ok(call(MethodConst.GET_SO_DETAILS, r -> r.add(SOModule.KEY_SO_NUM, issued.getSoFpo().getNum()))).getObject(KeyConst.SO_NEW, SO.class);
        stored.getSoItems().get(0).setQuantity(new Quantity(4));
        SalesData.save(stored, false);
        // one of the four is back, three are still to come
        assertEquals(3.0, sum("SELECT SUM(qty) FROM receiptitem WHERE receiptId = ? AND statusId = ?", receiptId, ENTERED));
    }

    /** Marks a receipt line to be received into stock, as the receiving screen does. */
    private static ReceiveItem toReceive(ReceiveItem item) {
        // Mutates and returns the same object, so the line inside the caller's list changes too;
        // STOCK is the location the tag sums query.
        item.setItemType(10);
        item.setSuggestedLocationId(STOCK);
        return item;
    }

    /**
     * List.of gives an unmodifiable list, so it is copied into a modifiable ArrayList for addList.
     */
    private static ArrayList<ReceiveItem> list(ReceiveItem... items) {
        return new ArrayList<>(List.of(items));
    }

    /**
     * Returns the first line for the part, so when a part is on two lines only the first is found;
     * lines with no part are skipped, and no match throws NoSuchElementException.
     */
    private static ReceiveItem item(List<ReceiveItem> items, PartFpo part) {
        return items.stream().filter(i -> i.getPart() != null && i.getPart().getID() == part.getId()).findFirst().orElseThrow();
    }

    /**
     * Reloads the receipt by its id and keeps only the lines in the given status.
     */
    private static List<ReceiveItem> receiptItems(int receiptId, int status) throws Exception {
        EVEvent details = ok(call(MethodConst.GET_RECEIPT_DETAILS, r -> r.add(ReceivingModule.KEY_RECEIPT_ID, receiptId)));
        List<ReceiveItem> items = new ArrayList<>(details.getList(ReceivingModule.KEY_RECEIPT_ITEM_DETAILS, ReceiveItem.class));
        // Filtering the copy lets removeIf work without touching the list the reply holds.
        items.removeIf(i -> i.getItemStatus() != status);
        return items;
    }
}
