/*
 * Runs the mysqldump command-line tool, either to write a database backup to a .sql file or to
 * stream a dump to a caller. doBackup builds a timestamped file path and starts the dump through
 * the private mySqlDump with a result file. It then waits for the process and turns a non-zero
 * exit into an FBException carrying the tool's error output. The public one-argument mySqlDump
 * leaves out the result file, so the dump SQL comes out on the process's standard output. Both
 * doBackup overloads are synchronized on the class, so only one of them runs at a time.
 */
package com.peldatec.eve.database;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.Util;
import com.dortevia.util.DbConfig;
import com.dortevia.util.logging.FBLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

public class DatabaseBackup {
	private DatabaseBackup() {	}

	/**
	 * Backs up with images included and returns the full path of the written .sql file.
	 */
	public static synchronized String doBackup(DatabaseSettings dbSettings, String backupFilePath)
			throws FBException {
		return doBackup(dbSettings, backupFilePath, false);
	}

	public static synchronized String doBackup(DatabaseSettings dbSettings, String backupFilePath, boolean excludeImages)
			throws FBException {
		// The name is the database name, an underscore and the current local time to the minute,
		// so two backups in the same minute target the same file.
		String backupName = dbSettings.getDbName() + "_" + new DateTime().toString("yyyy-MM-dd-HH-mm");

		backupFilePath = buildBackupPath(backupFilePath, backupName);
		FBLogger.debug("The backup path is : " + backupFilePath);
		try {
	        Process mysqlDumpProcess = mySqlDump(dbSettings, backupFilePath, excludeImages);

			// waitFor blocks until mysqldump exits, and only then is exitValue valid.
			mysqlDumpProcess.waitFor();
			if (mysqlDumpProcess.exitValue() != 0) {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(mysqlDumpProcess.getErrorStream()))) {
					String error = reader.lines().collect(Collectors.joining("\n"));
					throw new FBException("There was an unexpected error backing up.  If the problem persists please contact support." + error);
				}
			}

			return backupFilePath;
		} catch (IOException | InterruptedException e) {
			FBLogger.error(e.getMessage(), e);
			// Removes any partial file left by an I/O failure or interruption before rethrowing as
			// FBException.
			new File(backupFilePath).delete();
			throw new FBException(e.getMessage(), e);
		}
	}

	/**
	 * With no result file, the dump SQL goes to the returned process's standard output, which the
	 * caller must read.
	 */
	public static Process mySqlDump(DatabaseSettings dbSettings) throws IOException {
		return mySqlDump(dbSettings, null, false);
	}

	private static Process mySqlDump(DatabaseSettings dbSettings, String backupFilePath, boolean excludeImages) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(
			DbConfig.getMysqlDirPath() + "mysqldump",
			"--user=" + dbSettings.getUsername(),
			"--host=" + dbSettings.getHost(),
			"--protocol=tcp",
			"--port=" + dbSettings.getPort(),
			"--default-character-set=utf8mb4",
			"--single-transaction=TRUE",
			"--routines",
			"--events",
			"--add-drop-database",
			"--complete-insert"
		);
		// The password is passed through the MYSQL_PWD environment variable, not as an argument;
		// when it is null, no password is supplied.
		if (dbSettings.getCleanPassword() != null) {
			builder.environment().put("MYSQL_PWD", dbSettings.getCleanPassword());
		}

		if (excludeImages) {
			builder.command().add("--ignore-table=" + dbSettings.getDbName() + ".image");
		}
		if (!Util.isEmpty(backupFilePath)) {
			builder.command().add("--result-file=" + backupFilePath);
		}
		// The database name is added last as the positional argument that names what to dump.
		builder.command().add(dbSettings.getDbName());

		return builder.start();
	}

	/**
	 * An empty path defaults to user.dir/../../data/backups, which is created if missing;
	 * otherwise a separator is added only when needed, so "/bk/" and "/bk" both give
	 * "/bk/shop_<time>.sql" for database shop.
	 */
	private static String buildBackupPath(String backupFilePath, String backupName) throws FBException {
		if (Util.isEmpty(backupFilePath)) {
			String dataBackupDir =
				System.getProperty("user.dir") +
					File.separator + ".." +
					File.separator + ".." +
					File.separator + "data" +
					File.separator + "backups";

			File backupDir = new File(dataBackupDir);

			if (!backupDir.exists() && !backupDir.mkdirs()) {
				throw new FBException("Unable to create backup directory.");
			}

			backupFilePath = dataBackupDir + File.separator + backupName + ".sql";
		} else {
			if (backupFilePath.endsWith(File.separator)) {
				backupFilePath += backupName + ".sql";
			} else {
				backupFilePath += File.separator + backupName + ".sql";
			}
		}
		return backupFilePath;
	}
}
