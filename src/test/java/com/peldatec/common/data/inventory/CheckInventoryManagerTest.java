/*
 * Creates parts on the server through raw SAVE_PART requests and can add stock to them at one
 * location. It then builds a sales order on the client from those parts and runs
 * CheckInventoryManager over it. The order reads shared lists through the process connection, so
 * the lists are registered and the manager is installed before the order is made, and both are
 * undone in finally. Each short row is an Object array whose first cell is the part number and
 * whose third and fourth cells hold quantities. The tests check only these three cells.
 */
package com.peldatec.common.data.inventory;

import com.peldatec.client.common.ClientSession;
import com.peldatec.client.common.EVEManagerImpl;
import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.shipping.LogicShipping;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbo.impl.LocationImpl;
import com.dortevia.fbo.impl.tracking.TagImpl;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The order screen's inventory check: each inventory line of an estimate is checked against the
 * part's available quantity on the server, and the lines the stock does not cover are listed.
 */
class CheckInventoryManagerTest {

    @Test
    void theLinesTheStockDoesNotCoverAreListed() throws Exception {
        EVEManagerImpl manager = ClientSession.open();
        try {
            // The first part gets 5 on hand; the second part gets none.
            PartFpo stocked = part(manager, "CHK-A" + System.nanoTime(), 5);
            PartFpo empty = part(manager, "CHK-B" + System.nanoTime(), 0);
            // a new order reads the shared lists through the process's connection
            manager.getCacheFBData().registerList();
            EVEManagerUtil.setEveManager(manager);
            SO so = new SO(manager);
            so.addItem(line(manager, so, stocked, 3, SOItemTypeConst.SALE), false);
            so.addItem(line(manager, so, empty, 2, SOItemTypeConst.SALE), false);
            // The credit-return line on the empty part is not listed as short: only one row comes
            // back below.
            so.addItem(line(manager, so, empty, 4, SOItemTypeConst.CREDIT_RETURN), false);

            // Only the sale of 2 on the empty part is short. The sale of 3 is covered by the 5 in
            // stock.
            List<?> shorts = new CheckInventoryManager(so, manager).getShortList();
            assertEquals(1, shorts.size());
            Object[] row = (Object[]) shorts.get(0);
            assertEquals(empty.getNum(), row[0]);
            // Both quantity cells are 2, because the line asks for 2 and none is on hand.
            assertEquals(new Quantity(2), row[2]);
            assertEquals(new Quantity(2), row[3]);

            // the stock of 5 covers 3 but not 7
            so.getItem(1).getSalesOrderItemFpo().setQtyToFulfill(new Quantity(7));
            // A new check is built after the change, so it sees the raised quantity.
            CheckInventoryManager check = new CheckInventoryManager(so, manager);
            assertTrue(check.hasShort());
            Object[] first = (Object[]) check.getShortList().get(0);
            // The stocked part now comes first in the list, short by 7 − 5 = 2.
            assertEquals(stocked.getNum(), first[0]);
            assertEquals(new Quantity(2), first[3]);
        } finally {
            EVEManagerUtil.setEveManager(null);
            manager.disconnect();
        }
    }

    @Test
    void aLineSoldInAnotherUomCountsItsFulfilledQtyInThePartsUom() throws Exception {
        EVEManagerImpl manager = ClientSession.open();
        try {
            // the part is stocked in inches (4); the line sells 2 feet (2), 1 foot of it fulfilled
            PartFpo empty = part(manager, "CHK-C" + System.nanoTime(), 0, 4);
            manager.getCacheFBData().registerList();
            EVEManagerUtil.setEveManager(manager);
            SO so = new SO(manager);
            SOItem feet = line(manager, so, empty, 2, SOItemTypeConst.SALE);
            // The line's unit differs from the part's, so the quantities are converted before they
            // are compared.
            feet.getSalesOrderItemFpo().setUomId(2);
            feet.getSalesOrderItemFpo().setQtyFulfilled(new Quantity(1));
            so.addItem(feet, false);

            Object[] row = (Object[]) new CheckInventoryManager(so, manager).getShortList().get(0);
            // 2 feet ordered is 24 inches. Taking away the 1 foot already fulfilled (12 inches)
            // leaves 12 inches needed, and with no stock all 12 are short.
            assertEquals(new Quantity(12), row[2]);
            assertEquals(new Quantity(12), row[3]);
        } finally {
            EVEManagerUtil.setEveManager(null);
            manager.disconnect();
        }
    }

    private static PartFpo part(EVEManagerImpl manager, String num, int qty) {
        // Uses unit id 1 when the caller gives none.
        return part(manager, num, qty, 1);
    }

    /** An inventory part saved as the part screen saves it, with the quantity on hand in Stock. */
    private static PartFpo part(EVEManagerImpl manager, String num, int qty, int uomId) {
        PartFpo part = new PartFpo();
        part.setNum(num);
        part.setDescription("Part " + num);
        part.setTypeId(PartTypeConst.INVENTORY.getId());
        part.setDefaultPoItemTypeId(POItemTypeConst.PURCHASE.getId());
        part.setUomId(uomId);
        part.setWeight(new Quantity(1));
        part.setWeightUomId(LogicShipping.getWeightUomId());
        part.setSizeUomId(LogicShipping.getSizeUomId());
        // The request carries the part and an empty tracking list.
        EVEvent save = manager.createRequest(MethodConst.SAVE_PART);
        save.addObject(KeyConst.PART, part);
        save.addObject(KeyConst.PART_TRACKING_LIST, new ArrayList<>());
        EVEvent saved = manager.sendAndWait(save);
        assertFalse(saved.isMessageException(), saved.getErrorMessage());
        // The part the server returns holds the new id, which the stock tag below uses.
        PartFpo result = saved.getObject(KeyConst.PART, PartFpo.class);
        // A quantity of zero skips the stock step, so the part has nothing on hand.
        if (qty > 0) {
            LocationImpl stock = new LocationImpl();
            stock.setLocationID(1);
            stock.setLocationGroupID(1);
            TagImpl tag = new TagImpl();
            tag.setLocation(stock);
            tag.setPartID(result.getId());
            EVEvent add = manager.createRequest(MethodConst.ADD_INVENTORY_TAG);
            add.addObject("Tag", tag);
            add.add("Quantity", new Quantity(qty));
            // The cost value is set equal to the quantity.
            add.add("Part Cost Value", new Money(qty));
            add.add("ActionDate", new Date());
            add.add("CustomerID", 0);
            add.add("qbClassID", 1);
            EVEvent added = manager.sendAndWait(add);
            assertFalse(added.isMessageException(), added.getErrorMessage());
        }
        return result;
    }

    /**
     * Builds an order line but does not add it. Callers add it themselves, and the unit test
     * changes it before adding.
     */
    private static SOItem line(EVEManagerImpl manager, SO so, PartFpo part, int qty, SOItemTypeConst type) {
        SOItem item = new SOItem(manager, so);
        item.setPartFpo(part);
        item.setType(type);
        item.getSalesOrderItemFpo().setProductNum(part.getNum());
        item.getSalesOrderItemFpo().setDescription(part.getDescription());
        item.getSalesOrderItemFpo().setQtyToFulfill(new Quantity(qty));
        return item;
    }
}
