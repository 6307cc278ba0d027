/*
 * Tests manufacture orders end to end through call, the PurchasingData builders and the SQL
 * readers it exports. Each test makes its own parts with unique names, saves a bill with saveBom,
 * builds an order from that bill with mo and stores it with saveMo. Replies expected to succeed
 * pass through ok, and refusals are checked with isMessageException. Results are then read back
 * from the mo, moitem, wo and po rows. saveMo and mo are package-level statics so other tests in
 * the package can build orders the same way.
 */
package com.peldatec.eve.modules;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.partreorder.PartReorder;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.manufacturing.LogicManufactureOrder;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.AuditRecord;
import com.dortevia.fbdata.manufacture.AutoMOTable;
import com.dortevia.fbdata.manufacture.MOSearch;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.part.PartReorderFpo;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbo.impl.part.PartReorderLevel;
import com.dortevia.fbo.impl.wo.MOImpl;
import com.dortevia.fbo.impl.wo.MOItem;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.fbo.wo.MO;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.wo.MOStatusConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.PurchasingData.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Manufacture orders (7.27 MOModule): save and issue, view, search, duplicate, delete, projected
 * cost and lead time, auto-MO and MO to PO.
 */
class MOModuleTest {

    /**
     * Shared client, passed to issuedPo when a test needs a purchase order.
     */
    private final EVEManager client = client();

    @Test
    void issueViewSearchAndDuplicate() throws Exception {
        PartFpo table = part(unique("MTable"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo leg = part(unique("MLeg"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo top = part(unique("MTop"), PartTypeConst.INVENTORY, Money.ZERO);
        // The bill makes one table from four legs and one top.
        BOM bom = saveBom(bom(unique("MBOM"), table, leg, 4, top, 1));

        MO saved = saveMo(mo(bom, 2, MOStatusConst.ISSUED));
        assertEquals(MOStatusConst.ISSUED, saved.getStatus());
        // Four order items: the bill line plus one per bill item, so the bill holds three.
        assertEquals(4, saved.getItems().size());
        // Legs scale with the order: 4 per table times 2 tables is 8.
        assertEquals(8.0, sum("SELECT qtyToFulfill FROM moitem WHERE moId = ? AND partId = ?", saved.getID(), leg.getId()));
        // issuing makes one work order for the bill's line, with its finished and raw goods
        assertEquals(1, saved.getWorkOrders().size());
        assertEquals(3.0, sum("SELECT COUNT(*) FROM woitem i JOIN wo w ON w.id = i.woId WHERE w.id = ?", saved.getWorkOrders().get(0).getID()));

        // Looking up by number also returns the audit record of the order's creation.
        EVEvent viewed = ok(call(MethodConst.GET_MO, r -> r.add(MOModule.KEY_MO_NUM, saved.getNum())));
        assertEquals(saved.getID(), viewed.getObject(MOModule.KEY_MO, MO.class).getID());
        AuditRecord created = viewed.getObject(KeyConst.AUDIT_RECORD, AuditRecord.class);
        assertEquals(AuditRecord.ChangeType.ADDED, created.getChangeType());
        assertEquals(1, created.getUserId());
        // An order can also be found by the id of one of its work orders.
        assertEquals(saved.getID(), ok(call(MethodConst.GET_MO, r -> r.add(MOModule.KEY_WO_ID, saved.getWorkOrders().get(0).getID())))
                .getObject(MOModule.KEY_MO, MO.class).getID());

        EVEvent search = ok(call(MethodConst.GET_MO_SEARCH_LIST, r -> {
            r.add(KeyConst.START_INDEX, 0);
            r.add(KeyConst.RECORD_COUNT, 10);
            r.add(MOModule.KEY_MO_BOM_NUM, bom.getNum());
        }));
        List<MOSearch> found = search.getList(KeyConst.SEARCH_RESULTS, MOSearch.class);
        assertEquals(1, found.size());
        assertEquals(saved.getNum(), found.get(0).getNum());
        assertEquals(bom.getNum(), found.get(0).getBomNum());

        // The copy gets a new number, starts entered, keeps all four items and has no work orders.
        MO copy = ok(call(MethodConst.DUPLICATE_MO, r -> r.add(MOModule.KEY_MO_ID, saved.getID()))).getObject(MOModule.KEY_MO, MO.class);
        assertNotEquals(saved.getNum(), copy.getNum());
        assertEquals(MOStatusConst.ENTERED, copy.getStatus());
        assertEquals(4, copy.getItems().size());
        assertEquals(0.0, sum("SELECT COUNT(*) FROM wo w JOIN moitem i ON i.id = w.moItemId WHERE i.moId = ?", copy.getID()));
    }

    @Test
    void deleteOnlyWhileEnteredAndDeleteItems() throws Exception {
        PartFpo shelf = part(unique("MShelf"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo board = part(unique("MBoard"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo screw = part(unique("MScrew"), PartTypeConst.INVENTORY, Money.ZERO);
        BOM bom = saveBom(bom(unique("MBOM"), shelf, board, 2, screw, 8));

        MO issued = saveMo(mo(bom, 1, MOStatusConst.ISSUED));
        // An issued order cannot be deleted, and the reply carries the module's own message for
        // that.
        EVEvent refused = call(MethodConst.DELETE_MO, r -> r.add(MOModule.KEY_MO_ID, issued.getID()));
        assertTrue(refused.isMessageException());
        assertEquals(MOModule.ERR_UNISSUE_STATUS, refused.getErrorMessage());
        assertNotNull(value("SELECT id FROM mo WHERE id = ?", issued.getID()));

        MO entered = saveMo(mo(bom, 1, MOStatusConst.ENTERED));
        MOItem screws = entered.getItems().stream().filter(i -> i.getPartId() == screw.getId()).findFirst().orElseThrow();
        // The item list is sent as an ArrayList copy.
        ok(call(MethodConst.DELETE_MO_ITEMS, r -> r.addList(MOModule.KEY_MO_ITEM, new ArrayList<>(List.of(screws)))));
        assertNull(value("SELECT id FROM moitem WHERE id = ?", screws.getID()));
        // Four items less the screws leaves three.
        assertEquals(3.0, sum("SELECT COUNT(*) FROM moitem WHERE moId = ?", entered.getID()));

        // Once entered, the whole order goes, items included.
        ok(call(MethodConst.DELETE_MO, r -> r.add(MOModule.KEY_MO_ID, entered.getID())));
        assertNull(value("SELECT id FROM mo WHERE id = ?", entered.getID()));
        assertNull(value("SELECT id FROM moitem WHERE moId = ?", entered.getID()));
    }

    @Test
    void projectedCostLeadTimeAndLocation() throws Exception {
        PartFpo lamp = part(unique("MLamp"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo bulb = part(unique("MBulb"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo base = part(unique("MBase"), PartTypeConst.INVENTORY, Money.ZERO);
        // The receipt sets the costs: bulbs at 2.50 and bases at 10.00.
        receiveWholePo(issuedPo(client, vendor(unique("MV")), bulb, 4, 2.5, base, 2, 10.0));
        BOM bom = bom(unique("MBOM"), lamp, bulb, 2, base, 1);
        bom.setEstimatedDuration(90);
        bom = saveBom(bom);

        // Cost and lead time are worked out from the item list alone; the order is never saved.
        ArrayList<MOItem> items = new ArrayList<>(mo(bom, 3, MOStatusConst.ENTERED).getItems());
        EVEvent cost = ok(call(MethodConst.CALC_MO_PROJECTED_COST, r -> r.addList(MOModule.KEY_MO_ITEMS, items)));
        // 6 bulbs at 2.50 and 3 bases at 10.00
        assertEquals(new Money(45), cost.getObject(KeyConst.COST, Money.class));

        EVEvent leadTime = ok(call(MethodConst.GET_MO_LEAD_TIME, r -> r.addList(MOModule.KEY_MO_ITEMS, items)));
        // 90 minutes of work round up to one day
        assertEquals(1, leadTime.getInt(MOModule.KEY_LEAD_TIME));

        // Location group 1 has a manufacturing location with a positive id.
        EVEvent location = ok(call(MethodConst.GET_MANUFACTURE_LOC, r -> r.add(MOModule.KEY_MO_LG, 1)));
        assertTrue(location.getInt(MOModule.KEY_MO_LOC) > 0);
    }

    @Test
    void moToPoOrdersTheRawGoodsFromTheirDefaultVendor() throws Exception {
        PartFpo stool = part(unique("MStool"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo seat = part(unique("MSeat"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo peg = part(unique("MPeg"), PartTypeConst.INVENTORY, Money.ZERO);
        // Both raw goods have this vendor as their default vendor part: seats at 7.00, pegs at
        // 0.50.
        VendorFpo vendor = vendor(unique("MPV"), new ArrayList<>(List.of(vendorPart(seat, 7.0, true), vendorPart(peg, 0.5, true))),
                new ArrayList<>());
        BOM bom = saveBom(bom(unique("MBOM"), stool, seat, 1, peg, 3));
        MO mo = saveMo(mo(bom, 2, MOStatusConst.ISSUED));

        // All items go to the order, and it is made even when the create-anyway check would
        // otherwise stop it.
        EVEvent reply = ok(call(MethodConst.MO_TO_PO, r -> {
            r.add(MOModule.KEY_MO_ID, mo.getID());
            r.add(MOModule.KEY_CREATE_ANYWAY, true);
            r.add(MOModule.KEY_MO_TO_PO_OPTION, MOModule.OPTION_MO_TO_PO_ALL_ITEMS);
        }));
        // The new order is found by the number the reply gives.
        String poNum = reply.getString("num");
        int poId = intValue("SELECT id FROM po WHERE num = ?", poNum);
        assertEquals(vendor.getId(), intValue("SELECT vendorId FROM po WHERE id = ?", poId));
        assertEquals(POStatusConst.BID_REQUEST.getId(), intValue("SELECT statusId FROM po WHERE id = ?", poId));
        // Two stools need 1 seat each, so 2 seats, and 3 pegs each, so 6 pegs.
        assertEquals(2.0, sum("SELECT qtyToFulfill FROM poitem WHERE poId = ? AND partId = ?", poId, seat.getId()));
        assertEquals(6.0, sum("SELECT qtyToFulfill FROM poitem WHERE poId = ? AND partId = ?", poId, peg.getId()));
        // Six pegs at 0.50 cost 3.00.
        assertEquals(3.0, sum("SELECT totalCost FROM poitem WHERE poId = ? AND partId = ?", poId, peg.getId()));
    }

    @Test
    void moToPoOrdersFromAVendorPartMadeByReceivingALineWithoutVendorNumber() throws Exception {
        PartFpo box = part(unique("MBox"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo lid = part(unique("MLid"), PartTypeConst.INVENTORY, Money.ZERO);
        VendorFpo vendor = vendor(unique("MRV"));
        // receiving a line with no vendor part gives the part a vendor part of that vendor
        receiveWholePo(issuedPo(client, vendor, lid, 1, 2.0));
        MO mo = saveMo(mo(saveBom(bom(unique("MBOM"), box, lid, 1)), 2, MOStatusConst.ISSUED));

        String poNum = ok(call(MethodConst.MO_TO_PO, r -> {
            r.add(MOModule.KEY_MO_ID, mo.getID());
            r.add(MOModule.KEY_CREATE_ANYWAY, true);
            r.add(MOModule.KEY_MO_TO_PO_OPTION, MOModule.OPTION_MO_TO_PO_ALL_ITEMS);
        })).getString("num");
        int poId = intValue("SELECT id FROM po WHERE num = ?", poNum);
        assertEquals(vendor.getId(), intValue("SELECT vendorId FROM po WHERE id = ?", poId));
        // The vendor part made on receipt carries the part's own number as its vendor part number.
        assertEquals(lid.getNum(), value("SELECT vendorPartNum FROM poitem WHERE poId = ?", poId));
    }

    @Test
    void autoMoListsPartsBelowTheirReorderPoint() throws Exception {
        PartFpo crate = part(unique("MCrate"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo slat = part(unique("MSlat"), PartTypeConst.INVENTORY, Money.ZERO);
        BOM bom = saveBom(bom(unique("MBOM"), crate, slat, 6));
        // Reorder point 2 and order-up-to level 5 for the crate.
        setReorderLevels(crate, 2, 5);

        EVEvent reply = ok(call(MethodConst.AUTO_MO_GET_LIST, r -> {
            r.add(MOModule.KEY_AUTO_MO_LOC_GROUP, 1);
            r.add(MOModule.KEY_AUTO_MO_DATE_START, new Date(0));
            // The window runs from the epoch to one day, 86,400,000 ms, past now.
            r.add(MOModule.KEY_AUTO_MO_DATE_END, new Date(System.currentTimeMillis() + 86_400_000L));
        }));
        AutoMOTable row = reply.getList(KeyConst.MO_AUTO_LIST, AutoMOTable.class).stream()
                .filter(t -> t.getPartNum().equals(crate.getNum())).findFirst().orElseThrow();
        assertEquals(bom.getID(), row.getBomID());
        // nothing on hand or on order: order up to the level of 5
        assertEquals(new Quantity(5), row.getQty());
    }

    @Test
    void unlinkingTheLastSalesOrderLinkClearsTheOrder() throws Exception {
        PartFpo kit = part(unique("MKit"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo bag = part(unique("MBag"), PartTypeConst.INVENTORY, Money.ZERO);
        MO linked = mo(saveBom(bom(unique("MBOM"), kit, bag, 1)), 1, MOStatusConst.ENTERED);
        // Integer.MAX_VALUE stands in the sales order field and is stored as sent.
        linked.setSOID(Integer.MAX_VALUE);
        MO saved = saveMo(linked);
        assertEquals(Integer.MAX_VALUE, intValue("SELECT soId FROM mo WHERE id = ?", saved.getID()));

        ok(call(MethodConst.MO_UNLINK_SO, r -> r.add(MOModule.KEY_MO_ID, saved.getID())));
        // After the unlink the field reads 0.
        assertEquals(0, intValue("SELECT soId FROM mo WHERE id = ?", saved.getID()));

        // none of the order's items is a repair item with a repaired finished good
        ArrayList<Integer> itemIds = new ArrayList<>();
        // All the order's item ids are sent in one request.
        saved.getItems().forEach(i -> itemIds.add(i.getID()));
        assertTrue(ok(call(MethodConst.MO_GET_LINKED_REPAIR_ITEMS, r -> r.addList(KeyConst.IDS, itemIds)))
                .getMap(KeyConst.IDS, Integer.class, Integer.class).isEmpty());

        // Without an order id the unlink is refused, and so is an item unlink for id 0.
        assertTrue(call(MethodConst.MO_UNLINK_SO, r -> { }).isMessageException());
        assertTrue(call(MethodConst.MO_UNLINK_SO_ITEMS, r -> r.add(KeyConst.ORDER_ITEM_ID, 0)).isMessageException());
        // GET_MO with neither a number nor a work order id answers with message type 201.
        assertEquals(201, call(MethodConst.GET_MO, r -> { }).getMessageType());
    }

    /**
     * Asks for the order to be reloaded, so the returned copy carries stored ids, numbers and work
     * orders.
     */
    static MO saveMo(MO mo) throws Exception {
        return ok(call(MethodConst.SAVE_MO, r -> {
            r.addObject(MOModule.KEY_MO, mo);
            r.add(MOModule.KEY_RELOAD_MO, true);
        })).getObject(MOModule.KEY_MO, MO.class);
    }

    /** A manufacture order as the client builds it from a bill: the bill's line with its items below. */
    static MO mo(BOM bom, int qty, MOStatusConst status) {
        // The order is put in location group 1.
        MO mo = new MOImpl();
        LocationGroup group = new LocationGroup();
        group.setLocationGroupID(1);
        mo.setLocGroup(group);
        mo.setStatus(status);
        mo.setDateScheduled(new Date());
        // Unsaved items get negative ids: the bill line -1, then its items -2, -3 and so on.
        MOItem parent = LogicManufactureOrder.createMoItem(bom, -1);
        parent.setQtyToFulfill(new Quantity(qty));
        parent.setDateScheduled(new Date());
        parent.setDateScheduledToStartFromDateScheduled();
        mo.getItems().add(parent);
        int id = -2;
        for (BOMItem bomItem : bom.getItems()) {
            MOItem item = LogicManufactureOrder.createMoItem(bomItem, bom, id--, parent);
            // Each item's quantity is its bill quantity times the order quantity, for example 4
            // legs times 2 is 8.
            item.setQtyToFulfill(bomItem.getQty().multiply(qty));
            mo.getItems().add(item);
        }
        return mo;
    }

    /** Sets the part's reorder point and order-up-to level in the main location group, as the part screen does. */
    private static void setReorderLevels(PartFpo part, int reorderPoint, int orderUpToLevel) throws Exception {
        // The stored part is loaded first so the save sends its current fields.
        PartFpo stored = ok(call(MethodConst.GET_PART_DETAILS, r -> r.add(KeyConst.PART_ID, part.getId()))).getObject(KeyConst.PART, PartFpo.class);
        PartReorderFpo level = new PartReorderFpo();
        level.setLocationGroupId(1);
        level.setReorderPoint(new Quantity(reorderPoint));
        level.setOrderUpToLevel(new Quantity(orderUpToLevel));
        PartReorder reorder = new PartReorder();
        // One row for group 1, labelled "Main", holding both levels.
        PartReorderLevel row = new PartReorderLevel(level, "Main");
        reorder.getReorderPoints().add(row);
        // The save sends an empty tracking list along with the reorder levels.
        ok(call(MethodConst.SAVE_PART, r -> {
            r.addObject(KeyConst.PART, stored);
            r.addObject(KeyConst.PART_TRACKING_LIST, new ArrayList<>());
            r.addObject(KeyConst.REORDER_LEVELS, reorder);
        }));
    }
}
