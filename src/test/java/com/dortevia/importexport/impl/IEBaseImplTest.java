/*
 * Runs imports through the server and checks the stored rows and the error texts. Each test makes
 * its names unique with IETestClient.unique, so repeated runs in the shared database do not
 * collide. The engine is started once for the whole class. codes reads back the unit codes whose
 * names end in a test's token.
 */
package com.dortevia.importexport.impl;

import com.peldatec.eve.Eve;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.dortevia.importexport.IETestClient.csv;
import static com.dortevia.importexport.IETestClient.importOk;
import static com.dortevia.importexport.IETestClient.importRefused;
import static com.dortevia.importexport.IETestClient.query;
import static com.dortevia.importexport.IETestClient.unique;
import static com.dortevia.importexport.IETestClient.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The row helpers every import rests on (job 9.8): the header row and the default header, the
 * line numbers in errors, the data the import takes, read-only mode and custom field values.
 */
class IEBaseImplTest {

    @BeforeAll
    static void start() {
        com.dortevia.importexport.IETestClient.start();
    }

    @Test
    void aFileWithoutHeaderIsReadUnderTheTypesColumnsFromItsFirstLine() throws Exception {
        String u = unique();
        // Neither line is a header, so both are read as data in the type's default column order.
        // The two codes come back sorted by code.
        importOk("ImportUnitsOfMeasure", csv("Tub " + u + ",A tub,t" + u + ",false,true,1", "Vat " + u + ",A vat,v" + u + ",false,true,1"));
        assertEquals(List.of("t" + u, "v" + u), codes(u));

        String error = importRefused("ImportUnitsOfMeasure", csv("Urn " + u + ",An urn,u" + u + ",false,true,0"));
        assertTrue(error.endsWith("UomTypeID is a required field.\nLine Number: 1"), error);
    }

    @Test
    void aHeaderRowNamesTheColumnsInAnyOrderAndCase() throws Exception {
        String u = unique();
        // The header lists only some columns, in a different order and case from the default, and
        // the row still imports.
        importOk("ImportUnitsOfMeasure", csv("name,UOMTYPEID,Abbrev,Active", "Keg " + u + ",1,k" + u + ",true"));
        assertEquals(List.of("k" + u), codes(u));
        assertEquals(true, value("SELECT activeFlag FROM uom WHERE code = ?", "k" + u));
    }

    @Test
    void onlyRowsAreTakenAndNothingInReadOnlyMode() throws Exception {
        // A plain String instead of a row list is refused with a type error.
        String error = importRefused("ImportUnitsOfMeasure", "Name,Details");
        assertTrue(error.contains("The import data is not of the expected type."), error);

        // The subscription flag is process-wide, so it is restored in finally. Otherwise every
        // later test would meet read-only refusals.
        Eve.setSubscriptionActive(false);
        try {
            error = importRefused("ImportUnitsOfMeasure", csv("Jar " + unique() + ",A jar,j,false,true,1"));
            assertTrue(error.contains("Read Only Mode"), error);
        } finally {
            Eve.setSubscriptionActive(true);
        }
    }

    @Test
    void customFieldValuesAreStoredInTheirTypesFormOrRefused() throws Exception {
        String u = unique();
        // A Count custom field for the Part module is created first. The part import then refers
        // to it by its name with the CF- prefix as a column header.
        importOk("ImportCustomFields", csv("FieldName,Description,Type,ModuleName,Required,Active", "Bins" + u + ",Bin count,Count,Part,false,true"));
        importOk("ImportPart", csv("PartNumber,PartDescription,UOM,PartType,POItemType,CF-Bins" + u, "CF-" + u + ",Counted,ea,Inventory,Purchase,007"));
        String stored = (String) value("SELECT customFields FROM part WHERE num = ?", "CF-" + u);
        // The value 007 must be stored in quotes as 7, and the text 007 must not appear anywhere
        // in the stored value.
        assertTrue(stored.contains("\"7\"") && !stored.contains("007"), stored);

        String error = importRefused("ImportPart", csv("PartNumber,PartDescription,UOM,PartType,POItemType,CF-Bins" + u,
                "CG-" + u + ",Counted,ea,Inventory,Purchase,seven"));
        assertTrue(error.endsWith("Invalid number format for custom field CF-Bins" + u + "\nLine Number: 2"), error);
    }

    private static List<Object> codes(String u) throws Exception {
        // The pattern "% " plus the token matches only names that end in a space followed by this
        // test's token.
        return query("SELECT code FROM uom WHERE name LIKE ? ORDER BY code", "% " + u).stream().map(row -> row[0]).toList();
    }
}
