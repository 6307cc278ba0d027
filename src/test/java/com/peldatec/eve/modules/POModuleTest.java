package com.peldatec.eve.modules;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.po.PO;
import com.peldatec.common.data.poitem.POItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.po.POItemException;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.inventory.OnOrderItemsSearch;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.purchases.POSearch;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbo.Customer;
import com.dortevia.fbo.impl.part.VendorPartHelper;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.PurchasingData.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Purchase orders (7.30 POModule), built, saved and loaded through the client's PO class.
 */
class POModuleTest {

    private final EVEManager client = client();

    @Test
    void issueViewSearchAndUnissue() throws Exception {
        VendorFpo vendor = vendor(unique("POV"));
        PartFpo widget = part(unique("W"), PartTypeConst.INVENTORY, new Money(1));
        PartFpo gadget = part(unique("G"), PartTypeConst.INVENTORY, new Money(1));

        PO po = newPo(client, vendor);
        poLine(po, widget, 5, 2.0);
        poLine(po, gadget, 3, 4.0);
        PO.save(po, true, null, null, client);

        assertTrue(po.getID() > 0);
        assertEquals(POStatusConst.ISSUED.getId(), po.getStatusID());
        assertEquals(2, po.getPoItems().size());
        assertTrue(po.getPoItems().stream().allMatch(i -> i.getPoItemFPO().getId() > 0));
        assertEquals(POStatusConst.ISSUED.getId(), intValue("SELECT statusId FROM po WHERE id = ?", po.getID()));
        assertEquals(new Money(12), new Money(((Number) value("SELECT totalCost FROM poitem WHERE poId = ? AND partId = ?", po.getID(), gadget.getId())).doubleValue()));

        PO loaded = PO.load(po.getID(), null, client);
        assertEquals(po.getNumber(), loaded.getNumber());
        assertEquals(vendor.getId(), loaded.getPoFpo().getVendorId());
        assertEquals(2, loaded.getPoItems().size());

        EVEvent view = ok(call(MethodConst.GET_PO, r -> r.add(POModule.KEY_PO_NUM, po.getNumber())));
        assertEquals(po.getID(), view.getObject(KeyConst.PO, PurchaseOrderFpo.class).getId());
        assertEquals(2, view.getList(KeyConst.PO_ITEM_LIST, PurchaseOrderItemFpo.class).size());

        EVEvent search = ok(call(MethodConst.GET_PO_LIST, r -> {
            r.add(KeyConst.START_INDEX, 0);
            r.add(KeyConst.RECORD_COUNT, 20);
            r.add(POModule.KEY_VENDOR_NAME, vendor.getName());
        }));
        List<POSearch> rows = search.getList(KeyConst.SEARCH_RESULTS, POSearch.class);
        assertEquals(1, rows.size());
        assertEquals(po.getNumber(), rows.get(0).getNum());
        assertEquals(1, search.getInt(KeyConst.RESULT_COUNT));

        // a sales order number nobody has gives no number back
        assertFalse(ok(call(MethodConst.GET_SO_FROM_CUSTOMER_SO, r -> r.add(KeyConst.SO_NUM, unique("none")))).contains(KeyConst.SO_NUM));

        EVEvent vendorOfPo = ok(call(MethodConst.GET_VENDOR_NAME, r -> r.add(POModule.KEY_PO_NUM, po.getNumber())));
        assertEquals(vendor.getId(), vendorOfPo.getInt(KeyConst.VENDOR_ID));

        EVEvent onOrder = ok(call(MethodConst.GET_NEXT_PART_ORDER, r -> {
            r.add(POModule.KEY_PART_ID, widget.getId());
            r.add(KeyConst.START_INDEX, 0);
            r.add(KeyConst.RECORD_COUNT, 10);
        }));
        List<OnOrderItemsSearch> orders = onOrder.getList(KeyConst.SEARCH_RESULTS, OnOrderItemsSearch.class);
        assertEquals(1, orders.size());
        assertEquals(po.getNumber(), orders.get(0).getOrderNum());
        assertEquals(new Quantity(5), orders.get(0).getQuantity());

        loaded.unissue();
        assertEquals(POStatusConst.BID_REQUEST.getId(), loaded.getStatusID());
        assertEquals(POStatusConst.BID_REQUEST.getId(), intValue("SELECT statusId FROM po WHERE id = ?", po.getID()));
    }

    @Test
    void vendorPricesSetTheLineCost() throws Exception {
        PartFpo bolt = part(unique("PB"), PartTypeConst.INVENTORY, Money.ZERO);
        VendorFpo vendor = vendor(unique("PriceV"), new ArrayList<>(List.of(vendorPart(bolt, 0.40, true))),
                new ArrayList<>(List.of(costRule("hundred", bolt, 100, 0.25))));
        PO po = newPo(client, vendor);
        List<VendorPartHelper> vendorParts = ok(call(MethodConst.GET_VENDOR_DETAILS, r -> r.add(VendorModule.KEY_VENDOR_ID, vendor.getId())))
                .getList(VendorModule.KEY_PART_LIST, VendorPartHelper.class);

        // the vendor's last price below the rule's quantity, the rule's price from it on
        for (int qty : new int[] {50, 200}) {
            POItem line = poLine(po, bolt, qty, 0.0);
            line.setVendorPartList(vendorParts);
            line.setVendorID(vendor.getId());
        }
        PO.save(po, true, null, null, client);

        assertEquals(new Money(20), po.getItem(1).getPoItemFPO().getTotalCost());
        assertEquals(new Money(50), po.getItem(2).getPoItemFPO().getTotalCost());
        assertEquals(70.0, sum("SELECT SUM(totalCost) FROM poitem WHERE poId = ?", po.getID()));
        assertEquals("V-" + bolt.getNum(), value("SELECT vendorPartNum FROM poitem WHERE poId = ? AND qtyToFulfill = 50", po.getID()));
    }

    @Test
    void aCustomerAddressWithoutContactsIsTheShipTo() throws Exception {
        CustomerFpo saved = SalesData.customer(unique("Drop Ship Customer "));
        Customer customer = ok(call(MethodConst.GET_CUSTOMER_OBJECT, r -> r.add(CustomerModule.KEY_CUSTOMER_ID, saved.getId())))
                .getObject(CustomerModule.KEY_CUSTOMER, Customer.class);
        PO po = newPo(client, vendor(unique("DSV")));
        po.setCustomer(customer, customer.getAddresses().get(0));
        PO.save(po, false, null, null, client);
        assertEquals("12 Harbour Road", value("SELECT shipToAddress FROM po WHERE id = ?", po.getID()));
        assertEquals(saved.getName(), value("SELECT shipToName FROM po WHERE id = ?", po.getID()));
    }

    @Test
    void numbersAreHandedOutInTurnAndDuplicatesRefused() throws Exception {
        EVEvent first = ok(call(MethodConst.GET_NEXT_PO_NUMBER, r -> r.add(KeyConst.TYPE, "PO")));
        EVEvent second = ok(call(MethodConst.GET_NEXT_PO_NUMBER, r -> r.add(KeyConst.TYPE, "PO")));
        assertEquals(Integer.parseInt(first.getString(KeyConst.ORDER_NUM)) + 1, Integer.parseInt(second.getString(KeyConst.ORDER_NUM)));
        EVEvent valid = ok(call(MethodConst.GET_VALID_PO_NUMS, r -> r.add(POModule.KEY_QTY, 3)));
        assertEquals(3, valid.getList(POModule.KEY_PO_NUM, String.class).size());

        VendorFpo vendor = vendor(unique("NumV"));
        PartFpo part = part(unique("N"), PartTypeConst.INVENTORY, new Money(1));
        PO po = newPo(client, vendor);
        poLine(po, part, 1, 1.0);
        PO.save(po, false, null, null, client);
        assertEquals(POStatusConst.BID_REQUEST.getId(), po.getStatusID());

        PO copy = newPo(client, vendor);
        copy.getPoFpo().setNum(po.getNumber());
        poLine(copy, part, 1, 1.0);
        FBException refused = assertThrows(FBException.class, () -> PO.save(copy, false, null, null, client));
        assertEquals(POModule.DUPE_ERROR_MESSAGE, refused.getMessage());
    }

    @Test
    void closeShortOneLineThenTheRest() throws Exception {
        VendorFpo vendor = vendor(unique("CSV"));
        PO po = newPo(client, vendor);
        poLine(po, part(unique("C1"), PartTypeConst.INVENTORY, Money.ZERO), 4, 1.0);
        poLine(po, part(unique("C2"), PartTypeConst.INVENTORY, Money.ZERO), 2, 1.0);
        PO.save(po, true, null, null, client);
        int firstItem = po.getItem(1).getPoItemFPO().getId();

        EVEvent reply = ok(call(MethodConst.CLOSE_SHORT_PO_ITEM, r -> {
            r.addObject(POModule.KEY_PO, po.getPoFpo());
            r.addList(KeyConst.PO_ITEM_LIST, new ArrayList<>(List.of(firstItem)));
        }));
        PurchaseOrderFpo afterOne = reply.getObject(POModule.KEY_PO, PurchaseOrderFpo.class);
        assertEquals(POStatusConst.ISSUED.getId(), afterOne.getStatusId());
        assertEquals(POItemStatusConst.CLOSED_SHORT.getId(), intValue("SELECT statusId FROM poitem WHERE id = ?", firstItem));
        assertEquals(0.0, ((Number) value("SELECT qtyToFulfill FROM poitem WHERE id = ?", firstItem)).doubleValue());

        reply = ok(call(MethodConst.CLOSE_SHORT_PO_ITEM, r -> {
            r.addObject(POModule.KEY_PO, afterOne);
            r.addList(KeyConst.PO_ITEM_LIST, new ArrayList<Integer>());
        }));
        assertEquals(POStatusConst.CLOSED_SHORT.getId(), reply.getObject(POModule.KEY_PO, PurchaseOrderFpo.class).getStatusId());
        assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM poitem WHERE poId = ? AND statusId <> ?", po.getID(),
                POItemStatusConst.CLOSED_SHORT.getId())).longValue());
    }

    @Test
    void creditReturnsOfOneDateShareAPickWhenPicksArePerDate() throws Exception {
        PO po = newPo(client, vendor(unique("PPD")));
        Date scheduled = new Date();
        for (String num : new String[] {"P1", "P2"}) {
            POItem line = poLine(po, part(unique(num), PartTypeConst.INVENTORY, Money.ZERO), 1, -1.0);
            line.getPoItemFPO().setTypeId(POItemTypeConst.CREDIT_RETURN.getId());
            line.getPoItemFPO().setDateScheduledFulfillment(scheduled);
        }
        AccountingData.setProperty(SystemPropertyConst.PICK_PICK_CREATION.getName(), "2");
        try {
            PO.save(po, true, null, null, client);
        } finally {
            AccountingData.setProperty(SystemPropertyConst.PICK_PICK_CREATION.getName(), SystemPropertyConst.PICK_PICK_CREATION.getDefaultValue());
        }
        assertEquals(1, intValue("SELECT COUNT(DISTINCT pickId) FROM pickitem WHERE orderTypeId = ? AND orderId = ?",
                OrderTypeConst.PO.getId(), po.getID()));
    }

    @Test
    void removingLinesRemovesNoneWhenOneIsReceived() throws Exception {
        PO po = newPo(client, vendor(unique("RMV")));
        poLine(po, part(unique("R1"), PartTypeConst.INVENTORY, Money.ZERO), 1, 1.0);
        poLine(po, part(unique("R2"), PartTypeConst.INVENTORY, Money.ZERO), 1, 1.0);
        po.getItem(1).getPoItemFPO().setStatusId(POItemStatusConst.FULFILLED.getId());

        assertThrows(POItemException.class, () -> po.removeItems(new ArrayList<>(List.of(1, 2))));
        assertEquals(2, po.getPoItems().size());
    }

    @Test
    void voidCloneAndDelete() throws Exception {
        VendorFpo vendor = vendor(unique("VCD"));
        PartFpo part = part(unique("V"), PartTypeConst.INVENTORY, Money.ZERO);
        PO po = newPo(client, vendor);
        poLine(po, part, 2, 3.0);
        poLine(po, part, 1, 3.0);
        PO.save(po, true, null, null, client);

        EVEvent cloned = ok(call(MethodConst.CLONE_PO, r -> r.add(POModule.KEY_PO_ID, po.getID())));
        String cloneNum = cloned.getString(POModule.KEY_PO_NUM);
        assertNotEquals(po.getNumber(), cloneNum);
        PO clone = PO.load(0, cloneNum, client);
        assertEquals(POStatusConst.BID_REQUEST.getId(), clone.getStatusID());
        assertEquals(2, clone.getPoItems().size());
        assertTrue(clone.getPoItems().stream().allMatch(i -> i.getPoItemFPO().getStatusId() == POItemStatusConst.ENTERED.getId()));

        EVEvent voided = ok(call(MethodConst.VOID_PO, r -> r.addObject(POModule.KEY_PO, po.getPoFpo())));
        assertEquals(POStatusConst.VOID.getId(), voided.getObject(POModule.KEY_PO, PurchaseOrderFpo.class).getStatusId());
        assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM poitem WHERE poId = ? AND statusId <> ?", po.getID(),
                POItemStatusConst.VOID.getId())).longValue());

        // a stale copy (status no longer stored) is refused
        PurchaseOrderFpo stale = clone.getPoFpo();
        stale.setStatusId(POStatusConst.ISSUED.getId());
        EVEvent refused = call(MethodConst.DELETE_PO, r -> r.addObject(POModule.KEY_PO, stale));
        assertTrue(refused.isMessageException());
        stale.setStatusId(POStatusConst.BID_REQUEST.getId());
        ok(call(MethodConst.DELETE_PO, r -> r.addObject(POModule.KEY_PO, stale)));
        assertNull(value("SELECT id FROM po WHERE id = ?", clone.getID()));
        assertNull(value("SELECT id FROM poitem WHERE poId = ?", clone.getID()));
    }

    @Test
    void dropShipPoNamesItsCustomerAndCannotBeVoidedOrDeleted() throws Exception {
        VendorFpo vendor = vendor(unique("DSV"));
        PO po = newPo(client, vendor);
        po.setType(POTypeConst.DROP_SHIP.getId());
        POItem item = poLine(new PO(false), part(unique("D"), PartTypeConst.INVENTORY, Money.ZERO), 1, 1.0);
        item.setPo(po);
        item.getPoItemFPO().setCustomerId(77);
        po.getPoItems().add(item);
        PO.save(po, true, null, null, client);
        int itemId = po.getItem(1).getPoItemFPO().getId();

        EVEvent customer = ok(call(MethodConst.GET_CUSTOMER_FROM_DROP_SHIP, r -> r.add(KeyConst.PO_ITEM_ID, itemId)));
        assertEquals(77, customer.getInt(KeyConst.CUSTOMER_ID));
        assertTrue(call(MethodConst.VOID_PO, r -> r.addObject(POModule.KEY_PO, po.getPoFpo())).isMessageException());
        assertTrue(call(MethodConst.DELETE_PO, r -> r.addObject(POModule.KEY_PO, po.getPoFpo())).isMessageException());
        assertEquals(POStatusConst.ISSUED.getId(), intValue("SELECT statusId FROM po WHERE id = ?", po.getID()));
    }
}
