package com.peldatec.eve.modules.logic.schedulerunner;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.Eve;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.schedule.LogicSchedule;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.setup.FbScheduleFpo;
import com.dortevia.sdk.constants.ScheduleActionTypeConst;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.dortevia.importexport.IETestClient.call;
import static com.dortevia.importexport.IETestClient.csv;
import static com.dortevia.importexport.IETestClient.importOk;
import static com.dortevia.importexport.IETestClient.query;
import static com.dortevia.importexport.IETestClient.unique;
import static com.dortevia.importexport.IETestClient.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The scheduled CSV export (job 8.3) and import from a folder (job 8.4): each schedule is saved
 * and run through the schedule module, and its files and run result are read.
 */
class ScheduledCsvTest {

    @TempDir
    Path folder;

    @BeforeAll
    static void start() {
        com.dortevia.importexport.IETestClient.start();
        // The schedule queue starts once the server reports itself started, which Eve.start does
        // after the licence check that the fixture does not pass.
        SpringFactoryEve.getBean(Eve.class).setStarted(true);
    }

    @Test
    void exportScheduleWritesTheTypesRowsToItsFolder() throws Exception {
        String u = unique();
        importOk("ImportUnitsOfMeasure", csv("Name,Details,Abbrev,ReadOnly,Active,UomTypeID",
                "Sack " + u + ",A sack,s" + u + ",false,true,1", "Pail " + u + ",A pail,p" + u + ",false,true,1"));
        FbScheduleFpo schedule = schedule("i10 export " + u, ScheduleActionTypeConst.EXPORT, "ExportUnitsOfMeasure");
        schedule.setDirectory(folder.toString());
        // The file mask names the file; what follows its first dot is dropped and .csv added.
        schedule.setFileMask("units.daily.txt");

        assertEquals("Success", run(schedule));
        List<String> lines = Files.readAllLines(folder.resolve("units.csv"), StandardCharsets.UTF_8);
        assertEquals("\"Name\",\"Details\",\"Abbrev\",\"ReadOnly\",\"Active\",\"UomTypeID\"", lines.get(0));
        assertTrue(lines.contains("\"Sack " + u + "\",\"A sack\",\"s" + u + "\",\"false\",\"true\",\"1\""), lines.toString());
        assertEquals(2, lines.stream().filter(line -> line.contains(" " + u + "\"")).count());

        // A second run does not overwrite the first file, it writes one stamped with the time.
        assertEquals("Success", run(schedule));
        try (var files = Files.list(folder)) {
            assertEquals(2, files.filter(file -> file.getFileName().toString().startsWith("units")).count());
        }
    }

    @Test
    void importScheduleImportsTheMatchingFilesAndFilesThemAway() throws Exception {
        String u = unique();
        Files.writeString(folder.resolve("good.csv"), "PartNumber,PartDescription,UOM,PartType,POItemType\n"
                + "T1-" + u + ",First,ea,Inventory,Purchase\nT2-" + u + ",Second,ea,Inventory,Purchase\n");
        Files.writeString(folder.resolve("bad.csv"), "PartNumber,PartDescription,UOM,PartType,POItemType\n"
                + "T3-" + u + ",,ea,Inventory,Purchase\n");
        Files.writeString(folder.resolve("other.txt"), "not imported");
        FbScheduleFpo schedule = schedule("i10 import " + u, ScheduleActionTypeConst.IMPORT, "ImportPart");
        schedule.setDirectory(folder.toString());
        schedule.setFileMask("*.csv");

        String result = run(schedule);
        assertTrue(result.contains("Description cannot be blank."), result);
        assertEquals(List.of("T1-" + u, "T2-" + u), query("SELECT num FROM part WHERE num LIKE ? ORDER BY num", "T_-" + u)
                .stream().map(row -> row[0]).toList(), result);
        // Each file moves away under its name with the time added, e.g. good-2026.12.01.10.00.00.csv.
        assertEquals(List.of("good-"), namesIn(folder.resolve("Archive")));
        assertEquals(List.of("bad-"), namesIn(folder.resolve("Errors")));
        assertEquals(List.of("Archive", "Errors", "other.txt"), namesIn(folder).stream().sorted().toList());

        assertEquals("Success - No file to import.", run(schedule));
    }

    @Test
    void aRefusedScheduledFileLeavesTheCachedUserAsStored() throws Exception {
        String u = unique();
        String header = "UserName,FirstName,LastName,Initials,Active,UserGroups,DefaultLocGroup,LocGroups,Email,Phone";
        importOk("ImportUsers", csv(header, "uc" + u + ",Una,One,UO,true,,Main,Main,uc@example.com,555"));
        Files.writeString(folder.resolve("users.csv"), header + "\nuc" + u + ",Changed,One,UO,true,,,Main,uc@example.com,555\n");
        FbScheduleFpo schedule = schedule("i10 users " + u, ScheduleActionTypeConst.IMPORT, "ImportUsers");
        schedule.setDirectory(folder.toString());
        schedule.setFileMask("*.csv");

        String result = run(schedule);
        assertTrue(result.contains("A Default Location Group must be defined for each User."), result);
        // The run publishes the server cache after it records its result.
        awaitNoRunningTask();
        int id = ((Number) value("SELECT id FROM sysuser WHERE userName = ?", "uc" + u)).intValue();
        assertEquals("Una", ServerCache.getServerCache(CacheListType.USER).get(id).getFirstName());
    }

    private static void awaitNoRunningTask() throws InterruptedException {
        for (int i = 0; i < 100 && LogicSchedule.getRunningTask() != null; i++) {
            Thread.sleep(100);
        }
    }

    /** The names in the folder, a moved file's cut after its name and dash. */
    private static List<String> namesIn(Path directory) throws Exception {
        try (var files = Files.list(directory)) {
            return files.map(file -> file.getFileName().toString().replaceAll("(-)\\d{4}(\\.\\d\\d){5}\\.csv$", "$1")).toList();
        }
    }

    private static FbScheduleFpo schedule(String name, ScheduleActionTypeConst type, String beanName) {
        FbScheduleFpo schedule = new FbScheduleFpo(name, "test", true, type.getId(), beanName);
        schedule.setCronString("0 30 2 * * *");
        return schedule;
    }

    /** Saves the schedule (the first time), runs it now and returns the result of that run. */
    private static String run(FbScheduleFpo schedule) throws Exception {
        if (schedule.getId() <= 0) {
            EVEvent saved = call(MethodConst.SAVE_SCHEDULE, request -> request.addObject(KeyConst.SCHEDULE, schedule));
            assertFalse(saved.isMessageException(), saved.getErrorMessage());
            schedule.setId(((Number) value("SELECT id FROM fbschedule WHERE name = ?", schedule.getName())).intValue());
        }
        // A request for a schedule that is still running is dropped, so the last run must end first.
        awaitNoRunningTask();
        long runs = (Long) value("SELECT COUNT(*) FROM fbschedulehistory WHERE scheduleId = ?", schedule.getId());
        EVEvent reply = call(MethodConst.RUN_FBSCHEDULE, request -> request.add(KeyConst.SCHEDULE_ID, schedule.getId()));
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        for (int i = 0; i < 300; i++) {
            List<Object[]> history = query("SELECT error FROM fbschedulehistory WHERE scheduleId = ? ORDER BY id DESC", schedule.getId());
            if (history.size() > runs) {
                return (String) history.get(0)[0];
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the schedule did not run");
    }
}
