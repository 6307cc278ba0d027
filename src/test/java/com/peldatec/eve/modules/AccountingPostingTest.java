/*
 * Drives the server through the AccountingData helpers and module calls, then reads the posting
 * tables with SQL to see what each business action queued for accounting export. Shipping fills
 * postso and postsoitem and adds a post row for the shipment; payments and inventory moves add
 * post rows of their own type. Receiving fills postpo and postpoitem, whose status moves from item
 * receipt to bill when the items are reconciled. Each test creates its own records under unique
 * names and finds rows by the ids it created. The numbers helper flattens a result row into
 * doubles in column order, so a whole row is checked in one assertion.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.po.PO;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.receiving.ReceiptFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbo.receiving.ReceiveItem;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PostOrderStatusConst;
import com.dortevia.sdk.constants.PostStatusConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.AccountingData.addInventory;
import static com.peldatec.eve.modules.AccountingData.customer;
import static com.peldatec.eve.modules.AccountingData.issuedPo;
import static com.peldatec.eve.modules.AccountingData.number;
import static com.peldatec.eve.modules.AccountingData.ok;
import static com.peldatec.eve.modules.AccountingData.part;
import static com.peldatec.eve.modules.AccountingData.product;
import static com.peldatec.eve.modules.AccountingData.rows;
import static com.peldatec.eve.modules.AccountingData.setProperty;
import static com.peldatec.eve.modules.AccountingData.shipSo;
import static com.peldatec.eve.modules.AccountingData.unique;
import static com.peldatec.eve.modules.AccountingData.value;
import static com.peldatec.eve.modules.AccountingData.vendor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The accounting queue (job 10.6): what shipping, payments, receiving and inventory changes leave
 * waiting for the next export, and marking it posted.
 */
class AccountingPostingTest {

    /**
     * Status id that every fresh post row is expected to carry before it is marked posted, read
     * once so the assertions compare plain ints.
     */
    private static final int ENTERED = PostStatusConst.ENTERED.getId();

    @Test
    void shippedOrderWaitsForItsInvoiceWithTheFreightAndThePayment() throws Exception {
        // The two products have different prices so their invoice lines sort apart by total price:
        // 3 bolts at 10 make 30, and 2 nuts at 4.25 make 8.5.
        ProductFpo bolts = product(unique("PB"), 10);
        ProductFpo nuts = product(unique("PN"), 4.25);
        // A LinkedHashMap keeps the bolts before the nuts, so the order lines are created in that
        // order.
        Map<ProductFpo, Integer> lines = new LinkedHashMap<>();
        lines.put(bolts, 3);
        lines.put(nuts, 2);
        // The 7.5 passed with the lines is expected back as the amount of this shipment's type 20
        // post row.
        int shipId = shipSo(customer(unique("Posting Customer")), lines, 7.5);
        // shipSo returns only the shipment id, so the order id is read back from the ship table.
        int soId = (int) number("SELECT soId FROM ship WHERE id = ?", shipId);

        // Exactly one postso row is expected per order, still waiting for its invoice.
        List<Map<String, Object>> invoice = rows("SELECT id, statusId FROM postso WHERE soId = ?", soId);
        assertEquals(1, invoice.size());
        assertEquals(PostOrderStatusConst.FOR_INVOICE.getId(), ((Number) invoice.get(0).get("statusId")).intValue());
        // The join on shipitem limits the items to this shipment's lines, and ordering by
        // totalPrice puts the nuts (8.5) before the bolts (30).
        List<Map<String, Object>> items = rows("SELECT i.qty, i.totalPrice, i.postedTotalCost FROM postsoitem i"
                + " JOIN shipitem s ON s.id = i.shipItemId WHERE i.postSoId = ? AND s.shipId = ? ORDER BY i.totalPrice", invoice.get(0).get("id"), shipId);
        // Columns come back as qty, totalPrice and postedTotalCost, so the nuts cost 2 × 3 = 6 and
        // the bolts 3 × 3 = 9.
        assertEquals(List.of(2.0, 8.5, 6.0), numbers(items.get(0)), "the nuts at 4.25, costing 3 each");
        assertEquals(List.of(3.0, 30.0, 9.0), numbers(items.get(1)), "the bolts at 10");

        // Only the first type 20 post row for this shipment is read, and its refItemId is expected
        // to be 1.
        Map<String, Object> freight = rows("SELECT amount, orderTypeId, orderId, refItemId, statusId FROM post WHERE typeId = 20 AND refId = ?", shipId).get(0);
        // The order type and order id are cast to double because numbers turns every column into a
        // double.
        assertEquals(List.of(7.5, (double) OrderTypeConst.SO.getId(), (double) soId, 1.0, (double) ENTERED), numbers(freight));

        // A payment of 38.5, the goods total of 30 + 8.5, saved through SAVE_PAYMENTS as a
        // one-item list.
        PosTransactionFpo payment = new PosTransactionFpo();
        payment.setSoId(soId);
        payment.setPaymentMethodId(1);
        payment.setAmount(new Money(38.5));
        payment.setDateTime(new Date());
        ok(MethodConst.SAVE_PAYMENTS, r -> r.addList(SOModule.KEY_POSTRANSACTION, new ArrayList<>(List.of(payment))));
        // MAX(id) picks the payment just saved, on the assumption that no other payment was added
        // to this order since.
        int paymentId = (int) number("SELECT MAX(id) FROM postransaction WHERE soId = ?", soId);
        // The payment leaves a type 40 post row, keyed by both the payment id and the order id.
        assertEquals(ENTERED, number("SELECT statusId FROM post WHERE typeId = 40 AND refId = ? AND orderId = ?", paymentId, soId));

        // This marks every waiting line in the queue, not only this test's lines, so the export
        // count afterwards is expected to be zero.
        ok(MethodConst.ACCOUNTING_MARK_ALL_AS_POSTED, r -> { });
        // Marking moves the order from FOR_INVOICE to INVOICE and moves the shipment's post row
        // from ENTERED to POSTED.
        assertEquals(PostOrderStatusConst.INVOICE.getId(), number("SELECT statusId FROM postso WHERE soId = ?", soId));
        assertEquals(PostStatusConst.POSTED.getId(), number("SELECT statusId FROM post WHERE typeId = 20 AND refId = ?", shipId));
        assertEquals(0, ok(MethodConst.ACCOUNTING_COUNT_EXPORT_LINES, r -> { }).getInt(AccountingModule.KEY_COUNT_EXPORT_LINES));
    }

    @Test
    void receiptsWaitForTheItemReceiptUntilReconciledForTheBill() throws Exception {
        // Two parts on one issued PO. Each array holds a quantity and a unit cost, as the posted
        // costs show: 5 widgets × 2 = 10, and 3 gadgets at 4 each.
        PartFpo widget = part(unique("PW"));
        PartFpo gadget = part(unique("PG"));
        Map<PartFpo, double[]> lines = new LinkedHashMap<>();
        lines.put(widget, new double[] {5, 2});
        lines.put(gadget, new double[] {3, 4});
        PO po = issuedPo(vendor(unique("Posting Vendor")), lines);

        // The PO's receipt details give both the receipt id, kept so the receipt can be read again
        // later, and its receivable lines.
        EVEvent details = ok(MethodConst.GET_RECEIPT_DETAILS, r -> r.add(ReceivingModule.KEY_PO, po.getID()));
        int receiptId = details.getObject(ReceivingModule.KEY_RECEIPT, ReceiptFpo.class).getId();
        List<ReceiveItem> items = details.getList(ReceivingModule.KEY_RECEIPT_ITEM_DETAILS, ReceiveItem.class);
        // Every line is pointed at stock before any line is received.
        items.forEach(AccountingPostingTest::intoStock);
        // two of the three gadgets
        ReceiveItem gadgets = items.stream().filter(i -> i.getPart().getID() == gadget.getId()).findFirst().orElseThrow();
        // Receives 2 of the 3 gadgets with a billed cost of 8 (2 × 4), set in both the plain and
        // the Mc cost fields.
        gadgets.setQuantity(new Quantity(2));
        gadgets.setBilledTotalCost(new Money(8));
        gadgets.setMcBilledTotalCost(new Money(8));
        ok(MethodConst.RECEIVE_ITEMS, r -> r.addList(ReceivingModule.KEY_RECEIPT_ITEM_DETAILS, new ArrayList<>(items)));

        // Shared query that joins each postpoitem to its postpo header in insertion order, so
        // later rows can be picked by index.
        String postings = "SELECT p.statusId, p.extRefNumber, i.qty, i.postedTotalCost FROM postpoitem i JOIN postpo p ON p.id = i.postPoId"
                + " WHERE p.poId = ? ORDER BY i.id";
        List<Map<String, Object>> received = rows(postings, po.getID());
        assertEquals(2, received.size());
        // Both lines received so far wait as an item receipt, the widgets at 10 and then the
        // gadgets at 8, in item-id order.
        assertTrue(received.stream().allMatch(row -> ((Number) row.get("statusId")).intValue() == PostOrderStatusConst.FOR_ITEM_RECEIPT.getId()));
        assertEquals(10.0, ((Number) received.get(0).get("postedTotalCost")).doubleValue());
        assertEquals(8.0, ((Number) received.get(1).get("postedTotalCost")).doubleValue());

        // the vendor's bill for what came: the item receipt, not sent yet, becomes the bill
        List<ReceiveItem> toReconcile = receiptItems(receiptId, 30);
        // receiptItems kept only the items whose status is 30, and each one gets the vendor's bill
        // number, which the reconciled postings must then carry as extRefNumber.
        toReconcile.forEach(item -> item.setRefNo("BILL-7"));
        ok(MethodConst.RECONCILE_ITEMS, r -> r.addList(ReceivingModule.KEY_RECEIPT_ITEM_DETAILS, new ArrayList<>(toReconcile)));
        // The same two posting lines are expected, now in FOR_BILL, rather than new lines added
        // beside them.
        List<Map<String, Object>> billed = rows(postings, po.getID());
        assertEquals(2, billed.size());
        assertTrue(billed.stream().allMatch(row -> ((Number) row.get("statusId")).intValue() == PostOrderStatusConst.FOR_BILL.getId()
                && "BILL-7".equals(row.get("extRefNumber"))));
        assertEquals(1, number("SELECT COUNT(*) FROM postpo WHERE poId = ?", po.getID()), "the emptied item receipt is dropped");

        // the last gadget is received and reconciled at once: it goes straight to a bill
        List<ReceiveItem> rest = receiptItems(receiptId, 10);
        // The items still at status 10 after reconciling: the one gadget left of three, sent to
        // stock like the others.
        rest.forEach(AccountingPostingTest::intoStock);
        // RECEIVING_FULFILL_ITEMS receives and reconciles in one call, so this line is expected to
        // skip the FOR_ITEM_RECEIPT stage.
        ok(MethodConst.RECEIVING_FULFILL_ITEMS, r -> r.addList(ReceivingModule.KEY_RECEIPT_ITEM_DETAILS, new ArrayList<>(rest)));
        // Index 2 is the third posting in item-id order, the one just added after the two billed
        // lines.
        Map<String, Object> last = rows(postings, po.getID()).get(2);
        // One unit at the gadget's unit cost of 4 gives a posted cost of 4.
        assertEquals(List.of((double) PostOrderStatusConst.FOR_BILL.getId(), 1.0, 4.0),
                List.of(((Number) last.get("statusId")).doubleValue(), ((Number) last.get("qty")).doubleValue(), ((Number) last.get("postedTotalCost")).doubleValue()));
    }

    @Test
    void inventoryChangesWaitWithTheirKindQuantityAndCost() throws Exception {
        PartFpo part = part(unique("PA"));
        // Adds 4 units costing 12 in total, so 3 apiece. This addition becomes the first type 50
        // post row for the part.
        addInventory(part.getId(), 4, 12, 0);
        // The part's only tag, which both the scrap and the cycle count act on.
        long tagId = ((Number) value("SELECT id FROM tag WHERE partId = ?", part.getId())).longValue();
        ok(MethodConst.SCRAP_INVENTORY_TAG, r -> {
            r.add("TagID", tagId);
            r.add("Quantity", Quantity.ONE);
            r.add("Cycle Date", new Date());
            r.add("CustomerID", -1);
            r.add("qbClassID", -1);
            r.add("Note", "dropped");
        });
        // Counts the tag at 6 while 3 remain after the scrap, so the count moves 3 units.
        ok(MethodConst.CYCLE_INVENTORY_TAG, r -> {
            r.add("TagID", tagId);
            r.add("Quantity", new Quantity(6));
            r.add("ActionDate", new Date());
            r.add("CustomerID", -1);
            r.add("qbClassID", -1);
            r.add("Note", "counted");
        });

        // the kind of change: 1 added, 2 scrapped, 3 counted; the quantity and the cost it moved
        List<Map<String, Object>> posts = rows("SELECT refItemId, quantity, amount, statusId FROM post WHERE typeId = 50 AND refId = ? ORDER BY id", part.getId());
        // The addition: 4 units for 12.
        assertEquals(List.of(1.0, 4.0, 12.0, (double) ENTERED), numbers(posts.get(0)));
        // The scrap: 1 unit at 3.
        assertEquals(List.of(2.0, 1.0, 3.0, (double) ENTERED), numbers(posts.get(1)));
        // The count: 6 − 3 = 3 units at 3 each, which is 9.
        assertEquals(List.of(3.0, 3.0, 9.0, (double) ENTERED), numbers(posts.get(2)));
        // The join requires each log row's recordId, under the POST table id, to resolve to a post
        // row whose refId is this part.
        assertEquals(2, number("SELECT COUNT(*) FROM inventorylog l JOIN post p ON p.id = l.recordId WHERE l.partId = ? AND l.tableId = ? AND p.refId = ?",
                part.getId(), RecordTypeConst.POST.getId(), part.getId()), "the scrap and the count point at their postings");
    }

    @Test
    void customerChangesWaitOnlyWhileLinkedAndGoWithTheCustomer() throws Exception {
        // With the accounting type at its default, creating a customer queues no type 70 row.
        CustomerFpo unlinked = customer(unique("Unlinked Customer"));
        assertEquals(0, number("SELECT COUNT(*) FROM post WHERE typeId = 70 AND refId = ?", unlinked.getId()));

        // With the accounting type set to Xero, newly created customers are queued.
        setProperty(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "Xero");
        // The finally block sets the property back to None, so later tests on the same server do
        // not queue customer rows.
        try {
            CustomerFpo linked = customer(unique("Linked Customer"));
            assertEquals(ENTERED, number("SELECT statusId FROM post WHERE typeId = 70 AND refId = ?", linked.getId()));
            // Deleting the customer also removes its waiting post row.
            ok(MethodConst.DELETE_CUSTOMER_ITEM, r -> r.add(CustomerModule.KEY_CUSTOMER_ID, linked.getId()));
            assertEquals(0, number("SELECT COUNT(*) FROM post WHERE typeId = 70 AND refId = ?", linked.getId()));
        } finally {
            setProperty(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "None");
        }
    }

    /**
     * Marks a receive line for stock, with item type 10 and the suggested location
     * AccountingData.STOCK.
     */
    private static void intoStock(ReceiveItem item) {
        item.setItemType(10);
        item.setSuggestedLocationId(AccountingData.STOCK);
    }

    /**
     * Reads a receipt again by id and keeps only the items with the given status. The copy into an
     * ArrayList gives removeIf a list that the test owns.
     */
    private static List<ReceiveItem> receiptItems(int receiptId, int status) throws Exception {
        List<ReceiveItem> items = new ArrayList<>(ok(MethodConst.GET_RECEIPT_DETAILS, r -> r.add(ReceivingModule.KEY_RECEIPT_ID, receiptId))
                .getList(ReceivingModule.KEY_RECEIPT_ITEM_DETAILS, ReceiveItem.class));
        items.removeIf(item -> item.getItemStatus() != status);
        return items;
    }

    /**
     * Flattens one result row into doubles in the map's iteration order. A null or non-numeric
     * column throws, because every value is cast to Number.
     */
    private static List<Double> numbers(Map<String, Object> row) {
        return row.values().stream().map(value -> ((Number) value).doubleValue()).toList();
    }
}
