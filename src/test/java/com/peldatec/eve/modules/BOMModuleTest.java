/*
 * Drives the bill-of-materials server calls end to end through helpers statically imported from
 * PurchasingData, which build parts and bills, send requests and read stored rows. Every part and
 * bill number is made unique, so searches and counts see only this test's rows. The first test
 * carries one bill through save, view, search, cached list, statistics, duplicate and delete, and
 * each step uses the IDs the step before it returned. The other tests cover an option group and
 * the checks that refuse a bad bill.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.manufacture.BOMCache;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbo.impl.wo.BOMItemGroupImpl;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.fbo.wo.BOMItemGroup;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.PurchasingData.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Bills of materials (7.4 BOMModule): save, view, search, list, statistics, item groups, duplicate
 * and delete.
 */
class BOMModuleTest {

    @Test
    void saveViewSearchDuplicateAndDelete() throws Exception {
        PartFpo table = part(unique("Table"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo leg = part(unique("Leg"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo top = part(unique("Top"), PartTypeConst.INVENTORY, Money.ZERO);
        String num = unique("BOM");

        // The bill has the table as finished good and two raw goods, four legs and one top; later
        // steps all work from the saved copy and its server-assigned ID.
        BOM saved = saveBom(bom(num, table, leg, 4, top, 1));
        assertTrue(saved.getID() > 0);
        // Three items: the one finished good plus the two raw goods.
        assertEquals(3, saved.getItems().size());
        // Reads the stored row directly, so it checks that the leg quantity of 4 reached the
        // database and not just the reply.
        assertEquals(4.0, sum("SELECT quantity FROM bomitem WHERE bomId = ? AND partId = ?", saved.getID(), leg.getId()));
        // the finished good's part now defaults to this bill
        assertEquals(saved.getID(), intValue("SELECT defaultBomId FROM part WHERE id = ?", table.getId()));

        BOM viewed = ok(call(MethodConst.GET_BOM, r -> r.add(BOMModule.KEY_BOM_NUM, num))).getObject(KeyConst.BOM, BOM.class);
        assertEquals(saved.getID(), viewed.getID());
        assertEquals(2, viewed.getRawGoods().size());
        assertEquals(table.getId(), viewed.getFinishedGoods().get(0).getPartId());

        EVEvent search = ok(call(MethodConst.GET_BOM_SEARCH_LIST, r -> {
            r.add(KeyConst.START_INDEX, 0);
            r.add(KeyConst.RECORD_COUNT, 10);
            // Searching by a raw good's part number must find the bill that uses it; the unique
            // leg name makes exactly one match expected.
            r.add(BOMModule.KEY_BOM_ITEM_PART_NUM, leg.getNum());
        }));
        List<BOMCache> found = search.getList(KeyConst.SEARCH_RESULTS, BOMCache.class);
        assertEquals(1, found.size());
        assertEquals(num, found.get(0).getNum());

        @SuppressWarnings("unchecked")
        List<BOMCache> cached = (List<BOMCache>) ok(call(MethodConst.LIST_BOM, r -> { })).getZip("FBD_WholeList");
        assertTrue(cached.stream().anyMatch(b -> b.getId() == saved.getID()));

        Map<KeyConst, Integer> statistics = ok(call(MethodConst.GET_BOM_STATISTICS, r -> r.add(KeyConst.BOM_ID, saved.getID())))
                .getMap(KeyConst.BOM_STATISTICS, KeyConst.class, Integer.class);
        // Nothing has been built from this new bill, so its built total is zero.
        assertEquals(0, statistics.get(KeyConst.BOM_STATISTICS_TOTAL_BUILT));

        // The copy must get its own ID and a new number, since bill numbers may not repeat, and
        // all three items are copied with it.
        BOM copy = ok(call(MethodConst.DUPLICATE_BOM, r -> r.add(KeyConst.BOM_ID, saved.getID()))).getObject(KeyConst.BOM, BOM.class);
        assertNotEquals(saved.getID(), copy.getID());
        assertNotEquals(num, copy.getNum());
        assertEquals(3.0, sum("SELECT COUNT(*) FROM bomitem WHERE bomId = ?", copy.getID()));

        ok(call(MethodConst.DELETE_BOM, r -> r.add(KeyConst.BOM_ID, copy.getID())));
        assertNull(value("SELECT id FROM bom WHERE id = ?", copy.getID()));
        // Deleting a bill also removes its item rows.
        assertNull(value("SELECT id FROM bomitem WHERE bomId = ?", copy.getID()));
    }

    @Test
    void configurableBomKeepsItsOptionGroup() throws Exception {
        PartFpo chair = part(unique("Chair"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo frame = part(unique("Frame"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo red = part(unique("Red"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo blue = part(unique("Blue"), PartTypeConst.INVENTORY, Money.ZERO);
        // The chair is the finished good and the frame its one fixed raw good; the colour options
        // are added below.
        BOM bom = bom(unique("CBOM"), chair, frame, 1);
        BOMItemGroup colour = new BOMItemGroupImpl();
        // The negative ID only links the items to this group inside the request; the real group ID
        // is read back from the saved bill.
        colour.setID(-50);
        colour.setName("Colour");
        colour.setPrompt("Pick a colour");
        bom.getItemGroups().add(colour);
        for (PartFpo option : List.of(red, blue)) {
            // Each option gets its own negative number, -60 minus its part ID, so a part with ID 7
            // gives -67 and no two options collide.
            BOMItem item = bomItem(BOMItemTypeConst.RAW_GOOD, option, Quantity.ONE, -60 - option.getId());
            item.setGroupID(-50);
            bom.getItems().add(item);
        }

        BOM saved = saveBom(bom);
        assertTrue(saved.isConfigurable());
        // The group ID is taken from the saved bill because the server replaces the -50
        // placeholder.
        int groupId = saved.getItemGroups().get(0).getID();
        EVEvent group = ok(call(MethodConst.GET_BOM_ITEM_GROUP, r -> r.add(BOMModule.KEY_BOM_ITEM_GROUP_ID, groupId)));
        assertEquals("Colour", group.getObject(BOMModule.KEY_BOM_ITEM_GROUP, BOMItemGroup.class).getName());
        // Both colour options were filed under the group, which shows the placeholder link
        // survived the save.
        assertEquals(2, group.getList(BOMModule.KEY_BOM_ITEMS, Object.class).size());
        // exactly one option of the group is its default
        assertEquals(1.0, sum("SELECT COUNT(*) FROM bomitem WHERE bomItemGroupId = ? AND groupDefault = 1", groupId));
    }

    @Test
    void invalidBillsAreRefused() throws Exception {
        PartFpo desk = part(unique("Desk"), PartTypeConst.INVENTORY, Money.ZERO);
        PartFpo board = part(unique("Board"), PartTypeConst.INVENTORY, Money.ZERO);
        String num = unique("DBOM");
        saveBom(bom(num, desk, board, 2));

        // Same number as the bill saved just above, so the save is refused.
        EVEvent duplicate = call(MethodConst.SAVE_BOM, r -> r.addObject(KeyConst.BOM, bom(num, desk, board, 3)));
        assertTrue(duplicate.isMessageException());
        // The refused save left the first bill as the only row with that number.
        assertEquals(1.0, sum("SELECT COUNT(*) FROM bom WHERE num = ?", num));

        // a bill needs at least one raw good to build from
        String noRaw = unique("NBOM");
        EVEvent empty = call(MethodConst.SAVE_BOM, r -> r.addObject(KeyConst.BOM, bom(noRaw, desk)));
        assertTrue(empty.isMessageException());
        assertNull(value("SELECT id FROM bom WHERE num = ?", noRaw));

        // Asking for a bill number that was never saved gives an error reply, not an empty bill.
        assertTrue(call(MethodConst.GET_BOM, r -> r.add(BOMModule.KEY_BOM_NUM, unique("none"))).isMessageException());
    }
}
