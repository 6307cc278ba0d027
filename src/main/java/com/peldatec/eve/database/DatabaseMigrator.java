/*
 * Offers to copy a database from a MySQL 5 server to another server, then makes the copy the
 * application's configured connection. run is the only entry point, and it stops at the first
 * failed step. It needs a local MySQL path property, a source that reports a 5.x version, a target
 * that differs from the source and that the user confirms, and a successful copy. The copy pipes
 * mysqldump's standard output for the source straight into a script runner against the target,
 * behind a progress dialog. Only after success are the target settings added to the saved list and
 * written to the server properties.
 */
package com.peldatec.eve.database;

import com.peldatec.util.ServerProperties;
import com.peldatec.util.Util;
import com.dortevia.dbversioning.CredentialsFile;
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
			//no local mysql path configured, nothing to migrate
			return;
		}

		//check version, if new version, just return, no need to migrate
		if (!isOldMySqlVersion(currentDatabaseSettings)) {
			return;
		}

		//prompt to migrate
		DatabaseSettings newDatabaseSettings = promptNewDatabaseSettings(currentDatabaseSettings);
		if (newDatabaseSettings == null) {
			return;
		}

		//run migration
		if (!migrate(currentDatabaseSettings, newDatabaseSettings)) {
			return;
		}

		//migration complete, save the new database settings
		saveDatabaseSettings(newDatabaseSettings);
	}

	private static DatabaseSettings promptNewDatabaseSettings(DatabaseSettings currentDatabaseSettings) {
		int confirmDialogSelection = UtilGui.showConfirmDialog("Would you like to migrate your current database to MySQL8?",
				"Migrate Database",
				JOptionPane.YES_NO_OPTION);

		// Only an explicit No stops here; closing the dialog returns a different option value, and
		// the flow goes on to the target dialog.
		if (confirmDialogSelection == JOptionPane.NO_OPTION) {
			return null;
		}

		DatabaseSettings newDatabaseSettings = null;
		// Shows the target dialog again until the chosen name, host and port differ from the
		// source's. Cancelling the dialog gives null, which abandons the migration.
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
		String message = "WARNING: Migrating will overwrite all current data in database \"" + databaseName + "\" on the target MySQL server. \n" + "The migration process may take a while to complete based on your database size.";
		// Anything other than Yes, including closing the dialog, cancels the migration.
		if (UtilGui.showConfirmDialog(
				message,
				"Restore Operation",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
			//Don't continue
			return null;
		}
		return newDatabaseSettings;
	}

	private static boolean isOldMySqlVersion(DatabaseSettings currentDatabaseSettings) {
		MariaDbDataSource dataSource = MySqlConnectionBuilder.createDataSource(currentDatabaseSettings);
		try (Connection connection = dataSource.getConnection();
				Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery("SELECT version()");
		) {
			// Assumes the query returns one row; the result of next() is not checked.
			resultSet.next();
			// A version such as "5.7.33" gives true, while "8.0.36" or "10.6.12-MariaDB" gives
			// false. Any connection or query failure also returns false, so run treats an
			// unreachable source as needing no migration.
			return resultSet.getString(1).startsWith("5");
		}
		catch (SQLException e) {
			FBLogger.error(e.getMessage(), e);
			return false;
		}
	}

	private static boolean migrate(DatabaseSettings currentDatabaseSettings, DatabaseSettings newDatabaseSettings) {

		// The lambda does the copy under a progress dialog. Any failure is logged, rethrown as
		// ExceptionMainFree, and read back through getError below.
		GenericBouncyDialog bouncyDialog = new GenericBouncyDialog("Migrating Data", "", null, () -> {
			// The source's credentials file stays open until the dump process has exited, because
			// waitFor runs inside this try.
			try(CredentialsFile credentialsFile = new CredentialsFile(currentDatabaseSettings)) {
				Process mySqlDumpProc = DatabaseBackup.mySqlDump(currentDatabaseSettings, credentialsFile);

				// Stream the dump straight into the target database
				ScriptRunner.runScript(newDatabaseSettings, mySqlDumpProc.getInputStream());

				mySqlDumpProc.waitFor();
				if (mySqlDumpProc.exitValue() != 0) {
					// Report what mysqldump wrote to stderr
					try(BufferedReader reader = new BufferedReader(new InputStreamReader(mySqlDumpProc.getErrorStream()))) {
						String errorTxt = reader.lines().collect(Collectors.joining("\n"));
						throw new Exception("There was an unexpected error backing up. If the problem persists please contact support. " + errorTxt);
					}

				}
			}
			catch (Exception e) {
				FBLogger.error(e.getMessage(), e);
				throw new ExceptionMainFree(e.getMessage());
			}
		});


		// A null error means the dump exited with status 0 and the script ran without throwing.
		if (bouncyDialog.getError() != null) {
			UtilGui.showErrorMessageDialog(bouncyDialog.getError().getMessage(), "Migration Error");
			return false;
		}
		return true;
	}

	private static void saveDatabaseSettings(DatabaseSettings newDatabaseSettings) {
		// The settings are added to a Set, so an entry equal to one already saved is not
		// duplicated.
		Set<DatabaseSettings> databaseSettingsList = DatabaseSettings.loadDatabaseSettingsList();
		databaseSettingsList.add(newDatabaseSettings);
		DatabaseSettings.saveDatabaseSettingsList(databaseSettingsList);
		// These five properties make the new database the active connection, and saveProperties
		// then persists them.
		ServerProperties.setProperty(PropertyConst.DB_NAME, newDatabaseSettings.getDbName());
		ServerProperties.setProperty(PropertyConst.DB_HOST, newDatabaseSettings.getHost());
		ServerProperties.setProperty(PropertyConst.DB_PORT, newDatabaseSettings.getPort());
		ServerProperties.setProperty(PropertyConst.DB_USERNAME, newDatabaseSettings.getUsername());
		ServerProperties.setProperty(PropertyConst.DB_PASSWORD, newDatabaseSettings.getPassword());

		ServerProperties.saveProperties();
	}
}
