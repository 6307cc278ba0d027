/*
 * Drives the BI script and report server methods through TestClient and checks each outcome twice:
 * in the reply and with direct COUNT queries on the biscript, bireport, bireportaccess and
 * bireportparameters tables. Scripts are built with script and stored through saveScript, whose
 * returned copy carries the id that later calls need. Each test gives its names a System.nanoTime
 * suffix, so searches by name match only rows from that run and the per-type name check does not
 * collide with earlier runs. Saving a published page is expected to create a report for it, so the
 * report tests first find that report by the page's name.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.AuditRecord;
import com.dortevia.fbdata.bi.BiReportAccessFpo;
import com.dortevia.fbdata.bi.BiReportFpo;
import com.dortevia.fbdata.bi.BiScriptFpo;
import com.dortevia.fbdata.general.BiScriptSearch;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.bi.AccessLevelConst;
import com.dortevia.sdk.constants.bi.BiScriptTypeConst;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * BI scripts (job 7.5) and BI reports (job 7.6): a published page with an included script gets a
 * report that is loaded, given data and parameters, renamed, cloned and deleted.
 */
class BiModulesTest {

    @Test
    void publishedPageGetsAReportAndItsIncludesAreExpanded() throws Exception {
        // One suffix is shared by both script names, so the name search below, given only the
        // suffix, can match only this run's scripts; its type filter then narrows them to the
        // page.
        String suffix = String.valueOf(System.nanoTime());
        // A script's text may be long; every version of it is kept in its history.
        String chart = "drawChart();" + " ".repeat(300);
        // The include is stored unpublished and with no access rows. The page names it in full on
        // its #include line and is published with one VIEW row for user group 1; that row is later
        // expected on the page's report.
        BiScriptFpo include = saveScript(script("i11chart" + suffix, BiScriptTypeConst.SCRIPT, chart, false), List.of());
        BiScriptFpo page = saveScript(script("i11page" + suffix, BiScriptTypeConst.PAGE,
                "<h1>Stock</h1>\n#include script i11chart" + suffix + "\n", true), List.of(access(AccessLevelConst.VIEW)));

        // The returned include carries its id, so this save updates the stored script rather than
        // adding one, and it adds a second history entry. The history is expected oldest first.
        include.setData(chart + "drawLegend();");
        saveScript(include, List.of());
        List<AuditRecord> history = TestClient.call(MethodConst.GET_BI_SCRIPT_HISTORY, r -> r.add(KeyConst.ID, include.getId()))
                .getList(KeyConst.AUDIT_LIST, AuditRecord.class);
        assertEquals(List.of(chart, chart + "drawLegend();"), history.stream().map(h -> ((BiScriptFpo) h.getRecord()).getData()).toList());
        // The original text is saved back so that the expansion check below sees the chart text
        // alone, without the legend call.
        include.setData(chart);
        saveScript(include, List.of());

        EVEvent found = TestClient.call(MethodConst.GET_BI_SCRIPT_SEARCH_LIST, r -> {
            r.add(KeyConst.NAME, suffix);
            r.add(KeyConst.TYPE, BiScriptTypeConst.PAGE.getId());
        });
        // Both scripts match the suffix, but the PAGE type filter must leave only the page.
        assertEquals(List.of(page.getId()), found.getList(KeyConst.SEARCH_RESULTS, BiScriptSearch.class).stream().map(BiScriptSearch::getId).toList());

        EVEvent expanded = TestClient.call(MethodConst.REPLACE_INCLUDES_BI_SCRIPT, r -> r.addObject(KeyConst.BI_SCRIPT, page));
        // Expansion replaces the whole #include line with the include's current data and keeps the
        // newline that ended that line.
        assertEquals("<h1>Stock</h1>\n" + chart + "\n", expanded.getObject(KeyConst.BI_SCRIPT, BiScriptFpo.class).getData());
        EVEvent export = TestClient.call(MethodConst.GET_BI_SCRIPT_EXPORT_DATA, r -> r.add(KeyConst.ID, page.getId()));
        // The export is expected to list the page first and then the script it includes.
        assertEquals(List.of(page.getId(), include.getId()),
                export.getList(KeyConst.BI_SCRIPT_LIST, BiScriptFpo.class).stream().map(BiScriptFpo::getId).toList());

        EVEvent reports = TestClient.call(MethodConst.BI_REPORT_SEARCH_LIST, r -> {
            r.add(KeyConst.NAME, "i11page" + suffix);
            // RECORD_COUNT caps the result list at 10; a published page should still yield exactly
            // one report.
            r.add(KeyConst.RECORD_COUNT, 10);
        });
        List<BiReportFpo> reportList = reports.getList(KeyConst.SEARCH_RESULTS, BiReportFpo.class);
        assertEquals(1, reportList.size());
        int reportId = reportList.get(0).getId();
        // The access row sent with the page has to be copied onto its report, for group 1 at
        // access level id 10.
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM bireportaccess WHERE biReportId = ? AND userGroupId = 1 AND accessLevelId = 10", reportId));

        EVEvent loaded = TestClient.call(MethodConst.BI_REPORT_LOAD, r -> r.add(KeyConst.ID, reportId));
        // Loading a report returns the page script it was made from.
        assertEquals(page.getId(), loaded.getObject(KeyConst.BI_SCRIPT, BiScriptFpo.class).getId());

        // Unpublishing the page removes its report and the report's access.
        page.setPublished(false);
        saveScript(page, List.of());
        // After unpublishing, both the report row and its access rows are gone.
        assertEquals(0, TestClient.count("SELECT COUNT(*) FROM bireport WHERE id = ?", reportId));
        assertEquals(0, TestClient.count("SELECT COUNT(*) FROM bireportaccess WHERE biReportId = ?", reportId));

        // The page script is deleted last, and its row is checked directly in the database.
        TestClient.call(MethodConst.DELETE_BI_SCRIPT, r -> r.add(KeyConst.ID, page.getId()));
        assertEquals(0, TestClient.count("SELECT COUNT(*) FROM biscript WHERE id = ?", page.getId()));
    }

    @Test
    void biReportKeepsItsDataAndParametersAndOnlyACopyCanBeDeleted() throws Exception {
        String name = "i11report" + System.nanoTime();
        // The page is published with no access rows, so this report starts with no access of its
        // own.
        BiScriptFpo page = saveScript(script(name, BiScriptTypeConst.PAGE, "<p>report</p>", true), List.of());
        // The first search hit is taken as the page's report, which relies on the unique name
        // matching only this run's page.
        int reportId = TestClient.call(MethodConst.BI_REPORT_SEARCH_LIST, r -> {
            r.add(KeyConst.NAME, name);
            r.add(KeyConst.RECORD_COUNT, 10);
        }).getList(KeyConst.SEARCH_RESULTS, BiReportFpo.class).get(0).getId();

        // The report data is an opaque JSON string that must come back unchanged from
        // BI_REPORT_LOAD_DATA.
        TestClient.call(MethodConst.BI_REPORT_SAVE_DATA, r -> {
            r.add(KeyConst.ID, reportId);
            r.add(KeyConst.BI_REPORT_DATA, "{\"rows\":3}");
        });
        TestClient.call(MethodConst.BI_REPORT_SAVE_PARAMETERS, r -> {
            r.add(KeyConst.ID, reportId);
            // Two parameters are sent as a map and stored one row each, hence the count of 2
            // below.
            r.addMap(KeyConst.BI_REPORT_PARAMETERS, new HashMap<>(Map.of("from", "2024-01-01", "to", "2024-12-31")));
        });
        assertEquals("{\"rows\":3}", TestClient.call(MethodConst.BI_REPORT_LOAD_DATA, r -> r.add(KeyConst.ID, reportId))
                .getString(KeyConst.BI_REPORT_DATA));
        assertEquals(2, TestClient.count("SELECT COUNT(*) FROM bireportparameters WHERE biReportId = ?", reportId));

        // The loaded report is renamed, marked as a widget and saved with one VIEW row for group
        // 1; the stored name and widget flag are then read from the database.
        BiReportFpo report = TestClient.call(MethodConst.BI_REPORT_LOAD, r -> r.add(KeyConst.ID, reportId)).getObject(KeyConst.BI_REPORT, BiReportFpo.class);
        report.setName(name + " renamed");
        report.setWidget(true);
        EVEvent saved = TestClient.call(MethodConst.BI_REPORT_SAVE, r -> {
            r.addObject(KeyConst.BI_REPORT, report);
            r.addList(KeyConst.BI_REPORT_ACCESS, new ArrayList<>(List.of(access(AccessLevelConst.VIEW))));
        });
        assertFalse(saved.isMessageException(), saved.getErrorMessage());
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM bireport WHERE id = ? AND name = ? AND widget = 1", reportId, name + " renamed"));
        List<BiReportAccessFpo> access = TestClient.call(MethodConst.BI_REPORT_ACCESS_LIST, r -> r.add(KeyConst.BI_REPORT_ID, reportId))
                .getList(KeyConst.BI_REPORT_ACCESS, BiReportAccessFpo.class);
        assertTrue(access.stream().anyMatch(a -> a.getUserGroupId() == 1 && a.getAccessLevel() == AccessLevelConst.VIEW));

        // The only report of a page cannot be deleted; its copy can.
        assertTrue(TestClient.call(MethodConst.BI_REPORT_DELETE, r -> r.addObject(KeyConst.BI_REPORT, report)).isMessageException());
        EVEvent cloned = TestClient.call(MethodConst.BI_REPORT_CLONE, r -> r.add(KeyConst.ID, reportId));
        BiReportFpo copy = cloned.getObject(KeyConst.BI_REPORT, BiReportFpo.class);
        // The clone's name is "Copy of " before the current, renamed name, and it gets its own
        // copy of the access row.
        assertEquals("Copy of " + name + " renamed", copy.getName());
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM bireportaccess WHERE biReportId = ? AND accessLevelId = 10", copy.getId()));
        assertFalse(TestClient.call(MethodConst.BI_REPORT_DELETE, r -> r.addObject(KeyConst.BI_REPORT, copy)).isMessageException());
        assertEquals(0, TestClient.count("SELECT COUNT(*) FROM bireport WHERE id = ?", copy.getId()));
        // Deleting the copy leaves the page with exactly one report.
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM bireport WHERE biScriptId = ?", page.getId()));
    }

    @Test
    void scriptNamesAreUniquePerTypeAndACloneGetsACopyName() throws Exception {
        // A STYLE script is used here; it is unpublished, so no report is involved.
        String name = "i11style" + System.nanoTime();
        BiScriptFpo style = saveScript(script(name, BiScriptTypeConst.STYLE, "p { color: red; }", false), List.of());
        // SAVE_BI_SCRIPT is called directly rather than through saveScript, which would fail the
        // test on the expected refusal of a second script with the same name and type.
        EVEvent duplicate = TestClient.call(MethodConst.SAVE_BI_SCRIPT, r -> {
            r.addObject(KeyConst.BI_SCRIPT, script(name, BiScriptTypeConst.STYLE, "p {}", false));
            r.addList(KeyConst.BI_REPORT_ACCESS, new ArrayList<>());
        });
        assertTrue(duplicate.isMessageException());

        EVEvent cloned = TestClient.call(MethodConst.CLONE_BI_SCRIPT, r -> r.add(KeyConst.ID, style.getId()));
        assertEquals("Copy of " + name, cloned.getObject(KeyConst.BI_SCRIPT, BiScriptFpo.class).getName());
        EVEvent again = TestClient.call(MethodConst.CLONE_BI_SCRIPT, r -> r.add(KeyConst.ID, style.getId()));
        // The first clone took "Copy of name", so the second clone gets "Copy (2) of name".
        assertEquals("Copy (2) of " + name, again.getObject(KeyConst.BI_SCRIPT, BiScriptFpo.class).getName());
        // A negative id names no script and must come back as an error.
        assertTrue(TestClient.call(MethodConst.CLONE_BI_SCRIPT, r -> r.add(KeyConst.ID, -5)).isMessageException());

        // A bare file name that is not in the image folder is refused.
        EVEvent image = TestClient.call(MethodConst.GET_IMAGE_FILE, r -> r.add(KeyConst.FILE_PATH, "eve.properties"));
        assertTrue(image.isMessageException());
        // This file is real but lives in a temporary directory and is passed as an absolute path,
        // so it must still be refused.
        Path outside = Files.write(Files.createTempDirectory("bi").resolve("logo.png"), new byte[] {1, 2, 3});
        assertTrue(TestClient.call(MethodConst.GET_IMAGE_FILE, r -> r.add(KeyConst.FILE_PATH, outside.toString())).isMessageException(),
                "a file outside the image folder");
        // The default IMAGE_DIR folder is created if it is missing. The file is asked for by its
        // file name alone, which must resolve inside that folder and succeed.
        Path inside = Files.createDirectories(Paths.get(SystemPropertyConst.IMAGE_DIR.getDefaultValue())).resolve(name + ".png");
        Files.write(inside, new byte[] {1, 2, 3});
        EVEvent found = TestClient.call(MethodConst.GET_IMAGE_FILE, r -> r.add(KeyConst.FILE_PATH, inside.getFileName().toString()));
        assertFalse(found.isMessageException(), found.getErrorMessage());
    }

    /**
     * Builds an unsaved, active script with a fixed description. A new object has no id, so saving
     * it creates a row.
     */
    private static BiScriptFpo script(String name, BiScriptTypeConst type, String data, boolean published) {
        BiScriptFpo script = new BiScriptFpo();
        script.setName(name);
        script.setDescription("test script");
        script.setType(type);
        script.setData(data);
        script.setActive(true);
        script.setPublished(published);
        return script;
    }

    /**
     * Builds an access row for user group 1 at the given level.
     */
    private static BiReportAccessFpo access(AccessLevelConst level) {
        BiReportAccessFpo access = new BiReportAccessFpo();
        access.setUserGroupId(1);
        access.setAccessLevel(level);
        return access;
    }

    /**
     * Sends the script with a copy of the access list under BI_REPORT_ACCESS and fails on an error
     * reply. Callers must keep the returned copy, because it carries the id that makes a later
     * save an update.
     */
    private static BiScriptFpo saveScript(BiScriptFpo script, List<BiReportAccessFpo> access) throws Exception {
        EVEvent saved = TestClient.call(MethodConst.SAVE_BI_SCRIPT, r -> {
            r.addObject(KeyConst.BI_SCRIPT, script);
            r.addList(KeyConst.BI_REPORT_ACCESS, new ArrayList<>(access));
        });
        assertFalse(saved.isMessageException(), saved.getErrorMessage());
        return saved.getObject(KeyConst.BI_SCRIPT, BiScriptFpo.class);
    }
}
