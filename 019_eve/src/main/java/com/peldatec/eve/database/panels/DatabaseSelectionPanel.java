/*
 * Shows the saved database connections in a single-selection table and runs the actions a user
 * picks from the side toolbar or the right-click menu. The constructor only builds the widgets.
 * init() then creates the table model, fills it from the saved settings and selects the database
 * in use, so init() must run before any method that reads mdlDatabaseSettings. Row ids come from
 * the shared counter databaseId, which populateTable, addDatabaseSetting and the add button all
 * advance. Each menu action starts with checkRowSelected and then opens a MySQL connection built
 * from the row's settings. Long-running work runs inside a GenericBouncyDialog, or on a separate
 * thread behind the modal dialog dlgMaintenance.
 */
package com.peldatec.eve.database.panels;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.database.CostingMethodDialog;
import com.peldatec.eve.database.DatabaseBackup;
import com.peldatec.eve.database.DatabaseSettings;
import com.peldatec.eve.database.DatabaseSettingsRowData;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.eve.database.NewDatabaseDialog;
import com.peldatec.eve.dialogs.UploadReasonDialog;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.URLConst;
import com.peldatec.util.UploadUtil;
import com.peldatec.util.Util;
import com.peldatec.util.ZipUtil;
import com.dortevia.dbversioning.DatabaseUpdateException;
import com.dortevia.dbversioning.DatabaseUtil;
import com.dortevia.dbversioning.creation.NewDatabaseController;
import com.dortevia.gui.button.ButtonAction;
import com.dortevia.gui.button.FBSideToolbar;
import com.dortevia.gui.button.FBSideToolbarButton;
import com.dortevia.gui.misc.FBLinkInternet;
import com.dortevia.gui.table.FBTable;
import com.dortevia.gui.table.FBTableModel;
import com.dortevia.gui.textfield.FBLinkLabel;
import com.dortevia.gui.util.GenericBouncyDialog;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.mysql.cj.jdbc.MysqlDataSource;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Panel responsible for managing database selection/creation.
 */
public class DatabaseSelectionPanel extends JPanel {

	private static final Logger LOGGER = FBLogger.getLogger(DatabaseSelectionPanel.class);
	/**
	 * Prefix that populateTable strips from the server's DB_URL property to leave the bare
	 * database name, so the prefix followed by "shop" gives "shop".
	 */
	public static final String FIREBIRD_DRIVER_AND_HOST = "jdbc:firebirdsql://localhost:3050/";

	/**
	 * Id given to the next row; it is reset to 0 by populateTable and post-incremented each time a
	 * row is added, so ids stay unique within one fill of the table.
	 */
	private int databaseId;

	/**
	 * The model for the {@link #tblDatabase} table.
	 */
	private FBTableModel<DatabaseSettingsRowData> mdlDatabaseSettings;

	/**
	 * Constructor.
	 */
	public DatabaseSelectionPanel() {
		// The buttons are created inside initComponents, so the Ctrl+Shift shortcuts can only be
		// registered after it has run.
		initComponents();
		ButtonAction.registerCtrlShiftKeyEvent(btnAdd, KeyEvent.VK_A);
		ButtonAction.registerCtrlShiftKeyEvent(btnRemove, KeyEvent.VK_X);
	}

	/** Initializes the panel. */
	public void init() {
		// Initialize model and populate table
		mdlDatabaseSettings = new FBTableModel<>(tblDatabase, DatabaseSettingsRowData.getSettings());
		// populateTable writes into mdlDatabaseSettings, so the model has to be created on the
		// line above before this call.
		populateTable();
		// Saved column settings are applied after the rows exist.
		mdlDatabaseSettings.loadGUISettings();

		// Select the database currently in use
		String currentDb = ServerProperties.getProperty(PropertyConst.DB_NAME, "");
		// A second selection pass that matches the DB_NAME property rather than the URL. The first
		// matching row replaces whatever populateTable selected; with no match, that earlier
		// selection stays.
		for (DatabaseSettingsRowData rowData : mdlDatabaseSettings.getTableData()) {
			if (rowData.getDbSettings().getDbName().equals(currentDb)) {
				mdlDatabaseSettings.setSelectedID(rowData.getID());
				break;
			}
		}

		// Hide Run Pulled Queries unless the FishbowlSupport environment variable is set
		if (System.getenv("FishbowlSupport") == null) {
			// The item is both disabled and hidden. setEnabled(true) later enables it again but
			// leaves it hidden.
			mniResetPulled.setEnabled(false);
			mniResetPulled.setVisible(false);
		}
	}

	/** Populates {@link #tblDatabase} with the saved database settings. */
	private void populateTable() {
		// Get settings
		Set<DatabaseSettings> settingsList = DatabaseSettings.loadDatabaseSettingsList();

		// Get the current database name from the database URL
		String currentDb = ServerProperties.getProperty(PropertyConst.DB_URL, "").replace(
				FIREBIRD_DRIVER_AND_HOST, "");

		// Create the rows
		databaseId = 0;
		// Clearing first lets populateTable be run again without duplicating rows; ids restart at
		// 0 to match.
		mdlDatabaseSettings.clearData();
		// -1 stands for no row and is kept when no saved setting matches the current database.
		int selectedId = -1;
		for (DatabaseSettings databaseSettings : settingsList) {
			// Example: with settings a, b, c and a current name of b, b is seen while databaseId
			// is 1, so selectedId becomes 1. The rows get ids 0, 1 and 2, and the counter ends at
			// 3.
			if (currentDb.equals(databaseSettings.getDbName())) {
				selectedId = databaseId;
			}
			// The id is taken before the increment, so the first row gets 0.
			databaseSettings.setId(databaseId++);
			mdlDatabaseSettings.addRow(new DatabaseSettingsRowData(databaseSettings));
		}

		// Select the current database
		mdlDatabaseSettings.setSelectedID(selectedId);
	}

	/**
	 * Adds to the list of databases and sets it as the currently selected database.
	 *
	 * @param databaseSettings
	 *            The database settings to be added.
	 */
	public void addDatabaseSetting(DatabaseSettings databaseSettings) {
		// The counter continues from populateTable, so the new id never collides with an existing
		// row id.
		databaseSettings.setId(databaseId++);
		// The new row goes into the set before the existing ones. If an existing row compares
		// equal to it, HashSet.addAll keeps the new row and drops the old one. The rows come back
		// in HashSet iteration order, not in their earlier order.
		Set<DatabaseSettingsRowData> settingsSet = new HashSet<>();
		settingsSet.add(new DatabaseSettingsRowData(databaseSettings));
		// Add rest
		settingsSet.addAll(mdlDatabaseSettings.getTableData());
		mdlDatabaseSettings.setTableData(settingsSet);

		// Selection is by id, so it finds the new row wherever the set placed it.
		mdlDatabaseSettings.setSelectedID(databaseSettings.getId());
	}

	/** @return All the database settings. */
	public Set<DatabaseSettings> getAllDatabaseSettings() {
		// A HashSet, so settings that compare equal are returned once.
		Set<DatabaseSettings> databaseSettingsList = new HashSet<>();
		for (DatabaseSettingsRowData rowData : mdlDatabaseSettings.getTableData()) {
			databaseSettingsList.add(rowData.getDbSettings());
		}
		return databaseSettingsList;
	}

	/** Returns the selected database. */
	public DatabaseSettingsRowData getSelectedDatabaseSetting() {
		// checkRowSelected treats a null from this same call as nothing selected.
		return mdlDatabaseSettings.getSelectedRowData();
	}

	/** Creates and displays the menu on the table. */
	private void tblDatabaseMouseClicked(MouseEvent e) {
		// Only the middle and right buttons open the menu; a left click just selects a row.
		if (e.getButton() == MouseEvent.BUTTON2 || e.getButton() == MouseEvent.BUTTON3) {
			mnuPop.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	/** Displays the dialog to get the new DatabaseSettings. */
	private void btnAddActionPerformed() {
		// Get new database information
		NewDatabaseDialog newDatabaseDialog = new NewDatabaseDialog();
		newDatabaseDialog.setVisible(true);
		DatabaseSettings newDatabaseSettings = newDatabaseDialog.getDatabaseSettings();

		// The dialog was cancelled
		if (newDatabaseSettings == null) {
			return;
		}

		// When no tables are needed, only the connection is added and nothing is created on the
		// server.
		if (newDatabaseDialog.isNeedsTables()) {
			// Average costing is the default and is kept whenever demo data is included; the user
			// is asked for a method only for a database without demo data.
			String costingMethod = CostingMethodConst.CM_AVG.getName();
			if (!newDatabaseDialog.includeDemoData()) {
				// Display the dialog asking user to select a costing method
				CostingMethodDialog costingMethodDialog = new CostingMethodDialog();
				costingMethodDialog.setVisible(true);
				// If user did not select a method, cancel everything
				if (costingMethodDialog.isCancelled()) {
					return;
				} else {
					costingMethod = costingMethodDialog.getCostingMethod();
				}
			}

			// Carries the chosen settings, the costing method and the country from the dialog into
			// the creation step.
			NewDatabaseController controller = new NewDatabaseController(newDatabaseSettings, costingMethod,
					newDatabaseDialog.getCountry());
			// Attempting to create database
			try {
				// A creation failure returns before any row is added, so the table never lists a
				// database that failed to build.
				controller.createHibernateMySQLDatabase(newDatabaseDialog.isNewDatabase(),
						newDatabaseDialog.includeDemoData());
			} catch (FbiException e) {
				LOGGER.log(Level.ERROR, e.getMessage(), e);
				UtilGui.showMessageDialog(e.getMessage(), "Database Creation", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		// Add the new connection to the table
		newDatabaseSettings.setId(databaseId++);
		mdlDatabaseSettings.addRow(new DatabaseSettingsRowData(newDatabaseSettings));
		// The counter was already incremented, so the new row's id is databaseId - 1. For example,
		// a counter of 3 gives the row id 3, the counter moves to 4, and 4 - 1 = 3 is selected.
		mdlDatabaseSettings.setSelectedID(databaseId - 1);
	}

	/** Remove the currently selected database from the table. */
	private void btnRemoveActionPerformed() {
		// Same guard as every menu action: with no selection, checkRowSelected has already shown
		// an error and the action stops.
		DatabaseSettingsRowData rowData = checkRowSelected();
		if (rowData == null) {
			return;
		}

		// Remove the connection from the table
		mdlDatabaseSettings.deleteSelectedRows();
		// Only the table row is removed; the database itself is left on the server, unlike the
		// drop action.
		mdlDatabaseSettings.setSelectedFirstRow();
	}

	/**
	 * Permanently drops the selected database on the server after a yes/no confirmation, then
	 * removes its row from the table.
	 */
	private void mniDropDatabaseActionPerformed() {
		DatabaseSettingsRowData rowData = checkRowSelected();
		if (rowData == null) {
			return;
		}

		String databaseName = rowData.getDbSettings().getDbName();
		int response = UtilGui.showConfirmDialog("Are you sure you want to permanently delete the " + databaseName
				+ " database?", "Delete Database", JOptionPane.YES_NO_OPTION);
		// Any answer other than Yes, including closing the dialog, leaves everything as it was.
		if (response != JOptionPane.YES_OPTION) {
			return;
		}

		// Final so the anonymous Runnable can capture it.
		final DatabaseSettings dbSettings = rowData.getDbSettings();

		new GenericBouncyDialog("Deleting", "Dropping database " + dbSettings.getDbName() + ".", null, new Runnable() {
			@Override
			public void run() {
				MysqlDataSource dataSource = MySqlConnectionBuilder.createDataSource(dbSettings);
				// The name is quoted as a backquoted identifier, with each backquote in it
				// doubled, so a name a`b runs as DROP DATABASE IF EXISTS `a``b`. IF EXISTS keeps
				// an already missing database from raising an error.
				try (final Connection connection = dataSource.getConnection();
						final Statement statement = connection.createStatement()) {
					// Quote the name as an identifier
					statement.executeUpdate("DROP DATABASE IF EXISTS `"
							+ String.valueOf(dbSettings.getDbName()).replace("`", "``") + "`");
				} catch (SQLException ex) {
					// A failed drop is only logged; the user sees no error message here.
					LOGGER.log(Level.ERROR, ex.getMessage(), ex);
				}
			}
		});

		// Remove the connection from the table
		mdlDatabaseSettings.deleteSelectedRows();
		mdlDatabaseSettings.setSelectedFirstRow();
	}

	/** Retrieves and displays the version of the selected database. */
	private void mniVersionActionPerformed() {
		DatabaseSettingsRowData rowData = checkRowSelected();
		if (rowData == null) {
			return;
		}

		DatabaseSettings dbSettings = rowData.getDbSettings();
		MysqlDataSource dataSource = MySqlConnectionBuilder.createDataSource(dbSettings);
		// Reads alterCommand from the row with the highest version number, which means a single
		// row at most.
		try (final Connection connection = dataSource.getConnection();
				Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("SELECT alterCommand FROM databaseVersion ORDER BY version DESC LIMIT 1")){
			// An empty databaseVersion table shows no dialog at all.
			if (rs.next()) {
				String version = rs.getString("alterCommand");
				UtilGui.showMessageDialog("Database Version: " + version, "Database Version",
						JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (SQLException ignore) {
			// Any SQL failure, whether in connecting or in the query, gets the same generic
			// message.
			UtilGui.showMessageDialog("Unable to access database. Please check the path.", "Database Version",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Opens the modal maintenance dialog and runs the backup-and-repair work on a new thread while
	 * it shows.
	 */
	private void mniFixCorruptionActionPerformed() {
		DatabaseSettingsRowData rowData = checkRowSelected();
		if (rowData == null) {
			return;
		}

		final DatabaseSettings dbSettings = rowData.getDbSettings();

		// The dialog is re-centred on this panel on every run.
		dlgMaintenance.setLocationRelativeTo(this);
		// The work runs on a separate thread because dlgMaintenance is modal. setVisible(true)
		// blocks until maintenanceWork hides the dialog, and the thread is started from the event
		// queue once the dialog is showing, so the work continues while the dialog is open.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						maintenanceWork(dbSettings);
					}
				}).start();
			}
		});
		// This must come after invokeLater(). The queued start only runs once the modal dialog is
		// showing.
		dlgMaintenance.setVisible(true);
	}

	/**
	 * Does a backup of the database and then repairs the database tables.
	 *
	 * @param dbSettings
	 *            The settings of the database to work on.
	 */
	private void maintenanceWork(DatabaseSettings dbSettings) {
		// The bar restarts at 0 because dlgMaintenance and barProgress are reused by every
		// maintenance run.
		barProgress.setValue(0);
		// Backup
		try {
			// The repair is never attempted unless the backup succeeds first.
			DatabaseBackup.doBackup(dbSettings, null);
		} catch (FBException e) {
			LOGGER.log(Level.ERROR, e.getMessage(), e);
			// The modal dialog is hidden before the message is shown. Hiding it is what lets
			// setVisible(true) in mniFixCorruptionActionPerformed return.
			dlgMaintenance.setVisible(false);
			UtilGui.showMessageDialog(e.getMessage(), "Maintenance Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The bar moves to 30 once the backup is done; repairTables reports no progress of its
		// own, so the bar stays there until the dialog closes.
		barProgress.setValue(30);

		MysqlDataSource dataSource = MySqlConnectionBuilder.createDataSource(dbSettings);
		try (final Connection connection = dataSource.getConnection()) {
			DatabaseUtil.repairTables(connection);
		} catch (SQLException | DatabaseUpdateException e) {
			LOGGER.log(Level.ERROR, e.getMessage(), e);
			dlgMaintenance.setVisible(false);
			// The message is a whole panel (pnlMaintenanceFail), with a text label, a contact
			// label and a chat link, rather than a plain string.
			UtilGui.showMessageDialog(pnlMaintenanceFail, "Maintenance Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// On success, too, the dialog is hidden before the message so the modal wait ends.
		dlgMaintenance.setVisible(false);
		UtilGui.showMessageDialog("The database maintenance succeeded!", "Database Maintenance",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/** Run queries to reset data from pulled databases. */
	private void mniResetPulledActionPerformed() {
		DatabaseSettingsRowData rowData = checkRowSelected();
		if (rowData == null) {
			return;
		}

		DatabaseSettings dbSettings = rowData.getDbSettings();

		MysqlDataSource dataSource = MySqlConnectionBuilder.createDataSource(dbSettings);
		// LIMIT 0,1 returns only the row with the highest version.
		try (final Connection connection = dataSource.getConnection();
			 Statement statement = connection.createStatement();
			 ResultSet rs = statement.executeQuery("SELECT version FROM DatabaseVersion ORDER BY version DESC LIMIT 0,1")){
			// Verify the minimum required version
			rs.next();
			// A database whose highest version is below 66 is refused with a message, and none of
			// the updates below run.
			if (rs.getInt("version") < 66) {
				UtilGui.showMessageDialog("Please update to at least version 15.0 in order to run these queries.",
						"Database Selection", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Reset the admin password
			statement.executeUpdate("UPDATE sysuser SET userpwd ='ISMvKXpXpadDiUoOSoAfww==' WHERE id = 1");

			// Update accounting type to none
			statement.executeUpdate("UPDATE sysproperties SET sysvalue = 'None' WHERE syskey = 'Acct Type'");

			// Remove email settings
			statement.executeUpdate("DELETE FROM sysproperties WHERE syskey = 'smtpUser'");
			// Each mail setting key is removed by its own statement; a key that is not present
			// just deletes zero rows.
			statement.executeUpdate("DELETE FROM sysproperties WHERE syskey = 'smtpServer'");
			statement.executeUpdate("DELETE FROM sysproperties WHERE syskey = 'smtpPW'");
			statement.executeUpdate("DELETE FROM sysproperties WHERE syskey = 'smtpPort'");
			statement.executeUpdate("DELETE FROM sysproperties WHERE syskey = 'SecureEmail'");
			statement.executeUpdate("DELETE FROM sysproperties WHERE syskey = 'FromEmail'");
			statement.executeUpdate("DELETE FROM sysproperties WHERE syskey = 'FromName'");

			// Delete UPS account information
			statement.executeUpdate("DELETE FROM upsaccount");

			// Disable all schedules
			statement.executeUpdate("UPDATE fbschedule SET activeFlag = 0");

			// Remove Avalara data
			statement.executeUpdate("DELETE FROM plugindata WHERE plugin = 'Avalara'");
		} catch (SQLException ignore) {
			// The first SQL failure skips every remaining statement. Statements that already ran
			// are not undone by this method, and the success message is not shown.
			UtilGui.showMessageDialog("Unable to access database. Please check the path.", "Database Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		UtilGui.showMessageDialog("Successfully ran pulled database queries.", "Success",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/** Optimize the currently selected database. */
	private void mniOptimizeActionPerformed() {
		// Final so the Runnable passed to GenericBouncyDialog can read it.
		final DatabaseSettingsRowData rowData = checkRowSelected();
		if (rowData == null) {
			return;
		}
		new GenericBouncyDialog("Database Optimization", "Optimizing database", null, new Runnable() {
			@Override
			public void run() {
				// The settings are read inside the Runnable, when the dialog runs it.
				MysqlDataSource dataSource = MySqlConnectionBuilder.createDataSource(rowData.getDbSettings());
				try (final Connection connection = dataSource.getConnection()) {
					DatabaseUtil.optimizeTables(connection);
				} catch (SQLException | DatabaseUpdateException ignore) {
					// Connection failures and optimisation failures share one message.
					UtilGui.showMessageDialog("Unable to optimize database. Please check the path.",
							"Database Optimization", JOptionPane.ERROR_MESSAGE);
					return;
				}
				UtilGui.showMessageDialog("Successfully ran database optimizations.", "Success",
						JOptionPane.INFORMATION_MESSAGE);
			}
		});

	}

	/** Do a backup for the currently selected database. */
	private void mniBackupActionPerformed() {
		final DatabaseSettingsRowData rowData = checkRowSelected();
		if (rowData == null) {
			return;
		}
		// Runs the backup inside a GenericBouncyDialog and reports success or failure in a message
		// afterwards.
		new GenericBouncyDialog("Database Backup", "Backing up database", null, new Runnable() {
			@Override
			public void run() {
				try {
					DatabaseBackup.doBackup(rowData.getDbSettings(), null);
				} catch (FBException ignore) {
					// The exception is not logged; the user only sees the permissions hint.
					UtilGui.showMessageDialog("Unable to backup the database. Please check server permissions..",
							"Database Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				UtilGui.showMessageDialog("Successfully ran database backup.", "Success",
						JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}

	/** Creates a backup of the selected database and sends a copy to Fishbowl. */
	private void mniSendToFbActionPerformed() {
		DatabaseSettingsRowData rowData = checkRowSelected();
		if (rowData == null) {
			return;
		}

		// Get reason from user
		final UploadReasonDialog reasonDialog = new UploadReasonDialog();
		// An empty or missing reason from the dialog cancels the action before any backup is made.
		if (Util.isEmpty(reasonDialog.getMessage())) {
			return;
		}

		// Backs up the database, bundles the backup with the logs folder and a reason file into a
		// zip, and uploads that zip along with the reason text.
		new GenericBouncyDialog("Sending to Fishbowl", "Creating database backup and sending copy to Fishbowl.", null,
				new Runnable() {
					@Override
					public void run() {
						// Back up the database
						String backupFilePath;
						try {
							// doBackup returns the path of the backup file it wrote, and that file
							// is bundled below.
							backupFilePath = DatabaseBackup.doBackup(rowData.getDbSettings(), null);
						} catch (FBException ignore) {
							UtilGui.showMessageDialog(
									"Unable to backup the database. Please check server permissions..",
									"Database Error", JOptionPane.ERROR_MESSAGE);
							return;
						}
						// The logs folder is added as a whole directory under
						// Util.FISHBOWL_DIRECTORY.
						File backupFile = new File(backupFilePath);
						File logsDir = new File(Util.FISHBOWL_DIRECTORY + "logs");

						// Create reason file
						StringBuilder serverDetails = new StringBuilder();
						// The details are HTML (<br/>), appended after the user's reason so both
						// travel in one text.
						serverDetails.append("<br/><br/>Server Operating System: ");
						serverDetails.append(ServerProperties.getProperty(PropertyConst.OS.getName()));
						serverDetails.append(" ");
						serverDetails.append(ServerProperties.getProperty(PropertyConst.ARCH.getName()));
						serverDetails.append("<br/>");
						serverDetails.append("Server Version: ").append(new Versioning().getInstalledVersion())
								.append("<br/>");
						serverDetails.append("Server Threads: ");
						serverDetails.append(ServerProperties.getProperty(PropertyConst.THREADS.getName()));
						serverDetails.append("<br/>");
						serverDetails.append("Server Encoding: ");
						serverDetails.append(ServerProperties.getProperty(PropertyConst.EVENT_ENCODE.getName()));
						serverDetails.append("<br/>");
						// The same text is written into the reason file and also passed to the
						// upload call.
						String reasonMessage = reasonDialog.getMessage() + serverDetails.toString();
						File tempReasonFile;
						File tempZipFile;
						try {
							// A failure creating either temp file, or writing the reason, stops
							// the action before anything is zipped.
							tempReasonFile = File.createTempFile("reason", ".txt");
							try (final FileWriter writer = new FileWriter(tempReasonFile)) {
								writer.write(reasonMessage);
							}
							// The zip's name prefix is the hash code of a minute-precision
							// timestamp string; createTempFile adds its own random part after it.
							tempZipFile = File.createTempFile(String.valueOf(
									new DateTime().toString("yyyy-MM-dd-HH-mm")
											.hashCode()), ".tmp");
						} catch (IOException e) {
							LOGGER.log(Level.ERROR, e.getMessage(), e);
							UtilGui.showMessageDialog("Unable to create temporary files. Please check file " +
									"permissions.", "Database Error", JOptionPane.ERROR_MESSAGE);
							return;
						}

						// Zip backup file, log directory, and reason file
						List<Path> filePathList = new ArrayList<>();
						// The bundle holds three paths: the backup file, the logs directory and
						// the reason file.
						filePathList.add(backupFile.toPath());
						filePathList.add(logsDir.toPath());
						filePathList.add(tempReasonFile.toPath());
						try {
							// The upload runs only after the zip has been packed; any IOException
							// raised in this block gets the zip message.
							ZipUtil.pack(filePathList, tempZipFile.toPath());

							// Upload .zip to Fishbowl
							UploadUtil.uploadToFishbowl(tempZipFile, "database", reasonMessage);
						} catch (IOException ansex) {
							LOGGER.log(Level.ERROR, ansex.getMessage(), ansex);
							UtilGui.showMessageDialog("Unable to zip files. Please check file permissions.",
									"Database Error", JOptionPane.ERROR_MESSAGE);
							return;
						} catch (ExceptionMainFree ansex) {
							// The error's own message is shown to the user as it is.
							LOGGER.log(Level.ERROR, ansex.getMessage(), ansex);
							UtilGui.showMessageDialog(ansex.getMessage(), "Database Error",
									JOptionPane.ERROR_MESSAGE);
							return;
						}

						UtilGui.showMessageDialog("Successfully sent database backup to Fishbowl.", "Success",
								JOptionPane.INFORMATION_MESSAGE);
					}
				});
	}

	/**
	 * Checks to see if a row in {@link #tblDatabase} is selected.
	 *
	 * @return If a row was selected, the data for that row. {@code null} if there was nothing selected.
	 */
	private DatabaseSettingsRowData checkRowSelected() {
		// Shows the error dialog itself, so callers only need to return on null.
		DatabaseSettingsRowData rowData = mdlDatabaseSettings.getSelectedRowData();
		if (rowData == null) {
			UtilGui.showMessageDialog("Please select a database on the database tab.", "Database Selection",
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return rowData;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The table and the buttons are set on their own because disabling the panel does not pass
		// down to its child components.
		super.setEnabled(enabled);
		tblDatabase.setEnabled(enabled);
		// Disabling the table clears the selection with id -1, the same no-row id populateTable
		// uses.
		if (!tblDatabase.isEnabled()) {
			mdlDatabaseSettings.setSelectedID(-1);
		}
		btnAdd.setEnabled(enabled);
		btnRemove.setEnabled(enabled);
		mniBackup.setEnabled(enabled);
		mniFixCorruption.setEnabled(enabled);
		mniOptimize.setEnabled(enabled);
		mniResetPulled.setEnabled(enabled);
		mniSendToFb.setEnabled(enabled);
		mniVersion.setEnabled(enabled);
	}

	/**
	 * Builds every widget and wires each button and menu item to its handler. The table and
	 * toolbar sit in this panel; the popup menu, the maintenance dialog and the failure panel stay
	 * detached until a handler shows them.
	 */
	private void initComponents() {
		JScrollPane scrPane = new JScrollPane();
		tblDatabase = new FBTable();
		FBSideToolbar fBSideToolbar1 = new FBSideToolbar();
		btnAdd = new FBSideToolbarButton();
		btnRemove = new FBSideToolbarButton();
		mnuPop = new JPopupMenu();
		mniVersion = new JMenuItem();
		mniBackup = new JMenuItem();
		mniFixCorruption = new JMenuItem();
		mniDropDatabase = new JMenuItem();
		mniResetPulled = new JMenuItem();
		mniOptimize = new JMenuItem();
		mniSendToFb = new JMenuItem();
		dlgMaintenance = new JDialog();
		JLabel lblMaintenance = new JLabel();
		barProgress = new JProgressBar();
		pnlMaintenanceFail = new JPanel();
		JLabel label1 = new JLabel();
		JLabel label2 = new JLabel();
		FBLinkLabel lblChatLink = new FBLinkLabel();

		//======== this ========
		setName("this");
		// Column 0 (the table) has weight 1.0 and takes all extra width; column 1 (the toolbar)
		// keeps its preferred size. The 1.0E-4 entries are the trailing filler weights.
		setLayout(new GridBagLayout());
		((GridBagLayout)getLayout()).columnWidths = new int[] {0, 0, 0};
		((GridBagLayout)getLayout()).rowHeights = new int[] {0, 0};
		((GridBagLayout)getLayout()).columnWeights = new double[] {1.0, 0.0, 1.0E-4};
		((GridBagLayout)getLayout()).rowWeights = new double[] {1.0, 1.0E-4};

		//======== scrPane ========
		{
			scrPane.setName("scrPane");

			//---- tblDatabase ----
			tblDatabase.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			tblDatabase.setName("tblDatabase");
			// The click handler decides which buttons open the popup menu.
			tblDatabase.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					tblDatabaseMouseClicked(e);
				}
			});
			scrPane.setViewportView(tblDatabase);
		}
		add(scrPane, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 5), 0, 0));

		//======== fBSideToolbar1 ========
		{
			fBSideToolbar1.setName("fBSideToolbar1");

			//---- btnAdd ----
			btnAdd.setIcon(new ImageIcon(getClass().getResource("/icon16/toolbar/others/add.png")));
			btnAdd.setToolTipText("Add Database Connection");
			btnAdd.setName("btnAdd");
			// Button actions call the handlers with no arguments; the handlers read the selection
			// themselves.
			btnAdd.addActionListener(e -> btnAddActionPerformed());
			fBSideToolbar1.add(btnAdd);

			//---- btnRemove ----
			btnRemove.setToolTipText("Remove Database Connection");
			btnRemove.setIcon(new ImageIcon(getClass().getResource("/icon16/toolbar/others/delete.png")));
			btnRemove.setName("btnRemove");
			btnRemove.addActionListener(e -> btnRemoveActionPerformed());
			fBSideToolbar1.add(btnRemove);
		}
		add(fBSideToolbar1, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));

		//======== mnuPop ========
		{
			mnuPop.setName("mnuPop");

			//---- mniVersion ----
			mniVersion.setText("Show Version");
			mniVersion.setName("mniVersion");
			// Items are added in this order, which is their order in the popup menu.
			mniVersion.addActionListener(e -> mniVersionActionPerformed());
			mnuPop.add(mniVersion);

			//---- mniBackup ----
			mniBackup.setText("Backup Database");
			mniBackup.setName("mniBackup");
			mniBackup.addActionListener(e -> mniBackupActionPerformed());
			mnuPop.add(mniBackup);

			//---- mniFixCorruption ----
			mniFixCorruption.setText("Database Maintenance");
			mniFixCorruption.setName("mniFixCorruption");
			mniFixCorruption.addActionListener(e -> mniFixCorruptionActionPerformed());
			mnuPop.add(mniFixCorruption);

			//---- mniDropDatabase ----
			mniDropDatabase.setText("Drop Database");
			mniDropDatabase.setName("mniDropDatabase");
			mniDropDatabase.addActionListener(e -> mniDropDatabaseActionPerformed());
			mnuPop.add(mniDropDatabase);

			//---- mniResetPulled ----
			mniResetPulled.setText("Run Pulled Queries");
			mniResetPulled.setName("mniResetPulled");
			mniResetPulled.addActionListener(e -> mniResetPulledActionPerformed());
			mnuPop.add(mniResetPulled);

			//---- mniOptimize ----
			mniOptimize.setText("Optimize Database");
			mniOptimize.setName("mniOptimize");
			mniOptimize.addActionListener(e -> mniOptimizeActionPerformed());
			mnuPop.add(mniOptimize);

			//---- mniSendToFb ----
			mniSendToFb.setText("Send Copy to Fishbowl");
			mniSendToFb.setName("mniSendToFb");
			mniSendToFb.addActionListener(e -> mniSendToFbActionPerformed());
			mnuPop.add(mniSendToFb);
		}

		//======== dlgMaintenance ========
		{
			dlgMaintenance.setTitle("Database Maintenance");
			// Modal, so setVisible(true) in mniFixCorruptionActionPerformed blocks until
			// maintenanceWork hides the dialog.
			dlgMaintenance.setModal(true);
			// Closing from the window frame is ignored, so only maintenanceWork can end the wait.
			dlgMaintenance.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			dlgMaintenance.setName("dlgMaintenance");
			Container dlgMaintenanceContentPane = dlgMaintenance.getContentPane();
			dlgMaintenanceContentPane.setLayout(new GridBagLayout());
			((GridBagLayout)dlgMaintenanceContentPane.getLayout()).columnWidths = new int[] {0, 0};
			((GridBagLayout)dlgMaintenanceContentPane.getLayout()).rowHeights = new int[] {0, 0, 0};
			((GridBagLayout)dlgMaintenanceContentPane.getLayout()).columnWeights = new double[] {1.0, 1.0E-4};
			((GridBagLayout)dlgMaintenanceContentPane.getLayout()).rowWeights = new double[] {0.0, 0.0, 1.0E-4};

			//---- lblMaintenance ----
			lblMaintenance.setText("Performing database maintenance:");
			lblMaintenance.setName("lblMaintenance");
			dlgMaintenanceContentPane.add(lblMaintenance, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0));

			//---- barProgress ----
			barProgress.setStringPainted(true);
			barProgress.setName("barProgress");
			dlgMaintenanceContentPane.add(barProgress, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 5, 5, 5), 0, 0));
			// Sized once here; each run then only re-centres it.
			dlgMaintenance.pack();
			dlgMaintenance.setLocationRelativeTo(dlgMaintenance.getOwner());
		}

		//======== pnlMaintenanceFail ========
		{
			pnlMaintenanceFail.setName("pnlMaintenanceFail");
			pnlMaintenanceFail.setLayout(new GridBagLayout());
			((GridBagLayout)pnlMaintenanceFail.getLayout()).columnWidths = new int[] {0, 0};
			((GridBagLayout)pnlMaintenanceFail.getLayout()).rowHeights = new int[] {0, 0, 0, 0};
			((GridBagLayout)pnlMaintenanceFail.getLayout()).columnWeights = new double[] {1.0, 1.0E-4};
			((GridBagLayout)pnlMaintenanceFail.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 1.0E-4};

			//---- label1 ----
			label1.setText("<html>Database maintenance failed.<br />\nContact technical support.</html>");
			// The HTML label wraps onto two lines and stays top-aligned in its cell.
			label1.setVerticalAlignment(SwingConstants.TOP);
			label1.setName("label1");
			pnlMaintenanceFail.add(label1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 5, 0), 0, 0));

			//---- label2 ----
			label2.setText("1-800-555-0100");
			label2.setName("label2");
			pnlMaintenanceFail.add(label2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 15, 5, 0), 0, 0));

			//---- lblChatLink ----
			String chatUrl = Util.getResponseFromUrl(URLConst.CHAT_URL.getUrl(), new HashMap<>());
			// The link target comes from a response fetched from a URL while the components are
			// built, so constructing the panel makes that request.
			FBLinkInternet link = new FBLinkInternet("Online Chat", chatUrl);
			lblChatLink.setLink(link);
			lblChatLink.setText("Online Chat");
			lblChatLink.setName("lblChatLink");
			pnlMaintenanceFail.add(lblChatLink, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 15, 0, 0), 0, 0));
		}
	}

	/**
	 * Single-selection table of saved connections, backed by mdlDatabaseSettings.
	 */
	private FBTable tblDatabase;
	private FBSideToolbarButton btnAdd;
	private FBSideToolbarButton btnRemove;
	private JPopupMenu mnuPop;
	private JMenuItem mniVersion;
	private JMenuItem mniBackup;
	private JMenuItem mniFixCorruption;
	private JMenuItem mniDropDatabase;
	private JMenuItem mniResetPulled;
	private JMenuItem mniOptimize;
	private JMenuItem mniSendToFb;
	/**
	 * Shared by mniFixCorruptionActionPerformed, which shows it, and maintenanceWork, which hides
	 * it on every path.
	 */
	private JDialog dlgMaintenance;
	/**
	 * Reset to 0 at the start of each maintenance run and set to 30 after the backup.
	 */
	private JProgressBar barProgress;
	/**
	 * Shown as the message of the error dialog when the repair step fails.
	 */
	private JPanel pnlMaintenanceFail;
}
