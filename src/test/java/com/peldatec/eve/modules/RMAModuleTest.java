/*
 * Drives the return handler the way the return screen does, against one order that is made, picked
 * and shipped once for the whole class. The first test follows a return through its whole life. It
 * picks the shipped line, fills the link with LOAD_ORDER_DATA, saves, searches, views, builds a
 * return order, resolves and deletes. The second test checks refusals. Links to the order line are
 * built by soItemLink from the soItemId the setup stores, and COUNT(*) values read with value come
 * back as Long, hence 1L and 0L.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.sales.LogicRma;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.RMASearch;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbo.impl.rma.RMAItemLinkImpl;
import com.dortevia.fbo.rma.RMA;
import com.dortevia.fbo.rma.RMAItem;
import com.dortevia.fbo.rma.RMAItemLink;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.ObjectToObjectTypeConst;
import com.dortevia.sdk.constants.RMAItemTypeConst;
import com.dortevia.sdk.constants.RMAStatusConst;
import com.dortevia.sdk.constants.RecordTypeConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.SalesData.call;
import static com.peldatec.eve.modules.SalesData.ok;
import static com.peldatec.eve.modules.SalesData.unique;
import static com.peldatec.eve.modules.SalesData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Returns (job 7.41) through RMAModule as the RMA screen calls it: a return of goods from a
 * shipped order, linked to the order line it came from.
 */
class RMAModuleTest {

    /**
     * Static fields, set once in the BeforeAll setup and shared by both tests.
     */
    private static CustomerFpo customer;
    private static ProductFpo widget;
    private static int soId;
    private static int soItemId;

    @BeforeAll
    static void shippedOrder() throws Exception {
        customer = SalesData.customer(unique("Return Customer "));
        widget = SalesData.stockedProduct(unique("RW"), 30.00, 10);
        // One order for 3 widgets from a stock of 10 at 30.00 is saved with false and then saved
        // again with true on the returned copy, and its id is kept.
        soId = SalesData.save(SalesData.save(SalesData.order(customer, widget, 3), false), true).getSoFpo().getId();
        SalesData.pickOrder(soId);
        // Shipping by order, with order type id 20, comes after the pick.
        ok(MethodConst.SHIP_BY_ORDER, request -> {
            request.add(ShipModule.KEY_ORDER_ID, soId);
            request.add(ShipModule.KEY_ORDER_TYPE_ID, 20);
        });
        // The order has a single line, so the first soitem row is that line; the cast expects the
        // id as an Integer.
        soItemId = (Integer) value("SELECT id FROM soitem WHERE soId = ?", soId);
    }

    @Test
    void returnIsRecordedAgainstTheOrderLineResolvedAndDeleted() throws Exception {
        // the RMA screen offers the customer's shipped lines of the product
        PartFpo part = ok(MethodConst.GET_PRODUCT_DETAILS, request -> request.add("ID", widget.getId())).getObject(ProductModule.KEY_PART, PartFpo.class);
        // The line list asks for both the part and the product, so the part is fetched from the
        // product details first.
        EVEvent lines = ok(MethodConst.GET_SO_ITEMS, request -> {
            request.addObject(RMAModule.KEY_PART, part);
            request.addObject(RMAModule.KEY_PRODUCT, widget);
            request.add(RMAModule.KEY_CUSTOMER_ID, customer.getId());
        });
        @SuppressWarnings("unchecked")
        ArrayList<Object[]> soLines = lines.getObject(RMAModule.KEY_SO_ITEM_LIST, ArrayList.class);
        // The customer has exactly one shipped line of this product: the one from the setup order.
        assertEquals(1, soLines.size());
        EVEvent line = ok(MethodConst.GET_SO_ITEM, request -> request.add(RMAModule.KEY_SO_ITEM_ID, soItemId));
        assertEquals(soId, line.getObject(RMAModule.KEY_SO, SalesOrderFpo.class).getId());
        // LOAD_ORDER_DATA fills the link from the line it points to, including the order number
        // checked next.
        RMAItemLink link = ok(MethodConst.LOAD_ORDER_DATA, request -> request.addObject(RMAModule.KEY_LINK, soItemLink()))
                .getObject(RMAModule.KEY_LINK, RMAItemLink.class);
        assertEquals(value("SELECT num FROM so WHERE id = ?", soId), link.getOrderNum());

        String num = unique("RMA-");
        RMA rma = LogicRma.createNewRMA();
        rma.setNumber(num);
        rma.setCustomerID(customer.getId());
        rma.setLocationGroup("Main");
        RMAItem item = LogicRma.createNewRMAItem();
        item.setRMAType(RMAItemTypeConst.CREDIT);
        item.setProductNum(widget.getNum());
        // One unit goes back for credit, in the product's own unit, with issue "DOA", and it is
        // tied to the order line through the link.
        item.setQuantity(new Quantity(1));
        item.setUOM(UOMUtil.getUom(widget.getUomId(), false));
        item.setReturnIssue("DOA");
        item.getRMALinksList().add(link);
        rma.getRMAItemList().add(item);
        RMA saved = ok(MethodConst.SAVE_RMA, request -> request.addObject(RMAModule.KEY_RMA, rma)).getObject(RMAModule.KEY_RMA, RMA.class);
        assertEquals(RMAStatusConst.OPEN, saved.getStatus());
        // The stored item carries issue id 1, and the link is stored as one object-to-object row
        // of type 20 that points at the order line.
        assertEquals(1, value("SELECT issueId FROM rmaitem WHERE rmaId = ?", saved.getID()));
        assertEquals(1L, value("SELECT COUNT(*) FROM objecttoobject WHERE typeId = 20 AND tableId2 = ? AND recordId2 = ?",
                RecordTypeConst.SO_ITEM.getId(), soItemId));

        List<RMASearch> found = ok(MethodConst.GET_RMA_LIST, request -> {
            request.add(RMAModule.KEY_RMA_NUM, num);
            // The search is narrowed to the unique number with a cap of 50 results, so only this
            // RMA can match.
            request.add(KeyConst.RECORD_COUNT, 50);
        }).getList(KeyConst.SEARCH_RESULTS, RMASearch.class);
        assertEquals(1, found.size());
        assertEquals(customer.getName(), found.get(0).getCustomer());
        RMA viewed = ok(MethodConst.GET_RMA_DETAILS, request -> request.add(RMAModule.KEY_RMA_NUM, num)).getObject(RMAModule.KEY_RMA, RMA.class);
        RMAItemLink savedLink = viewed.getRMAItemList().get(0).getRMALinksList().get(0);
        // Resolving the saved link leads back to the same order line.
        assertEquals(soItemId, ok(MethodConst.GET_LINKED_RMA_ITEM, request -> request.addObject(KeyConst.RMA_ITEM_LINK, savedLink))
                .getObject(KeyConst.SO_ITEM, SalesOrderItemFpo.class).getId());

        // the return order takes the original order's addresses and terms
        SO returnOrder = ok(MethodConst.SET_SO_DETAILS, request -> {
            // An empty SO and the viewed RMA go in, and the filled SO comes back in the reply.
            request.addObject(KeyConst.SO_RECORD, new SO());
            request.addObject("rma", viewed);
        }).getObject(KeyConst.SO_RECORD, SO.class);
        assertEquals(value("SELECT shipToAddress FROM so WHERE id = ?", soId), returnOrder.getSoFpo().getShipToAddress());

        // every line resolved makes the RMA fulfilled
        viewed.getRMAItemList().get(0).setResolution("Resolved");
        // Setting a resolution and a date on the only line is what turns the RMA's status to
        // fulfilled.
        viewed.getRMAItemList().get(0).setDateResolved(new Date());
        RMA resolved = ok(MethodConst.SAVE_RMA, request -> request.addObject(RMAModule.KEY_RMA, viewed)).getObject(RMAModule.KEY_RMA, RMA.class);
        assertEquals(RMAStatusConst.FULFILLED, resolved.getStatus());

        ok(MethodConst.DELETE_RMA, request -> request.add(RMAModule.KEY_RMA_ID, saved.getID()));
        // Deleting removes both the RMA row and its item rows.
        assertEquals(0L, value("SELECT COUNT(*) FROM rma WHERE id = ?", saved.getID()));
        assertEquals(0L, value("SELECT COUNT(*) FROM rmaitem WHERE rmaId = ?", saved.getID()));
    }

    @Test
    void takenNumberStaleCopyAndUnknownLinkAreRefused() throws Exception {
        String num = unique("RMA-");
        RMA first = LogicRma.createNewRMA();
        first.setNumber(num);
        first.setCustomerID(customer.getId());
        RMA saved = ok(MethodConst.SAVE_RMA, request -> request.addObject(RMAModule.KEY_RMA, first)).getObject(RMAModule.KEY_RMA, RMA.class);

        // A second RMA with a number already taken is refused, and the message names the duplicate
        // number.
        RMA clash = LogicRma.createNewRMA();
        clash.setNumber(num);
        clash.setCustomerID(customer.getId());
        EVEvent reply = call(MethodConst.SAVE_RMA, request -> request.addObject(RMAModule.KEY_RMA, clash));
        assertEquals(201, reply.getMessageType());
        assertTrue(reply.getErrorMessage().contains("Duplicate RMA Number"), reply.getErrorMessage());

        // Moving the last-modified date back to the epoch makes this copy older than the stored
        // one, and the save is refused.
        saved.setDateLastModified(new Date(0));
        assertEquals(201, call(MethodConst.SAVE_RMA, request -> request.addObject(RMAModule.KEY_RMA, saved)).getMessageType());

        RMAItemLink unknown = soItemLink();
        // A link to table 12345 is refused by LOAD_ORDER_DATA.
        unknown.setToTable(12345);
        assertEquals(201, call(MethodConst.LOAD_ORDER_DATA, request -> request.addObject(RMAModule.KEY_LINK, unknown)).getMessageType());
        // one (empty) tracking per shipment of the line
        assertEquals(1, ok(MethodConst.GET_TRACKING, request -> request.add(RMAModule.KEY_SO_ITEM_ID, soItemId))
                .getObject(RMAModule.KEY_TRACKING, ArrayList.class).size());
    }

    private static RMAItemLink soItemLink() {
        RMAItemLink link = new RMAItemLinkImpl();
        // The link runs from an RMA item to an SO item and carries the original-order description.
        // It needs soItemId to be set by the setup first.
        link.setType(ObjectToObjectTypeConst.RMA);
        link.setFromTable(RecordTypeConst.RMA_ITEM.getId());
        link.setToTable(RecordTypeConst.SO_ITEM.getId());
        link.setToRecord(soItemId);
        link.setDescription(RMAModule.DESC_ORIGINAL_SO);
        return link;
    }
}
