/*
 * Exercises the data export calls. Saved SQL exports are saved, searched, loaded, run and deleted.
 * The tests also cover the checks that refuse unnamed, duplicate or writing exports, the support
 * path that runs changing statements, ad-hoc queries with positional or named parameters, the
 * table and column listings, and the server log and upload calls. Every test sends its request
 * with TestClient.call, reads the reply by key and checks the stored rows with TestClient.count.
 * The expected results rely on uom rows 1 to 3 existing with known codes.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.general.DataExportFpo;
import com.dortevia.fbo.impl.dataexport.DataExportResult;
import com.dortevia.fbo.impl.dataexport.QueryRow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Saved SQL data exports and ad-hoc queries (job 7.15), the server log and the support upload
 * (job 7.16).
 */
class DataExportModuleTest {

    /**
     * This reads two fixed uom rows ordered by id, so the expected results are in a known order.
     */
    private static final String UOM_QUERY = "SELECT id, code FROM uom WHERE id IN (1, 2) ORDER BY id";

    @Test
    void savedExportIsFoundRunAndDeleted() throws Exception {
        // The nanoTime suffix makes each run's export name new; the name search below must find
        // exactly one.
        String name = "i11 export " + System.nanoTime();
        EVEvent saved = TestClient.call(MethodConst.SAVE_DATA_EXPORT, r -> r.addObject(KeyConst.DATA_EXPORT, export(name, UOM_QUERY)));
        assertFalse(saved.isMessageException(), saved.getErrorMessage());
        int id = saved.getObject(KeyConst.DATA_EXPORT, DataExportFpo.class).getId();
        // Saving stamps the row with lastChangedUserId 1, which this count requires.
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM dataexport WHERE name = ? AND lastChangedUserId = 1", name));

        EVEvent found = TestClient.call(MethodConst.GET_DATA_EXPORT_SEARCH_LIST, r -> r.add(KeyConst.NAME, name));
        List<DataExportFpo> list = found.getList(KeyConst.SEARCH_RESULTS, DataExportFpo.class);
        assertEquals(1, list.size());
        EVEvent loaded = TestClient.call(MethodConst.GET_DATA_EXPORT, r -> r.add(KeyConst.ID, id));
        // The query is taken from the loaded record, so the run checks what was actually stored
        // rather than the local constant.
        String query = loaded.getObject(KeyConst.DATA_EXPORT, DataExportFpo.class).getDataQuery();

        EVEvent run = TestClient.call(MethodConst.RUN_DATA_EXPORT, r -> r.add(KeyConst.DATA_EXPORT_QUERY, query));
        DataExportResult result = run.getObject(KeyConst.DATA_EXPORT_RESULTS, DataExportResult.class);
        assertEquals(List.of("id", "code"), result.getHeaders());
        // Results come back as rows of mixed values: the id as an integer and the code as text.
        assertEquals(List.of(List.of(1, "ea"), List.of(2, "ft")), result.getResults());

        TestClient.call(MethodConst.DELETE_DATA_EXPORT, r -> r.add(KeyConst.ID, id));
        assertEquals(0, TestClient.count("SELECT COUNT(*) FROM dataexport WHERE id = ?", id));
    }

    @Test
    void exportsWithoutANameWithATakenNameOrThatWriteAreRefused() throws Exception {
        String name = "i11 export taken " + System.nanoTime();
        // The first save must pass, so that the second save under the same name is refused for the
        // name alone.
        assertFalse(TestClient.call(MethodConst.SAVE_DATA_EXPORT, r -> r.addObject(KeyConst.DATA_EXPORT, export(name, UOM_QUERY))).isMessageException());

        assertTrue(TestClient.call(MethodConst.SAVE_DATA_EXPORT, r -> r.addObject(KeyConst.DATA_EXPORT, export("", UOM_QUERY))).isMessageException());
        assertTrue(TestClient.call(MethodConst.SAVE_DATA_EXPORT, r -> r.addObject(KeyConst.DATA_EXPORT, export(name, UOM_QUERY))).isMessageException());
        String update = "UPDATE uom SET code = code WHERE id = 1";
        // A writing statement is refused even under a fresh name (the " 2" suffix), so the refusal
        // comes from the query check.
        assertTrue(TestClient.call(MethodConst.SAVE_DATA_EXPORT, r -> r.addObject(KeyConst.DATA_EXPORT, export(name + " 2", update))).isMessageException());
        // Run without the support flag, a select followed by a delete in one string is refused as
        // a whole.
        assertTrue(TestClient.call(MethodConst.RUN_DATA_EXPORT, r -> r.add(KeyConst.DATA_EXPORT_QUERY, "SELECT 1; DELETE FROM uom")).isMessageException());
        // The LIKE pattern would also count the " 2" export, so a result of 1 shows that only the
        // first save was stored.
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM dataexport WHERE name LIKE ?", name + "%"));
    }

    @Test
    void supportRunsChangingStatementsOneByOne() throws Exception {
        String name = "i11 support " + System.nanoTime();
        TestClient.call(MethodConst.SAVE_DATA_EXPORT, r -> r.addObject(KeyConst.DATA_EXPORT, export(name, UOM_QUERY)));
        // The string holds two statements split on the semicolon. The backslash-escaped semicolon
        // in 'a\;b' stays inside the first statement, and the second names a table that does not
        // exist.
        String statements = "UPDATE dataexport SET description = 'a\\;b' WHERE name = '" + name + "'; UPDATE no_such_table SET x = 1";

        EVEvent run = TestClient.call(MethodConst.RUN_DATA_EXPORT, r -> {
            r.add(KeyConst.DATA_EXPORT_QUERY, statements);
            // With the support flag set, the changing statements run one at a time, giving one
            // result row each.
            r.add(KeyConst.SUPPORT_LOGGED_IN, true);
        });
        List<List<java.io.Serializable>> rows = run.getObject(KeyConst.DATA_EXPORT_RESULTS, DataExportResult.class).getResults();
        assertEquals(2, rows.size());
        // The first row reports 1 and "Success" in its second and third columns. The failed second
        // row reports 0, yet the first update still took effect.
        assertEquals(List.of(1, "Success"), rows.get(0).subList(1, 3));
        assertEquals(0, rows.get(1).get(1));
        // The stored description is a;b: the escape backslash was dropped and the semicolon kept.
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM dataexport WHERE name = ? AND description = 'a;b'", name));
    }

    @Test
    void adHocQueryTakesPositionalOrNamedParameters() throws Exception {
        // Positional ? markers take the list in order: ids 1 and 3 give "ea" and "lbs".
        EVEvent positional = TestClient.call(MethodConst.RUN_DATA_EXPORT_QUERY, r -> {
            r.add(KeyConst.DATA_EXPORT_QUERY, "SELECT code FROM uom WHERE id IN (?, ?) ORDER BY id");
            r.addList(KeyConst.DATA_EXPORT_PARAMETERS_LIST, new ArrayList<>(List.of(1, 3)));
        });
        assertEquals(List.of("ea", "lbs"), codes(positional));

        // Named :first and :second markers take their values from the map: ids 2 and 3 give "ft"
        // and "lbs". A HashMap is built because addMap is handed one.
        Map<String, Object> named = new HashMap<>(Map.of("first", 2, "second", 3));
        EVEvent byName = TestClient.call(MethodConst.RUN_DATA_EXPORT_QUERY, r -> {
            r.add(KeyConst.DATA_EXPORT_QUERY, "SELECT code FROM uom WHERE id = :first OR id = :second ORDER BY id");
            r.addMap(KeyConst.DATA_EXPORT_PARAMETERS_MAP, (HashMap) named);
        });
        assertEquals(List.of("ft", "lbs"), codes(byName));

        EVEvent tables = TestClient.call(MethodConst.GET_DATA_EXPORT_TABLE_LIST, r -> { });
        assertTrue(tables.getList(KeyConst.TABLE_LIST, String.class).contains("dataexport"));
        // The column listing comes back as a DataExportResult whose first value in each row is the
        // column name.
        EVEvent columns = TestClient.call(MethodConst.GET_DATA_EXPORT_TABLE_COLUMNS, r -> r.add(KeyConst.TableName, "dataexport"));
        List<Object> columnNames = new ArrayList<>();
        for (List<java.io.Serializable> row : columns.getObject(KeyConst.DATA_EXPORT_RESULTS, DataExportResult.class).getResults()) {
            columnNames.add(row.get(0));
        }
        assertTrue(columnNames.containsAll(List.of("id", "name", "dataQuery")), columnNames.toString());
    }

    @Test
    void adHocQueryGivesNumberColumnsAsText() throws Exception {
        // RUN_DATA_EXPORT_QUERY returns QueryRow bytes, so even the numeric id arrives as UTF-8
        // text, "1".
        EVEvent run = TestClient.call(MethodConst.RUN_DATA_EXPORT_QUERY, r -> {
            r.add(KeyConst.DATA_EXPORT_QUERY, "SELECT id, code FROM uom WHERE id IN (?, ?) ORDER BY id");
            r.addList(KeyConst.DATA_EXPORT_PARAMETERS_LIST, new ArrayList<>(List.of(1, 2)));
        });
        assertFalse(run.isMessageException(), run.getErrorMessage());
        QueryRow first = run.getList(KeyConst.DATA_EXPORT_RESULTS, QueryRow.class).get(0);
        assertEquals("1", new String(first.get(0), StandardCharsets.UTF_8));
        assertEquals("ea", new String(first.get(1), StandardCharsets.UTF_8));
    }

    @Test
    void serverLogShowsItsLastLinesAndTheSupportUploadIsRefused() throws Exception {
        // The server's log folder is two levels above its working folder (server/bin).
        File logs = new File("../../logs");
        // mkdirs creates the folder if it is missing. The server log is then overwritten with
        // three known lines and the reports log removed, so the reply can be predicted exactly.
        logs.mkdirs();
        Files.write(new File(logs, "fbserver.log").toPath(), List.of("first line", "second line", "third line"), StandardCharsets.UTF_8);
        new File(logs, "reports.log").delete();

        EVEvent log = TestClient.call(MethodConst.GET_DATA_EXPORT_SERVER_LOG, r -> { });
        // Every line comes back ending in a newline, the last one included.
        assertEquals("first line\nsecond line\nthird line\n", log.getString(KeyConst.LOG_SERVER));
        // A missing reports log yields this text in the reply instead of failing the call.
        assertEquals("Unable to access reports log.", log.getString(KeyConst.LOG_REPORTS));

        // The upload cannot succeed here, so the call must fail with the upload message.
        EVEvent sent = TestClient.call(MethodConst.SEND_DATA_EXPORT_LOGS, r -> r.add(KeyConst.REASON, "i11 logs"));
        assertTrue(sent.isMessageException());
        assertTrue(sent.getErrorMessage().contains("Unable to upload the file"), sent.getErrorMessage());
        // The database is backed up into the installation's data folder before it is sent.
        String reason = "i11 database " + System.nanoTime();
        EVEvent database = TestClient.call(MethodConst.SEND_DATA_EXPORT_DATABASE, r -> r.add(KeyConst.REASON, reason));
        assertTrue(database.isMessageException());
        assertTrue(database.getErrorMessage().contains("Unable to upload the file"), database.getErrorMessage());
        // the temporary reason file and zip are removed again
        for (File left : new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("reason"))) {
            // No reason file left in the temporary folder may start with this run's reason text.
            assertFalse(Files.readString(left.toPath()).startsWith(reason));
        }
        // The database send must leave at least one .sql backup in data/backups, two levels above
        // the working folder.
        File[] backups = new File("../../data/backups").listFiles((dir, name) -> name.endsWith(".sql"));
        assertTrue(backups != null && backups.length > 0);
    }

    /**
     * Every export gets the same description; only the name and query vary.
     */
    private static DataExportFpo export(String name, String query) {
        DataExportFpo export = new DataExportFpo();
        export.setName(name);
        export.setDescription("test export");
        export.setDataQuery(query);
        return export;
    }

    /**
     * Takes the first column of each row and decodes its bytes as UTF-8.
     */
    private static List<String> codes(EVEvent reply) {
        List<String> codes = new ArrayList<>();
        for (QueryRow row : reply.getList(KeyConst.DATA_EXPORT_RESULTS, QueryRow.class)) {
            codes.add(new String(row.get(0), StandardCharsets.UTF_8));
        }
        return codes;
    }
}
