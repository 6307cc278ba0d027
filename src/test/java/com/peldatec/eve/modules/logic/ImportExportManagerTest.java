/*
 * Drives ImportExportManager, taken from the "Import / Export" module of an engine started by
 * IETestClient, with comma-separated lines. An import's first line is the header and the remaining
 * lines are rows. Its effect is checked with a direct SQL query, and exports are checked through
 * their quoted lines. unique() gives each test a suffix so its rows stay apart from other runs.
 */
package com.peldatec.eve.modules.logic;

import com.peldatec.util.FbiMessage;
import com.dortevia.util.FbiException;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.dortevia.importexport.IETestClient.query;
import static com.dortevia.importexport.IETestClient.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Import and export through ImportExportManager, the entry the integration API uses (job 9.3):
 * rows as lines of text in, lines out, the lists of types and a type's header.
 */
class ImportExportManagerTest {

    /**
     * Shared by all tests and set once in start, so no test should replace it.
     */
    private static ImportExportManager manager;

    @BeforeAll
    static void start() {
        manager = com.dortevia.importexport.IETestClient.start().getEngine().getModulePool().get("Import / Export")
                .getInstance(ImportExportManager.class);
    }

    @Test
    void linesAreImportedAndExportedByTypeName() throws Exception {
        String u = unique();
        // Both rows carry the suffix u in name and abbreviation, so the query below finds exactly
        // them.
        manager.importData("ImportUnitsOfMeasure", List.of(
                "Name,Details,Abbrev,ReadOnly,Active,UomTypeID",
                "Box " + u + ",Box of parts,b" + u + ",false,true,1",
                "Crate " + u + ",Crate of parts,c" + u + ",false,true,1"), new Date(), "api import");

        // The pattern "% " + u matches names ending in a space and the suffix: with u as 42, "Box
        // 42" matches. Codes come back sorted, so the b code precedes the c code.
        assertEquals(List.of("b" + u, "c" + u), query("SELECT code FROM uom WHERE name LIKE ? ORDER BY code", "% " + u)
                .stream().map(row -> row[0]).toList());
        List<String> lines = manager.exportData("ExportUnitsOfMeasure");
        // Exported lines quote every field, header included, although the imported lines had no
        // quotes.
        assertEquals("\"Name\",\"Details\",\"Abbrev\",\"ReadOnly\",\"Active\",\"UomTypeID\"", lines.get(0));
        // contains is used rather than a fixed index because the export lists every unit of
        // measure in the table, not just the ones added here.
        assertTrue(lines.contains("\"Box " + u + "\",\"Box of parts\",\"b" + u + "\",\"false\",\"true\",\"1\""), lines.toString());
    }

    @Test
    void theTypesAndTheirHeadersAreListed() {
        assertTrue(manager.getImportList().containsAll(List.of("ImportPart", "ImportSalesOrder", "ImportGenericShoppingCart")));
        assertTrue(manager.getExportList().containsAll(List.of("ExportPart", "ExportEDIShipping", "ExportShipCarton")));
        // The header list for this type is a single line holding its two quoted columns.
        assertEquals(List.of("\"PartNumber\",\"UOM\""), manager.getHeaderData("ImportPartUnitsOfMeasure"));
    }

    @Test
    void unknownTypesAndRejectedLinesAreReported() {
        String u = unique();
        // An unknown type fails with ExceptionMainFree rather than FbiException, and the message
        // names the type.
        ExceptionMainFree unknown = assertThrows(ExceptionMainFree.class, () -> manager.exportData("ExportNoSuchThing"));
        assertTrue(unknown.getMsgErr().contains("Invalid Type: ExportNoSuchThing"), unknown.toString());

        FbiException rejected = assertThrows(FbiException.class, () -> manager.importData("ImportUnitsOfMeasure",
                List.of("Name,Details,Abbrev,ReadOnly,Active,UomTypeID", "Bad " + u + ",No type,x" + u + ",false,true,0"), new Date(), ""));
        assertEquals(FbiMessage.IMPORT_MALFORMED, rejected.getFbiMessage());
        assertTrue(rejected.getMessage().contains("UomTypeID is a required field.\nLine Number: 2"), rejected.getMessage());
    }
}
