/*
 * Runs one consignment flow end to end: it creates a consignment location and a part, gives the
 * location stock through the StockTestSupport helpers, then checks the consignment list, details
 * and transfer-order save against rows read straight from the database. One test holds the whole
 * flow because each step uses ids and names produced by the step before. Replies are read by
 * ConsignmentModule key constants and by plain string keys such as "TO".
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.jdc.components.DefaultTableRowArray;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.impl.orders.TransferOrderImpl;
import com.dortevia.fbo.impl.orders.TransferOrderItemImpl;
import com.dortevia.fbo.orders.TransferOrder;
import com.dortevia.fbo.part.Part;
import com.dortevia.sdk.constants.LocationTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.to.TOItemTypeConst;
import com.dortevia.sdk.constants.to.TOStatusConst;
import com.dortevia.sdk.constants.to.TOTypeConst;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.StockTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Consignment locations, their stock and the transfer orders that bring it back (job 7.10)
 * through ConsignmentModule.
 */
class ConsignmentModuleTest {

    @Test
    void consignmentLocationListsItsStockAndSavesATransferOrder() throws Exception {
        // newLocation returns only the id, so the generated name is read back from the location
        // table for the name filter below.
        int consigned = newLocation("I6-Consign", LocationTypeConst.CONSIGNMENT, true, true);
        String name = (String) row("SELECT name FROM location WHERE id = ?", consigned).get("name");
        PartFpo part = newPart("I6-CON", PartTypeConst.INVENTORY);
        // The 3 is the quantity the details must later report as Quantity(3).
        assertFalse(addInventory(part.getId(), consigned, 3, 9).isMessageException());

        EVEvent list = ok(MethodConst.GET_CONSIGNMENT_LIST, request -> {
            // Filters by location group 1 and the exact generated name, paging 20 rows from index
            // 0, so RESULT_COUNT must be exactly 1.
            request.add(ConsignmentModule.KEY_LOCATION_GROUP, 1);
            request.add(ConsignmentModule.KEY_NAME, name);
            request.add(KeyConst.START_INDEX, 0);
            request.add(KeyConst.RECORD_COUNT, 20);
        });
        assertEquals(1, list.getInt(KeyConst.RESULT_COUNT));
        // stock locations are not consignment locations
        assertEquals(0, ok(MethodConst.GET_CONSIGNMENT_LIST, request -> {
            request.add(ConsignmentModule.KEY_NAME, "Stock");
            request.add(KeyConst.START_INDEX, 0);
            request.add(KeyConst.RECORD_COUNT, 20);
        }).getInt(KeyConst.RESULT_COUNT));

        EVEvent details = ok(MethodConst.GET_CONSIGNMENT_DETAILS, request -> request.add(ConsignmentModule.KEY_LOC_ID, consigned));
        assertEquals(name, details.getObject(ConsignmentModule.KEY_LOCATION_RECORD, LocationFpo.class).getName());
        // Each stock line is a DefaultTableRowArray; column 2 holds the part number and column 4
        // the quantity.
        List<DefaultTableRowArray> stock = details.getList(ConsignmentModule.KEY_INVENTORY, DefaultTableRowArray.class);
        assertEquals(1, stock.size());
        Object[] line = stock.get(0).getData();
        assertEquals(part.getNum(), line[2]);
        assertEquals(new Quantity(3), line[4]);
        // without the location id the request names the missing key
        assertTrue(call(MethodConst.GET_CONSIGNMENT_DETAILS, request -> { }).isMessageException());

        // the stock is ordered back to Stock; the order takes the company's default carrier
        TransferOrderImpl order = new TransferOrderImpl();
        // Ship-from and ship-to both use group 1, so the order moves stock within one group.
        LocationGroup main = new LocationGroup();
        main.setId(1);
        main.setLocationGroupID(1);
        order.setTransferOrderNum(unique("I6-CTO"));
        order.setTypeID(TOTypeConst.MOVE.getId());
        order.setStatusID(TOStatusConst.ISSUED.getId());
        order.setOwner(true);
        order.setShipFromLG(main);
        order.setShipToLG(main);
        order.setDateScheduled(new Date());
        TransferOrderItemImpl item = new TransferOrderItemImpl();
        item.setLineItem(1);
        item.setLineNumber(part.getNum());
        // Part and UOM are fetched from the server so the item carries stored objects rather than
        // hand-built ones.
        item.setPart(ok(MethodConst.GET_PART, request -> request.add(KeyConst.PART_ID, part.getId())).getObject(KeyConst.PART, Part.class));
        item.setUOM(ok(MethodConst.GET_PART_INFO, request -> request.add(KeyConst.PART_ID, part.getId())).getObject(KeyConst.UOM, UOM.class));
        // One DATA_SEND item for the full 3 units added to the consignment location.
        item.setTypeID(TOItemTypeConst.DATA_SEND.getId());
        item.setQuantityToFulfill(new Quantity(3));
        item.setDateScheduled(new Date());
        order.getItemsList().add(item);
        // The order goes in and comes back under the plain key "TO"; it must still be ISSUED after
        // the save.
        TransferOrder saved = ok(MethodConst.CONSIGNMENT_SAVE_TO, request -> request.addObject("TO", order))
                .getObject("TO", TransferOrder.class);
        assertEquals(TOStatusConst.ISSUED.getId(), saved.getStatusID());
        // No carrier is set on the order, so the xo row must hold the defaultCarrierId of the
        // company row whose defaultFlag is 1.
        assertEquals(row("SELECT defaultCarrierId FROM company WHERE defaultFlag = 1").get("defaultCarrierId"),
                row("SELECT carrierId FROM xo WHERE id = ?", saved.getID()).get("carrierId"));
        // Joining pickitem through xoitem on this order must find exactly one pick line for the
        // single order item.
        assertEquals(1, rows("SELECT i.id FROM pickitem i JOIN xoitem x ON x.id = i.xoItemId WHERE x.xoId = ?", saved.getID()).size());
    }
}
