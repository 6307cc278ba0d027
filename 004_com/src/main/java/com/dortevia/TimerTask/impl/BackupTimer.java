/*
 * Backs up the database into the schedule record's directory, then records the outcome in the
 * schedule history. For non-interval schedules of a type other than 80, it builds a new backup
 * task and schedules its next run.
 */
package com.dortevia.TimerTask.impl;

import com.peldatec.eve.ServerProperties;
import com.dortevia.TimerTask.ImportTimerTask;
import com.dortevia.TimerTask.TimerFactory;
import com.dortevia.util.PropertyConst;

import java.util.TimerTask;

/**
 * BackupTimer.java This class will automate the process of backing up
 * a database.
 */
public class BackupTimer extends BaseTimerTaskImpl implements
		ImportTimerTask {

	/**
	 * Method to perform the backup action.
	 */
	public synchronized void doAction() {
		try {
			String path = ServerProperties.getProperty(PropertyConst.DB_PATH);
			eve.getDBManager().doBackup(record.getDirectory(), path);
			eve.getTransactionManager().commit();
		} catch (Exception e) {
			logError(e.getMessage());
			eve.getTransactionManager().rollback();
			// Returning here skips the "Success" entry, so the error text saved by logError stays
			// as the last result.
			return;
		}
		saveLastRun("Success");
	}

	/**
	 * Method to perform this task.
	 */
	@Override
	public synchronized void run() {
		try {
			doAction();
		} catch (Throwable e) {
			logError(e.getMessage());
		}
		if (!interval && intervalType != 80) {
			// A fresh instance is needed because a java.util.TimerTask can be scheduled only once.
			ImportTimerTask task = (ImportTimerTask) TimerFactory.createTimerTask("DBBackup");
			task.init(interval, intervalType, record, eve, args);
			try {
				super.setupNextTimer((TimerTask) task);
			} catch (Throwable e) {
				// One retry: setupNextTimer recomputes the run time against a new current time
				// before throwing again.
				try {
					super.setupNextTimer((TimerTask) task);
				} catch (Throwable ex) {
					logError("Unable to reschedule. " + ex.getMessage());
				}
			}
		}
	}

}
