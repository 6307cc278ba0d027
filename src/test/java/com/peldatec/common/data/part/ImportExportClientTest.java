/*
 * Writes a discount CSV into a temporary folder and imports it through ImportManager, then checks
 * one imported discount through DiscountManager. It rewrites the file with a bad row that must be
 * refused. Finally it exports all discounts through ExportManager and reads the file back. The
 * subscription flag is set before connecting, and the process-wide connection is set only while
 * the type lists are made.
 */
package com.peldatec.common.data.part;

import com.peldatec.client.common.ClientSession;
import com.peldatec.client.common.EVEManagerImpl;
import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.data.discount.DiscountManager;
import com.peldatec.eve.Eve;
import com.peldatec.util.Money;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The import and export screens' client side: a file read and its rows sent to the server, and
 * the server's rows written to a file.
 */
class ImportExportClientTest {

    private static EVEManagerImpl manager;

    @BeforeAll
    static void connect() throws Exception {
        // imports need an active subscription, which the server's start sets after its licence check
        Eve.setSubscriptionActive(true);
        manager = ClientSession.open();
    }

    @AfterAll
    static void disconnect() {
        manager.disconnect();
    }

    /**
     * The screens list the types the user may import and export, from the rights of the
     * process's connection. The server shares this process, so the connection is the process's
     * only while the lists are made.
     */
    private static void typesOfTheUser(ImportManager importer, ExportManager exporter) {
        EVEManagerUtil.setEveManager(manager);
        try {
            assertTrue(importer.getTypes().contains("Discounts"));
            assertTrue(exporter.getTypes().contains("Discounts"));
        } finally {
            EVEManagerUtil.setEveManager(null);
        }
    }

    @Test
    void rowsOfAFileAreImportedAndExportedToAFile() throws Exception {
        // The base-36 tag keeps imported names apart from earlier runs, so the export checks match
        // only this run's rows.
        String tag = Long.toString(System.nanoTime(), 36);
        Path folder = Files.createTempDirectory("client-ie");
        File data = folder.resolve("Discounts.csv").toFile();
        // The header names the columns. The first row is an amount discount of 2, and the second
        // is a 5 percent discount.
        Files.writeString(data.toPath(), "Name,Description,Type,Amount,Percentage,Taxable,Active\n"
                + "Imported off " + tag + ",Two off,Amount,2,,false,true\n"
                + "Imported pct " + tag + ",Five percent,Percentage,,5,true,true\n", StandardCharsets.UTF_8);

        ImportManager importer = new ImportManager(manager);
        ExportManager exporter = new ExportManager(manager);
        // The types are checked first. The importer and exporter are used afterwards without the
        // process connection set.
        typesOfTheUser(importer, exporter);
        importer.setType("Discounts");
        assertTrue(importer.setDataFile(data), importer.getErrorMessage());
        // the rows read, the header row with them
        assertEquals(3, importer.getNumOfEntries());
        // execute sends the rows to the server and reports success as a boolean, with the reason
        // in getErrorMessage.
        assertTrue(importer.execute(), importer.getErrorMessage());
        assertTrue(new DiscountManager(manager).getDiscountList().stream()
                .anyMatch(d -> d.getName().equals("Imported off " + tag) && new Money(2).equals(d.getAmount())));

        // a row without a type is refused with the reason
        Files.writeString(data.toPath(), "Name,Description,Type,Amount,Percentage,Taxable,Active\n"
                + "Imported bad " + tag + ",No type,,1,,false,true\n", StandardCharsets.UTF_8);
        // The same file is read again, and now it holds only the bad row.
        assertTrue(importer.setDataFile(data));
        assertFalse(importer.execute());
        assertTrue(importer.getErrorMessage().contains("Type is required."), importer.getErrorMessage());

        exporter.setType("Discounts");
        // The export subfolder is not created here, so the file read below shows the exporter
        // wrote to that path.
        exporter.setFilename(folder.resolve("export").resolve("Discounts.csv").toString());
        assertTrue(exporter.execute(), exporter.getErrorMessage());
        String exported = Files.readString(exporter.getFile().toPath());
        assertTrue(exported.contains("Imported off " + tag));
        assertTrue(exported.contains("Imported pct " + tag));
        // The refused row was never stored, so it is missing from the export.
        assertFalse(exported.contains("Imported bad " + tag));
    }
}
