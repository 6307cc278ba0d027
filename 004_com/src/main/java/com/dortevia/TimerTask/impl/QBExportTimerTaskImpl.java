/*
 * Runs a scheduled export through the AccountingModule obtained from eve. doAction stops with a
 * logged error when the module reports it has not been configured before. Otherwise it waits one
 * second and calls exportAll, recording Success only when that returns true. run logs anything
 * doAction throws and then reschedules a fresh task from TimerFactory in the same way as the other
 * timer tasks.
 */
package com.dortevia.TimerTask.impl;

import com.peldatec.eve.modules.AccountingModule;
import com.dortevia.TimerTask.ImportTimerTask;
import com.dortevia.TimerTask.TimerFactory;

import java.util.TimerTask;

public class QBExportTimerTaskImpl extends BaseTimerTaskImpl implements ImportTimerTask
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
            ImportTimerTask task = (ImportTimerTask) TimerFactory.createTimerTask("QuickBooksExport");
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
		AccountingModule acModule = (AccountingModule) eve.getInstance(AccountingModule.class);
		if (!(acModule.configuredBefore()))
		{
			String message = acModule.getErrorMessage();
			// An empty module message is replaced with a generic one, so this log entry is never
			// blank.
			if (message.equals("")) message = "Accounting not configured.";
			logError(message);
			return;
		}

		// short pause before exporting
		try { Thread.sleep(1000); } catch (Exception ex) { ex.printStackTrace();}

		// NOTE: call export all
		try
		{
			// A false result logs the module's own error message and skips saveLastRun.
			if (!acModule.exportAll())
			{
                logError(acModule.getErrorMessage());
				return;
			}

            saveLastRun("Success");
		}
        catch (Exception e)
        {
            logError(e.getMessage());
        }
    }
}
