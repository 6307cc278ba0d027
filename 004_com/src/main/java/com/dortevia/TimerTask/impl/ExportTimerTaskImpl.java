package com.dortevia.TimerTask.impl;

import com.peldatec.eve.TransportUtil;
import com.peldatec.util.KeyConst;
import com.dortevia.TimerTask.ExportTimerTask;
import com.dortevia.TimerTask.TimerFactory;
import com.dortevia.importexport.Export;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimerTask;

public class ExportTimerTaskImpl extends BaseTimerTaskImpl implements
		ExportTimerTask {

	/**
	 * Method to run this task.
	 */
	@Override
	public synchronized void run() {
		try {
			doAction();
		} catch (Throwable e) {
			logError(e.getMessage());
		}
		// Same re-arm rule as the other tasks: one-shot schedules not of type 80 get one new task,
		// with a single retry.
		if (!interval && intervalType != 80) {
			ExportTimerTask task = (ExportTimerTask) TimerFactory.createTimerTask("Export");
			task.init(interval, intervalType, record, eve, args);
			try {
				super.setupNextTimer((TimerTask) task);
			} catch (Exception e) {
				try {
					super.setupNextTimer((TimerTask) task);
				} catch (Exception ex) {
					logError("Could not reschedule task. " + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Method to do the work specified by this task.
	 */
	public synchronized void doAction() {
		String filename = record.getDirectory();
		String mask = record.getFileMask();
		// A mask with no extension gets ".csv"; "parts" becomes "parts.csv".
		if (!mask.contains("."))
			mask = mask + ".csv";
		// Paths are joined with a backslash, so this only builds proper paths on Windows.
		File file = new File(filename + "\\" + mask);
		if (!file.exists()) {
			// Create the file
			try {
				// The configured directory itself is created, with any missing parents.
				String path = filename;
				File dir = new File(path);
				dir.mkdirs();
				if (!file.createNewFile()) {
					logError("Could not create file.");
					return;
				}
			} catch (Exception e) {
				logError(e.getMessage());
				return;
			}
			// Can we write to this file ?
			if (!file.canWrite()) {
				logError("Could not write to file.");
				return;
			}
		} else {
			// use a new file name built from the existing path, the current time and the name
			Date now = new Date();
			// getPath already ends in the name, so the result is the full path, then the time in
			// milliseconds, then the name again; no writable check is made here.
			file = new File(file.getPath() + now.getTime() + file.getName());
		}
		// Get the export data
		Export export = new Export(eve);
		// Missing options default to true; the shared args map is changed, so later runs see these
		// keys too.
		if (args.get(KeyConst.INCLUDE_INACTIVE_PARTS.getString()) == null) {
			args.put(KeyConst.INCLUDE_INACTIVE_PARTS.getString(), true);
		}
		if (args.get(KeyConst.INCLUDE_ALL_PARTS.getString()) == null) {
			args.put(KeyConst.INCLUDE_ALL_PARTS.getString(), true);
		}
		if (args.get(KeyConst.INCLUDE_CUSTOM_FIELDS.getString()) == null) {
			args.put(KeyConst.INCLUDE_CUSTOM_FIELDS.getString(), true);
		}
		ArrayList exportedData = export.getExportData(record
				.getActionSubType(), args, TransportUtil.getUserLocGrpIDs(eve));
		// Write the data to the file
		try {
			FileWriter fw = new FileWriter(file);
			BufferedWriter bufWriter = new BufferedWriter(fw);
			Iterator iter = exportedData.iterator();
			while (iter.hasNext()) {
				Object obj = iter.next();
				bufWriter.write(obj.toString());
				bufWriter.newLine();
			}
			// The writer is closed only on success; after a write error it stays open and the
			// error is logged.
			bufWriter.close();
			saveLastRun("Success");
		} catch (Exception e) {
			logError(e.getMessage());
		}
	}

}
