/*
 * Scans a configured directory for files matching a wildcard mask, reads each file into the form
 * its import subtype expects, and hands it to Import. Each file is then renamed into an Archive or
 * Errors subfolder with a timestamp suffix. run wraps doAction so that any Throwable is logged.
 * Then, when interval is false and intervalType is not 80, it schedules a fresh task from
 * TimerFactory, initialized with this task's interval, intervalType, record, eve and args.
 * Messages gathered during doAction become the last-run status.
 */
package com.dortevia.TimerTask.impl;

import com.peldatec.eve.TransportUtil;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.Util;
import com.dortevia.TimerTask.ImportTimerTask;
import com.dortevia.TimerTask.TimerFactory;
import com.dortevia.importexport.Import;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.filefilter.WildcardFilter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImportTimerTaskImpl extends BaseTimerTaskImpl implements ImportTimerTask
{
    private Log logger = LogFactory.getLog(getClass());
	
    /**
     * Catching Throwable means a failing import still reaches the rescheduling step below.
     */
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

        // A new instance is created because a java.util.TimerTask cannot be scheduled again once
        // it has been scheduled.
        if ((!interval) && (intervalType != 80))
        {
            // get another instance of yourself, pre-inited
            ImportTimerTask task = (ImportTimerTask) TimerFactory.createTimerTask("Import");
            task.init(interval, intervalType, record, eve, args);

            try
            {
                super.setupNextTimer((TimerTask) task);	// reset the timer
            }
            catch (Exception e)
            {
                // If the first setupNextTimer call throws, it is tried once more, and only the
                // second failure is logged.
                try
                {
                    super.setupNextTimer((TimerTask) task);	// reset the timer
                }
                catch (Exception ex)
                {
                    logError("Could not reschedule task. " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Files are processed in the order listFiles returns them, and a bad file goes to Errors
     * without stopping the others. A failed move is the exception: it ends the whole pass early.
     */
    public synchronized void doAction()
    {
        // Get a list of files in the directory
        File dir = new File(record.getDirectory());
        FilenameFilter wildcardFilter = new WildcardFilter(record.getFileMask());
        File[] files = dir.listFiles(wildcardFilter);

        // Collects error messages concatenated with no separator; an empty builder at the end
        // means the pass is recorded as Success.
        StringBuilder result = new StringBuilder();

        // Create directories
        File errDir = new File(record.getDirectory() + File.separator + "Errors" + File.separator);
        // Errors and Archive are created inside the scanned directory itself, and mkdir creates
        // only this last level, so the scanned directory must already exist.
        if (!errDir.exists())
        {
            try { errDir.mkdir(); }
            catch (Exception e)
            {
                e.printStackTrace();
                result.append(e.getMessage());
            }
        }
        File archiveDir = new File(record.getDirectory() + File.separator + "Archive" + File.separator);
        if (!archiveDir.exists())
        {
            try { archiveDir.mkdir(); }
            catch (Exception e)
            {
                e.printStackTrace();
                result.append(e.getMessage());
            }
        }

        // Get Import class
        Import imp = new Import(eve);

        // Handle the files to import
        for (File file : files)
        {
            // Import
            boolean success = true;
            // impData is a String for the Yahoo cart and parsed rows otherwise; Import passes it
            // to the bean named by the subtype.
            Object impData = null;
            // Yahoo read failures are added to result, while Miva and default CSV read failures go
            // to logError instead, so they are not part of the last-run text built here.
            if (record.getActionSubType().equals("ImportYahooShoppingCart"))
            {
                try { impData = Util.readFileToString(file); }
                catch (Exception e)
                {
                    e.printStackTrace();
                    result.append(e.getMessage());
                    success = false;
                }
            }
            else if (record.getActionSubType().equals("ImportMivaShoppingCart"))
            {
                // Miva files are read as tab-delimited rows, and every other non-Yahoo subtype is
                // read as CSV.
                try { impData = CSVUtil.readDelimitedData(file, '\t'); }
                catch (IOException e)
                {
                    e.printStackTrace();
                    logError(e.getMessage());
                    success = false;
                }
            }
            else
            {
                try { impData = CSVUtil.readCSVData(file); }
                catch (IOException e)
                {
                    e.printStackTrace();
                    logError(e.getMessage());
                    success = false;
                }
            }

            // Import is skipped when reading failed. A false return from importData sends the file
            // to Errors just as an exception does, but adds no message.
            if (success)
            {
                try { success = imp.importData(record.getActionSubType(), impData, args, TransportUtil.getUserLocGrpIDs(eve)); }
                catch (Exception e)
                {
                    success = false;
                    e.printStackTrace();
                    result.append(e.getMessage());
                }
            }

            // File archive
            if (success)
            {
                // Move file to Archive directory
                try
                {
                    String newFilename = getNewFilename(archiveDir, file);
                    File dest = new File(newFilename);
					// renameTo returns false instead of throwing on failure, so that case is only
					// logged and the file stays in place, where the next run lists it again.
					boolean rnmSuccess = file.renameTo(dest);
					if (!rnmSuccess)
						logger.error("File rename failed.  org: " + file.getName() + "  new: " + dest.getName());
                }
                catch (Exception e)
                {
                	logger.error("Failed to archive file: " + file.getName());
                    e.printStackTrace();
                    result.append(e.getMessage());
                    // Returning here skips the remaining files and the saveLastRun call at the
                    // end.
                    return;
                }
            }
            else
            {
                // Move file to Errors directory
                try
                {
                    String newFilename = getNewFilename(errDir, file);
                    File dest = new File(newFilename);
					boolean rnmSuccess = file.renameTo(dest);
					if (!rnmSuccess)
						logger.error("File move failed.  org: " + file.getName() + "  new: " + dest.getName());
                }
                catch (Exception e)
                {
                	logger.error("Failed to handle errors for file: " + file.getName());
                    e.printStackTrace();
                    result.append(e.getMessage());
                    return;
                }
            }
        }

        if (result.toString().equals("")) saveLastRun("Success");
        else saveLastRun(result.toString());
    }

    /**
     * Splits at the last dot and inserts a timestamp with one-second resolution before the
     * extension. For example, orders.csv becomes <dir>/orders-yyyy.MM.dd.HH.mm.ss.csv, and a.b.csv
     * keeps a.b as its base. A name without a dot gets no extension, and .hidden becomes
     * -<stamp>.hidden.
     */
    public String getNewFilename(File dir, File file)
    {
        SimpleDateFormat fileStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
        Date now = new Date();
        String name = file.getName();
        int beginExt = name.lastIndexOf('.');
        String extension = "";
        if (beginExt >= 0)
        {
            extension = name.substring(beginExt);
            name = name.substring(0, beginExt);
        }
        String newFilename = dir.getAbsolutePath() + File.separator + name + "-" + fileStamp.format(now) + extension;

        return newFilename;
    }

    /**
     * Accepts a file name only when the whole name matches the regular expression, because matches
     * is used rather than find.
     */
    public class Filter implements FilenameFilter
    {
        protected String pattern;

        public Filter(String regex)
        {
            pattern = regex;
        }
        public boolean accept(File directory, String filename)
        {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(filename);
            return m.matches();
        }
    }
}
