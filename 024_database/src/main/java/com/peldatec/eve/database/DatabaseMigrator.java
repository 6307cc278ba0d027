/*
 * Offers to copy a database from a MySQL 5 server to another server, then switches the
 * application's connection settings to the copy. run goes on only when a local MySQL path property
 * is set and the current server reports a version starting with 5. It then asks the user for
 * target settings and streams a mysqldump of the source into the target through ScriptRunner under
 * a progress dialog. On success it records the new settings in the saved list and the server
 * properties. A null or false result at any step ends run without touching stored settings.
 */
package com.peldatec.eve.database;

import com.peldatec.util.ServerProperties;
import com.peldatec.util.Util;
import com.dortevia.dbversioning.creation.ScriptRunner;
import com.dortevia.gui.util.GenericBouncyDialog;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.mariadb.jdbc.MariaDbDataSource;

public class DatabaseMigrator {

	public static void run(DatabaseSettings currentDatabaseSettings) {
		if (Util.isEmpty(ServerProperties.getProperty(PropertyConst.LOCAL_MYSQL_PATH))) {
			return;
		}

		if (!isOldMySqlVersion(currentDatabaseSettings)) {
			return;
		}

		DatabaseSettings newDatabaseSettings = promptNewDatabaseSettings(currentDatabaseSettings);

		if (newDatabaseSettings == null) {
			return;
		}

		if (!migrate(currentDatabaseSettings, newDatabaseSettings)) {
			return;
		}

		saveDatabaseSettings(newDatabaseSettings);
	}

	/**
	 * Returns null when the user declines, cancels the settings dialog or refuses the overwrite
	 * warning; otherwise it returns the chosen target settings.
	 */
	private static DatabaseSettings promptNewDatabaseSettings(DatabaseSettings currentDatabaseSettings) {
		int confirmDialogSelection = UtilGui.showConfirmDialog(
			"Would you like to migrate your current database to MySQL8?",
			"Migrate Database",
			JOptionPane.YES_NO_OPTION
		);
		if (confirmDialogSelection == JOptionPane.NO_OPTION) {
			return null;
		}

		DatabaseSettings newDatabaseSettings = null;
		// Shows the dialog again until the target differs from the source in database name, host
		// or port; if all three match, the dump would be written into the database being read. The
		// same name and host on another port passes.
		while (newDatabaseSettings == null) {
			NewDatabaseDialog newDatabaseDialog = new NewDatabaseDialog(currentDatabaseSettings.getDbName());
			newDatabaseDialog.setVisible(true);
			newDatabaseSettings = newDatabaseDialog.getDatabaseSettings();

			if (newDatabaseSettings == null) {
				return null;
			}

			if (Objects.equals(newDatabaseSettings.getDbName(), currentDatabaseSettings.getDbName()) &&
				Objects.equals(newDatabaseSettings.getHost(), currentDatabaseSettings.getHost()) &&
				newDatabaseSettings.getPort() == currentDatabaseSettings.getPort()
			) {
				UtilGui.showErrorMessageDialog("Cannot migrate database to the same location as the source database.", "Migration Error");
				newDatabaseSettings = null;
			}
		}

		String databaseName = newDatabaseSettings.getDbName();
		String message = "WARNING: Migrating will overwrite all current data in database \"" + databaseName + "\" on the target MySQL server. \n" +
			"The migration process may take a while to complete based on your database size.";
		// JOptionPane's YES_OPTION and OK_OPTION are both 0, so answering Yes passes this check;
		// any other result aborts.
		if (UtilGui.showConfirmDialog(message, "Restore Operation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
			return null;
		}
		return newDatabaseSettings;
	}

	/**
	 * True only when the server's version() string begins with "5", as a 5.7 server's does; a
	 * SQLException is logged and gives false, so run skips migration.
	 */
	private static boolean isOldMySqlVersion(DatabaseSettings currentDatabaseSettings) {
		MariaDbDataSource mariaDbDataSource = MySqlConnectionBuilder.createDataSource(currentDatabaseSettings);
		try (Connection connection = mariaDbDataSource.getConnection()) {
			try (Statement statement = connection.createStatement()) {
				try (ResultSet resultSet = statement.executeQuery("SELECT version()")) {
					resultSet.next();
					String mysqlVersion = resultSet.getString(1);
					return mysqlVersion.startsWith("5");
				}
			}

		} catch (SQLException e) {
			FBLogger.error(e.getMessage(), e);
		}

		return false;
	}

	private static boolean migrate(DatabaseSettings currentDatabaseSettings, DatabaseSettings newDatabaseSettings) {
		// display progress dialog while migrating
		GenericBouncyDialog dialog = new GenericBouncyDialog("Migrating Data", "", null, () -> {
			try {
				// No result file is set, so the dump SQL arrives on this process's standard
				// output.
				Process mySqlBackupProcess = DatabaseBackup.mySqlDump(currentDatabaseSettings);

				// The dump output goes to the target server while mysqldump runs, before waitFor;
				// waiting first could stall if the process blocks on a full output pipe.
				ScriptRunner.runScript(newDatabaseSettings, mySqlBackupProcess.getInputStream());

				mySqlBackupProcess.waitFor();
				// A non-zero exit still counts as failure after the script has run, with
				// mysqldump's error output added to the message.
				if (mySqlBackupProcess.exitValue() != 0) {
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(mySqlBackupProcess.getErrorStream()))) {
						String error = reader.lines().collect(Collectors.joining("\n"));
						throw new Exception("There was an unexpected error backing up.  If the problem persists please contact support." + error);
					}
				}

			} catch (Exception e) {
				FBLogger.error(e.getMessage(), e);
				throw new ExceptionMainFree(e.getMessage());
			}
		});
		if (dialog.getError() != null) {
			UtilGui.showErrorMessageDialog(dialog.getError().getMessage(), "Migration Error");
			return false;
		}
		return true;
	}

	private static void saveDatabaseSettings(DatabaseSettings newDatabaseSettings) {
		// The settings are kept in a Set, so adding settings equal to an existing entry leaves the
		// saved list unchanged.
		Set<DatabaseSettings> databaseSettingsList = DatabaseSettings.loadDatabaseSettingsList();
		databaseSettingsList.add(newDatabaseSettings);
		DatabaseSettings.saveDatabaseSettingsList(databaseSettingsList);

		// Points the active connection properties at the target and saves them with
		// saveProperties; the password stored here comes from getPassword, not the
		// getCleanPassword used for the dump.
		ServerProperties.setProperty(PropertyConst.DB_NAME, newDatabaseSettings.getDbName());
		ServerProperties.setProperty(PropertyConst.DB_HOST, newDatabaseSettings.getHost());
		ServerProperties.setProperty(PropertyConst.DB_PORT, newDatabaseSettings.getPort());
		ServerProperties.setProperty(PropertyConst.DB_USERNAME, newDatabaseSettings.getUsername());
		ServerProperties.setProperty(PropertyConst.DB_PASSWORD, newDatabaseSettings.getPassword());
		ServerProperties.saveProperties();
	}
}
