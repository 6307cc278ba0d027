/*
 * Exercises the sales order module through the same requests the order screens send, checking each
 * reply and then the stored rows. Orders are built and saved through SalesData, whose call, ok and
 * value are imported statically. ok fails the test on an error reply, call returns refusals for
 * inspection, and value reads one column straight from the database. One customer and two stocked
 * products are created once before all tests and shared. Every test makes its own orders with
 * unique numbers, so no test depends on another having run.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.so.QuickListRowData;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbo.impl.part.VendorPartHelper;
import com.peldatec.util.Money;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.QuickListFpo;
import com.dortevia.fbdata.sales.QuickListItemFpo;
import com.dortevia.fbdata.sales.RegisterFpo;
import com.dortevia.fbdata.sales.OrdersNeededOnSearch;
import com.dortevia.fbdata.sales.SOSearch;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.jdc.components.DefaultListItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.SalesData.call;
import static com.peldatec.eve.modules.SalesData.ok;
import static com.peldatec.eve.modules.SalesData.unique;
import static com.peldatec.eve.modules.SalesData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sales orders (job 7.43) through SOModule as the order screens call it.
 */
class SOModuleTest {

    /**
     * Shared by every test and written only by records, which runs once before any test.
     */
    private static CustomerFpo customer;
    private static ProductFpo widget;
    private static ProductFpo bolt;

    @BeforeAll
    static void records() throws Exception {
        customer = SalesData.customer(unique("Order Customer "));
        // Priced 12.00 and 0.75, with 20 and 100 on hand; the order total checked below relies on
        // these prices.
        widget = SalesData.stockedProduct(unique("OW"), 12.00, 20);
        bolt = SalesData.stockedProduct(unique("OB"), 0.75, 100);
    }

    @Test
    void orderIsSearchedAndViewed() throws Exception {
        // Saved but not issued, so the order stays an estimate and the search below can filter on
        // that status.
        SO so = SalesData.save(SalesData.order(customer, widget, 2, bolt, 10), false);
        String num = so.getSoFpo().getNum();

        EVEvent list = ok(MethodConst.GET_SO_LIST, request -> {
            request.add(SOModule.KEY_SO_NUM, num);
            request.add(SOModule.KEY_SO_STATUS, String.valueOf(SOStatusConst.ESTIMATE.getId()));
            request.add(KeyConst.RECORD_COUNT, 50);
        });
        List<SOSearch> found = list.getList(KeyConst.SEARCH_RESULTS, SOSearch.class);
        // The order number is unique to this run, so exactly one estimate matches it.
        assertEquals(1, found.size());
        assertEquals(customer.getName(), found.get(0).getCustomerName());

        EVEvent details = ok(MethodConst.GET_SO_DETAILS, request -> request.add(SOModule.KEY_SO_NUM, num));
        SO viewed = details.getObject(KeyConst.SO_NEW, SO.class);
        assertEquals(2, viewed.getSoItems().size());
        assertEquals(customer.getName(), viewed.getCustomerName());
        // The total is 2 widgets at 12.00 plus 10 bolts at 0.75, which is 24.00 + 7.50 = 31.50.
        assertEquals(new com.peldatec.util.Money("31.50"), viewed.getSoFpo().getTotalPrice());

        // Line details are looked up by product ID and customer, and the reply carries both the
        // product and its part.
        EVEvent item = ok(MethodConst.GET_SO_ITEM_DETAILS, request -> {
            request.add("ID", widget.getId());
            request.add(KeyConst.CUSTOMER_ID, customer.getId());
        });
        assertEquals(widget.getNum(), item.getObject("Product", ProductFpo.class).getNum());
        assertEquals(widget.getPartId(), item.getObject(KeyConst.PART, com.dortevia.fbdata.part.PartFpo.class).getId());
        // A freshly saved estimate has nothing posted yet.
        assertFalse(ok(MethodConst.SO_HAS_SOMETHING_BEEN_POSTED, request -> request.add(SOModule.KEY_SO_ID, so.getSoFpo().getId()))
                .getBoolean(SOModule.KEY_POSTSTATUS));
        // A lookup by a number that no order has is refused rather than answered with an empty
        // order.
        assertEquals(201, call(MethodConst.GET_SO_DETAILS, request -> request.add(SOModule.KEY_SO_NUM, "no such order")).getMessageType());
    }

    @Test
    void itemDetailsCarryThePartsQuantities() throws Exception {
        ProductFpo gear = SalesData.stockedProduct(unique("OG"), 2.00, 9);
        // The estimate is saved, then the stored copy is issued; nesting the calls passes the
        // server's copy, with its IDs, to the issue.
        SalesData.save(SalesData.save(SalesData.order(customer, gear, 4), false), true);
        EVEvent item = ok(MethodConst.GET_SO_ITEM_DETAILS, request -> {
            request.add("ID", gear.getId());
            request.add(KeyConst.CUSTOMER_ID, customer.getId());
        });
        // 9 on hand, 4 of them allocated to the issued order
        assertEquals(new Quantity(9), item.getQuantity("QuantityOnHand"));
        assertEquals(new Quantity(5), item.getQuantity("QuantityAvailable"));
    }

    @Test
    void takenNumberAndSecondIssueAndStaleCopyAreRefused() throws Exception {
        SO first = SalesData.save(SalesData.order(customer, widget, 1), false);
        SO clash = SalesData.order(customer, bolt, 1);
        // Gives a second, unsaved order the first order's number, so its save must clash.
        clash.getSoFpo().setNum(first.getSoFpo().getNum());
        EVEvent reply = call(MethodConst.SAVE_SO, request -> request.addObject(KeyConst.SO_NEW, clash));
        assertEquals(201, reply.getMessageType());
        // The refused save left no second row with that number.
        assertEquals(1L, value("SELECT COUNT(*) FROM so WHERE num = ?", first.getSoFpo().getNum()));

        // The stored estimate is issued here, and the issued copy returned is then sent for issue
        // a second time.
        SO issued = SalesData.save(first, true);
        reply = call(MethodConst.ISSUE_SO, request -> request.addObject(KeyConst.SO_NEW, issued));
        assertEquals(201, reply.getMessageType());
        assertEquals("The status of this Sales Order has already been issued.", reply.getErrorMessage());

        // the estimate copy the client still holds is out of date once the order is issued
        reply = call(MethodConst.SAVE_SO, request -> request.addObject(KeyConst.SO_NEW, first));
        assertEquals(201, reply.getMessageType());
        // Only the start of the message is matched, and the full text is shown if the check fails.
        assertTrue(reply.getErrorMessage().startsWith("The status of this SO has changed."), reply.getErrorMessage());
    }

    @Test
    void issuedOrderIsUnissuedAndIssuedAgainFromTheList() throws Exception {
        // One widget line and one bolt line, so the issued order has two pick items.
        SO so = SalesData.save(SalesData.save(SalesData.order(customer, widget, 1, bolt, 4), false), true);
        int soId = so.getSoFpo().getId();
        assertEquals(2L, value("SELECT COUNT(*) FROM pickitem WHERE orderId = ? AND orderTypeId = 20", soId));

        // Unissuing takes the order back to an estimate and removes its pick items; the reply
        // carries the order as it now stands.
        SO unissued = ok(MethodConst.UNISSUE_SO, request -> request.add(SOModule.KEY_SO_ID, soId)).getObject(KeyConst.SO_NEW, SO.class);
        assertEquals(SOStatusConst.ESTIMATE.getId(), unissued.getStatus());
        assertEquals(0L, value("SELECT COUNT(*) FROM pickitem WHERE orderId = ? AND orderTypeId = 20", soId));

        // ISSUE_SOS issues a list of order IDs, as the order list does, and the two pick items
        // come back.
        ok(MethodConst.ISSUE_SOS, request -> request.addList(KeyConst.ORDER_IDS, new ArrayList<>(List.of(soId))));
        assertEquals(SOStatusConst.ISSUED.getId(), value("SELECT statusId FROM so WHERE id = ?", soId));
        assertEquals(2L, value("SELECT COUNT(*) FROM pickitem WHERE orderId = ? AND orderTypeId = 20", soId));

        // A fresh estimate was never issued, so unissuing it is refused.
        int estimateId = SalesData.save(SalesData.order(customer, bolt, 1), false).getSoFpo().getId();
        EVEvent refused = call(MethodConst.UNISSUE_SO, request -> request.add(SOModule.KEY_SO_ID, estimateId));
        assertEquals(201, refused.getMessageType());
        assertTrue(refused.getErrorMessage().startsWith("Cannot unissue this sales order."), refused.getErrorMessage());
    }

    @Test
    void closeShortCancelVoidAndDelete() throws Exception {
        // Issued with two widget lines and three bolts; only the bolt line, the second item, is
        // closed short.
        SO shortOrder = SalesData.save(SalesData.save(SalesData.order(customer, widget, 2, bolt, 3), false), true);
        int boltItemId = shortOrder.getSoItems().get(1).getSalesOrderItemFpo().getId();
        SO closed = ok(MethodConst.CLOSE_SHORT_SO, request -> {
            request.addObject(KeyConst.SO_NEW, shortOrder);
            request.addList(KeyConst.SO_ITEM_LIST, new ArrayList<>(List.of(boltItemId)));
        }).getObject(KeyConst.SO_NEW, SO.class);
        assertEquals(SOItemStatusConst.CLOSED_SHORT.getId(), value("SELECT statusId FROM soitem WHERE id = ?", boltItemId));
        // The widget line stays open, so the order as a whole is not closed short.
        assertNotEquals(SOStatusConst.CLOSED_SHORT.getId(), closed.getStatus());

        SO toCancel = SalesData.save(SalesData.save(SalesData.order(customer, widget, 1), false), true);
        // Cancel and void each take the issued order object, and their effect is checked on the
        // stored status.
        ok(MethodConst.CANCEL_SO, request -> request.addObject(KeyConst.SO_NEW, toCancel));
        assertEquals(SOStatusConst.CANCELLED.getId(), value("SELECT statusId FROM so WHERE id = ?", toCancel.getSoFpo().getId()));

        SO toVoid = SalesData.save(SalesData.save(SalesData.order(customer, bolt, 5), false), true);
        ok(MethodConst.VOID_SO, request -> request.addObject(KeyConst.SO_NEW, toVoid));
        assertEquals(SOStatusConst.VOID.getId(), value("SELECT statusId FROM so WHERE id = ?", toVoid.getSoFpo().getId()));
        // Voiding also removes the order's pick items.
        assertEquals(0L, value("SELECT COUNT(*) FROM pickitem WHERE orderId = ? AND orderTypeId = 20", toVoid.getSoFpo().getId()));

        SO toDelete = SalesData.save(SalesData.order(customer, widget, 1, bolt, 1), false);
        // Deleting an estimate removes both the order row and its line rows.
        ok(MethodConst.DELETE_SO, request -> request.addObject(KeyConst.SO_NEW, toDelete));
        assertEquals(0L, value("SELECT COUNT(*) FROM so WHERE id = ?", toDelete.getSoFpo().getId()));
        assertEquals(0L, value("SELECT COUNT(*) FROM soitem WHERE soId = ?", toDelete.getSoFpo().getId()));
    }

    @Test
    void estimatesExpireAndOrdersAreCloned() throws Exception {
        SO estimate = SalesData.save(SalesData.order(customer, widget, 3, bolt, 2), false);
        int soId = estimate.getSoFpo().getId();
        // Expiring works on a list of order IDs, here a list of one.
        ok(MethodConst.EXPIRE_SOS, request -> request.addList(KeyConst.ORDER_IDS, new ArrayList<>(List.of(soId))));
        assertEquals(SOStatusConst.EXPIRED.getId(), value("SELECT statusId FROM so WHERE id = ?", soId));

        // Cloning makes a new estimate under a new number, with the same two lines as the expired
        // order.
        String cloneNum = ok(MethodConst.CLONE_SO, request -> request.add(SOModule.KEY_SO_ID, soId)).getString(SOModule.KEY_SO_NUM);
        assertNotEquals(estimate.getSoFpo().getNum(), cloneNum);
        assertEquals(SOStatusConst.ESTIMATE.getId(), value("SELECT statusId FROM so WHERE num = ?", cloneNum));
        assertEquals(2L, value("SELECT COUNT(*) FROM soitem i JOIN so s ON s.id = i.soId WHERE s.num = ?", cloneNum));
    }

    @Test
    void quickListsOfACustomer() throws Exception {
        String name = unique("Weekly ");
        // Creating a list returns its new ID; a second list with the same name for the same
        // customer is then refused.
        int listId = ok(MethodConst.QL_CREATE, request -> {
            request.add(KeyConst.CUSTOMER_ID, customer.getId());
            request.add(KeyConst.QL_NAME, name);
        }).getInt(KeyConst.QL_LIST_ID);
        assertEquals(201, call(MethodConst.QL_CREATE, request -> {
            request.add(KeyConst.CUSTOMER_ID, customer.getId());
            request.add(KeyConst.QL_NAME, name);
        }).getMessageType());

        // Builds two items for the new list: 2 of the widget and 25 of the bolt.
        ArrayList<QuickListItemFpo> items = new ArrayList<>();
        for (ProductFpo product : List.of(widget, bolt)) {
            QuickListItemFpo item = new QuickListItemFpo();
            item.setQListId(listId);
            item.setProductId(product.getId());
            item.setQuantity(new Quantity(product == widget ? 2 : 25));
            items.add(item);
        }
        ok(MethodConst.QL_APPEND, request -> {
            request.add(KeyConst.QL_LIST_ID, listId);
            request.addList(KeyConst.QL_ITEMS, items);
        });
        // The customer's list names must include the new list.
        List<QuickListFpo> lists = ok(MethodConst.QL_AVAILABLE, request -> request.add(KeyConst.CUSTOMER_ID, customer.getId()))
                .getList(SOModule.KEY_QL_NAMELIST, QuickListFpo.class);
        assertTrue(lists.stream().anyMatch(l -> l.getId() == listId));
        // QL_LOAD_ALL returns one row list per quick list of the customer. The new list is the one
        // with two rows, though any other list of that size would also pass this check.
        @SuppressWarnings("unchecked")
        ArrayList<ArrayList<QuickListRowData>> all = ok(MethodConst.QL_LOAD_ALL, request -> request.add(KeyConst.CUSTOMER_ID, customer.getId()))
                .getObject(SOModule.KEY_QL_ALLLISTITEMS, ArrayList.class);
        assertTrue(all.stream().anyMatch(rowsOfList -> rowsOfList.size() == 2));

        // The lower ID belongs to the first appended item; deleting it leaves one item.
        int firstItemId = ((Number) value("SELECT MIN(id) FROM quicklistitem WHERE qListId = ?", listId)).intValue();
        ok(MethodConst.QL_DELETE_ITEMS, request -> request.addList(SOModule.KEY_QL_DELETEITEMS, new ArrayList<>(List.of(firstItemId))));
        assertEquals(1L, value("SELECT COUNT(*) FROM quicklistitem WHERE qListId = ?", listId));
        // Deleting the list removes its remaining item as well.
        ok(MethodConst.QL_DELETE, request -> request.add(KeyConst.QL_LIST_ID, listId));
        assertEquals(0L, value("SELECT COUNT(*) FROM quicklist WHERE id = ?", listId));
        assertEquals(0L, value("SELECT COUNT(*) FROM quicklistitem WHERE qListId = ?", listId));
    }

    @Test
    void registersAreAddedRenamedAndDeleted() throws Exception {
        String name = unique("Front Till ");
        // Sent with ID 0, the register is added, and the reply carries the saved register with the
        // ID it was given.
        RegisterFpo register = ok(MethodConst.UPDATE_REGISTER, request -> request.addObject(SOModule.KEY_REGISTER, new DefaultListItem(0, name)))
                .getObject(KeyConst.REGISTER, RegisterFpo.class);
        assertTrue(register.getId() > 0);
        assertEquals(name, ok(MethodConst.GET_REGISTER_NAME, request -> request.add(SOModule.KEY_REGISTER, register.getId())).getString(SOModule.KEY_REGISTER));
        Collection<?> registers = (Collection<?>) ok(MethodConst.LIST_REGISTER, request -> { }).getZip("FBD_WholeList");
        assertTrue(registers.stream().anyMatch(r -> ((RegisterFpo) r).getId() == register.getId()));
        // A second register with ID 0 and the same name is refused.
        assertEquals(201, call(MethodConst.UPDATE_REGISTER, request -> request.addObject(SOModule.KEY_REGISTER, new DefaultListItem(0, name))).getMessageType());

        // The same ID with a new name renames the register in place.
        ok(MethodConst.UPDATE_REGISTER, request -> request.addObject(SOModule.KEY_REGISTER, new DefaultListItem(register.getId(), name + " B")));
        assertEquals(name + " B", value("SELECT name FROM register WHERE id = ?", register.getId()));
        ok(MethodConst.DELETE_REGISTER, request -> request.add(SOModule.KEY_REGISTER, register.getId()));
        assertEquals(0L, value("SELECT COUNT(*) FROM register WHERE id = ?", register.getId()));
    }

    @Test
    void memosCustomerPoCalendarAndOrdersNeededOn() throws Exception {
        // The order is built but not saved; the customer PO and the memo go in with its first
        // save.
        SO order = SalesData.order(customer, widget, 5);
        String customerPo = unique("CPO-");
        order.getSoFpo().setCustomerPO(customerPo);
        MemoFpo memo = new MemoFpo();
        memo.setMemo("Deliver to the back door");
        EVEvent reply = ok(MethodConst.SAVE_SO, request -> {
            request.addObject(KeyConst.SO_NEW, order);
            // Memos travel as an array beside the order, and the reply lists the one that was
            // stored.
            request.addObject(KeyConst.MEMOS, new MemoFpo[] {memo});
        });
        assertEquals(1, reply.getList(KeyConst.MEMO_LIST, MemoFpo.class).size());
        // The saved copy from the reply is issued, keeping the customer PO and the memo.
        SO issued = SalesData.save(reply.getObject(KeyConst.SO_NEW, SO.class), true);
        int soId = issued.getSoFpo().getId();
        assertEquals("Deliver to the back door", ok(MethodConst.GET_SO_DETAIL_ITEMS, request -> request.add(SOModule.KEY_SO_ID, soId))
                .getList(KeyConst.MEMO_LIST, MemoFpo.class).get(0).getMemo());

        // another order may not reuse the customer's PO number
        assertEquals(201, call(MethodConst.IS_DUPLICATE_SO_NUM, request -> request.add(SOModule.KEY_ORDER_NUM, customerPo)).getMessageType());
        // With the order's own ID, the same PO number is accepted, since it belongs to that order.
        ok(MethodConst.IS_DUPLICATE_SO_NUM, request -> {
            request.add(SOModule.KEY_SO_ID, soId);
            request.add(SOModule.KEY_ORDER_NUM, customerPo);
        });

        // the calendar moves the scheduled date and adds a note
        SOSearch row = ok(MethodConst.GET_SO_LIST, request -> {
            request.add(SOModule.KEY_SO_NUM, issued.getSoFpo().getNum());
            request.add(KeyConst.RECORD_COUNT, 50);
        }).getList(KeyConst.SEARCH_RESULTS, SOSearch.class).get(0);
        // Only the note is changed on the search row before it is saved back; the stored note is
        // then read directly.
        row.setNote("moved on the calendar");
        ok(MethodConst.SAVE_SO_SEARCH, request -> request.addObject(KeyConst.SO, row));
        assertEquals("moved on the calendar", value("SELECT note FROM so WHERE id = ?", soId));

        // Orders needed on the part must include the issued order, found by its number.
        List<OrdersNeededOnSearch> neededOn = ok(MethodConst.GET_SOS_NEEDED_ON, request -> request.add(KeyConst.PART_ID, widget.getPartId()))
                .getList(SOModule.KEY_ORDERS_NEEDED_ON, OrdersNeededOnSearch.class);
        assertTrue(neededOn.stream().anyMatch(o -> o.getOrderNum().equals(issued.getSoFpo().getNum())));
    }

    @Test
    void orderIsTurnedIntoABidRequestForTheVendor() throws Exception {
        // Nothing is on hand, so the order has to be bought from a vendor.
        ProductFpo bought = SalesData.stockedProduct(unique("OV"), 40.00, 0);
        int soId = SalesData.save(SalesData.save(SalesData.order(customer, bought, 6), false), true).getSoFpo().getId();

        // without a vendor for the part the client is told which parts have none
        EVEvent refused = call(MethodConst.SO_TO_PO, request -> request.add(SOModule.KEY_SO_ID, soId));
        assertEquals(201, refused.getMessageType());
        // The refusal carries an error code and parameters; the first parameter lists the parts
        // without a vendor, including this product's number.
        assertEquals(14, refused.getInt("errorCode"));
        assertTrue(((String[]) refused.getArray("errorParams"))[0].contains(bought.getNum()));

        // Gives the part a default vendor, after which the same request succeeds.
        VendorFpo savedVendor = vendorFor(bought);

        // The new purchase order's number is written back to the order's vendorPO column.
        String poNum = ok(MethodConst.SO_TO_PO, request -> request.add(SOModule.KEY_SO_ID, soId)).getString(SOModule.KEY_SO_NUM);
        assertEquals(poNum, value("SELECT vendorPO FROM so WHERE id = ?", soId));
        assertEquals(savedVendor.getId(), value("SELECT vendorId FROM po WHERE num = ?", poNum));
        // compareTo is used rather than equals, because BigDecimal.equals also compares scale, and
        // the stored quantity may carry decimals.
        assertEquals(0, new java.math.BigDecimal(6).compareTo((java.math.BigDecimal) value(
                "SELECT i.qtyToFulfill FROM poitem i JOIN po p ON p.id = i.poId WHERE p.num = ?", poNum)));
    }

    @Test
    void dropShipLineGetsItsVendorsPurchaseOrder() throws Exception {
        ProductFpo shippedByVendor = SalesData.stockedProduct(unique("OD"), 55.00, 0);
        SO withoutVendor = SalesData.order(customer, shippedByVendor, 2);
        // The line becomes drop ship before its first issue, while the part still has no vendor.
        withoutVendor.getSoItems().get(0).setTypeID(SOItemTypeConst.DROP_SHIP.getId());
        // a drop ship part needs a default vendor before the order can be issued
        EVEvent refused = call(MethodConst.ISSUE_SO, request -> request.addObject(KeyConst.SO_NEW, withoutVendor));
        assertEquals(201, refused.getMessageType());
        // The refused issue stored nothing under the order's number.
        assertEquals(0L, value("SELECT COUNT(*) FROM so WHERE num = ?", withoutVendor.getSoFpo().getNum()));

        VendorFpo vendor = vendorFor(shippedByVendor);
        SO order = SalesData.order(customer, shippedByVendor, 2);
        // A new order for the same product, which now has a default vendor, issues successfully.
        order.getSoItems().get(0).setTypeID(SOItemTypeConst.DROP_SHIP.getId());
        SO issued = SalesData.save(order, true);
        int soItemId = issued.getSoItems().get(0).getSalesOrderItemFpo().getId();
        // The line's drop ship details name the purchase order that issuing made for the vendor,
        // with a single line.
        EVEvent details = ok(MethodConst.GET_DROP_SHIP_DETAILS, request -> request.add(KeyConst.SO_ITEM_ID, soItemId));
        String poNum = details.getString(SOModule.KEY_SO_NUM);
        assertEquals(vendor.getId(), value("SELECT vendorId FROM po WHERE num = ?", poNum));
        assertEquals(1L, value("SELECT COUNT(*) FROM poitem i JOIN po p ON p.id = i.poId WHERE p.num = ?", poNum));

        // unissuing the order takes its drop ship purchase order back
        ok(MethodConst.UNISSUE_SO, request -> request.add(SOModule.KEY_SO_ID, issued.getSoFpo().getId()));
        assertEquals(0L, value("SELECT COUNT(*) FROM po WHERE num = ?", poNum));
    }

    @Test
    void exchangePairIsRemovedWithAllTheLines() throws Exception {
        // Built but never saved; the check runs on the order object alone.
        SO order = SalesData.order(customer, widget, 1, bolt, 1);
        // the two lines are each other's exchange line
        order.getSoItems().get(0).getSalesOrderItemFpo().setExchangeSoLineItem(2);
        order.getSoItems().get(1).getSalesOrderItemFpo().setExchangeSoLineItem(1);
        // Removing all lines must empty the order even though each line refers to the other as its
        // exchange line.
        order.removeAllItems();
        assertTrue(order.getSoItems().isEmpty());
    }

    /** A vendor that is the default vendor of the product's part, as the vendor screen saves it. */
    private static VendorFpo vendorFor(ProductFpo product) throws Exception {
        // The vendor is saved with the single main office address that vendorAddress makes.
        VendorFpo vendor = new VendorFpo();
        vendor.setName(unique("Supplier "));
        vendor.setDefaultShipTermsId(10);
        vendor.setDefaultPaymentTermsId(1);
        VendorFpo savedVendor = ok(MethodConst.UPDATE_VENDOR_ITEM, request -> {
            request.addObject(VendorModule.KEY_VENDOR, vendor);
            request.addObject(KeyConst.ADDRESS, new ArrayList<>(List.of(vendorAddress())));
        }).getObject(VendorModule.KEY_VENDOR, VendorFpo.class);
        // The default flag is what SO_TO_PO and the drop ship issue need; without a default
        // vendor, both are refused above.
        VendorPartHelper vendorPart = new VendorPartHelper(0, savedVendor.getId(), product.getPartId());
        vendorPart.setVendorPartNum("V-" + product.getNum());
        vendorPart.setUomId(1);
        vendorPart.setDefaultFlag(true);
        // The vendor's part number is the product number with a V- prefix, and the last cost is
        // 18.00.
        vendorPart.setLastCost(new Money("18.00"));
        ok(MethodConst.SAVE_VENDOR_PART, request -> {
            request.add(KeyConst.PART_ID, product.getPartId());
            request.addObject(VendorModule.KEY_VENDOR, vendorPart);
        });
        return savedVendor;
    }

    private static AddressFpo vendorAddress() {
        // A default main office address, the only address the vendor is saved with.
        AddressFpo address = new AddressFpo();
        address.setType(AddressTypeConst.MAIN_OFFICE);
        address.setDefaultFlag(true);
        address.setName("Main Office");
        address.setAttn("Sales desk");
        address.setStreet("77 Foundry Way");
        address.setCity("Provo");
        address.setZip("84601");
        return address;
    }
}
