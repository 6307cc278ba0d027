/*
 * Test helper that drives the running engine the way the desktop client does. start prepares the
 * shared fixture, call sends an event with admin credentials added, and the import and export
 * helpers build on call and assert on the reply. Import rows come from temporary files read by the
 * client's own CSV reader. query and value read the database directly to check what an import
 * stored. start is meant to run before the other calls, since it sets the subscription flag and
 * clears the client manager they rely on.
 */
package com.dortevia.importexport;

import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.part.ExportManager;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.Eve;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.security.UserCredentials;
import com.peldatec.eve.security.UserCredentialsImpl;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.impl.IEUtil;
import com.jdc.components.DefaultListItem;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sends import and export requests as the desktop client's ImportManager and ExportManager do
 * (every event carries the user's credentials object), and reads stored rows.
 */
public final class IETestClient {

    private IETestClient() {
    }

    /**
     * The engine, with the subscription active, as it is after a successful subscription check
     * (imports are refused in read-only mode). A desktop client made in this process by another
     * test registers itself as the process's client, and the shared lists would then be read from
     * its caches; the server runs without one.
     */
    public static EngineFixture start() {
        EngineFixture fixture = EngineFixture.get();
        Eve.setSubscriptionActive(true);
        EVEManagerUtil.setEveManager(null);
        return fixture;
    }

    /** A short token that makes names of one test unique in the shared database. */
    public static String unique() {
        // Values below 100,000,000 need at most six base-36 digits, since 36^6 is about 2.2
        // billion, so the token stays short.
        return Long.toString(System.nanoTime() % 100_000_000L, 36).toUpperCase();
    }

    /**
     * Sends the method through the fixture and waits for the reply. The admin credentials with
     * user id 1 are added before the caller's fill runs, so fill works on a request that already
     * carries them.
     */
    public static EVEvent call(MethodConst method, Consumer<EVEvent> fill) throws InterruptedException {
        return EngineFixture.get().call(method, request -> {
            UserCredentialsImpl credentials = new UserCredentialsImpl("admin");
            credentials.setUserId(1);
            request.addObject(UserCredentials.KEY_USER_CREDS, credentials);
            fill.accept(request);
        });
    }

    /** The rows of a file with the given lines, read as the client reads a CSV or text file. */
    public static ArrayList<StringRowData> rows(char delimiter, String... lines) throws Exception {
        // A real file is used because CSVUtil reads from a File. The finally block deletes it even
        // when reading fails.
        File file = File.createTempFile("import", ".csv");
        try {
            // The lines are joined with "\n" and end with a final newline, written as UTF-8.
            Files.writeString(file.toPath(), String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
            // The rows are copied into an ArrayList, which is Serializable and so fits the data
            // parameter of importData.
            return new ArrayList<>(CSVUtil.readDelimitedData(file, delimiter));
        } finally {
            file.delete();
        }
    }

    public static ArrayList<StringRowData> csv(String... lines) throws Exception {
        return rows(',', lines);
    }

    /** Imports the rows (or the text of an XML file) as the given type; returns the reply. */
    public static EVEvent importData(String beanName, Serializable data) throws InterruptedException {
        return call(MethodConst.IMPORT_PART_INFO, request -> {
            request.addRawObject(IEUtil.KEY_ROW_DATA, data);
            request.add(IEUtil.KEY_TYPE, beanName);
        });
    }

    /** Imports and fails the test when the server refuses the rows. */
    public static void importOk(String beanName, Serializable data) throws InterruptedException {
        EVEvent reply = importData(beanName, data);
        // The server's error message becomes the assertion message, so a failing test shows why
        // the rows were refused.
        assertFalse(reply.isMessageException(), beanName + ": " + reply.getErrorMessage());
    }

    /** Imports and returns the server's error message, failing the test when the rows are taken. */
    public static String importRefused(String beanName, Serializable data) throws InterruptedException {
        EVEvent reply = importData(beanName, data);
        assertTrue(reply.isMessageException(), beanName + " took rows it should refuse");
        return reply.getErrorMessage();
    }

    /**
     * The client's export type: its index in the client's list of export names, the bean name
     * being "Export" and the name without spaces.
     */
    public static int exportType(String beanName) {
        // A fresh client ExportManager supplies the list of names. The index whose export type
        // string equals beanName is the number sent as EXPORT_TYPE. An unknown name throws
        // AssertionError instead of returning -1, so the test fails at once.
        ExportManager manager = new ExportManager(null);
        DefaultListModel<String> types = manager.getTypes();
        for (int i = 0; i < types.size(); i++) {
            if (beanName.equals(manager.getExportTypeAsString(i))) {
                return i;
            }
        }
        throw new AssertionError("no export type " + beanName);
    }

    /** Exports the type as the client's ExportManager does (all parts, inactive ones too). */
    public static List<StringRowData> export(String beanName, Consumer<EVEvent> extra) throws InterruptedException {
        int type = exportType(beanName);
        EVEvent reply = call(MethodConst.EXPORT_PART_INFO, request -> {
            // These defaults ask for every part, active or not, with custom fields, and send an
            // empty vendor list. chosen later adds the all-parts flag and the vendor list again
            // with its own values.
            request.add(KeyConst.INCLUDE_INACTIVE_PARTS, Boolean.TRUE);
            request.add(KeyConst.INCLUDE_ALL_PARTS, Boolean.TRUE);
            request.add(KeyConst.INCLUDE_CUSTOM_FIELDS, Boolean.TRUE);
            request.addObject(KeyConst.VENDOR_LIST, new ArrayList<>());
            request.add(KeyConst.EXPORT_TYPE, type);
            // extra runs after the defaults are added, which is where chosen puts its entries.
            extra.accept(request);
        });
        assertFalse(reply.isMessageException(), beanName + ": " + reply.getErrorMessage());
        return reply.getList(KeyConst.EXPORT_DATA, StringRowData.class);
    }

    public static List<StringRowData> export(String beanName) throws InterruptedException {
        return export(beanName, request -> { });
    }

    /**
     * Limits an export of customers or vendors to the chosen ones, as the client sends the records
     * picked in its list (by id).
     */
    public static Consumer<EVEvent> chosen(int... ids) {
        ArrayList<DefaultListItem> items = new ArrayList<>();
        for (int id : ids) {
            // Each id becomes a list item with an empty label.
            items.add(new DefaultListItem(id, ""));
        }
        return request -> {
            request.add(KeyConst.INCLUDE_ALL_PARTS, Boolean.FALSE);
            request.addObject(KeyConst.VENDOR_LIST, items);
        };
    }

    /** The exported lines that contain the text, as the client writes them to the file. */
    public static List<String> linesWith(List<StringRowData> rows, String text) {
        List<String> lines = new ArrayList<>();
        for (StringRowData row : rows) {
            // A row matches on its toString text, and that same text is what is returned.
            if (row.toString().contains(text)) {
                lines.add(row.toString());
            }
        }
        return lines;
    }

    /** The rows of a query, each as an array of its column values. */
    public static List<Object[]> query(String sql, Object... parameters) throws Exception {
        // A new connection is opened from the fixture's database settings for each query and
        // closed by the try block.
        try (Connection connection = MySqlConnectionBuilder.createDataSource(EngineFixture.get().getDatabaseSettings()).getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameters are numbered from 1, hence i + 1.
                statement.setObject(i + 1, parameters[i]);
            }
            List<Object[]> result = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                // The column count is read once from the metadata, so every row array has the same
                // length.
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[columns];
                    for (int i = 0; i < columns; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    result.add(row);
                }
            }
            return result;
        }
    }

    /** The single value of a query that has one row and one column. */
    public static Object value(String sql, Object... parameters) throws Exception {
        List<Object[]> rows = query(sql, parameters);
        // Zero rows or several rows fail with the count and the SQL, so a missing row reads as "0
        // rows for ...".
        if (rows.size() != 1) {
            throw new AssertionError(rows.size() + " rows for " + sql);
        }
        return rows.get(0)[0];
    }
}
