/*
 * Tests the unit of measure requests. save and call send UPDATE_UOM with a unit and two conversion
 * maps keyed by the other unit's id. The "to" map holds conversions from this unit, and the "from"
 * map holds conversions into it. Unit 1 is the seeded Each. Each test instance adds a time-based
 * suffix to names and codes so that they don't clash with stored units. New units and conversions
 * go out with id -1, and the stored copies in the replies are used for later edits.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.UOMBase;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.misc.UomConversionFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbo.UOM;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Units of measure with their conversions: saved, read, searched, checked for whole-number
 * conversions, renamed, unlinked and deleted.
 */
class UOMModuleTest {

    private final String unique = Long.toString(System.nanoTime(), 36);

    @Test
    @SuppressWarnings("unchecked")
    void unitIsSavedWithConversionsAndDeleted() throws Exception {
        UomFpo dozen = unit("Dozen " + unique, "dz" + unique);
        // The reply carries the stored unit with its new positive id.
        dozen = (UomFpo) save(dozen, new HashMap<>(), new HashMap<>()).getObject(UOMModule.KEY_UOM_FPO);
        int id = dozen.getId();
        assertTrue(id > 0);
        // Once saved, the name is no longer unique, while an unused code still is.
        assertFalse(TestClient.call(MethodConst.UOM_IS_NAME_UNIQUE, request -> request.add(UOMModule.KEY_NAME, "Dozen " + unique)).getBoolean(UOMModule.KEY_UNIQUE));
        assertTrue(TestClient.call(MethodConst.UOM_IS_CODE_UNIQUE, request -> request.add(UOMModule.KEY_CODE, "zz" + unique)).getBoolean(UOMModule.KEY_UNIQUE));

        // twelve each to the dozen, both ways
        Map<Integer, UomConversionFpo> to = new HashMap<>(Map.of(1, conversion(id, 1, 12, 1, "1 Dozen " + unique + " = 12 Each")));
        // Each to dozen has multiply 1 and factor 12, the reverse of dozen to each, which has
        // multiply 12 and factor 1.
        Map<Integer, UomConversionFpo> from = new HashMap<>(Map.of(1, conversion(1, id, 1, 12, "1 Dozen " + unique + " = 12 Each")));
        // Saving again with both maps stores one row per direction, 2 rows in all.
        EVEvent reply = save(dozen, to, from);
        assertEquals(1, reply.getMap(KeyConst.CONVERT_TO_LIST, Integer.class, UomConversionFpo.class).size());
        assertEquals(2L, StoredRows.value("SELECT COUNT(*) FROM uomconversion WHERE fromUomId = ? OR toUomId = ?", id, id));

        EVEvent details = TestClient.call(MethodConst.GET_UOM_DETAILS, request -> request.add(UOMModule.KEY_UOM_ID, id));
        assertFalse(details.isMessageException(), details.getErrorMessage());
        // The details give back the stored numbers: multiply 12 on the conversion to Each and
        // factor 12 on the one from Each.
        assertEquals(12.0, details.getMap(KeyConst.CONVERT_TO_LIST, Integer.class, UomConversionFpo.class).get(1).getMultiply(), 1e-9);
        Map<Integer, UomConversionFpo> fromEach = details.getMap(KeyConst.CONVERT_FROM_LIST, Integer.class, UomConversionFpo.class);
        assertEquals(12.0, fromEach.get(1).getFactor(), 1e-9);

        EVEvent search = TestClient.call(MethodConst.UOM_GET_SEARCH_LIST, request -> {
            request.add(UOMModule.KEY_NAME, unique);
            request.add(KeyConst.START_INDEX, 0);
            request.add(KeyConst.RECORD_COUNT, 10);
        });
        assertEquals(1, search.getInt(KeyConst.RESULT_COUNT));
        UOM uom = TestClient.call(MethodConst.GET_UOM, request -> request.add(UOMModule.KEY_UOM_ID, id)).getObject(UOMModule.KEY_UOM, UOM.class);
        assertEquals("dz" + unique, uom.getCode());
        // Two dozen into Each gives 2 × 12 = 24, a whole number, so it is valid.
        assertTrue(conversionValid(1, "Dozen " + unique, 2), "two dozen are 24 each");
        // Five each into dozens gives 5 / 12, not whole, and the unit is integral, so it is
        // refused.
        assertFalse(conversionValid(id, "Each", 5), "five each are not whole dozens");
        // The cached conversion list holds both new rows and the seeded conversion from unit 2 to
        // unit 4.
        List<UomConversionFpo> cached = (List<UomConversionFpo>) TestClient.call(MethodConst.LIST_UOM_CONVERSION, request -> { }).getZip("FBD_WholeList");
        assertEquals(2, cached.stream().filter(c -> c.getFromUomId() == id || c.getToUomId() == id).count());
        assertTrue(cached.stream().anyMatch(c -> c.getFromUomId() == 2 && c.getToUomId() == 4), "the seeded foot to inch conversion");

        // a new name is carried into the conversions' descriptions; a negated target unlinks
        UomFpo stored = details.getObject(UOMModule.KEY_UOM_FPO, UomFpo.class);
        stored.setName("Baker " + unique);
        UomConversionFpo toEach = details.getMap(KeyConst.CONVERT_TO_LIST, Integer.class, UomConversionFpo.class).get(1);
        // The conversion to Each is sent back with target -1, which removes it on save.
        toEach.setToUomId(-1);
        // The unit is saved under its new name.
        reply = save(stored, new HashMap<>(Map.of(1, toEach)), new HashMap<>(fromEach));
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        assertEquals(0L, StoredRows.value("SELECT COUNT(*) FROM uomconversion WHERE fromUomId = ?", id));
        // The conversion still stored into the unit has its description rewritten with the new
        // name.
        assertEquals("1 Baker " + unique + " = 12 Each", StoredRows.value("SELECT description FROM uomconversion WHERE toUomId = ?", id));
        List<UomFpo> units = (List<UomFpo>) TestClient.call(MethodConst.LIST_UOM, request -> { }).getZip("FBD_WholeList");
        assertTrue(units.stream().anyMatch(u -> u.getId() == id && u.getName().equals("Baker " + unique)));
        assertTrue(units.stream().anyMatch(u -> u.getId() == 1 && u.getName().equals("Each")), "the seeded units are cached at start");

        UomFpo toDelete = stored;
        // Deleting the unit also deletes every conversion that names it.
        assertFalse(TestClient.call(MethodConst.DELETE_UOM, request -> request.addObject(UOMModule.KEY_UOM_FPO, toDelete)).isMessageException());
        assertEquals(0L, StoredRows.value("SELECT COUNT(*) FROM uom WHERE id = ?", id));
        assertEquals(0L, StoredRows.value("SELECT COUNT(*) FROM uomconversion WHERE fromUomId = ? OR toUomId = ?", id, id));
    }

    @Test
    void deletingAConversionWithItsInverseDeletesThatInverse() throws Exception {
        // Pair is made first so the box can convert to it as well as to Each.
        int pair = ((UomFpo) save(unit("Pair " + unique, "pr" + unique), new HashMap<>(), new HashMap<>()).getObject(UOMModule.KEY_UOM_FPO)).getId();
        UomFpo box = (UomFpo) save(unit("Box " + unique, "bx" + unique), new HashMap<>(), new HashMap<>()).getObject(UOMModule.KEY_UOM_FPO);
        int id = box.getId();
        // the two lists sort their rows in different orders
        save(box, new HashMap<>(Map.of(1, conversion(id, 1, 12, 1, "B 1 Box = 12 Each"), pair, conversion(id, pair, 6, 1, "A 1 Box = 6 Pair"))),
                new HashMap<>(Map.of(1, conversion(1, id, 1, 12, "A 12 Each = 1 Box"), pair, conversion(pair, id, 1, 6, "B 6 Pair = 1 Box"))));

        UOMBase screen = new UOMBase();
        screen.load(TestClient.call(MethodConst.GET_UOM_DETAILS, request -> request.add(UOMModule.KEY_UOM_ID, id)));
        // The to list puts the pair conversion first, and the from list puts the Each conversion
        // first.
        assertEquals("A 1 Box = 6 Pair", ((Object[]) screen.getToConversions().get(0))[UOMBase.INDEX_DESC]);
        screen.getFromConversions();
        // Deletes the first to-row, Box to Pair, and asks that its inverse go too.
        screen.deleteToConversion(0, true);
        // The screen fills the update request itself from its loaded and edited state.
        EVEvent reply = TestClient.call(MethodConst.UPDATE_UOM, screen::store);
        assertFalse(reply.isMessageException(), reply.getErrorMessage());

        // Both directions between Box and Pair are gone.
        assertEquals(0L, StoredRows.value("SELECT COUNT(*) FROM uomconversion WHERE (fromUomId = ? AND toUomId = ?) OR (fromUomId = ? AND toUomId = ?)", id, pair, pair, id));
        // Both directions between Box and Each are kept: 2 rows.
        assertEquals(2L, StoredRows.value("SELECT COUNT(*) FROM uomconversion WHERE (fromUomId = ? AND toUomId = 1) OR (fromUomId = 1 AND toUomId = ?)", id, id));
    }

    @Test
    void duplicatesReadOnlyUnitsAndMissingIdsAreRefused() throws Exception {
        save(unit("Case " + unique, "cs" + unique), new HashMap<>(), new HashMap<>());
        // Same name with a different code is refused; the next line is the same check for a
        // duplicate code.
        assertTrue(call(unit("Case " + unique, "c2" + unique), new HashMap<>(), new HashMap<>()).isMessageException(), "a duplicate name");
        assertTrue(call(unit("Crate " + unique, "cs" + unique), new HashMap<>(), new HashMap<>()).isMessageException(), "a duplicate code");

        UomFpo each = TestClient.call(MethodConst.GET_UOM_DETAILS, request -> request.add(UOMModule.KEY_UOM_ID, 1)).getObject(UOMModule.KEY_UOM_FPO, UomFpo.class);
        // Deleting the seeded Each is refused.
        assertTrue(TestClient.call(MethodConst.DELETE_UOM, request -> request.addObject(UOMModule.KEY_UOM_FPO, each)).isMessageException(), "Each is read-only");
        // A details request without a unit id is refused, and so is one for an id with no unit.
        assertTrue(TestClient.call(MethodConst.GET_UOM_DETAILS, request -> { }).isMessageException());
        assertTrue(TestClient.call(MethodConst.GET_UOM_DETAILS, request -> request.add(UOMModule.KEY_UOM_ID, 987654)).isMessageException());
        // GET_UOM without an id replies with message type 201.
        assertEquals(201, TestClient.call(MethodConst.GET_UOM, request -> { }).getMessageType());
    }

    /**
     * Asks whether qty of the named source unit converts to a whole quantity of the target unit.
     */
    private boolean conversionValid(int targetId, String sourceName, int qty) throws Exception {
        return TestClient.call(MethodConst.IS_CONVERSION_VALID, request -> {
            request.add(UOMModule.KEY_UOM_ID, targetId);
            request.add(UOMModule.KEY_NAME, sourceName);
            request.add(UOMModule.KEY_QUANTITY, new Quantity(qty));
        }).getBoolean(UOMModule.KEY_VALID);
    }

    /**
     * Sends the unit with its two maps and fails the test with the engine's message if the save is
     * refused.
     */
    private EVEvent save(UomFpo unit, Map<Integer, UomConversionFpo> to, Map<Integer, UomConversionFpo> from) throws Exception {
        EVEvent reply = call(unit, to, from);
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        return reply;
    }

    /**
     * The raw reply of UPDATE_UOM, for the cases that are expected to be refused.
     */
    private static EVEvent call(UomFpo unit, Map<Integer, UomConversionFpo> to, Map<Integer, UomConversionFpo> from) throws Exception {
        return TestClient.call(MethodConst.UPDATE_UOM, request -> {
            request.addObject(UOMModule.KEY_UOM_FPO, unit);
            request.addMap(KeyConst.CONVERT_TO_LIST, to);
            request.addMap(KeyConst.CONVERT_FROM_LIST, from);
        });
    }

    /** A new unit, counted like Each; the screen sends new units with the id -1. */
    private static UomFpo unit(String name, String code) {
        UomFpo unit = new UomFpo();
        unit.setId(-1);
        unit.setName(name);
        unit.setCode(code);
        unit.setDescription(name);
        unit.setUomType(1);
        unit.setIntegral(true);
        return unit;
    }

    /**
     * A new conversion with id -1; multiply and factor are stored exactly as given.
     */
    private static UomConversionFpo conversion(int fromId, int toId, double multiply, double factor, String description) {
        UomConversionFpo conversion = new UomConversionFpo();
        conversion.setId(-1);
        conversion.setFromUomId(fromId);
        conversion.setToUomId(toId);
        conversion.setMultiply(multiply);
        conversion.setFactor(factor);
        conversion.setDescription(description);
        return conversion;
    }
}
