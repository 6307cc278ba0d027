/*
 * Writes a SQL backup of a MySQL database by running mysqldump as a child process and returns the
 * path of the file it wrote. The file name is the database name plus a minute-resolution
 * timestamp, placed in the given directory or in a default data/backups folder. Outside macOS the
 * dump goes to a temp file and is then copied line by line into the final file, with backquoted
 * database-name qualifiers stripped. On macOS mysqldump writes the final file itself. A static
 * busy flag, together with synchronized entry points, lets only one backup run at a time.
 */
package com.peldatec.eve.database;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.Util;
import com.dortevia.util.logging.FBLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class DatabaseBackup {

	private static final Logger LOGGER = FBLogger.getLogger(DatabaseBackup.class);

	/**
	 * Set false for the whole run of doBackup and restored in its finally block. While it is
	 * false, another call fails at once with an FBException.
	 */
	private static boolean free = true;

	private DatabaseBackup() {
	}

	/**
	 * Same as the three-argument form with images included.
	 */
	public static synchronized String doBackup(DatabaseSettings dbSettings, String backupFilePath) throws FBException {
		return doBackup(dbSettings, backupFilePath, false);
	}

	/**
	 * Returns the final file path, for example "/tmp/bk" with database "shop" gives
	 * "/tmp/bk/shop_<yyyy-MM-dd-HH-mm>.sql".
	 */
	public static synchronized String doBackup(DatabaseSettings dbSettings, String backupFilePath, boolean excludeImages)
			throws FBException {

		if (!free) {
			throw new FBException("The system is currently backing up.  Try again later.");
		}

		free = false;

		try {

			// The macOS branch ignores excludeImages and does not strip database names.
			if (SystemUtils.IS_OS_MAC) {
				return doMacBackup(dbSettings, backupFilePath);
			}

			String dumpCommand;

			// Windows uses the bundled binary directory in MYSQL_BIN. Other systems rely on
			// mysqldump being on the PATH.
			if (SystemUtils.IS_OS_WINDOWS) {
				dumpCommand = MySqlConnectionBuilder.MYSQL_BIN + "mysqldump";
			} else {
				dumpCommand = "mysqldump";
			}

			// The timestamp has minute resolution, so two backups in the same minute to the same
			// directory share a name.
			final String formattedNow = new DateTime().toString("yyyy-MM-dd-HH-mm");
			String backupName = dbSettings.getDbName() + "_" + formattedNow;

			backupFilePath = buildBackupPath(backupFilePath, backupName);

			File tempBackupFile;
			String tempFilePath = null;

			try {
				// createTempFile needs a prefix of at least three characters. backupName always
				// has one, since it includes "_" and a 16-character timestamp.
				tempBackupFile = File.createTempFile(backupName, ".sql");
				tempFilePath = tempBackupFile.getCanonicalPath();
			} catch (IOException ex) {
				LOGGER.log(Level.ERROR, ex.getMessage(), ex);
				throw new FBException("Unable to created backup file. Please check file permissions.", ex);
			}

			// The options come first, then the optional ignore-table and --complete-insert, and
			// the database name goes last as the positional argument.
			List<String> command = buildDumpCommand(dumpCommand, dbSettings);
			if (excludeImages) {
				command.add("--ignore-table=" + dbSettings.getDbName() + ".image");
			}
			command.add("--complete-insert");
			command.add(dbSettings.getDbName());

			if (LOGGER.isEnabledFor(Level.DEBUG)) {
				LOGGER.log(Level.DEBUG, "The backup path is : " + backupFilePath);
			}

			try {
				// The child's standard output goes straight into the temp file, so only the error
				// stream is read by Java.
				Process dumpProcess = withPassword(new ProcessBuilder(command).redirectOutput(new File(tempFilePath)), dbSettings).start();

				// exitValue may only be called after the process has ended, which waitFor
				// guarantees.
				dumpProcess.waitFor();

				if (dumpProcess.exitValue() != 0) {
					try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
						int count = 0;
						byte[] buffer = new byte[8192];
						// count starts at 0, so the first write adds nothing. The loop then
						// gathers the whole error stream until read returns -1.
						do {
							bos.write(buffer, 0, count);
							count = dumpProcess.getErrorStream().read(buffer, 0, buffer.length);
						} while (count != -1);

						final String error = new String(bos.toByteArray());
						throw new FBException(
								"There was an unexpected error backing up.  If the problem persists please contact support." + error);
					}
				}
			} catch (IOException | InterruptedException e) {
				LOGGER.log(Level.ERROR, e.getMessage(), e);
				throw new FBException(e.getMessage(), e);
			}

			File backupFile = new File(backupFilePath);

			// copy the dump into the backup file, stripping qualified database names
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(tempBackupFile), Util.CHARSET_UTF8))) {
				try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(backupFile), Util.CHARSET_UTF8))) {
					String line;
					while ((line = reader.readLine()) != null) {
						writer.write(removeDatabaseName(dbSettings.getDbName(), line));
						writer.newLine();
					}
				}
			} catch (IOException ex) {
				LOGGER.log(Level.ERROR, ex.getMessage(), ex);
				throw new FBException("Unable to created backup file. Please check file permissions.", ex);
			} finally {
				// The temp file is deleted whether or not the copy succeeded.
				tempBackupFile.delete();
			}

		} finally {
			// Runs on every exit path, including thrown exceptions, so the flag never stays stuck
			// at false.
			free = true;
		}

		return backupFilePath;
	}

	/**
	 * The canonical path is passed to mysqldump through -r, so the dump is written directly to the
	 * final backup file.
	 */
	private static String doMacBackup(DatabaseSettings dbSettings, String backupFilePath) throws FBException {
		final String formattedNow = new DateTime().toString("yyyy-MM-dd-HH-mm");
		String backupName = dbSettings.getDbName() + "_" + formattedNow;

		backupFilePath = buildBackupPath(backupFilePath, backupName);
		File backupFile = new File(backupFilePath);

		String tempFilePath = null;

		try {
			tempFilePath = backupFile.getCanonicalPath();
		} catch (IOException ex) {
			LOGGER.log(Level.ERROR, ex.getMessage(), ex);
			throw new FBException("Unable to created backup file. Please check file permissions.", ex);
		}

		// For example, "/Users/a b/x.sql" is rejected before any process starts.
		if (tempFilePath.contains(" ")) {
			throw new FBException("The backup file path cannot contain spaces.");
		}

		String dumpCommand = MySqlConnectionBuilder.MYSQL_BIN + "mysqldump";

		List<String> command = buildDumpCommand(dumpCommand, dbSettings);
		command.add("--complete-insert");
		command.add(dbSettings.getDbName());
		command.add("-r");
		command.add(tempFilePath);

		if (LOGGER.isEnabledFor(Level.DEBUG)) {
			LOGGER.log(Level.DEBUG, "The backup path is : " + backupFilePath);
		}

		try {
			Process dumpProcess = withPassword(new ProcessBuilder(command), dbSettings).start();

			dumpProcess.waitFor();

			if (dumpProcess.exitValue() != 0) {
				try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
					int count = 0;
					byte[] buffer = new byte[8192];
					do {
						bos.write(buffer, 0, count);
						count = dumpProcess.getErrorStream().read(buffer, 0, buffer.length);
					} while (count != -1);

					final String error = new String(bos.toByteArray());
					throw new FBException(
							"There was an unexpected error backing up.  If the problem persists please contact support." + error);
				}
			}

			return backupFilePath;

		} catch (IOException | InterruptedException e) {
			LOGGER.log(Level.ERROR, e.getMessage(), e);
			throw new FBException(e.getMessage(), e);
		}

	}

	/**
	 * Builds the options shared by both branches: credentials and a TCP connection from the
	 * settings, UTF-8 output, a single-transaction snapshot, and routines and events included.
	 * Callers append the database name.
	 */
	private static List<String> buildDumpCommand(String dumpCommand, DatabaseSettings dbSettings) {
		List<String> command = new ArrayList<>();
		command.add(dumpCommand);
		command.add("--user=" + dbSettings.getUsername());

		command.add("--host=" + dbSettings.getHost());
		command.add("--protocol=tcp");
		command.add("--port=" + dbSettings.getPort());
		command.add("--default-character-set=utf8");
		command.add("--single-transaction=TRUE");
		command.add("--routines");
		command.add("--events");
		command.add("--add-drop-database");
		return command;
	}

	/**
	 * Passes the password through the MYSQL_PWD environment variable instead of a command-line
	 * argument. When getCleanPassword returns null, nothing is set.
	 */
	private static ProcessBuilder withPassword(ProcessBuilder builder, DatabaseSettings dbSettings) {
		String password = dbSettings.getCleanPassword();
		if (password != null) {
			builder.environment().put("MYSQL_PWD", password);
		}
		return builder;
	}

	/**
	 * An empty path yields ../../data/backups under the working directory, which is created if
	 * missing, and throws if it cannot be created. Otherwise a separator is added only when one is
	 * missing: "/tmp/" and "/tmp" both give "/tmp/<name>.sql".
	 */
	private static String buildBackupPath(String backupFilePath, String backupName) throws FBException {
		if (Util.isEmpty(backupFilePath)) {
			final String dataBackupDir =
					System.getProperty("user.dir") + File.separator + ".." + File.separator + ".." + File.separator + "data" + File.separator + "backups";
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

	private static String removeDatabaseName(String databaseName, String line) {
		// Pattern.quote makes characters in the name match literally, and (?i) ignores case. For
		// example, with "shop" the line "INSERT INTO `SHOP`.`part`" becomes "INSERT INTO `part`".
		return line.replaceAll("(?i)`" + Pattern.quote(databaseName) + "`\\.", "");
	}

}
