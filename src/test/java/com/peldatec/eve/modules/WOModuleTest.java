/*
 * Drives the work-order calls through the same request-and-reply path the client uses, then checks
 * the database rows they leave behind. Each test makes its own uniquely named parts and bill,
 * issues a manufacture order and takes its first work order, so the tests share no rows. The first
 * test follows a build from receipt through pick to finish and checks stock, cost layers and
 * statuses. The second walks one order through start, assignment, notes, costing, search and void.
 * The third shows a stale details save and a void of a fulfilled order being refused, and small
 * helpers fetch the order, its pick, a calendar row and a part's first tag.
 */
package com.peldatec.eve.modules;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.manufacturing.LogicWorkOrder;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.dortevia.fbdata.manufacture.WOSearch;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.User;
import com.dortevia.fbo.impl.UserImpl;
import com.dortevia.fbo.impl.wo.ConsumeItem;
import com.dortevia.fbo.impl.wo.WoDetails;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.MO;
import com.dortevia.fbo.wo.WO;
import com.dortevia.fbo.wo.WOItem;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.wo.MOStatusConst;
import com.dortevia.sdk.constants.wo.WOStatusConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.PurchasingData.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Work orders (7.44 WOModule): a bill built through its manufacture order, work order, pick and
 * finish, with the inventory, cost layers and accounting rows this makes; start, assigned users,
 * details, costs, search and void.
 */
class WOModuleTest {

    /**
     * The manager from client(), handed to issuedPo when the raw goods are bought.
     */
    private final EVEManager client = client();

    @Test
    void buildTwoTablesFromPickedRawGoods() throws Exception {
        PartFpo table = part(unique("WTable"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo leg = part(unique("WLeg"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo top = part(unique("WTop"), PartTypeConst.INVENTORY, Money.ZERO);
        // Stock for the build is 10 legs at 1.50 and 3 tops at 20.00, received in full so that
        // both raw goods have tags to pick from.
        receiveWholePo(issuedPo(client, vendor(unique("WV")), leg, 10, 1.5, top, 3, 20.0));
        // One table takes 4 legs and 1 top.
        BOM bom = saveBom(bom(unique("WBOM"), table, leg, 4, top, 1));
        // An issued order for 2 tables needs 8 legs and 2 tops.
        MO mo = MOModuleTest.saveMo(MOModuleTest.mo(bom, 2, MOStatusConst.ISSUED));
        // woId keys both the work order and, through pickOf, its pick.
        int woId = mo.getWorkOrders().get(0).getID();

        // the work order's pick: each raw good is taken from its tag in stock
        Pick pick = pickOf(woId);
        // There is one pick line per raw good: legs and tops.
        assertEquals(2, pick.getItemsList().size());
        for (PickItem item : pick.getItemsList()) {
            // Each line takes its part's first tag, looked up by the part number the pick line
            // carries.
            item.setTag(tagOf(item.getPart().getNum()));
            item.setStatus(PickItemStatusConst.FINISHED);
        }
        ok(call(MethodConst.SAVE_PICK, r -> r.addObject(PickModule.KEY_PICK, pick)));
        // The saved pick commits the legs it took: 2 tables times 4 legs is 8.
        assertEquals(8.0, sum("SELECT qtyCommitted FROM tag WHERE partId = ?", leg.getId()));

        // finish: consume what was picked, two tables into stock
        WO wo = workOrder(woId);
        // Consume items are built from the pick as the server now holds it, fetched again rather
        // than taken from the local object.
        List<ConsumeItem> consumed = LogicWorkOrder.getConsumeItems(wo, pickOf(woId).getItemsList());
        for (WOItem item : wo.getItems()) {
            // Each work-order item gets only the consume items whose woItemId matches its own id,
            // and an empty list when none do.
            item.setConsumeItems(consumed.stream().filter(c -> c.getWoItemId() == item.getID()).collect(Collectors.toList()));
            // The finished-good line is marked fully built and sent to the location of the legs'
            // tag, which the table assertion below shows to be STOCK.
            if (item.isFinishedGood()) {
                item.setQtyUsed(item.getQtyToFulfill());
                item.setDestLocation(tagOf(leg.getNum()).getLocation());
            }
        }
        // Saving the order with FULFILLED status is what performs the finish.
        wo.setStatus(WOStatusConst.FULFILLED);
        ok(call(MethodConst.SAVE_WO, r -> r.addObject(WOModule.KEY_WO, wo)));

        // Of 10 legs, 8 were used and 2 remain, and their commitment is released; of 3 tops, 2
        // were used and 1 remains.
        assertEquals(2.0, sum("SELECT SUM(qty) FROM tag WHERE partId = ? AND locationId = ?", table.getId(), STOCK));
        assertEquals(2.0, sum("SELECT SUM(qty) FROM tag WHERE partId = ?", leg.getId()));
        assertEquals(0.0, sum("SELECT SUM(qtyCommitted) FROM tag WHERE partId = ?", leg.getId()));
        assertEquals(1.0, sum("SELECT SUM(qty) FROM tag WHERE partId = ?", top.getId()));
        // the tables cost what went into them: 8 legs at 1.50 and 2 tops at 20.00
        assertEquals(52.0, sum("SELECT SUM(totalCost) FROM costlayer WHERE partId = ?", table.getId()));
        // The average cost per table is 52 over 2 tables, which is 26, compared within 1e-9
        // because it is a floating value.
        assertEquals(26.0, sum("SELECT avgCost FROM partcost WHERE partId = ?", table.getId()), 1e-9);
        // The order's own cost matches the cost-layer total.
        assertEquals(52.0, sum("SELECT cost FROM wo WHERE id = ?", woId));
        assertEquals(WOStatusConst.FULFILLED.getId(), intValue("SELECT statusId FROM wo WHERE id = ?", woId));
        // The manufacture order follows its work order to FULFILLED.
        assertEquals(MOStatusConst.FULFILLED.getId(), intValue("SELECT statusId FROM mo WHERE id = ?", mo.getID()));
        // the build is queued for accounting
        assertEquals(1.0, sum("SELECT COUNT(*) FROM postwo WHERE woId = ?", woId));
        // The bill's statistics count the 2 tables built.
        assertEquals(2, ok(call(MethodConst.GET_BOM_STATISTICS, r -> r.add(KeyConst.BOM_ID, bom.getID())))
                .getMap(KeyConst.BOM_STATISTICS, KeyConst.class, Integer.class).get(KeyConst.BOM_STATISTICS_TOTAL_BUILT));
    }

    @Test
    void startAssignDescribeSearchAndVoid() throws Exception {
        PartFpo bench = part(unique("WBench"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo plank = part(unique("WPlank"), PartTypeConst.INVENTORY, Money.ZERO);
        // Two lines of the same part, 5 and 1 planks both at 4.00, leave 6 planks on hand at an
        // average of 4.00.
        receiveWholePo(issuedPo(client, vendor(unique("WV")), plank, 5, 4.0, plank, 1, 4.0));
        // One bench takes 3 planks, and the order below builds 1.
        BOM bom = saveBom(bom(unique("WBOM"), bench, plank, 3));
        MO mo = MOModuleTest.saveMo(MOModuleTest.mo(bom, 1, MOStatusConst.ISSUED));
        WO wo = mo.getWorkOrders().get(0);

        ok(call(MethodConst.START_WORK_ORDERS, r -> {
            // The call takes a list of ids with one start date; the immutable List.of is copied
            // into an ArrayList before it is added.
            r.addList(KeyConst.IDS, new ArrayList<>(List.of(wo.getID())));
            r.add(KeyConst.DATE_START, new Date());
        }));
        assertEquals(WOStatusConst.STARTED.getId(), intValue("SELECT statusId FROM wo WHERE id = ?", wo.getID()));
        assertNotNull(value("SELECT dateStarted FROM wo WHERE id = ?", wo.getID()));

        // Only the id is set on the user; id 1 is what the assertion below reads back from
        // woassignedusers.
        User admin = new UserImpl();
        admin.setID(1);
        ok(call(MethodConst.SAVE_ASSIGNED_USERS, r -> {
            r.addList(KeyConst.USERS, new ArrayList<>(List.of(admin)));
            r.addList(KeyConst.IDS, new ArrayList<>(List.of(wo.getID())));
        }));
        assertEquals(1, intValue("SELECT userId FROM woassignedusers WHERE woId = ?", wo.getID()));

        // The details carry the bill's name and the user assigned just above.
        WoDetails details = ok(call(MethodConst.GET_WO_DETAILS, r -> r.add(KeyConst.ID, wo.getID()))).getObject(KeyConst.WO, WoDetails.class);
        assertEquals(bom.getNum(), details.getBomName());
        assertEquals(1, details.getAssignedUserList().size());
        // Only the note changes, and both the returned copy and the wo row carry it.
        details.getWoFpo().setNote("sand the edges");
        WoDetails saved = ok(call(MethodConst.SAVE_WO_DETAILS, r -> r.addObject(KeyConst.WO, details))).getObject(KeyConst.WO, WoDetails.class);
        assertEquals("sand the edges", saved.getWoFpo().getNote());
        assertEquals("sand the edges", value("SELECT note FROM wo WHERE id = ?", wo.getID()));

        // three planks at their average cost of 4.00
        ArrayList<WOItem> rawGoods = new ArrayList<>(workOrder(wo.getID()).getItemsRawGoods());
        // Only raw goods are sent, so the first costed item is the plank line: 3 planks times 4.00
        // is 12.
        WOItem costed = ok(call(MethodConst.GET_WO_ITEM_COSTS, r -> r.addList(WOModule.KEY_WO_ITEMS, rawGoods)))
                .getList(WOModule.KEY_WO_ITEMS, WOItem.class).get(0);
        assertEquals(new Money(12), costed.getOriginalCost());

        // This asks for a page of up to 10 rows from index 0, filtered by this test's manufacture
        // order number.
        List<WOSearch> found = ok(call(MethodConst.GET_WO_SEARCH_LIST, r -> {
            r.add(KeyConst.START_INDEX, 0);
            r.add(KeyConst.RECORD_COUNT, 10);
            r.add(WOModule.KEY_MO_NUM, mo.getNum());
        })).getList(KeyConst.SEARCH_RESULTS, WOSearch.class);
        assertEquals(1, found.size());
        assertEquals(WOStatusConst.STARTED, found.get(0).getStatus());
        // The calendar row is a WOSearch too, so SAVE_WO_SEARCH stores it the way the scheduling
        // board does.
        WOSearch row = calendarRow(wo);
        row.setNote("from the schedule");
        ok(call(MethodConst.SAVE_WO_SEARCH, r -> r.addObject(KeyConst.WO, row)));
        assertEquals("from the schedule", value("SELECT note FROM wo WHERE id = ?", wo.getID()));

        // Voiding a started order returns it to ENTERED and clears its start date.
        ok(call(MethodConst.VOID_WO, r -> r.add(KeyConst.ID, wo.getID())));
        assertEquals(WOStatusConst.ENTERED.getId(), intValue("SELECT statusId FROM wo WHERE id = ?", wo.getID()));
        assertNull(value("SELECT dateStarted FROM wo WHERE id = ?", wo.getID()));
    }

    @Test
    void staleOrFulfilledWorkOrdersAreRefused() throws Exception {
        PartFpo box = part(unique("WBox"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo card = part(unique("WCard"), PartTypeConst.INVENTORY, Money.ZERO);
        // Nothing is received for the card, and this order is never picked or built.
        BOM bom = saveBom(bom(unique("WBOM"), box, card, 2));
        WO wo = MOModuleTest.saveMo(MOModuleTest.mo(bom, 1, MOStatusConst.ISSUED)).getWorkOrders().get(0);

        // This copy is read before the schedule change, so it holds the older last-modified stamp.
        WoDetails details = ok(call(MethodConst.GET_WO_DETAILS, r -> r.add(KeyConst.ID, wo.getID()))).getObject(KeyConst.WO, WoDetails.class);
        // a change made elsewhere in between (the schedule saves the order); last-modified
        // stamps are kept to whole seconds
        WOSearch row = calendarRow(wo);
        row.setNote("moved to Friday");
        // The wait passes a whole second so the schedule's save gets a later stamp than the one
        // held in details; within the same second the stamps could match.
        Thread.sleep(1100);
        ok(call(MethodConst.SAVE_WO_SEARCH, r -> r.addObject(KeyConst.WO, row)));
        details.getWoFpo().setNote("too late");
        // The stale save is refused, and the schedule's note stays.
        assertTrue(call(MethodConst.SAVE_WO_DETAILS, r -> r.addObject(KeyConst.WO, details)).isMessageException());
        assertEquals("moved to Friday", value("SELECT note FROM wo WHERE id = ?", wo.getID()));

        // a finished order (here one that built nothing) cannot be voided
        WO finished = workOrder(wo.getID());
        // The order is marked FULFILLED with nothing picked or consumed.
        finished.setStatus(WOStatusConst.FULFILLED);
        ok(call(MethodConst.SAVE_WO, r -> r.addObject(WOModule.KEY_WO, finished)));
        assertTrue(call(MethodConst.VOID_WO, r -> r.add(KeyConst.ID, wo.getID())).isMessageException());
        assertEquals(WOStatusConst.FULFILLED.getId(), intValue("SELECT statusId FROM wo WHERE id = ?", wo.getID()));
    }

    /** The work order's row on the calendar, from which the scheduling board saves it. */
    private static WOSearch calendarRow(WO wo) throws Exception {
        // This is milliseconds per day; as a long, 30 * day gives 2,592,000,000 without int
        // overflow.
        long day = 86_400_000L;
        EVEvent reply = ok(call(MethodConst.GET_CALENDAR_ACTIVITIES, r -> {
            r.addObject(CalendarModule.KEY_DATE_START, new Date(System.currentTimeMillis() - 30 * day));
            r.addObject(CalendarModule.KEY_DATE_END, new Date(System.currentTimeMillis() + 30 * day));
            // The request covers work orders on the calendar within 30 days either side of now.
            r.add(CalendarModule.KEY_DISPLAY_WO, true);
        }));
        // orElseThrow fails the test when the order is not listed in that window.
        return reply.getList(WOModule.KEY_WO_LIST, WOSearch.class).stream().filter(w -> w.getId() == wo.getID()).findFirst().orElseThrow();
    }

    private static WO workOrder(int woId) throws Exception {
        return ok(call(MethodConst.GET_WO, r -> r.add(WOModule.KEY_WO_ID, woId))).getObject(WOModule.KEY_WO, WO.class);
    }

    private static Pick pickOf(int woId) throws Exception {
        return ok(call(MethodConst.GET_PICK, r -> {
            // A pick is found by order number and order type, and for a work order the number
            // passed is its id.
            r.add(PickModule.KEY_ORDER_NUM, woId);
            r.add(PickModule.KEY_ORDER_TYPE, OrderTypeConst.WO.getId());
        })).getObject(PickModule.KEY_PICK, Pick.class);
    }

    /** The first tag of a part, as the inventory screen lists them. */
    private static Tag tagOf(String partNum) throws Exception {
        // get(0) throws when the part has no tag, so the part must have been received first.
        return ok(call(MethodConst.GET_INVENTORY_PART_ALL_TAGS, r -> r.add(InventoryModule.KEY_PART_NUM, partNum)))
                .getList(InventoryModule.KEY_TAG_LIST, Tag.class).get(0);
    }
}
