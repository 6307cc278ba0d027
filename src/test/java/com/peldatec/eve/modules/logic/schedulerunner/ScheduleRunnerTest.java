/*
 * Runs the server's scheduled tasks and checks what they leave behind. Each test builds a
 * schedule, or looks up a built-in one and switches it on, asks the server to run it now, polls
 * fbschedulehistory until a new row appears, and then checks the result text together with files
 * in a JUnit temporary folder, database rows, and mail caught by a GreenMail SMTP server. The
 * class setup starts the schedule module and points the mail settings at GreenMail; the teardown
 * removes them. Built-in schedules and settings are switched on inside try and restored in
 * finally, because the database outlives the test run.
 */
package com.peldatec.eve.modules.logic.schedulerunner;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.PartModule;
import com.peldatec.eve.modules.ScheduleModuleTest;
import com.peldatec.eve.modules.TestClient;
import com.peldatec.eve.modules.TestReports;
import com.peldatec.eve.modules.logic.payment.FishbowlPaymentsGateway;
import com.peldatec.eve.modules.logic.payment.LogicPaymentGateway;
import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.eve.modules.logic.payment.PaymentGatewayCredentials;
import com.peldatec.eve.modules.logic.schedule.LogicSchedule;
import com.peldatec.eve.modules.logic.shipping.LogicShipping;
import com.peldatec.util.KeyConst;
import com.dortevia.TimerTask.IFBRunnable;
import com.dortevia.fbdata.general.DataExportFpo;
import com.dortevia.fbdata.reports.ReportFpo;
import com.dortevia.fbdata.reports.ReportParameterFpo;
import com.dortevia.fbdata.setup.FbScheduleFpo;
import com.dortevia.sdk.constants.ScheduleActionTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.reports.ReportParameterTypeConst;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the scheduled tasks do when they run (jobs 8.2, 8.5, 8.6, 8.8, 8.10 and the Java
 * class of 8.9): each is saved (or switched on from its setting) and run through the schedule
 * module, and its file, rows, history and mail are read.
 */
class ScheduleRunnerTest {

    /**
     * Shared by all tests, and its received messages accumulate, so each test counts them before
     * running and looks only at newer ones.
     */
    private static GreenMail mailServer;

    /**
     * A new empty folder for each test, so file counts and names only reflect that test's run.
     */
    @TempDir
    Path folder;

    @BeforeAll
    static void startMailServer() throws Exception {
        // The schedule module is started before the mail settings are written.
        ScheduleModuleTest.start();
        // Port 0 lets GreenMail choose a free port, which is read back from getSmtp() for the
        // settings.
        mailServer = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mailServer.start();
        // Plain SMTP without security, sent from a fixed sender.
        TestClient.setProperties(Map.of(SystemPropertyConst.EMAIL_SMTP_SERVER.getName(), "127.0.0.1",
                SystemPropertyConst.EMAIL_SMTP_PORT.getName(), String.valueOf(mailServer.getSmtp().getPort()),
                SystemPropertyConst.EMAIL_FROM_EMAIL.getName(), "server@shop.test",
                SystemPropertyConst.EMAIL_SECURE.getName(), "None"));
    }

    @AfterAll
    static void stopMailServer() throws Exception {
        // An empty value removes the setting, so that later runs send no mail.
        TestClient.setProperties(Map.of(SystemPropertyConst.EMAIL_SMTP_SERVER.getName(), ""));
        // The server is stopped only after the setting is gone, so no run made afterwards can try
        // to reach it.
        mailServer.stop();
    }

    @Test
    void backupScheduleDumpsTheDatabaseIntoItsFolder() throws Exception {
        FbScheduleFpo schedule = schedule("i11 backup", ScheduleActionTypeConst.DB_BACKUP);
        // The dump is written into the temporary folder, so exactly one .sql file is expected
        // there.
        schedule.setDirectory(folder.toString());

        assertEquals("Success", run(schedule).get(0));
        File[] dumps = folder.toFile().listFiles((dir, name) -> name.endsWith(".sql"));
        assertEquals(1, dumps.length);
        String dbName = EngineFixture.get().getDatabaseSettings().getDbName();
        // The dump's name begins with the database name and an underscore; the name is shown on
        // failure.
        assertTrue(dumps[0].getName().startsWith(dbName + "_"), dumps[0].getName());
        assertTrue(Files.readString(dumps[0].toPath()).contains("CREATE TABLE `fbschedule`"));
    }

    @Test
    void dataExportScheduleWritesTheQueryResultAsCsv() throws Exception {
        DataExportFpo export = new DataExportFpo();
        // nanoTime keeps the name unique, since exports stay in the database between runs.
        export.setName("i11 scheduled export " + System.nanoTime());
        export.setDataQuery("SELECT id, code FROM uom WHERE id IN (1, 3) ORDER BY id");
        EVEvent saved = TestClient.call(MethodConst.SAVE_DATA_EXPORT, r -> r.addObject(KeyConst.DATA_EXPORT, export));
        int exportId = saved.getObject(KeyConst.DATA_EXPORT, DataExportFpo.class).getId();

        FbScheduleFpo schedule = schedule("i11 data export", ScheduleActionTypeConst.DATA);
        // The export is named by its id and name, separated by a colon.
        schedule.setActionSubType(exportId + ":" + export.getName());
        schedule.setDirectory(folder.resolve("exports").toString());
        // The file mask names the file; what follows its first dot is dropped.
        schedule.setFileMask("uoms.daily.csv");

        assertEquals("Success", run(schedule).get(0));
        // The mask "uoms.daily.csv" gives the file uoms.csv; the exports subfolder is never
        // created by the test, so the task has to create it.
        List<String> lines = Files.readAllLines(folder.resolve("exports").resolve("uoms.csv"), StandardCharsets.UTF_8);
        // A header line plus one row each for ids 1 and 3; the row for id 3 holds lbs.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).contains("id") && lines.get(0).contains("code"), lines.get(0));
        assertTrue(lines.get(2).contains("lbs"), lines.get(2));
    }

    @Test
    void exportToAFolderThatIsNoPathIsRecordedAsFailed() throws Exception {
        FbScheduleFpo schedule = schedule("i11 bad folder", ScheduleActionTypeConst.DATA);
        schedule.setActionSubType("1:none");
        // A relative folder name is refused and recorded as the run's result.
        schedule.setDirectory("exports");
        schedule.setFileMask("uoms.csv");

        assertEquals("Invalid directory path.", run(schedule).get(0));
    }

    @Test
    void reportScheduleWritesTheReportWithItsParametersAndMailsIt() throws Exception {
        ReportFpo report = TestReports.upload("i11 scheduled units " + System.nanoTime(), TestReports.UNITS);
        FbScheduleFpo schedule = schedule("i11 report", ScheduleActionTypeConst.REPORT);
        schedule.setReportId(report.getId());
        schedule.setDirectory(folder.toString());
        // The file name names the file and the file mask gives its type.
        schedule.setFileName("units.daily.txt");
        schedule.setFileMask("csv");
        // Two addresses separated by a comma; GreenMail counts one received message per recipient,
        // hence the wait for two below.
        schedule.setEmailReport("buyer@shop.test, owner@shop.test");
        // A mutable list holding one new optional parameter (id -1) with the LIKE pattern l%,
        // which keeps only codes starting with l.
        List<ReportParameterFpo> parameters = new ArrayList<>(List.of(
                new ReportParameterFpo(-1, null, "codeLike", ReportParameterTypeConst.OPTIONAL, "l%")));
        // Saved directly rather than through run() because the parameters must travel with the
        // schedule.
        EVEvent saved = TestClient.call(MethodConst.SAVE_SCHEDULE, r -> {
            r.addObject(KeyConst.SCHEDULE, schedule);
            r.addList(KeyConst.REPORT_PARAMETERS, parameters);
        });
        assertFalse(saved.isMessageException(), saved.getErrorMessage());
        // The id is found by name, and the stored parameter row proves the parameter was saved
        // with its value.
        int id = ScheduleModuleTest.findByName(schedule.getName()).getId();
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM fbschedulereportparameter WHERE scheduleId = ? AND name = 'codeLike' AND paramValue = 'l%'", id));
        int before = mailServer.getReceivedMessages().length;

        assertEquals("Success", runExisting(id).get(0));
        String csv = Files.readString(folder.resolve("units.csv"));
        // lbs is present and Each is absent, which shows the parameter filtered the report's rows.
        assertTrue(csv.contains("lbs") && !csv.contains("Each"), csv);
        // Waits up to 30 seconds for both new messages; the first new one sits at index before.
        assertTrue(mailServer.waitForIncomingEmail(30000, before + 2));
        MimeMessage mail = mailServer.getReceivedMessages()[before];
        assertEquals("Scheduled Fishbowl Report - " + report.getName(), mail.getSubject());
        // The attachment takes the same file name as the written file.
        assertTrue(GreenMailUtil.getWholeMessage(mail).contains("filename=units.csv"));
    }

    @Test
    void failedTaskIsRecordedAndMailedToItsAddresses() throws Exception {
        // The argument string reaches FailingTask as reason, so the result reads "stopped: no
        // stock".
        FbScheduleFpo failing = ScheduleModuleTest.javaSchedule("i11 failing " + System.nanoTime(), FailingTask.class, "reason=no stock");
        // Semicolon-separated addresses; recipients are expected in the order given.
        failing.setEmail("ops@shop.test; boss@shop.test");
        int before = mailServer.getReceivedMessages().length;

        assertEquals("stopped: no stock", run(failing).get(0));
        assertTrue(mailServer.waitForIncomingEmail(30000, before + 2));
        MimeMessage[] received = mailServer.getReceivedMessages();
        // The latest message is the failure notice for this run.
        MimeMessage mail = received[received.length - 1];
        assertEquals("Scheduled Fishbowl Java Class failed.", mail.getSubject());
        assertEquals(List.of("ops@shop.test", "boss@shop.test"),
                Arrays.stream(mail.getAllRecipients()).map(Object::toString).toList());

        FbScheduleFpo missing = ScheduleModuleTest.javaSchedule("i11 missing class " + System.nanoTime(), FailingTask.class, null);
        // The class is swapped for a name that cannot be loaded, so the run fails before any task
        // runs.
        missing.setJavaClass("com.example.NoSuchTask");
        assertTrue(run(missing).get(0).startsWith("Class not found : "));
    }

    @Test
    void expireSalesOrdersScheduleExpiresOnlyEstimatesPastTheirDate() throws Exception {
        // Sets the expiry days for the test and clears them again in finally.
        TestClient.setProperties(Map.of(SystemPropertyConst.SO_EXPIRED_DAYS.getName(), "30"));
        String num = "i11-" + System.nanoTime();
        // Both orders start at status 10; one expired a day ago and the other expires tomorrow, so
        // only the first should move to status 90.
        int expired = execute("INSERT INTO so (num, statusId, dateCreated, dateExpired) VALUES (?, 10, NOW(), NOW() - INTERVAL 1 DAY)", num + "a");
        int current = execute("INSERT INTO so (num, statusId, dateCreated, dateExpired) VALUES (?, 10, NOW(), NOW() + INTERVAL 1 DAY)", num + "b");
        // The built-in schedule is found under the name of its action type.
        int id = ScheduleModuleTest.findByName(ScheduleActionTypeConst.EXPIRE_SO.getName()).getId();
        // The runs made so far are counted so the wait is for a new history row, not an old one.
        int runs = historyCount(id);
        try {
            EVEvent switched = TestClient.call(MethodConst.UPDATE_EXPIRE_SO_SCHEDULE, r -> r.add(KeyConst.ACTIVE_FLAG, true));
            assertFalse(switched.isMessageException(), switched.getErrorMessage());
            // Switching it on must set activeFlag on that schedule's row.
            assertEquals(1, TestClient.count("SELECT COUNT(*) FROM fbschedule WHERE id = ? AND activeFlag = 1", id));

            assertEquals("Success", runExisting(id, runs).get(0));
            assertEquals(1, TestClient.count("SELECT COUNT(*) FROM so WHERE id = ? AND statusId = 90", expired));
            assertEquals(1, TestClient.count("SELECT COUNT(*) FROM so WHERE id = ? AND statusId = 10", current));
        } finally {
            // Switched off and the setting cleared even if an assertion failed, so later runs are
            // not affected.
            TestClient.call(MethodConst.UPDATE_EXPIRE_SO_SCHEDULE, r -> r.add(KeyConst.ACTIVE_FLAG, false));
            TestClient.setProperties(Map.of(SystemPropertyConst.SO_EXPIRED_DAYS.getName(), ""));
        }
    }

    @Test
    void partCostScheduleRecordsTheCostOfEveryPartInStock() throws Exception {
        String num = "i11-part-" + System.nanoTime();
        // Written with JDBC beside the program; the size and weight units come from LogicShipping,
        // and stdCost is 3.
        int partId = execute("INSERT INTO part (num, description, typeId, uomId, activeFlag, stdCost, adjustmentAccountId,"
                + " alwaysManufacture, cogsAccountId, configurable, defaultBomId, defaultOutsourcedReturnItemId,"
                + " defaultPoItemTypeId, defaultProductId, inventoryAccountId, partClassId, pickInUomOfPart, scrapAccountId,"
                + " serializedFlag, sizeUomId, taxId, trackingFlag, varianceAccountId, weightUomId)"
                + " VALUES (?, 'test part', 10, 1, 1, 3, 0, 0, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, ?, 0, 0, 0, ?)", num,
                LogicShipping.getSizeUomId(), LogicShipping.getWeightUomId());
        // A tag of quantity 4 at location 1 puts the part in stock; nanoTime gives a unique tag
        // number.
        execute("INSERT INTO tag (num, partId, locationId, qty, qtyCommitted, typeId, serializedFlag, usedFlag, woItemId, dateCreated)"
                + " VALUES (?, ?, 1, 4, 0, 30, 0, 0, 0, NOW())", System.nanoTime(), partId);
        // Cost rows for the same 4 units at 2.5 each, so the total is 10.
        execute("INSERT INTO partcost (partId, qty, avgCost, totalCost, dateCreated) VALUES (?, 4, 2.5, 10, NOW())", partId);
        // The rows above were written beside the program, so its part list is read again.
        ((PartModule) EngineFixture.get().getEngine().getModulePool().get("Part")).listPartsBigRefresh();

        // The built-in snapshot schedule is found by its name.
        int id = ScheduleModuleTest.findByName("Part Cost History Snapshot").getId();
        int runs = historyCount(id);
        try {
            EVEvent switched = TestClient.call(MethodConst.UPDATE_PART_COST_SCHEDULE, r -> {
                // DATE_SPECIFIC 23 becomes the cron string "0 0 23 * * *" checked below.
                r.add(KeyConst.DATE_SPECIFIC, 23);
                r.add(KeyConst.ACTIVE_FLAG, true);
            });
            assertFalse(switched.isMessageException(), switched.getErrorMessage());
            assertEquals(1, TestClient.count("SELECT COUNT(*) FROM fbschedule WHERE id = ? AND activeFlag = 1 AND cronString = '0 0 23 * * *'", id));

            assertEquals("Success", runExisting(id, runs).get(0));
            // The snapshot copies quantity, average and total cost from partcost and stdCost from
            // the part.
            assertEquals(1, TestClient.count("SELECT COUNT(*) FROM partcosthistory WHERE partId = ? AND qty = 4 AND avgCost = 2.5"
                    + " AND totalCost = 10 AND stdCost = 3", partId));
        } finally {
            TestClient.call(MethodConst.UPDATE_PART_COST_SCHEDULE, r -> {
                // Put back to 0 and switched off so the built-in schedule keeps its resting state.
                r.add(KeyConst.DATE_SPECIFIC, 0);
                r.add(KeyConst.ACTIVE_FLAG, false);
            });
        }
    }

    @Test
    void gatewayPaymentImportScheduleReportsAMissingGatewayAndTheGatewaysRefusal() throws Exception {
        // The payment logic module is called directly to set the import schedule.
        LogicPaymentGateway logic = EngineFixture.get().getEngine().getModulePool().get("Payment Gateway").getInstance(LogicPaymentGateway.class);
        // The values 4 and 0 give the cron string checked next.
        logic.updateImportGatewayPaymentSchedule(4, 0, false);
        FbScheduleFpo schedule = ScheduleModuleTest.findByName(ScheduleActionTypeConst.IMPORT_GATEWAY_PAYMENTS.getName());
        assertEquals("0 0 4 * * *", schedule.getCronString());
        int runs = historyCount(schedule.getId());

        // With no gateway saved, the run reports it as its result.
        TestClient.call(MethodConst.REMOVE_GATEWAY, r -> { });
        assertEquals("No payment gateway is set up.", runExisting(schedule.getId(), runs).get(0));

        // Two-part credentials; nothing answers the charge or import paths for this gateway.
        PaymentGateway gateway = new FishbowlPaymentsGateway(new PaymentGatewayCredentials("i11-login", "i11-secret"));
        assertFalse(TestClient.call(MethodConst.SETUP_GATEWAY, r -> r.addObject(KeyConst.PAYMENT_GATEWAY, gateway)).isMessageException());
        try {
            // The payment processor is a stand-in that no one answers for, so the import fails with
            // its message and the time of the last import stays as it was.
            String result = runExisting(schedule.getId(), runs + 1).get(0);
            assertFalse(result.startsWith("Success"), result);
            // The last-run property must not exist, because a failed import never records its
            // time.
            assertEquals(0, TestClient.count("SELECT COUNT(*) FROM sysproperties WHERE sysKey = ?",
                    SystemPropertyConst.FISHBOWL_PAYMENTS_SCHEDULED_PAYMENT_IMPORT_LAST_RUN.getName()));
        } finally {
            // Removed even on failure so later tests start with no gateway.
            TestClient.call(MethodConst.REMOVE_GATEWAY, r -> { });
        }
    }

    static FbScheduleFpo schedule(String name, ScheduleActionTypeConst type) {
        // nanoTime keeps names unique across runs; the schedule is built active, with the action
        // type's id.
        FbScheduleFpo schedule = new FbScheduleFpo(name + " " + System.nanoTime(), "test", true, type.getId(), "");
        // Daily at 2:30, a valid cron time; the tests run schedules explicitly rather than waiting
        // for it.
        schedule.setCronString("0 30 2 * * *");
        return schedule;
    }

    /** Saves the schedule, runs it now and returns its run results, the latest first. */
    static List<String> run(FbScheduleFpo schedule) throws Exception {
        // save returns the id of the stored schedule.
        int id = ScheduleModuleTest.save(schedule);
        return runExisting(id);
    }

    static List<String> runExisting(int id) throws Exception {
        // With no earlier runs, any history row ends the wait; this suits only schedules that have
        // never run before.
        return runExisting(id, 0);
    }

    /**
     * Runs the schedule now and returns its run results, the latest first, once there are more
     * than the given number.
     */
    static List<String> runExisting(int id, int runsBefore) throws Exception {
        // The run is only asked for; it happens on the server's schedule queue, so the history is
        // polled below.
        EVEvent reply = TestClient.call(MethodConst.RUN_FBSCHEDULE, r -> r.add(KeyConst.SCHEDULE_ID, id));
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        // Up to 300 checks 100 ms apart, about 30 seconds, ending as soon as the count passes
        // runsBefore.
        for (int i = 0; i < 300 && historyCount(id) <= runsBefore; i++) {
            Thread.sleep(100);
            // A run that ends just as the schedule is made may set the schedule list read before it,
            // and the queue then drops the schedule as deleted: the list is read again and the
            // schedule asked for once more.
            if (i == 50 && LogicSchedule.getRunningTask() == null && LogicSchedule.getQueueList().stream().noneMatch(s -> s.getId() == id)
                    && historyCount(id) <= runsBefore) {
                // Done only once, at the 50th check, about 5 seconds in, and only when nothing is
                // running, the schedule is not queued and no new row exists.
                EngineFixture.get().getEngine().getModulePool().get("Schedule").getInstance(LogicSchedule.class).refreshSchedules();
                TestClient.call(MethodConst.RUN_FBSCHEDULE, r -> r.add(KeyConst.SCHEDULE_ID, id));
            }
        }
        // Returns the results from waitForHistory, which also waits for them.
        return ScheduleModuleTest.waitForHistory(id);
    }

    private static int historyCount(int scheduleId) throws Exception {
        // Counts every run recorded for the schedule, whatever its result.
        return TestClient.count("SELECT COUNT(*) FROM fbschedulehistory WHERE scheduleId = ?", scheduleId);
    }


    /** Runs an insert written beside the program and returns the key of the new row. */
    private static int execute(String sql, Object... parameters) throws Exception {
        // A new data source and connection each call, apart from the program's own connections;
        // both are closed by try-with-resources.
        try (Connection connection = MySqlConnectionBuilder.createDataSource(EngineFixture.get().getDatabaseSettings()).getConnection();
             PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameters are numbered from 1.
                statement.setObject(i + 1, parameters[i]);
            }
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                keys.next();
                // Reads the first generated key, which is the new row's id.
                return keys.getInt(1);
            }
        }
    }

    /** A class whose run fails with a message built from its arguments. */
    public static class FailingTask implements IFBRunnable {
        @Override
        public void run(HashMap<String, String> arguments) throws Exception {
            // The message is "stopped: " followed by the reason argument; with no reason given,
            // the concatenation gives "stopped: null".
            throw new IllegalStateException("stopped: " + arguments.get("reason"));
        }
    }
}
