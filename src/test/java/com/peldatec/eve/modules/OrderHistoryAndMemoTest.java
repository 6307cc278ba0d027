/*
 * Saves transfer orders through the TO module and checks the order history and memo rows each save
 * writes. order builds an unsaved order with one item line and the given memos. save sends it and
 * returns the order from the reply. memo builds a memo whose author may be left null. Order
 * numbers carry a per-instance suffix and every line creates its own part, so repeated runs do not
 * clash.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.fbo.Memo;
import com.dortevia.fbo.OrderHistory;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.impl.MemoImpl;
import com.dortevia.fbo.impl.UOMImpl;
import com.dortevia.fbo.impl.orders.TransferOrderImpl;
import com.dortevia.fbo.impl.orders.TransferOrderItemImpl;
import com.dortevia.fbo.impl.part.PartImpl;
import com.dortevia.fbo.orders.TransferOrder;
import com.dortevia.fbo.orders.TransferOrderItem;
import com.dortevia.fbo.part.Part;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.to.TOItemStatusConst;
import com.dortevia.sdk.constants.to.TOItemTypeConst;
import com.dortevia.sdk.constants.to.TOStatusConst;
import com.dortevia.sdk.constants.to.TOTypeConst;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Order history entries and memos as an order module writes them, here those of a transfer order:
 * the history of its creation, and its memos saved, attributed and replaced.
 */
class OrderHistoryAndMemoTest {

    /**
     * A base-36 timestamp taken per test instance; JUnit creates a new instance for each test
     * method, so each test's order numbers differ.
     */
    private final String unique = Long.toString(System.nanoTime(), 36);

    @Test
    void transferOrderWritesItsHistoryAndMemos() throws Exception {
        // The first memo has no author and the second names one, so the save's handling of both
        // cases can be compared.
        TransferOrder order = order("TO-" + unique, memo("Move the returns to stock", null), memo("Checked", "clerk"));

        TransferOrder saved = save(order);
        List<OrderHistory> history = saved.getOrderHistoryList();
        // A first save writes exactly one history entry.
        assertEquals(1, history.size());
        assertEquals("Created", history.get(0).getComment());
        // The entry is stored under the TO order type and the order's id and is attributed to user
        // 1.
        assertEquals(1L, StoredRows.value("SELECT COUNT(*) FROM orderhistory WHERE orderTypeId = ? AND orderId = ? AND userId = 1",
                OrderTypeConst.TO.getId(), saved.getID()));

        assertEquals(2, saved.getMemoList().size());
        // The author is looked up by table, record and the start of the text, which is where the
        // two memos differ.
        assertEquals("admin", StoredRows.value("SELECT userName FROM memo WHERE tableId = ? AND recordId = ? AND memo LIKE 'Move%'",
                RecordTypeConst.XO.getId(), saved.getID()), "a memo without an author is the user's");

        // the memo list sent replaces the stored one; a second save writes no second creation entry
        saved.setMemoList(new ArrayList<>(saved.getMemoList().stream().filter(m -> m.getMemo().equals("Checked")).toList()));
        // The order sent back is the one the first save returned, so it already carries the saved
        // ids.
        TransferOrder again = save(saved);
        assertEquals(List.of("Checked"), again.getMemoList().stream().map(Memo::getMemo).toList());
        // Only one memo row is left for the order, so the dropped memo was deleted from storage
        // and not only from the reply.
        assertEquals(1L, StoredRows.value("SELECT COUNT(*) FROM memo WHERE tableId = ? AND recordId = ?", RecordTypeConst.XO.getId(), saved.getID()));
        // The history still holds the single creation entry after the second save.
        assertEquals(1, again.getOrderHistoryList().size());
    }

    @Test
    void memosCopiedFromAnotherOrderAreSavedAsItsOwn() throws Exception {
        TransferOrder first = save(order("TO-" + unique, memo("Fragile", "clerk")));
        // The copy is given the memo object returned for the first order, not a new one, yet must
        // save a memo of its own.
        TransferOrder copy = save(order("TC-" + unique, first.getMemoList().get(0)));

        assertEquals(List.of("Fragile"), copy.getMemoList().stream().map(Memo::getMemo).toList());
        // The first order's memo count stays at 1 after the copy is saved.
        assertEquals(1L, StoredRows.value("SELECT COUNT(*) FROM memo WHERE tableId = ? AND recordId = ?", RecordTypeConst.XO.getId(), first.getID()),
                "the first order keeps its memo");
    }

    /**
     * Builds an entered move order from location group 1 to the same group. It has one item line
     * and the memos in a mutable list; each call creates a new part for the line.
     */
    private static TransferOrder order(String number, Memo... memos) throws Exception {
        TransferOrder order = new TransferOrderImpl();
        order.setTransferOrderNum(number);
        order.setTypeID(TOTypeConst.MOVE.getId());
        order.setStatusID(TOStatusConst.ENTERED.getId());
        LocationGroup main = new LocationGroup();
        main.setId(1);
        order.setShipFromLG(main);
        order.setShipToLG(main);
        order.setItemsList(new ArrayList<>(List.of(item())));
        order.setMemoList(new ArrayList<>(List.of(memos)));
        return order;
    }

    private static TransferOrder save(TransferOrder order) throws Exception {
        // Fails unless the reply's message type is 102, showing the MESSAGE text on failure. It
        // returns the order from the reply rather than the one sent, so callers see the saved ids
        // and lists.
        EVEvent reply = TestClient.call(MethodConst.SAVE_TO, request -> request.addObject(TOModule.KEY_TO, order));
        assertEquals(102, reply.getMessageType(), reply.getString("MESSAGE"));
        return (TransferOrder) reply.getObject(TOModule.KEY_TO);
    }

    /** One line moving two of a new stocked part. */
    private static TransferOrderItem item() throws Exception {
        PartFpo partFpo = StockTestSupport.newPart("Moved", PartTypeConst.INVENTORY);
        // Five are stocked, more than the 2 the line moves.
        StockTestSupport.addInventory(partFpo.getId(), StockTestSupport.STOCK, 5, 5.0);
        // The line takes a Part object of its own, copying only the id and type from the saved
        // part.
        Part part = new PartImpl();
        part.setID(partFpo.getId());
        part.setTypeID(PartTypeConst.INVENTORY.getId());
        UOM each = new UOMImpl();
        each.setUomId(1);
        TransferOrderItem item = new TransferOrderItemImpl();
        item.setPart(part);
        item.setUOM(each);
        item.setLineItem(1);
        item.setLineNumber(partFpo.getNum());
        item.setTypeID(TOItemTypeConst.DATA_SEND.getId());
        item.setStatusID(TOItemStatusConst.ENTERED.getId());
        item.setQuantityToFulfill(new Quantity(2));
        return item;
    }

    /**
     * A null user name leaves the author to be set by the save.
     */
    private static Memo memo(String text, String userName) {
        Memo memo = new MemoImpl();
        memo.setMemo(text);
        memo.setUserName(userName);
        return memo;
    }
}
