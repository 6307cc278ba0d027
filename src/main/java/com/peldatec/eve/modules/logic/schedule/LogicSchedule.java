/*
 * Keeps an in-memory list of all schedules and an ordered queue of due schedules, and runs queued
 * schedules one at a time on a single daemon pool thread. A daemon Timer fires a queue task at the
 * next due time. That task refreshes the queue and, if anything is due, posts a run event to the
 * schedule handler's inbox. runNext then takes the head of the queue, and runTask and finishTask
 * store the next cron time, trim history, reload schedules, notify clients and book the next timer
 * check. The queue, schedule list, running task and timer are static fields, so all instances
 * share them.
 */
package com.peldatec.eve.modules.logic.schedule;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.data.RunningScheduledTask;
import com.peldatec.common.data.schedule.RunningScheduledTaskImpl;
import com.peldatec.eve.ModuleLoader;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.io.SourceProxy;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.schedulerunner.ScheduleRunner;
import com.peldatec.util.DateUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.FbEntity;
import com.dortevia.fbdata.reports.ReportParameterFpo;
import com.dortevia.fbdata.setup.FbScheduleFpo;
import com.dortevia.fbdata.setup.FbScheduleHistoryFpo;
import com.dortevia.fbdata.setup.FbScheduleReportParameterFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.sdk.constants.ScheduleActionTypeConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.peldatec.eve.event.MesgConst;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TriggerContext;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings("unused")
public class LogicSchedule extends ImplController {

    /**
     * Pool threads are daemons, so a running schedule never keeps the JVM alive. They run at
     * maximum priority and are named from the pattern.
     */
    private static final BasicThreadFactory THREAD_FACTORY =
            new BasicThreadFactory.Builder().namingPattern( "schedule-pool-%d" ).daemon( true ).priority( Thread.MAX_PRIORITY ).build();
    /**
     * A single-thread executor lets at most one submitted ScheduleRunner execute at any moment.
     */
    private static final ExecutorService POOL_SERVICE = Executors.newSingleThreadExecutor ( THREAD_FACTORY );

    /**
     * Schedules waiting to run, in run order. runNext removes index 0, moveQueueItem reorders
     * entries, and the whole list is sent to clients on every change.
     */
    private static final List<FbScheduleFpo> QUEUE_LIST = new ArrayList<>();
    /**
     * finishTask removes one oldest history row per run once a schedule has more than this many,
     * so 101 rows drop back to 100.
     */
    private static final int MAX_SCHEDULE_HISTORY = 100;
    /**
     * Non-null from submission in runTask until its finally block. While set, runNext starts
     * nothing, and a schedule with the same name is kept out of the queue.
     */
    private static RunningScheduledTask runningTask;
    /**
     * Snapshot of every stored schedule, replaced wholesale after each save, delete or finished
     * run. refreshQueueList and getNextRunTime read only this snapshot, not the repository.
     */
    private static List<FbScheduleFpo> scheduleList = new ArrayList<>();
    /**
     * Created only in init while null, and cancelled and nulled in shutdown. Every later booking
     * reuses it.
     */
    private static Timer queueTimer;

    @Autowired
    private ScheduleRunner scheduleRunner;

    private synchronized static List<FbScheduleFpo> getScheduleList() {
        return scheduleList;
    }

    private synchronized static void setScheduleList(List<FbScheduleFpo> scheduleList) {
        LogicSchedule.scheduleList = scheduleList;
    }

    private synchronized static Timer getQueueTimer() {
        return queueTimer;
    }

    private synchronized static void setQueueTimer(Timer queueTimer) {
        LogicSchedule.queueTimer = queueTimer;
    }

    public synchronized static RunningScheduledTask getRunningTask() {
        return runningTask;
    }

    public synchronized static List<FbScheduleFpo> getQueueList() {
        return QUEUE_LIST;
    }

    /**
     * Empties the schedule snapshot and cancels the timer so no further queue task fires. A later
     * init call creates a new timer.
     */
    public static void shutdown() {
        setScheduleList( new ArrayList<>() );
        if ( getQueueTimer() != null ) {
            getQueueTimer().cancel();
            setQueueTimer( null );
        }
    }

    /**
     * Only the first call, while no timer exists, starts the waiting thread. Later calls only
     * reload the schedule snapshot.
     */
    @FbReadOnlyTransactional
    public void init() {
        setScheduleList( getFbScheduleFpoList() );
        if ( getQueueTimer() == null ) {
            setQueueTimer( new Timer( "QueueTimer", true ) );
            // Ensure eve is started before starting the queue threads.
            Thread waitThread = new Thread( () -> {
                // Polls without sleeping. The thread ends as soon as the first queue check is
                // booked.
                while ( true ) {
                    if ( getEve().isStarted() ) {
                        // getNextRunTime returns now when something is already due, so the first
                        // check can fire at once.
                        getQueueTimer().schedule( createQueueTask(), getNextRunTime() );
                        break;
                    }
                    Thread.yield();
                }
            } );
            waitThread.start();
        }
    }

    @FbTransactional
    public void runNext() {
        FbScheduleFpo run = null;
        synchronized ( this ) {
            if ( !Util.isEmpty( QUEUE_LIST ) && runningTask == null ) {
                run = QUEUE_LIST.remove( 0 );
            }
        }
        if ( run != null ) {
            runTask( run );
        }
    }

    /**
     * The runner bean is initialised before submission, because the same injected runner serves
     * every task. The finally block clears the running task and calls finishTask, so the next
     * check is booked even if processing throws.
     */
    private void runTask(FbScheduleFpo schedule) {
        // Kick off task.
        scheduleRunner.init( schedule );
        Future<Object> task = POOL_SERVICE.submit( scheduleRunner );
        runningTask = new RunningScheduledTaskImpl( schedule, task );
        // Clients are told about the new running task before processTask is called.
        scheduleQueueChanged();
        try {
            runningTask.processTask();
        }
        catch ( Throwable ignored ) {
        }
        finally {
            runningTask = null;
            finishTask( schedule );
        }
    }

    /**
     * Pushes the current schedule list, queue and running task to every open connection whose
     * client type equals the one fixed label. Other connections get nothing.
     */
    private void scheduleQueueChanged() {
        List<SourceProxy> connectionList = getEve().getConnectionsView();
        for ( SourceProxy connection : connectionList ) {
            if ( "Fishbowl Client".equals( connection.getClientType() ) ) {
                connection.updateSchedules( getScheduleList(), QUEUE_LIST, runningTask );
            }
        }
    }

    /**
     * The inner catch covers only ExceptionMainFree from the date save. The outer finally still
     * reloads the snapshot, notifies clients and books the next check when the history lookup or
     * trim fails.
     */
    private void finishTask(FbScheduleFpo schedule) {
        try {
            try {
                FbScheduleFpo schedule2 = getScheduleById( schedule.getId() );
                // The schedule is re-read by id and its next date recomputed from its cron string
                // relative to now, so the stored copy, not the queued one, is updated.
                schedule2.setDateNextScheduled( setupDateNextScheduled( schedule2.getCronString() ) );
                getScheduleRepository().save( schedule2 );
            }
            catch ( ExceptionMainFree e ) {
                FBLogger.error( e.getMessage(), e );
            }
            List<FbScheduleHistoryFpo> historyList = getScheduleHistoriesByScheduleId( schedule.getId() );
            // Only one row is removed per run, hence the strict greater-than check.
            if ( historyList.size() > MAX_SCHEDULE_HISTORY ) {
                removeOldestHistory( historyList );
            }
        }
        finally {
            setScheduleList( getFbScheduleFpoList() );
            scheduleQueueChanged();
            getQueueTimer().schedule( createQueueTask(), getNextRunTime() );
        }
    }

    private void removeOldestHistory(List<FbScheduleHistoryFpo> historyList) {
        // Rows are sorted by ascending id, and the lowest id is treated as the oldest.
        historyList.sort( Comparator.comparingInt( FbEntity::getId ) );
        deleteScheduleHistory( historyList.get( 0 ) );
    }

    /**
     * A fresh TimerTask is built for every booking, because java.util.Timer refuses to schedule a
     * task that was already scheduled.
     */
    private TimerTask createQueueTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // When the refreshed queue is empty, no event is posted and no further check is
                // booked.
                if ( !Util.isEmpty( refreshQueueList() ) ) {
                    EventLocation destinationLocation = new EventLocation( "SchedulerThread", Module.SCHEDULE.getName(), MethodConst.RUN_FBSCHEDULE_EVENT.getMethodName() );
                    EVEvent taskEvent = new EVEventImpl( destinationLocation, destinationLocation, MesgConst.MSG_REQUEST, MesgConst.NORMAL );
                    ModuleLoader.getScheduleHandler().getInbox().add( taskEvent );
                }
            }
        };
    }

    /**
     * Synchronized on this instance, as are the other queue-editing methods. It first prunes the
     * queue, then appends newly due schedules after the existing entries, and returns the live
     * queue itself.
     */
    public synchronized List<FbScheduleFpo> refreshQueueList() {
        // The loop iterates over a copy, so entries can be removed from QUEUE_LIST without a
        // ConcurrentModificationException.
        List<FbScheduleFpo> tempList = new ArrayList<>( QUEUE_LIST );
        // Remove any items that won't get run.
        for ( FbScheduleFpo schedule : tempList ) {
            // Queued entries that are no longer in the schedule snapshot are dropped. This
            // includes manually queued schedules that are not in the snapshot.
            if ( !getScheduleList().contains( schedule ) ) {
                QUEUE_LIST.remove( schedule );
            }
        }
        Date now = new Date();
        // The running task is read once, so a task finishing during the loop cannot change the
        // name check halfway through.
        RunningScheduledTask task = runningTask;
        for ( FbScheduleFpo schedule : getScheduleList() ) {
            // A schedule is queued when it is active, its next date is now or earlier, it is not
            // already queued, and no running task shares its name.
            if ( schedule.isActive()
                    && schedule.getDateNextScheduled() != null
                    && ( schedule.getDateNextScheduled().before( now ) || DateUtil.isEqual( schedule.getDateNextScheduled(), now ) )
                    && !QUEUE_LIST.contains( schedule )
                    && ( task == null || !task.getName().equals( schedule.getName() ) ) ) {
                QUEUE_LIST.add( schedule );
            }
        }
        return QUEUE_LIST;
    }

    /**
     * Returns the earliest future next date among active schedules, or now if any such schedule is
     * already due or the queue is not empty. For example, at 10:00 with an empty queue and
     * schedules at 10:30 and 10:15, nextDate becomes 10:30 and then 10:15. With no active dated
     * schedule it also returns now, and that check posts nothing and books nothing.
     */
    private Date getNextRunTime() {
        Date now = new Date();
        Date nextDate = now;
        for ( FbScheduleFpo schedule : getScheduleList() ) {
            if ( !schedule.isActive() ) continue;

            // An active schedule without a next date is skipped, as refreshQueueList never queues it.
            Date dateNextScheduled = schedule.getDateNextScheduled();
            if ( dateNextScheduled == null ) continue;
            if ( dateNextScheduled.after( now ) && QUEUE_LIST.isEmpty() ) {
                // nextDate still equal to now means no candidate has been found yet, so the first
                // future date is taken unconditionally.
                if ( DateUtil.isEqual( nextDate, now ) || dateNextScheduled.before( nextDate ) ) {
                    nextDate = dateNextScheduled;
                }
            }
            else {
                // One schedule that is due or past, or a non-empty queue, settles the answer as
                // now, so the loop stops early.
                nextDate = now;
                break;
            }
        }
        return nextDate;
    }

    @FbTransactional
    public void saveSchedule(FbScheduleFpo schedule, List<ReportParameterFpo> reportParameters, FbScheduleHistoryFpo history) {
        // The private overload recomputes the next date before saving and returns the saved
        // entity. That entity's id is what ties the report parameters and history to the schedule.
        schedule = saveSchedule( schedule );
        saveScheduledReportParameters( schedule, reportParameters );
        if ( history != null ) {
            history.setScheduleId( schedule.getId() );
            saveScheduleHistory( history );
        }
        setScheduleList( getFbScheduleFpoList() );
        scheduleQueueChanged();
        getQueueTimer().schedule( createQueueTask(), getNextRunTime() );
    }

    /**
     * Saving the removed entry recomputes its next date from the cron string. Without that, a
     * past-due schedule would be re-queued at the next refresh. The loop stops right after
     * removing, so the iteration never continues over the changed list.
     */
    @FbTransactional
    public synchronized void deleteQueueItem(int selectedScheduleId) {
        for ( FbScheduleFpo queueItem : QUEUE_LIST ) {
            if ( queueItem.getId() == selectedScheduleId ) {
                saveSchedule( queueItem );
                QUEUE_LIST.remove( queueItem );
                scheduleQueueChanged();
                break;
            }
        }
    }

    public synchronized void moveQueueItem(int selectedScheduleId, boolean isUp) {
        int selectedRow = -1;
        for ( int i = 0; i < QUEUE_LIST.size(); i++ ) {
            if ( QUEUE_LIST.get( i ).getId() == selectedScheduleId ) {
                selectedRow = i;
                break;
            }
        }
        // Returns without change when the id is not queued, when the last entry is moved down or
        // when the first entry is moved up. For example, with three entries, index 2 moved down
        // returns here.
        if ( selectedRow < 0 || ( selectedRow >= QUEUE_LIST.size() - 1 && !isUp ) || ( selectedRow == 0 && isUp ) ) return;

        if ( isUp ) {
            Collections.swap( QUEUE_LIST, selectedRow, selectedRow - 1 );
        }
        else {
            Collections.swap( QUEUE_LIST, selectedRow, selectedRow + 1 );
        }
        scheduleQueueChanged();
    }

    /**
     * This is a manual run: the schedule is queued unless it is already queued or running by name,
     * and a check is booked with no delay. That check still prunes the entry if it is absent from
     * the schedule snapshot.
     */
    public synchronized void runFbSchedule(FbScheduleFpo schedule) {
        RunningScheduledTask task = runningTask;
        if ( schedule != null && !QUEUE_LIST.contains( schedule ) && ( task == null || !task.getName().equals( schedule.getName() ) ) ) {
            QUEUE_LIST.add( schedule );
            getQueueTimer().schedule( createQueueTask(), 0L );
            scheduleQueueChanged();
        }
    }

    @FbTransactional
    public void deleteSchedule(int scheduleId) {
        // Remove from queue first.
        synchronized ( this ) {
            for ( FbScheduleFpo schedule : QUEUE_LIST ) {
                if ( scheduleId == schedule.getId() ) {
                    QUEUE_LIST.remove( schedule );
                    break;
                }
            }
        }
        // History and report parameters are deleted before the schedule row itself.
        getScheduleHistoryRepository().deleteAllByScheduleId( scheduleId );
        getScheduleReportParameterRepository().deleteAllByScheduleId( scheduleId );
        getScheduleRepository().delete( scheduleId );
        setScheduleList( getFbScheduleFpoList() );
        scheduleQueueChanged();
    }

    /**
     * This affects only the schedule found under the EXPIRE_SO action name. Its next date is saved
     * unchanged, and refreshSchedules reloads the snapshot and rebooks the check.
     */
    @FbTransactional
    public void setScheduleActive(boolean isActive) {
        FbScheduleFpo schedule = getScheduleByName( ScheduleActionTypeConst.EXPIRE_SO.getName() );
        schedule.setActive( isActive );
        getScheduleRepository().save( schedule );
        refreshSchedules();
    }

    /**
     * Reads the schedules again after one was saved outside this class (a setting that turns a
     * built-in schedule on or changes its time), tells the clients and books the next queue
     * check, as saving a schedule here does.
     */
    public void refreshSchedules() {
        setScheduleList( getFbScheduleFpoList() );
        scheduleQueueChanged();
        getQueueTimer().schedule( createQueueTask(), getNextRunTime() );
    }

    @FbTransactional
    public void cancelRunningTask() {
        synchronized ( this ) {
            // runTask clears runningTask as soon as the cancelled task unwinds, so the task is
            // held here for the history row.
            RunningScheduledTask task = runningTask;
            if ( task != null ) {
                // Stop the long running task and save the history.
                try {
                    task.cancelTask();
                }
                catch ( ThreadDeath ignored ) {
                    // Resulting err from forcibly stopping the task. Ignore
                }
                SysUserFpo sysUser = CacheListType.USER.getFbData( getUserID() );
                FbScheduleHistoryFpo history = new FbScheduleHistoryFpo(
                        task.getScheduleId(), new Date(), "Task cancelled by " + sysUser.getUserName() );
                saveScheduleHistory( history );
                // The finally block in runTask also clears the running task and then calls
                // finishTask, which reloads and rebooks.
                runningTask = null;
            }
        }
        // Clients are notified outside the lock, whether or not a task was cancelled.
        scheduleQueueChanged();
    }

    /**
     * Reports all three trigger times as now, so the result is the first cron match after now. A
     * Spring cron has six fields, so "0 0 2 * * *" evaluated at 14:00 gives 02:00 the next day. A
     * malformed string makes the CronTrigger constructor throw.
     */
    public static Date setupDateNextScheduled(String cronString) {
        final Date lastRan = new Date();
        CronTrigger trigger = new CronTrigger( cronString );
        TriggerContext context = new TriggerContext() {
            @Override
            public Instant lastScheduledExecution() {
                return lastRan.toInstant();
            }

            @Override
            public Instant lastActualExecution() {
                return lastRan.toInstant();
            }

            @Override
            public Instant lastCompletion() {
                return lastRan.toInstant();
            }
        };
        return trigger.nextExecutionTime( context );
    }

    private FbScheduleFpo saveSchedule(FbScheduleFpo schedule) {
        schedule.setDateNextScheduled( setupDateNextScheduled( schedule.getCronString() ) );
        attemptAutoMethods( schedule );
        return getScheduleRepository().save( schedule );
    }

    /**
     * This applies only to report schedules. A null or empty parameter list leaves the stored
     * parameters as they are, and any other list replaces them all.
     */
    private void saveScheduledReportParameters(FbScheduleFpo schedule, List<ReportParameterFpo> reportParameterList) {
        if ( schedule.getActionTypeId() != ScheduleActionTypeConst.REPORT.getId() ) return;

        if ( Util.isEmpty( reportParameterList ) ) return;

        getScheduleReportParameterRepository().deleteAllByScheduleId( schedule.getId() );
        for ( ReportParameterFpo parameter : reportParameterList ) {
            FbScheduleReportParameterFpo reportParameter = new FbScheduleReportParameterFpo();
            reportParameter.setScheduleId( schedule.getId() );
            reportParameter.setName( parameter.getName() );
            reportParameter.setParamValue( parameter.getValue() );
            getScheduleReportParameterRepository().save( reportParameter );
        }
    }

    /**
     * Attaches the last run result and time from the first history row the repository returns for
     * each schedule. Schedules with no history keep whatever those fields held.
     */
    @FbReadOnlyTransactional
    public List<FbScheduleFpo> getFbScheduleFpoList() {
        List<FbScheduleFpo> resultList = getScheduleRepository().findAll();
        for ( FbScheduleFpo schedule : resultList ) {
            List<FbScheduleHistoryFpo> historyList = getScheduleHistoryRepository().findAllByScheduleId( schedule.getId() );
            if ( !Util.isEmpty( historyList ) ) {
                schedule.setLastRunResult( historyList.get( 0 ).getError() );
                schedule.setLastRunTime( historyList.get( 0 ).getLastRunTime() );
            }
        }
        return resultList;
    }

    @FbReadOnlyTransactional
    public Map<KeyConst, Object> getSchedule(int scheduleId) {
        FbScheduleFpo schedule = getScheduleById( scheduleId );
        if ( schedule == null ) {
            // A missing schedule is reported as an exception rather than as an empty map.
            throw new ExceptionMainFree( "No schedule found." );
        }
        List<FbScheduleHistoryFpo> historyList = getScheduleHistoriesByScheduleId( scheduleId );
        Map<KeyConst, Object> responseMap = new HashMap<>();
        responseMap.put( KeyConst.SCHEDULE_HISTORY_LIST, historyList );
        responseMap.put( KeyConst.SCHEDULE, schedule );
        return responseMap;
    }

    @FbReadOnlyTransactional
    public List<FbScheduleFpo> findScheduledReport(int reportId) {
        return getScheduleRepository().findByReportId( reportId );
    }

    @FbReadOnlyTransactional
    public FbScheduleFpo getScheduleByName(String name) {
        return getScheduleRepository().findByName( name );
    }

    @FbReadOnlyTransactional
    public FbScheduleFpo getScheduleById(int id) {
        return getScheduleRepository().findById( id );
    }

    private List<FbScheduleHistoryFpo> getScheduleHistoriesByScheduleId(int scheduleId) {
        return getScheduleHistoryRepository().findAllByScheduleId( scheduleId );
    }

    private void deleteScheduleHistory(FbScheduleHistoryFpo history) {
        getScheduleHistoryRepository().delete( history.getId() );
    }

    public void saveScheduleHistory(FbScheduleHistoryFpo history) {
        getScheduleHistoryRepository().save( history );
    }
}
