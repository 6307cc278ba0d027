/*
 * Writes a mysqldump export of a configured database to a timestamped .sql file and returns the
 * path it wrote. The public backup methods build the target path, open a credentials file, start
 * mysqldump through the shared process builder and wait for it. They turn a non-zero exit, an I/O
 * failure or an interruption into an FBException. Called without a result file, the same builder
 * returns a process that writes the dump to standard output, for callers that stream it elsewhere.
 */
package com.peldatec.eve.database;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.Util;
import com.dortevia.dbversioning.CredentialsFile;
import com.dortevia.util.DbConfig;
import com.dortevia.util.logging.FBLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

public class DatabaseBackup {

	private DatabaseBackup() {}

	/**
	 * Keeps the image table in the dump; use the three-argument form to leave it out.
	 */
	public synchronized static String doBackup(DatabaseSettings dbSettings, String backupFilePath) throws FBException {
		return doBackup(dbSettings, backupFilePath, false);
	}
	public synchronized static String doBackup(DatabaseSettings dbSettings, String backupFilePath, boolean excludeImages) throws FBException {

		// The timestamp goes down to the minute, so database "shop" gets a name like
		// shop_yyyy-MM-dd-HH-mm, and two backups to the same folder within one minute get the same
		// name.
		String backupName = dbSettings.getDbName() + "_" + new DateTime().toString("yyyy-MM-dd-HH-mm");
		backupFilePath = buildBackupPath(backupFilePath, backupName);
		FBLogger.debug("The backup path is : " + backupFilePath);

		try(CredentialsFile credentialsFile = new CredentialsFile(dbSettings)) {
			Process mySqlDumpProc = mySqlDump(dbSettings, credentialsFile, backupFilePath, excludeImages);
			mySqlDumpProc.waitFor();
			if (mySqlDumpProc.exitValue() != 0) {
				// Report what mysqldump wrote to stderr
				try(BufferedReader reader = new BufferedReader(new InputStreamReader(mySqlDumpProc.getErrorStream()))) {
					String errorTxt = reader.lines().collect(Collectors.joining("\n"));
					throw new FBException("There was an unexpected error backing up. If the problem persists please contact support. " + errorTxt);
				}

			}
		}
		catch (IOException | InterruptedException e) {
			// On an I/O failure or an interruption the partial output file is deleted before
			// rethrowing. The FBException for a non-zero exit is not caught here, so that file is
			// kept.
			FBLogger.error(e.getMessage(),e);
			//ERROR BACKING UP
			new File(backupFilePath).delete();
			throw new FBException(e.getMessage(), e);
		}


		return backupFilePath;
	}


	/**
	 * With no result file, mysqldump writes the dump to the process's standard output, and the
	 * caller must read it.
	 */
	public static Process mySqlDump(DatabaseSettings dbSettings, CredentialsFile credentialsFile) throws IOException {
		return mySqlDump(dbSettings, credentialsFile, null, false);
	}
	private static Process mySqlDump(DatabaseSettings dbSettings, CredentialsFile credentialsFile, String backupFilePath, boolean excludeImages) throws IOException {

		// Credentials are passed through --defaults-extra-file rather than on the command line,
		// and --single-transaction dumps from one consistent snapshot. The database name is
		// appended last, after every optional flag.
		ProcessBuilder processBuilder = new ProcessBuilder(
				DbConfig.getMysqlDirPath() + "mysqldump",
				"--defaults-extra-file=" + credentialsFile.getPath(),
				"--host=" + dbSettings.getHost(),
				"--protocol=tcp",
				"--port=" + dbSettings.getPort(),
				"--default-character-set=utf8mb4",
				"--single-transaction=TRUE",
				"--routines",
				"--events",
				"--add-drop-database",
				"--complete-insert");

		if(excludeImages) {
			// Skips only the table named image inside this database.
			processBuilder.command().add("--ignore-table=" + dbSettings.getDbName()+".image");
		}
		if (!Util.isEmpty(backupFilePath)) {
			processBuilder.command().add("--result-file=" + backupFilePath);
		}
		processBuilder.command().add(dbSettings.getDbName());

		return processBuilder.start();
	}

	private static String buildBackupPath(String backupFilePath, String backupName) throws FBException {
		// Check to see if a file path is given.
		if (Util.isEmpty(backupFilePath)) {
			// The default folder is data/backups, two levels above the JVM's working directory,
			// and it is created if it is missing.
			String dataBackupDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + ".." + File.separator + "data" + File.separator + "backups";
			File backupDir = new File(dataBackupDir);
			if ((!backupDir.exists()) && (!backupDir.mkdirs())) {
				throw new FBException("Unable to create backup directory.");
			}
			backupFilePath = dataBackupDir + File.separator + backupName + ".sql";
		} else {
			// Where the separator is "/", both "/tmp/" and "/tmp" give
			// "/tmp/shop_<timestamp>.sql".
			if (backupFilePath.endsWith(File.separator)) {
				backupFilePath += backupName + ".sql";
			} else {
				backupFilePath += File.separator + backupName + ".sql";
			}
		}
		return backupFilePath;
	}

}
