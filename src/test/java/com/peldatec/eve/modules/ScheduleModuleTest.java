/*
 * Tests the schedule calls end to end against the running engine. A schedule is built by
 * javaSchedule to run one of the nested IFBRunnable classes by name, saved, and then found again
 * by name through the list call. The tests then run it, queue it, reorder it, cancel it, let it
 * fire from its cron string, and delete it. The nested classes report back through static latches
 * and maps keyed by schedule name, which the test fills in before triggering a run. waitForHistory
 * polls the history table in its own connection until a run has recorded a result.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.RunningScheduledTask;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.Eve;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.schedule.LogicSchedule;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.peldatec.util.KeyConst;
import com.dortevia.TimerTask.IFBRunnable;
import com.dortevia.fbdata.setup.FbScheduleFpo;
import com.dortevia.sdk.constants.ScheduleActionTypeConst;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Schedules and the run queue (job 8.1): a schedule is saved with its cron timing, listed, read,
 * run at once through the queue, cancelled while it runs, and deleted.
 */
public class ScheduleModuleTest {


    @BeforeAll
    public static void start() {
        // EngineFixture.get() is called first so the shared engine exists before its Eve bean is
        // fetched and marked started.
        EngineFixture.get();
        // The queue timer is first armed once the server reports itself started (Eve.start sets
        // this after the licence check, which the fixture does not pass).
        SpringFactoryEve.getBean(Eve.class).setStarted(true);
    }

    @Test
    void savedScheduleIsListedAndRunsWhenAsked() throws Exception {
        // The System.nanoTime suffix keeps names distinct between runs and tests, which matters
        // because findByName and save identify a schedule by its name alone.
        FbScheduleFpo schedule = javaSchedule("i11 run now " + System.nanoTime(), Task.class, "color=red, size=2");
        assertFalse(TestClient.call(MethodConst.SAVE_SCHEDULE, r -> r.addObject(KeyConst.SCHEDULE, schedule)).isMessageException());

        FbScheduleFpo saved = findByName(schedule.getName());
        assertNotNull(saved);
        // "0 30 2 * * *" is 02:30:00 every day: the next run is the next 02:30 from now.
        Calendar next = Calendar.getInstance();
        next.setTime(saved.getDateNextScheduled());
        assertEquals(2, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, next.get(Calendar.MINUTE));
        assertTrue(saved.getDateNextScheduled().after(new java.util.Date()));

        EVEvent details = TestClient.call(MethodConst.GET_SCHEDULE_DETAILS, r -> r.add(KeyConst.SCHEDULE_ID, saved.getId()));
        assertEquals(schedule.getName(), details.getObject(KeyConst.SCHEDULE, FbScheduleFpo.class).getName());

        // The latch is registered before the run so that Task.run counts down the same latch the
        // test then waits on.
        Task.done.put(schedule.getName(), new CountDownLatch(1));
        EVEvent run = TestClient.call(MethodConst.RUN_FBSCHEDULE, r -> r.add(KeyConst.SCHEDULE_NAME, schedule.getName()));
        assertFalse(run.isMessageException(), run.getErrorMessage());
        assertTrue(Task.done.get(schedule.getName()).await(30, TimeUnit.SECONDS), "the task did not run");
        // The parameter string "schedule=…, color=red, size=2" arrives split into key/value pairs.
        // This includes the schedule key that javaSchedule added.
        assertEquals(Map.of("schedule", schedule.getName(), "color", "red", "size", "2"), Task.arguments.get(schedule.getName()));

        List<String> history = waitForHistory(saved.getId());
        // Index 0 is the newest run, because waitForHistory orders by id descending.
        assertEquals("Success", history.get(0));
        FbScheduleFpo listed = findByName(schedule.getName());
        assertEquals("Success", listed.getLastRunResult());
    }

    @Test
    void queueWaitsBehindTheRunningTaskCanBeReorderedAndTheTaskCancelled() throws Exception {
        String prefix = "i11 queue " + System.nanoTime();
        int running = save(javaSchedule(prefix + " long", LongTask.class, null));
        int first = save(javaSchedule(prefix + " first", Task.class, null));
        int second = save(javaSchedule(prefix + " second", Task.class, null));

        // LongTask.started is static, so it is replaced before each use; otherwise a latch already
        // counted down by an earlier run would let the wait pass at once.
        LongTask.started = new CountDownLatch(1);
        TestClient.call(MethodConst.RUN_FBSCHEDULE, r -> r.add(KeyConst.SCHEDULE_ID, running));
        // Waiting until the long task is really running ensures the next two schedules are queued
        // behind it rather than started.
        assertTrue(LongTask.started.await(30, TimeUnit.SECONDS), "the task did not start");
        TestClient.call(MethodConst.RUN_FBSCHEDULE, r -> r.add(KeyConst.SCHEDULE_ID, first));
        TestClient.call(MethodConst.RUN_FBSCHEDULE, r -> r.add(KeyConst.SCHEDULE_ID, second));
        // A schedule already queued is not queued twice.
        TestClient.call(MethodConst.RUN_FBSCHEDULE, r -> r.add(KeyConst.SCHEDULE_ID, first));
        assertEquals(List.of(first, second), queuedIds(TestClient.call(MethodConst.GET_SCHEDULE_QUEUE_LIST, r -> { })));

        // Moving second up by one swaps it ahead of first, so the reply's queue reads [second,
        // first]. The same reply also carries the task still running.
        EVEvent moved = TestClient.call(MethodConst.MOVE_SCHEDULE_QUEUE_ITEM, r -> {
            r.add(KeyConst.SCHEDULE_ID, second);
            r.add(KeyConst.SCHEDULE_QUEUE_IS_MOVE_UP, true);
        });
        assertEquals(List.of(second, first), queuedIds(moved));
        RunningScheduledTask task = moved.getObject(KeyConst.SCHEDULE_RUNNING_TASK, RunningScheduledTask.class);
        assertEquals(running, task.getScheduleId());
        EVEvent removed = TestClient.call(MethodConst.DELETE_SCHEDULE_QUEUE_ITEM, r -> r.add(KeyConst.SCHEDULE_ID, first));
        assertEquals(List.of(second), queuedIds(removed));

        // The latch for second is registered before the cancel, because cancelling lets the queue
        // start second straight away.
        Task.done.put(prefix + " second", new CountDownLatch(1));
        assertFalse(TestClient.call(MethodConst.CANCEL_RUNNING_TASK_SCHEDULE, r -> { }).isMessageException());
        assertTrue(waitForHistory(running).contains("Task cancelled by admin"));
        // The next queued schedule runs once the cancelled one is gone; the removed one does not.
        assertTrue(Task.done.get(prefix + " second").await(30, TimeUnit.SECONDS), "the queued task did not run");
        assertEquals("Success", waitForHistory(second).get(0));
        // Removed from the queue before its turn, first never ran and so left no history row.
        assertEquals(0, TestClient.count("SELECT COUNT(*) FROM fbschedulehistory WHERE scheduleId = ?", first));

        // Deleting by name removes both the schedule row and its history, as the two counts check.
        EVEvent deleted = TestClient.call(MethodConst.DELETE_SCHEDULE, r -> r.add(KeyConst.SCHEDULE_NAME, prefix + " long"));
        assertFalse(deleted.isMessageException(), deleted.getErrorMessage());
        assertEquals(0, TestClient.count("SELECT COUNT(*) FROM fbschedule WHERE id = ?", running));
        assertEquals(0, TestClient.count("SELECT COUNT(*) FROM fbschedulehistory WHERE scheduleId = ?", running));
    }

    @Test
    void activeScheduleRunsByItselfAtItsCronTime() throws Exception {
        FbScheduleFpo schedule = javaSchedule("i11 cron " + System.nanoTime(), Task.class, null);
        // Six fields with seconds first, as the default "0 30 2 * * *" shows, so this fires every
        // two seconds.
        schedule.setCronString("*/2 * * * * *");
        // The latch is set before saving because an active schedule may fire as soon as it is
        // saved.
        Task.done.put(schedule.getName(), new CountDownLatch(1));
        int id = save(schedule);
        try {
            assertTrue(Task.done.get(schedule.getName()).await(30, TimeUnit.SECONDS), "the schedule did not run on time");
            assertEquals("Success", waitForHistory(id).get(0));
        } finally {
            // The delete is in finally so the two-second schedule never keeps firing into the
            // other tests.
            TestClient.call(MethodConst.DELETE_SCHEDULE, r -> r.add(KeyConst.SCHEDULE_ID, id));
        }
    }

    @Test
    void requestsWithoutTheScheduleOrWithAnUnknownNameAreRefused() throws Exception {
        FbScheduleFpo badCron = javaSchedule("i11 bad cron " + System.nanoTime(), Task.class, null);
        badCron.setCronString("every day");
        // A cron string that does not parse is refused, and findByName confirms nothing was
        // stored.
        assertTrue(TestClient.call(MethodConst.SAVE_SCHEDULE, r -> r.addObject(KeyConst.SCHEDULE, badCron)).isMessageException());
        assertNull(findByName(badCron.getName()));
        assertTrue(TestClient.call(MethodConst.SAVE_SCHEDULE, r -> { }).isMessageException());
        assertTrue(TestClient.call(MethodConst.GET_SCHEDULE_DETAILS, r -> { }).isMessageException());
        assertTrue(TestClient.call(MethodConst.DELETE_SCHEDULE, r -> r.add(KeyConst.SCHEDULE_NAME, "i11 no such schedule")).isMessageException());
    }

    public static FbScheduleFpo javaSchedule(String name, Class<?> javaClass, String parameters) {
        // Each schedule gets the 02:30 daily cron below. The tests above therefore only run a
        // schedule when they ask for it, unless the clock happens to reach 02:30.
        FbScheduleFpo schedule = new FbScheduleFpo(name, "test", true, ScheduleActionTypeConst.JAVA_CLASS.getId(), "");
        schedule.setCronString("0 30 2 * * *");
        schedule.setJavaClass(javaClass.getName());
        // The schedule's name goes along, so that the test class knows which schedule ran it.
        schedule.setParameters("schedule=" + name + (parameters == null ? "" : ", " + parameters));
        return schedule;
    }

    public static int save(FbScheduleFpo schedule) throws Exception {
        EVEvent reply = TestClient.call(MethodConst.SAVE_SCHEDULE, r -> r.addObject(KeyConst.SCHEDULE, schedule));
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        // The id is not read from the reply but looked up by name. With duplicate names the first
        // listed match wins.
        return findByName(schedule.getName()).getId();
    }

    /**
     * Keeps the server's queue order, so tests can compare the result with an ordered List of ids.
     */
    public static List<Integer> queuedIds(EVEvent reply) {
        List<Integer> ids = new ArrayList<>();
        for (FbScheduleFpo schedule : reply.getList(KeyConst.SCHEDULE_QUEUE, FbScheduleFpo.class)) {
            ids.add(schedule.getId());
        }
        return ids;
    }

    /**
     * Scans the full schedule list and returns null when no schedule has that name; the bad-cron
     * test relies on that null.
     */
    public static FbScheduleFpo findByName(String name) throws Exception {
        EVEvent reply = TestClient.call(MethodConst.GET_SCHEDULED_TASK_LIST, r -> { });
        for (FbScheduleFpo schedule : reply.getList(KeyConst.SCHEDULE_LIST, FbScheduleFpo.class)) {
            if (name.equals(schedule.getName())) {
                return schedule;
            }
        }
        return null;
    }

    /** The schedule's run results, the latest first, once there is at least one. */
    public static List<String> waitForHistory(int scheduleId) throws Exception {
        // Polls up to 300 times at 100 ms each, about 30 seconds, opening a fresh connection for
        // every poll so it sees rows committed by the schedule thread.
        for (int i = 0; i < 300; i++) {
            List<String> results = new ArrayList<>();
            try (Connection connection = MySqlConnectionBuilder.createDataSource(EngineFixture.get().getDatabaseSettings()).getConnection();
                 PreparedStatement statement = connection.prepareStatement(
                         "SELECT error FROM fbschedulehistory WHERE scheduleId = ? ORDER BY id DESC")) {
                statement.setInt(1, scheduleId);
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        results.add(rs.getString(1));
                    }
                }
            }
            if (!results.isEmpty()) {
                // a run records its result in a transaction of its own, before its work is committed
                for (int j = 0; j < 300 && LogicSchedule.getRunningTask() != null
                        && LogicSchedule.getRunningTask().getScheduleId() == scheduleId; j++) {
                    Thread.sleep(100);
                }
                return results;
            }
            Thread.sleep(100);
        }
        // Reached only when no history row appeared within the whole polling window.
        throw new AssertionError("no run was recorded for schedule " + scheduleId);
    }

    /** A class a schedule runs by name: it keeps the arguments it was given, by schedule name. */
    public static class Task implements IFBRunnable {
        /**
         * Both maps are concurrent because run executes on the scheduler's thread while the test
         * thread reads them.
         */
        static final Map<String, Map<String, String>> arguments = new ConcurrentHashMap<>();
        static final Map<String, CountDownLatch> done = new ConcurrentHashMap<>();

        @Override
        public void run(HashMap<String, String> args) {
            String name = args.get("schedule");
            // The args are copied so the stored map is not tied to the HashMap instance the
            // scheduler passed in.
            arguments.put(name, new HashMap<>(args));
            // computeIfAbsent lets a run that no test prepared a latch for still complete without
            // a null pointer.
            done.computeIfAbsent(name, n -> new CountDownLatch(1)).countDown();
        }
    }

    /** A class that runs until it is stopped. */
    public static class LongTask implements IFBRunnable {
        /**
         * Volatile because the test thread assigns it while the scheduler's thread reads it in
         * run.
         */
        static volatile CountDownLatch started;

        @Override
        public void run(HashMap<String, String> args) throws InterruptedException {
            started.countDown();
            // The five-minute sleep keeps this the running task for the whole queue test. It ends
            // sooner only through an interrupt, which sleep surfaces as InterruptedException.
            Thread.sleep(TimeUnit.MINUTES.toMillis(5));
        }
    }
}
