/*
 * Exercises the report service through client calls. Each test uploads the UNITS report under a
 * name made unique with System.nanoTime, then searches, loads, fills, saves, copies, schedules or
 * deletes it. Results are checked against the report, reportparameter, useraccess and module
 * tables with counts. Filling returns a JasperPrint whose text elements texts gathers page by
 * page, and the unique names let runs share one database without clashing.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.misc.ModuleFpo;
import com.dortevia.fbdata.reports.ReportFpo;
import com.dortevia.fbdata.reports.ReportParameterFpo;
import com.dortevia.fbdata.reports.ReportTreeFpo;
import com.dortevia.fbdata.setup.FbScheduleFpo;
import com.dortevia.fbo.impl.reports.CustomReport;
import com.dortevia.sdk.constants.ScheduleActionTypeConst;
import com.dortevia.sdk.constants.reports.ReportParameterTypeConst;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The report library (job 13.1): a report is uploaded into a folder, found, loaded with its
 * parameters, filled, given saved parameters, made a module's default and deleted.
 */
class ReportModuleTest {

    @Test
    void uploadedReportIsFoundLoadedAndFilled() throws Exception {
        String name = "i11 units " + System.nanoTime();
        ReportFpo report = TestReports.upload(name, TestReports.UNITS);
        assertTrue(new File(report.getPath()).isFile(), report.getPath());
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM report WHERE id = ? AND name = ?", report.getId(), name));
        // Every user group is given the right to run a new report.
        assertTrue(TestClient.count("SELECT COUNT(*) FROM useraccess WHERE moduleName = ?", "Report-" + report.getId()) > 0);

        // Searching by the full name must return exactly this report, along with the folder tree
        // that holds it.
        EVEvent search = TestClient.call(MethodConst.GET_REPORT_SEARCH_LIST, r -> r.add(KeyConst.NAME, name));
        assertEquals(List.of(report.getId()), search.getList(KeyConst.REPORT_LIST, ReportFpo.class).stream().map(ReportFpo::getId).toList());
        assertTrue(search.getList(KeyConst.REPORT_TREE_LIST, ReportTreeFpo.class).stream()
                .anyMatch(tree -> tree.getId() == report.getReportTreeId()));

        EVEvent loaded = TestClient.call(MethodConst.GET_REPORT, r -> r.add(KeyConst.RecordID, report.getId()));
        // The loaded report carries its parameters by name; codeLike must be optional with a
        // default of "%".
        ReportParameterFpo codeLike = loaded.getObject(KeyConst.REPORT, ReportFpo.class).getParameterMap().get("codeLike");
        assertEquals(ReportParameterTypeConst.OPTIONAL, codeLike.getType());
        assertEquals("%", codeLike.getValue());

        // Filling with codeLike "%t%" must keep the texts "ft" and "Foot" and drop "ea".
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("codeLike", "%t%");
        EVEvent filled = TestClient.call(MethodConst.GET_JASPER_PRINT, r -> {
            r.addObject(KeyConst.REPORT, report);
            r.addObject(KeyConst.REPORT_PARAMETERS, parameters);
        });
        List<String> texts = texts(filled.getObject(KeyConst.REPORT, JasperPrint.class));
        assertTrue(texts.containsAll(List.of("ft", "Foot")), texts.toString());
        assertTrue(!texts.contains("ea"), texts.toString());
    }

    @Test
    void savedParametersModuleDefaultAndDeleteAreStored() throws Exception {
        String name = "i11 units default " + System.nanoTime();
        ReportFpo report = TestReports.upload(name, TestReports.UNITS);
        ReportFpo loaded = TestClient.call(MethodConst.GET_REPORT, r -> r.add(KeyConst.RecordID, report.getId()))
                .getObject(KeyConst.REPORT, ReportFpo.class);
        // The value is changed on the loaded copy and saved; both the reply and the
        // reportparameter row must then hold "l%".
        loaded.getParameterMap().get("codeLike").setValue("l%");
        EVEvent savedParameters = TestClient.call(MethodConst.SAVE_REPORT_PARAMETERS, r -> r.addObject(KeyConst.REPORT, loaded));
        assertEquals("l%", savedParameters.getObject(KeyConst.REPORT, ReportFpo.class).getParameterMap().get("codeLike").getValue());
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM reportparameter WHERE reportId = ? AND name = 'codeLike' AND value = 'l%'", report.getId()));

        // The module list is fetched with MODULE_ONLY false, and UOM is taken from it by name; its
        // default report is then set and saved.
        List<ModuleFpo> modules = TestClient.call(MethodConst.GET_MODULE_LIST, r -> r.add(KeyConst.MODULE_ONLY, false))
                .getList(KeyConst.MODULE_LIST, ModuleFpo.class);
        ModuleFpo uom = modules.stream().filter(m -> m.getName().equals("UOM")).findFirst().orElseThrow();
        uom.setDefaultReportId(report.getId());
        TestClient.call(MethodConst.SAVE_MODULE_DEFAULT_REPORTS, r -> r.addList(KeyConst.MODULE_LIST, new ArrayList<>(List.of(uom))));
        // Asking for UOM's report must now return the uploaded one.
        EVEvent byModule = TestClient.call(MethodConst.GET_REPORT_BY_MODULE, r -> r.add(KeyConst.MODULE_NAME, "UOM"));
        assertEquals(report.getId(), byModule.getObject(KeyConst.REPORT, ReportFpo.class).getId());

        // Deleting the report must also remove its parameter rows and clear UOM's default, after
        // which no report comes back for UOM.
        EVEvent deleted = TestClient.call(MethodConst.DELETE_REPORT, r -> r.addObject(KeyConst.REPORT, loaded));
        assertTrue(!deleted.isMessageException(), deleted.getErrorMessage());
        assertEquals(0, TestClient.count("SELECT COUNT(*) FROM report WHERE id = ?", report.getId()));
        assertEquals(0, TestClient.count("SELECT COUNT(*) FROM reportparameter WHERE reportId = ?", report.getId()));
        assertEquals(0, TestClient.count("SELECT defaultReportId FROM module WHERE name = 'UOM'"));
        assertNull(TestClient.call(MethodConst.GET_REPORT_BY_MODULE, r -> r.add(KeyConst.MODULE_NAME, "UOM"))
                .getObject(KeyConst.REPORT, ReportFpo.class));
    }

    @Test
    void duplicateNamesUnsafeFileNamesAndMissingFilesAreRefused() throws Exception {
        String name = "i11 units taken " + System.nanoTime();
        ReportFpo report = TestReports.upload(name, TestReports.UNITS);

        // A second report with the same name in the same folder, pointing at the same file, must
        // be refused.
        ReportFpo again = new ReportFpo();
        again.setName(name);
        again.setReportTreeId(report.getReportTreeId());
        again.setPath(report.getPath());
        EVEvent duplicate = TestClient.call(MethodConst.SAVE_REPORT, r -> r.addObject(KeyConst.REPORT, again));
        assertTrue(duplicate.isMessageException());

        // The upload names its file "../../outside.jasper", a path that climbs out of the reports
        // folder; it must be refused with "Invalid report file name".
        ReportFpo outside = new ReportFpo();
        outside.setName(name + " outside");
        outside.setReportTreeId(report.getReportTreeId());
        // TestReports.compile supplies the compiled report bytes sent as the file.
        List<byte[]> file = new ArrayList<>(List.of(TestReports.compile(TestReports.UNITS)));
        EVEvent unsafe = TestClient.call(MethodConst.SAVE_REPORT, r -> {
            r.addObject(KeyConst.REPORT, outside);
            r.add(KeyConst.REPORT_NAME, "../../outside.jasper");
            r.addList(KeyConst.REPORT_FILE, file);
        });
        assertTrue(unsafe.isMessageException());
        assertTrue(unsafe.getErrorMessage().contains("Invalid report file name"), unsafe.getErrorMessage());

        // Filling a report whose path names no file must fail with a message exception.
        ReportFpo missing = new ReportFpo();
        missing.setName(name + " missing");
        missing.setPath("../reports/Custom/i11-no-such-file.jasper");
        EVEvent fill = TestClient.call(MethodConst.GET_JASPER_PRINT, r -> {
            r.addObject(KeyConst.REPORT, missing);
            r.addObject(KeyConst.REPORT_PARAMETERS, new HashMap<String, Object>());
        });
        assertTrue(fill.isMessageException());
        // The LIKE pattern matches only the suffixed names, " outside" and " missing", so neither
        // refused report may have left a row.
        assertEquals(0, TestClient.count("SELECT COUNT(*) FROM report WHERE name LIKE ?", name + " %"));
    }

    @Test
    void folderIsCopiedWithItsReportsAndScheduledReportsShowTheirValues() throws Exception {
        String name = "i11 units copy " + System.nanoTime();
        ReportFpo report = TestReports.upload(name, TestReports.UNITS);
        // Custom reports are listed by file name: the report name with spaces turned into
        // underscores, plus ".jasper".
        assertTrue(TestClient.call(MethodConst.GET_CUSTOM_REPORTS, r -> { }).getList(KeyConst.REPORT_LIST, CustomReport.class).stream()
                .anyMatch(custom -> custom.getName().equals(name.replace(' ', '_') + ".jasper")));

        // The copy is described by a folder with id -1 and its own name; RecordID names the folder
        // to copy from.
        ReportTreeFpo copy = new ReportTreeFpo(-1, name + " copy", null, false, null);
        EVEvent copied = TestClient.call(MethodConst.COPY_REPORT_TREE, r -> {
            r.addObject(KeyConst.REPORT_TREE, copy);
            r.add(KeyConst.RecordID, report.getReportTreeId());
        });
        assertFalse(copied.isMessageException(), copied.getErrorMessage());
        // The copied folder must hold a report of the same name with the same path, so both
        // folders point at one file.
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM report r JOIN reporttree t ON t.id = r.reportTreeId"
                + " WHERE t.name = ? AND r.name = ? AND r.path = ?", name + " copy", name, report.getPath()));

        // A report-type schedule is saved with its own codeLike value "e%". That value, not the
        // report's default "%", must come back when the scheduled report is loaded.
        FbScheduleFpo schedule = new FbScheduleFpo(name + " schedule", "test", false, ScheduleActionTypeConst.REPORT.getId(), "");
        schedule.setCronString("0 0 1 * * *");
        schedule.setReportId(report.getId());
        List<ReportParameterFpo> values = new ArrayList<>(List.of(new ReportParameterFpo(-1, null, "codeLike", ReportParameterTypeConst.OPTIONAL, "e%")));
        TestClient.call(MethodConst.SAVE_SCHEDULE, r -> {
            r.addObject(KeyConst.SCHEDULE, schedule);
            r.addList(KeyConst.REPORT_PARAMETERS, values);
        });
        // Finding schedules by report id must return just the one saved above, whose id then loads
        // the report with the schedule's values.
        List<FbScheduleFpo> schedules = TestClient.call(MethodConst.FIND_SCHEDULED_REPORT, r -> r.add(KeyConst.REPORT_ID, report.getId()))
                .getList(KeyConst.SCHEDULE_LIST, FbScheduleFpo.class);
        assertEquals(1, schedules.size());
        EVEvent scheduled = TestClient.call(MethodConst.GET_SCHEDULED_REPORT, r -> r.add(KeyConst.SCHEDULE_ID, schedules.get(0).getId()));
        assertEquals("e%", scheduled.getObject(KeyConst.REPORT, ReportFpo.class).getParameterMap().get("codeLike").getValue());
    }

    /**
     * Walks every page and element in order and keeps the full text of text elements only; all
     * other elements are skipped.
     */
    private static List<String> texts(JasperPrint print) {
        List<String> texts = new ArrayList<>();
        for (JRPrintPage page : print.getPages()) {
            for (JRPrintElement element : page.getElements()) {
                if (element instanceof JRPrintText text) {
                    texts.add(text.getFullText());
                }
            }
        }
        return texts;
    }
}
