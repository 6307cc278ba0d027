/*
 * Runs a Java class named in the task record as a scheduled job. doAction loads the class, creates
 * it through its no-argument constructor, casts it to IFBRunnable and calls run with the task's
 * args. run catches anything doAction throws. Then, under the same interval and intervalType check
 * as the other timer tasks, it schedules a fresh instance from TimerFactory, retrying
 * setupNextTimer once.
 */
package com.dortevia.TimerTask.impl;

import com.dortevia.TimerTask.IFBRunnable;
import com.dortevia.TimerTask.ImportTimerTask;
import com.dortevia.TimerTask.TimerFactory;

import java.util.TimerTask;

public class JavaClassTimerTaskImpl extends BaseTimerTaskImpl implements ImportTimerTask
{
    public synchronized void run()
    {
        try
        {
            doAction();
        }
        catch (Throwable e)
        {
            logError(e.getMessage());
        }

        if ((!interval) && (intervalType != 80))
        {
            // get another instance of yourself, pre-inited
            ImportTimerTask task = (ImportTimerTask) TimerFactory.createTimerTask("JavaClass");
            task.init(interval, intervalType, record, eve, args);

            try
            {
                super.setupNextTimer((TimerTask) task);	// reset the timer
            }
            catch (Exception e1)
            {
                try
                {
                    super.setupNextTimer((TimerTask) task);	// reset the timer
                }
                catch (Exception e2)
                {
                    logError("Could not reschedule task. " + e2.getMessage());
                }
            }
        }
    }
    public synchronized void doAction()
    {
        try
        {
            Class<?> klass = Class.forName(record.getJavaClass());

            // A class that does not implement IFBRunnable fails with ClassCastException, which the
            // general Exception branch logs.
            IFBRunnable runClass = (IFBRunnable) klass.newInstance();
            runClass.run(args);

            // Success is recorded only after run returns normally; every failure path only logs
            // its message.
            saveLastRun("Success");
        }
        catch (ClassNotFoundException cnfe)
        {
            logError("Class not found : " + cnfe.getMessage());
        }
        catch (IllegalAccessException iae)
        {
            logError(iae.getMessage());
        }
        catch (InstantiationException ie)
        {
            logError(ie.getMessage());
        }
        catch(Exception e)
        {
            logError(e.getMessage());
        }
    }
}
