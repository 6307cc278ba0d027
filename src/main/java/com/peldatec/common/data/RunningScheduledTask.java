package com.peldatec.common.data;

import java.io.Serializable;
import java.util.concurrent.ExecutionException;

/**
 * The scheduled task the server is running at the moment. The server waits on it and can cancel
 * it; clients receive it with the schedule list to show which schedule is running.
 */
public interface RunningScheduledTask extends Serializable {

    /**
     * Name of the schedule being run.
     */
    String getName();

    /**
     * Id of the schedule being run.
     */
    int getScheduleId();

    /**
     * Blocks until the task has finished; throws what the task threw, or when it was cancelled or
     * the waiting thread was interrupted.
     */
    void processTask() throws InterruptedException, ExecutionException;

    /**
     * Stops the task.
     */
    void cancelTask();
}
