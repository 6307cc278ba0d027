/*
 * Wraps a schedule record and the Future running it, noting when the wrapper was made. processTask
 * blocks until the Future ends. cancelTask cancels the Future with interruption and also
 * interrupts the first thread whose name starts with "schedule-pool", searching all threads
 * reachable from the root thread group.
 */
package com.peldatec.common.data.schedule;

import com.peldatec.common.data.RunningScheduledTask;
import com.dortevia.fbdata.setup.FbScheduleFpo;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class RunningScheduledTaskImpl implements RunningScheduledTask {
    private final FbScheduleFpo fbSchedule;
    private final transient Future<Object> task;
    /**
     * Set at construction, so it marks when the wrapper was built rather than when the task began
     * running.
     */
    private final Date startDate;

    public RunningScheduledTaskImpl(FbScheduleFpo fbSchedule, Future<Object> task) {
        this.fbSchedule = fbSchedule;
        this.task = task;
        this.startDate = new Date();
    }

    @Override
    public String getName() {
        return fbSchedule.getName();
    }

    public Date getStartDate() {
        return startDate;
    }

    @Override
    public void processTask() throws InterruptedException, ExecutionException {
        // Blocks until the task finishes; a failure inside it surfaces as ExecutionException, and
        // a cancelled task makes get throw CancellationException.
        task.get();
    }

    @Override
    public int getScheduleId() {
        return fbSchedule.getId();
    }

    @Override
    public void cancelTask() {
        Thread[] allThreads = getAllThreads();
        Thread processingThread = null;
        for (Thread thread : allThreads) {
            if (thread.getName().startsWith("schedule-pool")) {
                processingThread = thread;
                break;
            }
        }

        task.cancel(true);
        if(processingThread != null) {
            processingThread.interrupt();
        }
    }

    private Thread[] getAllThreads() {
        final ThreadGroup root = getRootThreadGroup();
        final ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
        int nAlloc = threadMxBean.getThreadCount();
        int n;
        Thread[] threads;
        // A full array may mean enumerate dropped threads, so the size doubles and the loop
        // retries: a count of 10 gives 20 slots, and if all 20 fill, 40 are tried.
        do {
            nAlloc *= 2;
            threads = new Thread[nAlloc];
            n = root.enumerate(threads, true);
        } while (n == nAlloc);

        return Arrays.copyOf(threads, n);
    }

    private ThreadGroup getRootThreadGroup() {
        ThreadGroup topLevelThreadGroup = Thread.currentThread().getThreadGroup();
        while ( topLevelThreadGroup.getParent() != null ) {
            topLevelThreadGroup = topLevelThreadGroup.getParent();
        }
        return topLevelThreadGroup;
    }
}
