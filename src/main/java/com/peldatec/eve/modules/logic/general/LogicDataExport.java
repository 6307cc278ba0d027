/*
 * Stores named SQL exports, runs read queries and multi-statement support queries, returns the
 * tail of server log files, and gathers logs or a database backup for upload. Every query-running
 * method calls DataExportFpo.validateSQL first. The read-only paths stop when validation throws,
 * while runSupportQuery treats a rejection as the cue to split the text and run each statement,
 * building a three-column result table. All database work goes through the repository reached via
 * ImplController. The two log readers share getLastLines, and both send methods follow one
 * pattern: build a reason text, write it to a temp file, zip it with the logs directory (and a
 * backup), then upload.
 */
package com.peldatec.eve.modules.logic.general;

import com.peldatec.common.CacheListType;
import com.peldatec.common.Notification;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.database.DatabaseBackup;
import com.peldatec.eve.database.DatabaseSettings;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.util.ExceptionUtil;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.UploadUtil;
import com.peldatec.util.Util;
import com.peldatec.util.ZipUtil;
import com.dortevia.fbdata.general.DataExportFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbo.impl.dataexport.DataExportResult;
import com.dortevia.fbo.impl.dataexport.QueryRow;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jakarta.persistence.PersistenceException;

import org.hibernate.exception.SQLGrammarException;
import org.joda.time.DateTime;
import org.springframework.stereotype.Service;

@Service
public class LogicDataExport extends ImplController {

    @FbReadOnlyTransactional
    public List<DataExportFpo> getSearchList(String name, String description) {
        return getDataExportRepository().findSearchList(name, description);
    }

    @FbReadOnlyTransactional
    public List<String> getDatabaseTables() {
        return getDataExportRepository().findTableList();
    }

    @FbReadOnlyTransactional
    public DataExportResult getTableColumns(String tableName) {
        return getDataExportRepository().findColumnNames(tableName);
    }

    @FbTransactional
    public DataExportFpo saveDataExport(DataExportFpo dataExport) {
        // Checks run in a fixed order: name, then SQL, then name uniqueness. A blank name is
        // therefore reported before a bad query.
        if (dataExport.getName().isEmpty()) {
            throw new ExceptionMainFree(CodeObjectConst.DATA_EXPORT, CodeErrorConst.FREE_MESSAGE, new Object[]{"Name is required."});
        }
        DataExportFpo.validateSQL(dataExport.getDataQuery()); // check for insert/updates
        DataExportFpo uniqueDataExport = getDataExportRepository().findByName(dataExport.getName());
        // A stored row with the same name is a conflict only when its id differs, so an export can
        // be saved again under its own name. For example, saving id 7 named Orders while id 7
        // already holds Orders passes, but saving id 8 with that name is rejected.
        if (uniqueDataExport != null && dataExport.getId() != uniqueDataExport.getId()) {
            throw new ExceptionMainFree(CodeObjectConst.DATA_EXPORT, CodeErrorConst.DB_DUPLICATE, new Object[]{"name"});
        }
        attemptAutoMethods(dataExport);

        // A concurrent save of the same name can slip past the pre-check. A save failure whose
        // exception chain mentions "unique" is therefore reported as the same duplicate-name
        // error, and any other failure becomes UNKNOWN with the cause attached.
        try {
            return getDataExportRepository().save(dataExport);
        } catch (ExceptionMainFree e) {
            if (ExceptionUtil.contains(e, "unique"))
                throw new ExceptionMainFree(CodeObjectConst.DATA_EXPORT, CodeErrorConst.DB_DUPLICATE, e, new Object[]{"name"});
            throw new ExceptionMainFree(CodeObjectConst.DATA_EXPORT, CodeErrorConst.UNKNOWN, e, new Object[0]);
        }
    }

    @FbTransactional
    public void deleteDataExport(int id) {
        getDataExportRepository().delete(id);
    }

    @FbReadOnlyTransactional
    public DataExportFpo findDataExport(int id) {
        return getDataExportRepository().findById(id);
    }

    @FbReadOnlyTransactional
    public DataExportResult runQuery(String query) {
        // Validation throws before the repository is touched, so a statement rejected by
        // validateSQL never runs here.
        DataExportFpo.validateSQL(query);
        return getDataExportRepository().runQuery(query);
    }

    /**
     * Runs in a writable transaction, unlike runQuery, because statements rejected by validateSQL
     * are executed. A query that passes validation goes straight to the repository's runQuery and
     * returns its normal result; only the rejection path splits and executes statements.
     */
    @FbTransactional
    public DataExportResult runSupportQuery(String query) {
        String[] queries;
        try {
            DataExportFpo.validateSQL(query);
        } catch (ExceptionMainFree e) {
            // If query is not a select query, support query it is.
            if (query.contains(";")) {
                // The lookbehind lets "\;" keep a literal semicolon inside a statement. For
                // example, "update t set a='x\;y'; delete from u" gives two pieces, and the first
                // still holds "\;" until processSupportQuery restores it. Java's split drops
                // trailing empty strings, so a bare final ';' adds no piece.
                queries = query.split("(?<!\\\\);"); // Split on ';' not preceded by a backslash
            } else {
                queries = new String[]{query};
            }
            // The columns are query text, changed count and message, with their types listed in
            // the same order. Each row built by processSupportQuery follows that order.
            DataExportResult dataExportResult = new DataExportResult();
            dataExportResult.getHeaders().add("Query");
            dataExportResult.getTypes().add(String.class);
            dataExportResult.getHeaders().add("Entities Changed");
            dataExportResult.getTypes().add(Integer.class);
            dataExportResult.getHeaders().add("Message");
            dataExportResult.getTypes().add(String.class);
            // Each statement runs on its own, and a failure becomes a row instead of an exception,
            // so the remaining statements are still attempted.
            for (String nativeQuery : queries) {
                dataExportResult.getResults().add(processSupportQuery(nativeQuery));
            }
            return dataExportResult;
        }
        return getDataExportRepository().runQuery(query);
    }

    /**
     * A backslash before a ';' is removed and the query is trimmed before it is run
     *
     * @param nativeQuery the query to process
     * @return [query, results, message]
     */
    private List<Serializable> processSupportQuery(String nativeQuery) {
        try {
            // The backslashes that protected a ';' from the split are removed here; other
            // backslashes stay. The text is trimmed, so the trailing fragment after a final ';' is
            // passed on as an empty or blank statement.
            nativeQuery = nativeQuery.replace("\\;", ";").trim();
            return getDataExportRepository().runSupportQuery(nativeQuery);
        } catch (PersistenceException e) {
            // Newlines become spaces so the message fits one result row. For a grammar error the
            // message two causes down is used; otherwise the direct cause's message is used, or
            // the exception's own text when it has no cause. The row echoes the unescaped, trimmed
            // statement with 0 changed.
            String message;
            if (e.getCause() == null) {
                message = e.toString().replace('\n', ' ');
            } else if (e.getCause() instanceof SQLGrammarException) {
                message = e.getCause().getCause().getMessage().replace('\n', ' ');
            } else {
                message = e.getCause().getMessage().replace('\n', ' ');
            }
            return Arrays.asList(nativeQuery, 0, message);
        } catch (Exception e) {
            // Any other failure also becomes a row with 0 changed rather than propagating.
            return Arrays.asList(nativeQuery, 0, e.getMessage());
        }
    }

    @FbReadOnlyTransactional
    public List<QueryRow> runSqlQuery(String query, List<Object> parameters) {
        // The two overloads differ only in how parameters bind, positional list or named map; both
        // validate first.
        DataExportFpo.validateSQL(query);
        return getDataExportRepository().runSqlQuery(query, parameters);
    }

    @FbReadOnlyTransactional
    public List<QueryRow> runSqlQuery(String query, Map<String, Object> parameters) {
        DataExportFpo.validateSQL(query);
        return getDataExportRepository().runSqlQuery(query, parameters);
    }

    public String getServerLog() {
        // The path is built from the process working directory, two levels up, then
        // logs/fbserver.log. With a working directory of /srv/app/bin/run it points to
        // /srv/app/logs/fbserver.log. The '..' segments are left unresolved, and a missing file
        // yields a fixed message rather than an exception.
        String path = new File("").getAbsolutePath();
        String serverLogPath = path + File.separator + ".." + File.separator + ".." + File.separator + "logs" + File.separator + "fbserver.log";
        File logFile = new File(serverLogPath);
        if (logFile.exists()) {
            return getLastLines(logFile);
        } else {
            return "Unable to access server log.";
        }
    }

    public String getReportsLog() {
        String path = new File("").getAbsolutePath();
        // Uses the same location rule as getServerLog but reads reports.log.
        String reportsLogPath = path + File.separator + ".." + File.separator + ".." + File.separator + "logs" + File.separator + "reports.log";
        File logFile = new File(reportsLogPath);
        if (logFile.exists()) {
            return getLastLines(logFile);
        } else {
            return "Unable to access reports log.";
        }
    }

    /**
     * This method reads the file and returns its last lines, up to the configured maximum
     *
     * @param src File
     * @return String
     */
    private String getLastLines(File src) {
        // The file is read twice: once to count its lines, then again to keep only the last
        // maxLines. Memory grows with maxLines, not with file size.
        int maxLines = SystemPropertyConst.DATA_EXPORT_MAX_SERVER_LOG_LINES.getInteger();
        int totalLines = 0;
        int lastNumberOfLines = 0;
        String[] readLines, rightLines;
        StringBuilder log = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(src))) {
            String readLine = reader.readLine();

            while (readLine != null) {
                //Get count of total lines in the file
                readLine = reader.readLine();
                totalLines++;
            }
            // Caps the buffer at the file length. A 3-line file with a limit of 100 gets a 3-slot
            // array, and an empty file gives a zero-length array and an empty result.
            if (totalLines < maxLines) {
                maxLines = totalLines;
            }
            readLines = new String[maxLines];
            //readLines Array will hold the last lines of the file, newest first

            try (BufferedReader newReader = new BufferedReader(new FileReader(src))) {
                String nextLine = newReader.readLine();
                while (nextLine != null) {
                    // lastLineNumber is the line's position counted from the end, 1 being the last
                    // line. With 5 lines and maxLines 3, indexes 2, 3 and 4 get positions 3, 2 and
                    // 1 and land in slots 2, 1 and 0. Indexes 0 and 1 fall outside the window and
                    // are skipped.
                    int lastLineNumber = totalLines - lastNumberOfLines;
                    if (lastLineNumber <= maxLines && lastLineNumber > 0) {
                        readLines[lastLineNumber - 1] = nextLine;
                    }
                    nextLine = newReader.readLine();
                    lastNumberOfLines++;
                }
            }
            //reverse the Array
            rightLines = Arrays.asList(readLines).toArray(new String[0]);
            List<String> list = Arrays.asList(rightLines);
            Collections.reverse(list);
            rightLines = list.toArray(rightLines);

            //Append the lines to log variable
            for (String line : rightLines) {
                // Every kept line, the last one included, is followed by a newline.
                log.append(line).append("\n");
            }
        } catch (IOException ignore) {
            return "Unable to access server log.";
        }
        return log.toString();
    }


    /**
     * Packages the log files and sends them to Fishbowl
     *
     * @param reason For what is being sent
     */
    public void sendLogs(String reason) {
        // The whole logs directory becomes one zip entry alongside the reason file.
        File logsDir = new File(Util.FISHBOWL_DIRECTORY + "logs");

        StringBuilder serverDetails = new StringBuilder();
        // Server OS, architecture, installed version and encoding are appended with HTML line
        // breaks to the caller's reason. The combined text is both written into the zip and passed
        // as the upload message.
        serverDetails.append("<br/><br/>")
                .append("Server Operating System: ")
                .append(ServerProperties.getProperty(PropertyConst.OS.getName()))
                .append(" ")
                .append(ServerProperties.getProperty(PropertyConst.ARCH.getName()))
                .append("<br/>");
        serverDetails.append("Server Version: ").append(new Versioning().getInstalledVersion()).append("<br/>");
        serverDetails.append("Server Encoding: ")
                .append(ServerProperties.getProperty(PropertyConst.EVENT_ENCODE.getName()))
                .append("<br/>");

        reason += serverDetails.toString();

        File tempReasonFile, tempZipFile;

        try {
            tempReasonFile = File.createTempFile("reason", ".txt");
            try (FileWriter writer = new FileWriter(tempReasonFile)) {
                writer.write(reason);
            }
            // The temp-file prefix is the hash of the current time formatted to the minute, so two
            // calls in the same minute share a prefix. createTempFile still adds its own unique
            // part to the name.
            tempZipFile = File.createTempFile(String.valueOf(new DateTime().toString("yyyy-MM-dd-HH-mm").hashCode()), ".tmp");
        } catch (IOException e) {
            FBLogger.error(e.getMessage(), e);
            throw new ExceptionMainFree("Unable to zip logs directory. Please check file permissions.", e);
        }
        List<Path> filePathList = new ArrayList<>();
        filePathList.add(logsDir.toPath());
        filePathList.add(tempReasonFile.toPath());

        try {
            ZipUtil.pack(filePathList, tempZipFile.toPath());
            String version = new Versioning().getVersion();
            UploadUtil.uploadToFishbowl(tempZipFile, "logs-" + version, reason);
        } catch (IOException e) {
            FBLogger.error(e.getMessage(), e);
            throw new ExceptionMainFree("Unable to zip files. Please check file permissions.", e);
        } catch (ExceptionMainFree e) {
            FBLogger.error(e.getMessage(), e);
            throw new ExceptionMainFree(e.getMessage(), e);
        }
    }

    /**
     * Packages the logs and database, then sends them to Fishbowl.
     *
     * @param reason Message to send with logs and database
     */
    public void sendDatabase(String reason) {
        // Connection settings come from server properties. The port is parsed with
        // Integer.valueOf, so a missing or non-numeric port throws NumberFormatException before
        // any backup starts.
        final DatabaseSettings dbSettings = new DatabaseSettings();
        dbSettings.setDbName(ServerProperties.getProperty(PropertyConst.DB_NAME));
        dbSettings.setHost(ServerProperties.getProperty(PropertyConst.DB_HOST));
        dbSettings.setPort(Integer.valueOf(ServerProperties.getProperty(PropertyConst.DB_PORT)));
        dbSettings.setUsername(ServerProperties.getProperty(PropertyConst.DB_USERNAME));
        dbSettings.setPassword(ServerProperties.getProperty(PropertyConst.DB_PASSWORD));
        String backupFilePath;
        try {
            // The backup runs first, and if it fails nothing is zipped or uploaded. The returned
            // path names the file that is later added to the zip.
            backupFilePath = DatabaseBackup.doBackup(dbSettings, null, true);
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            throw new ExceptionMainFree("Unable to backup the database. Please check server permissions.", e);
        }

        StringBuilder reasonData = new StringBuilder(reason);

        reasonData.append("<br/><br/>")
                .append("Server Operating System: ")
                .append(ServerProperties.getProperty(PropertyConst.OS.getName()))
                .append(" ")
                .append(ServerProperties.getProperty(PropertyConst.ARCH.getName()))
                .append("<br/>");
        reasonData.append("Server Version: ").append(new Versioning().getInstalledVersion()).append("<br/>");
        reasonData.append("Server Encoding: ")
                .append(ServerProperties.getProperty(PropertyConst.EVENT_ENCODE.getName()))
                .append("<br/>");

        // Unlike sendLogs, this message also lists the JVM start-up arguments, joined by commas.
        // It adds the OS name and architecture as the JVM reports them, next to the values from
        // ServerProperties.
        RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
        reasonData.append("<br/>\n<br/>\n").append("Fishbowl Server Settings: ").append(String.join(",", bean.getInputArguments()));
        reasonData.append("<br/>\n").append("Operating System: ").append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.arch")).append("<br/>\n");

        File backupFile = new File(backupFilePath);
        File logsDir = new File(Util.FISHBOWL_DIRECTORY + "logs");
        File tempReasonFile;
        File tempZipFile;
        try {
            tempReasonFile = File.createTempFile("reason", ".txt");
            try (FileWriter writer = new FileWriter(tempReasonFile)) {
                writer.write(reasonData.toString());
            }
            tempZipFile = File.createTempFile(String.valueOf(new DateTime().toString("yyyy-MM-dd-HH-mm").hashCode()), ".tmp");
        } catch (IOException e) {
            FBLogger.error(e.getMessage(), e);
            throw new ExceptionMainFree("Unable to create temporary files. Please check file permissions.", e);
        }
        // The zip holds three entries: the backup file, the logs directory and the reason file.
        List<Path> filePathList = new ArrayList<>();
        filePathList.add(backupFile.toPath());
        filePathList.add(logsDir.toPath());
        filePathList.add(tempReasonFile.toPath());
        try {
            ZipUtil.pack(filePathList, tempZipFile.toPath());
            String version = new Versioning().getVersion();
            UploadUtil.uploadToFishbowl(tempZipFile, "database-" + version, reasonData.toString());
        } catch (IOException e) {
            FBLogger.error(e.getMessage(), e);
            throw new ExceptionMainFree("Unable to zip files. Please check file permissions.", e);
        } catch (ExceptionMainFree e) {
            FBLogger.error(e.getMessage(), e);
            throw new ExceptionMainFree(e.getMessage(), e);
        } finally {
            tempReasonFile.delete();
            tempZipFile.delete();
        }
        // Reached only when zipping and uploading both succeed, since every failure above
        // rethrows. Only the current user, looked up in the user cache by getUserID, is notified.
        Notification notification = Notification.createMessageNotification("Database sent", "Your database has been sent to Fishbowl.");
        SysUserFpo sysUser = CacheListType.USER.getFbData(getUserID());
        getEve().notifySingleUser(notification, sysUser.getUserName());
    }
}
