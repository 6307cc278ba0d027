/*
 * Builds a four-tab window (Database, Server, License, Restore) that edits the server's settings
 * files and can restore a MySQL database from a chosen .sql script. The constructor first converts
 * an old dbsettings.xml list, builds the components, fills them from server properties and the
 * vmoptions file, and then, in standalone mode, either stops the running service after a
 * confirmation or takes the eve.lck lock, exiting the JVM when refused. OK validates the license
 * keys and the server fields, saves the database list and server.properties, and rewrites the
 * vmoptions files when the memory value changed. While a started Eve instance is present, the
 * database and restore controls are disabled and database choices are not saved. Closing in
 * standalone mode releases the lock and ends the JVM.
 */
package com.peldatec.eve.database;

import com.peldatec.common.GenericFileFilter;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.Eve;
import com.peldatec.eve.database.dbselecttool.DBSelectionIO;
import com.peldatec.eve.database.dbselecttool.DatabaseXmlSettings;
import com.peldatec.eve.database.panels.DatabaseSelectionPanel;
import com.peldatec.eve.panels.KeysPanel;
import com.peldatec.security.Encryptor;
import com.peldatec.ui.LookAndFeelManager;
import com.peldatec.util.LockMutex;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.dbversioning.creation.ScriptRunner;
import com.dortevia.gui.button.FBButton;
import com.dortevia.gui.combobox.FBConstComboBox;
import com.dortevia.gui.misc.FBTabbedPane;
import com.dortevia.gui.misc.IconTitleBorderPanel;
import com.dortevia.gui.panel.TitlePanel;
import com.dortevia.gui.textfield.FBLabel;
import com.dortevia.gui.textfield.FBPasswordField;
import com.dortevia.gui.textfield.FBTextField;
import com.dortevia.gui.textfield.FBTextFieldInt;
import com.dortevia.gui.util.GenericBouncyDialog;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.AutoUpdateConst;
import com.dortevia.util.BrowserLauncher;
import com.dortevia.util.DbConfig;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>
 * Displays a JFrame with the database list, the server settings, the license keys and the option to
 * restore a MySQL database from a backup file.
 * </p>
 */
public class DBSelectionDialog extends JFrame
{

	/** Flag to indicate this dialog is being displayed from the server dialog. */
	public static final int MODE_DIALOG = 10;
	/** Flag to indicate this dialog is being displayed as a standalone application. */
	public static final int MODE_STANDALONE = 20;

	/** Default font size for all menu, text, lists, trees and tables */
	public static final int DEFAULT_FONT_SIZE = 12;

	/**
	 * Megabyte value returned by getServerLaunchMemory when the vmoptions file cannot be opened;
	 * it equals the smallest value checkServerSettings accepts, and if the field stays at 1024
	 * updateServerProperties sees no change and writes no vmoptions files.
	 */
	private static final String VMOPTION_NOT_FOUND = "1024";

	/**
	 * Title shared by every field-validation error dialog in this window.
	 */
	private static final String DATA_VALIDATION_TITLE = "Data Validation";

	/**
	 * Logger named "maintenance"; the static block below gives it a file of its own.
	 */
	private static final Logger LOG_MAINTENANCE = Logger.getLogger("maintenance");
	private static final Logger LOGGER = FBLogger.getLogger(DBSelectionDialog.class);

	/**
	 * Set only in standalone mode when the service property is off; stays null otherwise, which is
	 * why closeDialog checks it before unlocking.
	 */
	private LockMutex eveLock;
	/** Mode to determine whether running as stand-alone or launched from a running Eve instance. */
	private int mode;
	/** Local reference to the running Eve instance. */
	private Eve eve;

	/**
	 * Made the root pane's default button at the end of the constructor, so Enter in any field
	 * runs the OK handler.
	 */
	private javax.swing.JButton okButton;
	/**
	 * Tabs are added in the order Database, Server, License, Restore, giving indexes 0 to 3;
	 * displayError selects them by these numbers.
	 */
	private FBTabbedPane optionsTabbedPane;
	private DatabaseSelectionPanel pnlDatabaseSettings;
	/**
	 * The SSL label, port field and checkbox are laid out in row 5 of the Server tab but hidden by
	 * the constructor, and their values are not read when saving.
	 */
	private javax.swing.JLabel sslLabel;
	private com.dortevia.gui.textfield.FBTextFieldInt serverPort;
	private com.dortevia.gui.textfield.FBTextFieldInt timeoutLimit;
	private com.dortevia.gui.textfield.FBTextFieldInt sslPort;
	private javax.swing.JCheckBox useSSL;
	private javax.swing.JCheckBox jBroadcastBox;
	private javax.swing.JCheckBox chkSingleLogin;
	private javax.swing.JLabel serverMemJLabel;
	/**
	 * Maximum server heap in megabytes; saved as the -Xmx option of the vmoptions files, not as a
	 * server property.
	 */
	private com.dortevia.gui.textfield.FBTextFieldInt serverMemJTextField;
	private javax.swing.JLabel serverMemUOMJLabel;
	private FBLabel lblAutoUpdates;
	/**
	 * Its selected ID is stored as the AUTO_UPDATES property and must be at least 1 for OK to
	 * pass.
	 */
	private FBConstComboBox<AutoUpdateConst> cboAutoUpdates;
	private KeysPanel pnlKeys;

	private javax.swing.JPanel pnlRestoreBackup;
	/**
	 * Read-only field; the browse button's file chooser is the only thing that fills it.
	 */
	private FBTextField txtRestorePath;
	private FBButton btnRestoreBrowse;
	private IconTitleBorderPanel pnlMysql;
	/**
	 * Database name for the restore; it must match letters, digits and underscore only, because it
	 * is placed unquoted into DROP DATABASE and CREATE DATABASE statements.
	 */
	private FBTextField txtDatabase;
	private FBTextField txtHost;
	private FBTextFieldInt txtPort;
	private FBTextField txtUsername;
	/**
	 * Preset by the constructor with the decrypted default database password.
	 */
	private FBPasswordField txtPassword;

	static
	{
		// setup to log to different file than Fishbowl server.
		FileAppender fileAppender = new FileAppender();
		// Path is relative to the working directory, two levels up; appending keeps earlier
		// entries across runs.
		fileAppender.setFile("../../logs/maintenance.log");
		fileAppender.setAppend(true);
		LOG_MAINTENANCE.addAppender(fileAppender);
	}

	/**
	 * <p>Class constructor.</p>
	 *
	 * @param mode - dictates if this is running from the admin console or standalone (10/20).
	 * @param eve - a reference to the running instance of Eve
	 */
	public DBSelectionDialog(int mode, Eve eve)
	{
		// The look and feel is loaded before any component exists, so everything built in
		// initComponents uses it.
		LookAndFeelManager lfManager = new LookAndFeelManager(this);
		lfManager.loadLAF();

		this.mode = mode;
		this.eve = eve;

		// Must precede initComponents: Swing components take their fonts from the UIManager
		// defaults when they are created, so setting them later would not change the components
		// already built.
		setDefaultFonts();

		// Set up databases.
		convertDatabaseSettings();
		// Creates every component the lines below use; no field of the window may be touched
		// before this call.
		initComponents();

		// Update remaining server data.
		sslLabel.setVisible(false);
		// SSL options stay hidden while the memory controls are forced visible.
		sslPort.setVisible(false);
		useSSL.setVisible(false);
		serverMemJLabel.setVisible(true);
		serverMemJTextField.setVisible(true);
		serverMemUOMJLabel.setVisible(true);
		// Passes true only for a started Eve instance; standalone mode passes null for eve, so it
		// always gets false there.
		pnlDatabaseSettings.init(eve != null && eve.isStarted());
		cboAutoUpdates.init(AutoUpdateConst.values());
		txtPassword.setText(Encryptor.getInstance().decrypt(DbConfig.getDefaultPassword()));

		// Fill the Server tab from server.properties and the vmoptions file, then disable the
		// database and restore controls when the server runs.
		updateServerData();
		checkServerStatus();

		// When the SERVICE property is true, standalone mode takes the service to be running and
		// offers to stop it rather than taking the lock.
		boolean startServer = ServerProperties.getPropertyBoolean(PropertyConst.SERVICE);

		// Provide notification of the service being shutdown if changes are to be made.
		if (mode == MODE_STANDALONE)
		{
			if (startServer)
			{
				// A result of 0 is JOptionPane.YES_OPTION; No or closing the prompt ends the JVM
				// before this window is ever shown.
				int confirmResult = UtilGui.showConfirmDialog("WARNING!  This will shut down the Fishbowl Server, which will " +
								"disconnect any clients.  Do you wish to continue?", "Shutdown Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

				if (confirmResult != 0)
				{
					System.exit(0);
				}
				else
				{
					// Stop the service so changes can be made.
					doServerServiceShutdown();
				}
			}
			else
			{
				// Acquire mutex to prevent two instances.
				eveLock = new LockMutex("eve.lck");
				// The lock fails while another holder has eve.lck, in which case the user is
				// warned and the JVM exits.
				if (!eveLock.lock())
				{
					UtilGui.showMessageDialog("You must exit the Fishbowl Server prior to making any changes.", "Fishbowl Warning", JOptionPane.WARNING_MESSAGE);
					System.exit(0);
				}
			}
		}

		// Root pane default button: Enter triggers OK.
		getRootPane().setDefaultButton(okButton);
	}

	/**
	 * <p>Checks the status of the server tabs depending on whether the server is running.</p>
	 */
	public void checkServerStatus()
	{
		// False whenever eve is null, so in standalone mode every control stays enabled.
		boolean isStarted = (eve != null && eve.isStarted());

		// Settings the running server depends on cannot be changed while it is started.
		pnlDatabaseSettings.setEnabled(!isStarted);
		btnRestoreBrowse.setEnabled(!isStarted);
		pnlMysql.setEnabled(!isStarted);

		// Enable or disable each text field and button of the MySQL panel individually
		for(java.awt.Component comp : pnlMysql.getComponents())
		{
			// Container.setEnabled does not pass down to children, so each text field and button
			// directly inside the MySQL panel is set itself; labels are left as they are and
			// nested children are not visited.
			if( (comp instanceof javax.swing.JTextField) || (comp instanceof javax.swing.JButton) ) //include button
			{
				comp.setEnabled(!isStarted);
			}
		}
	}

	/**
	 * <p>Main executable for running in standalone mode.</p>
	 *
	 * @param args - standard parameters
	 *
	 * @throws Exception - when the dialog cannot be created on the Event Dispatch Thread
	 */
	public static void main(String[] args) throws Exception
	{
		// License setup for the GUI components happens before any window is created.
		UtilGui.setupLicenses();
		// invokeAndWait builds and shows the window on the Event Dispatch Thread and blocks main
		// until run returns; an exception thrown inside reaches main wrapped in an
		// InvocationTargetException.
		javax.swing.SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				//no console logging
				FBLogger.turnOffLogging("org.firebirdsql.gds.GDSWarning");
				FBLogger.turnOffLogging("com.mchange.v2.c3p0");
				FBLogger.turnOffLogging("com.mysql.jdbc.exceptions.jdbc4.MySQLSyntaxErrorException");

				// A null Eve selects the standalone checks in the constructor (service shutdown or
				// lock) and leaves all controls enabled.
				DBSelectionDialog dialog = new DBSelectionDialog(MODE_STANDALONE, null);
				centerWindowOnScreen(dialog);
				dialog.setVisible(true);
			}
		});
	}

	/**
	 * <p>Migrates the dbsettings.xml file to use the dbsettings.properties file and
	 * removes the old XML file.
	 * </p>
	 */
	private void convertDatabaseSettings()
	{
		// Returns at once when no dbsettings.xml exists, which is the normal case once the
		// conversion has succeeded.
		File oldDbSettings = new File("dbsettings.xml");
		if (!oldDbSettings.exists())
		{
			return;
		}

		DBSelectionIO dbSelectionIo = new DBSelectionIO();
		Map<String, DatabaseXmlSettings> databaseSettingsMap = dbSelectionIo.readXML("dbsettings.xml");
		Set<DatabaseSettings> databaseSettingsList = new HashSet<>();
		// IDs are handed out from 0 in the map's iteration order, so three XML entries get 0, 1
		// and 2.
		int databaseId = 0;

		for (Map.Entry<String, DatabaseXmlSettings> entry : databaseSettingsMap.entrySet())
		{
			DatabaseSettings databaseSettings = new DatabaseSettings();
			databaseSettings.setId(databaseId++);
			// The XML URL becomes the database name, with type Firebird, port 3050 and blank host,
			// username and password; selecting such an entry later makes OK offer the migration
			// tool.
			databaseSettings.setDbName(entry.getValue().getUrl());
			databaseSettings.setType("Firebird");
			databaseSettings.setHost("");
			databaseSettings.setPort(3050);
			databaseSettings.setUsername("");
			databaseSettings.setCleanPassword("");
			databaseSettingsList.add(databaseSettings);
		}

		// When saving fails the XML file is kept, so the conversion is tried again on the next
		// start.
		if (!DatabaseSettings.saveDatabaseSettingsList(databaseSettingsList))
		{
			UtilGui.showMessageDialog("Unable to create the dbsettings.properties.", "Fishbowl Error", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Delete the old database settings.
		File oldSettings = new File("dbsettings.xml");
		// The result of delete is not checked.
		oldSettings.delete();
	}

	/**
	 * <p>Shuts down the server.</p>
	 */
	private void doServerServiceShutdown()
	{
		// Runs the NET STOP command, a Windows command line, and waits for it to finish, then
		// sleeps one more second; any exception is swallowed, so the constructor carries on even
		// if the service could not be stopped.
		try
		{
			// Stop the service.
			Process p = Runtime.getRuntime().exec(new String[]{"NET", "STOP", "Fishbowl Server Service"});
			p.waitFor();
			// Wait a second after the service has stopped.
			TimeUnit.SECONDS.sleep(1);
		}
		catch (Exception e)
		{
			// Failures are ignored.
		}
	}

	/**
	 * Restore button handler: validates the MySQL fields, asks for confirmation, then hands
	 * GenericBouncyDialog a runnable that recreates the database and runs the chosen script into
	 * it.
	 */
	private void btnRestoreActionPerformed()
	{
		// Verify parameters
		if (!validateRestoreData()) { return; }

		// Final so the anonymous runnable below can read it.
		final String databaseName = txtDatabase.getText();
		String message = "WARNING: Restoring will overwrite all current data in database \"" +
			databaseName + "\". \nThe restore process may take a while to complete based on your database size.";

		int option = UtilGui.showConfirmDialog(message, "Restore Operation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

		// Any answer but Yes returns before anything on the database server is touched.
		if (option != JOptionPane.YES_OPTION) { return; }

		// Connection settings built from the Restore tab fields, typed as MySQL; final for capture
		// by the runnable.
		final DatabaseSettings databaseSettings = new DatabaseSettings();
		databaseSettings.setType("MySQL");
		databaseSettings.setHost(txtHost.getText());
		databaseSettings.setPort(txtPort.getInt());
		databaseSettings.setDbName(databaseName);
		databaseSettings.setUsername(txtUsername.getText());
		databaseSettings.setCleanPassword(txtPassword.getText());
		
		new GenericBouncyDialog("Restoring Database",
			 	"Database is being restored to: " + databaseName, null, new Runnable()
				{
					@Override
					public void run()
					{
						// testConnection drops and recreates the database; a false result means it
						// has already shown its own error dialog.
						if (!testConnection(databaseSettings)) { return; }

						// Surrounding spaces are trimmed from the chosen path before it is opened.
						final File restoreFile = new File(txtRestorePath.getText().trim());

						try
						{

							// Runs the backup script against the newly created, empty database; an
							// FbiException is shown to the user with its message.
							ScriptRunner.runScript(databaseSettings, restoreFile);

							// Adds the restored database to the Database tab's list; it reaches
							// dbsettings.properties only when OK later saves the list.
							pnlDatabaseSettings.addDatabaseSetting(databaseSettings);

							UtilGui.showMessageDialog("Database has been restored.",
									"Database Restored", JOptionPane.INFORMATION_MESSAGE);
						}
						catch (FbiException e)
						{
							// show the cause to the user
							String message = "Error restoring database.\n\n" + e.getMessage();
							UtilGui.showMessageDialog(message, "ERROR", JOptionPane.ERROR_MESSAGE);
						}
					}
				}
		);
	}

	/**
	 * Connects to the MySQL host, requires version 5.7 or later, then drops and recreates the
	 * database named in txtDatabase. Every false return has already shown an error dialog; true is
	 * returned only when CREATE DATABASE reports an update count above zero.
	 */
	private boolean testConnection(DatabaseSettings databaseSettings)
	{
		try (Connection connection = MySqlConnectionBuilder.createHostConnection(databaseSettings);
			 Statement statement = connection.createStatement())
		{
			// check that the MySQL version is 5.7 or greater
			try (ResultSet resultSet = statement.executeQuery("SELECT VERSION()"))
			{
				// No row from SELECT VERSION() is treated as an unverifiable version.
				if (resultSet.next())
				{
					String version = resultSet.getString(1);
					// Splits on literal dots: "5.7.31-log" gives "5", "7", "31-log"; 5 and 7 pass.
					// "5.6.40" fails on the minor number, while "8.0.21" passes because the major
					// number exceeds 5. Only the first two pieces are parsed.
					String[] versionPieces = version.split("\\.");
					// A version string with no dot yields fewer than two pieces.
					if (versionPieces.length < 2)
					{
						UtilGui.showMessageDialog("Unable to verify MySQL version. Server must be on 5.7 or greater.", "Database Connection", JOptionPane.ERROR_MESSAGE);
						return false;
					}

					int majorVersion = Integer.parseInt(versionPieces[0]);
					int minorVersion = Integer.parseInt(versionPieces[1]);
					if ((majorVersion < 5) || (majorVersion == 5 && minorVersion < 7))
					{
						UtilGui.showMessageDialog("MySQL server must be version 5.7 or greater.", "Database Connection", JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
				else
				{
					UtilGui.showMessageDialog("Unable to verify MySQL version. Server must be on 5.7 or greater.", "Database Connection", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
			catch (SQLException ignore)
			{
				// Any SQL error from the version query is reported as a version that is too old.
				UtilGui.showMessageDialog("MySQL server must be version 5.7 or greater.", "Database Connection", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			try
			{
				// Errors from the drop are ignored; the name is inserted unquoted, restricted by
				// the character rule in validateRestoreData.
				statement.executeUpdate("DROP DATABASE IF EXISTS " + txtDatabase.getText());
			}
			catch (SQLException ignore)
			{ //ignore - not exists
			}

			// An SQLException from CREATE is not caught here and lands in the outer catch, which
			// reports it as a connection failure.
			int result = statement.executeUpdate("CREATE DATABASE " + txtDatabase.getText());

			if (result > 0)
			{
				return true;
			}

			UtilGui.showMessageDialog("Unable to create database on host " + txtHost.getText() + "", "Database Connection", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		catch (SQLException ex)
		{
			// Connection or statement failures are logged with their stack trace, and the user
			// sees a generic connection message.
			LOGGER.log(Level.ERROR, ex.getMessage(), ex);

			UtilGui.showMessageDialog("Unable to connect to the MySQL database.", "Database Connection", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Checks in order restore file, host, port, database name, its characters, username and
	 * password; the first failure shows its message, focuses a field and returns false, so later
	 * fields are not checked.
	 */
	private boolean validateRestoreData()
	{
		if (Util.isEmpty(txtRestorePath.getText()))
		{
			UtilGui.showErrorMessageDialog("You must select an existing database to migrate.", DATA_VALIDATION_TITLE);
			txtHost.requestFocusInWindow();
			return false;
		}

		if (Util.isEmpty(txtHost.getText()))
		{
			UtilGui.showErrorMessageDialog("Host is required.", DATA_VALIDATION_TITLE);
			txtHost.requestFocusInWindow();
			return false;
		}

		if (Util.isEmpty(txtPort.getText()))
		{
			UtilGui.showErrorMessageDialog("Port is required.", DATA_VALIDATION_TITLE);
			txtPort.requestFocusInWindow();
			return false;
		}

		if (Util.isEmpty(txtDatabase.getText()))
		{
			UtilGui.showErrorMessageDialog("Database is required.", DATA_VALIDATION_TITLE);
			txtDatabase.requestFocusInWindow();
			return false;
		}

		// The whole name must be one or more of a-z, A-Z, 0-9 or underscore: "inv_2" passes,
		// "my-db" and "my db" fail.
		if (!java.util.regex.Pattern.matches("^[a-zA-Z0-9_]+$", txtDatabase.getText()))
		{
			UtilGui.showErrorMessageDialog("Database name can only contain letters, numbers, and underscore.", DATA_VALIDATION_TITLE);
			txtDatabase.requestFocusInWindow();
			return false;
		}

		if (Util.isEmpty(txtUsername.getText()))
		{
			UtilGui.showErrorMessageDialog("Username is required.", DATA_VALIDATION_TITLE);
			txtUsername.requestFocusInWindow();
			return false;
		}

		if (Util.isEmpty(txtPassword.getText()))
		{
			UtilGui.showErrorMessageDialog("Password is required.", DATA_VALIDATION_TITLE);
			txtPassword.requestFocusInWindow();
			return false;
		}

		return true;
	}
	/**
	 * <p>Lets the user pick the database restore file.</p>
	 */
	private void btnRestoreBrowseActionPerformed()
	{
		// Starts in data/backups two levels above the working directory.
		String dataBackupDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + ".." + File.separator + "data" + File.separator + "backups";
		JFileChooser fileChooser = new JFileChooser(new File(dataBackupDir));
		fileChooser.setDialogTitle("Database Restore File");
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Accepts files ending in sql or SQL; directories stay navigable.
		fileChooser.setFileFilter(new GenericFileFilter(new String[]{"sql", "SQL"}, "MySQL Database File"));
		int returnVal = fileChooser.showOpenDialog(this);
		// Cancelling leaves the current path unchanged.
		if (returnVal != JFileChooser.APPROVE_OPTION)
			return;
		try
		{
			// The absolute path is stored in the read-only path field, where
			// btnRestoreActionPerformed later reads it.
			txtRestorePath.setText(fileChooser.getSelectedFile().getAbsolutePath());
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * <p><code>helpButtonActionPerformed</code>.</p>
	 */
	private void helpButtonActionPerformed()
	{
		// Opens the help page in the system browser by adding "Main_Page" to the base help URL.
		String url = URLConst.FB_WIKI_BASE.getUrl() + "Main_Page";
		BrowserLauncher.openURL(url);
	}

	/**
	 * <p><code>cancelButtonActionPerformed</code>.</p>
	 */
	private void cancelButtonActionPerformed()
	{
		// Nothing is saved; in standalone mode this also ends the JVM.
		closeDialog();
	}

	/**
	 * <p><code>okButtonActionPerformed</code>.</p>
	 */
	private void okButtonActionPerformed()
	{
		// verify the keys are valid.
		try
		{
			// License keys are validated first; a failure stops before any other check or save.
			pnlKeys.validateKeys();
		}
		catch (FbiException e)
		{
			UtilGui.showMessageDialog(e.getMessage(), "License Key Error", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// checkServerSettings shows its own error and selects the Server tab.
		if (!checkServerSettings())
			return;

		// With a started server only the server properties below are saved; the database list and
		// selection are left as they are.
		if ((eve != null) && eve.isStarted())
		{
			// Database settings are left unchanged while the server is running.
			UtilGui.showMessageDialog("Changes will not take effect until the server is reset.", "Server Changes", JOptionPane.INFORMATION_MESSAGE);
		}
		else
		{
			// displayError with index 0 brings the Database tab forward.
			if (this.pnlDatabaseSettings.getSelectedDatabaseSetting() == null)
			{
				// User needs to select a database
				displayError(0, "Please select a database.", "No Database Selected");
				return;
			}

			// The name in use comes from server.properties, "" when absent; the comparison ignores
			// case, so reselecting the current database skips both the migration check and the
			// change notice.
			String currentDb = ServerProperties.getProperty(PropertyConst.DB_NAME, "");
			DatabaseSettings tempDbSettings = pnlDatabaseSettings.getSelectedDatabaseSetting().getDbSettings();
			String temp = tempDbSettings.getDbName();

			if (!temp.equalsIgnoreCase(currentDb))
			{
				// check to see if it has already been migrated
				if ("Firebird".equalsIgnoreCase(tempDbSettings.getType()))
				{
					LOGGER.log(Level.WARN, "Database needs to be migrated to run with MySQL.");

					// run the database migration tool
					int option = UtilGui.showConfirmDialog("Your database needs to be migrated to use MySQL.\n"
							+ "Would you like to migrate now?", "Migrate Database", JOptionPane.OK_CANCEL_OPTION);

					// The OK_CANCEL prompt returns OK_OPTION, which has the same value 0 as
					// YES_OPTION, so pressing OK passes this test.
					if (option != JOptionPane.YES_OPTION)
					{
						UtilGui.showMessageDialog("This database cannot be selected until it is migrated.",
								"Migrate Database", JOptionPane.ERROR_MESSAGE);
						return;
					}

					try
					{
						// On success launchMigrationTool ends the JVM; in every other case control
						// returns and the return below keeps the window open with nothing saved.
						launchMigrationTool(tempDbSettings);
					}
					catch (FBException e)
					{
						LOGGER.log(Level.ERROR, e.getMessage(), e);
						UtilGui.showMessageDialog(e.getMessage(), "Migrate Database",
								JOptionPane.ERROR_MESSAGE);
					}
					return;
				}

				// Notify user of database change.
				String msg = "Database Connection has been changed to: " + temp;
				UtilGui.showMessageDialog(msg, "Database Selected", JOptionPane.INFORMATION_MESSAGE);
			}

			// Save the databases to file.
			Set<DatabaseSettings> databaseSettingsList = this.pnlDatabaseSettings.getAllDatabaseSettings();
			// A failed save returns before server.properties is written, leaving the window open.
			if (!DatabaseSettings.saveDatabaseSettingsList(databaseSettingsList))
			{
				UtilGui.showMessageDialog("Unable to save dbsettings.properties.", "Database Settings",
						JOptionPane.ERROR_MESSAGE);
				return;
			}

		}

		// Save data to server.properties file.
		updateServerProperties();
		// Server properties are written last, and only after every check above has passed.
		closeDialog();
	}

	/**
	 * Starts the platform's migration script as a separate process and ends this JVM. On macOS
	 * only an error is shown; Linux uses the .sh launcher and every other system the .bat one,
	 * both looked up in the working directory.
	 */
	private void launchMigrationTool(DatabaseSettings dbSettings) throws FBException
	{
		if (SystemUtils.IS_OS_MAC)
		{
			UtilGui.showErrorMessageDialog("Unable to launch the migration tool. Please contact Fishbowl support.", "Migration Error");
			return;
		}

		// Pick the launcher script for this platform.
		String migrateLauncher = "db-migration.bat";
		if (SystemUtils.IS_OS_LINUX)
		{
			migrateLauncher = "db-migration.sh";
		}

		String migrateToolPath = System.getProperty("user.dir") + File.separator + migrateLauncher;
		File migrateFile = new File(migrateToolPath);
		// A missing launcher is reported and nothing is started.
		if (!migrateFile.exists())
		{
			UtilGui.showMessageDialog("Unable to launch the migration tool. Please launch it manually from your Fishbowl server directory.",
					"Migrate Database", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Migration output goes to logs/migration.log two levels above the working directory.
		String logPath = System.getProperty("user.dir") + File.separator + ".." + File.separator + ".." + File.separator + "logs" + File.separator + "migration.log";
		File logFile = new File(logPath);

		try
		{
			// The database name is passed as the single argument, wrapped in literal double
			// quotes.
			ProcessBuilder processBuilder = new ProcessBuilder(migrateToolPath, "\"" + dbSettings.getDbName() + "\"");
			// Standard output and standard error are both sent to the same log file.
			processBuilder.redirectOutput(logFile); // results
			processBuilder.redirectError(logFile); //errors
			processBuilder.start();

			// The JVM exits right after starting the process; the child is not waited on.
			System.exit(0);
		}
		catch (IOException ex)
		{
			// An IOException is only logged, with no dialog; okButtonActionPerformed then returns
			// with the window still open.
			LOGGER.log(Level.ERROR, ex.getMessage(), ex);
		}
	}

	/**
	 * <p>Updates the server properties based on input.</p>
	 */
	private void updateServerProperties()
	{
		// Save Master properties
		ServerProperties.setProperty(PropertyConst.INSTALLATION_DATE, Long.toString(System.currentTimeMillis()));

		// Save Client properties.
		ServerProperties.setProperty(PropertyConst.PORT, serverPort.getText().trim());
		// Values are stored as trimmed text; checkServerSettings has already checked the port and
		// timeout numbers.
		ServerProperties.setProperty(PropertyConst.TIMEOUT, timeoutLimit.getText().trim());
		ServerProperties.setProperty(PropertyConst.BROADCAST, Boolean.toString(jBroadcastBox.isSelected()));
		ServerProperties.setProperty(PropertyConst.SINGLE_LOGIN, Boolean.toString(chkSingleLogin.isSelected()));
		// The selected constant's ID is saved as a decimal string.
		ServerProperties.setProperty(PropertyConst.AUTO_UPDATES, Integer.toString(cboAutoUpdates.getSelectedID()));

		// The vmoptions files are rewritten only when the field differs from the value read back,
		// e.g. "2048" against a file holding 1024; an unchanged value writes nothing and shows no
		// restart notice.
		if (!serverMemJTextField.getText().trim().equalsIgnoreCase(getServerLaunchMemory()))
		{
			setServerLaunchMemory(serverMemJTextField.getText().trim());
		}

		// Database settings are only saved while the server is stopped.
		boolean isStarted = (eve != null && eve.isStarted());
		// Database connection values are written only while the server is not started.
		if (!isStarted)
		{
			DatabaseSettingsRowData rowData = this.pnlDatabaseSettings.getSelectedDatabaseSetting();
			if (rowData == null)
			{
				// Returning here skips saveProperties, so the values set above are not written to
				// file; OK only reaches this method with a selection when the server is stopped.
				return;
			}

			DatabaseSettings dbSettings = rowData.getDbSettings();
			// The selected row's name, host, port, username and password become the server's
			// database connection properties.
			ServerProperties.setProperty(PropertyConst.DB_NAME, dbSettings.getDbName());
			ServerProperties.setProperty(PropertyConst.DB_HOST, dbSettings.getHost());
			ServerProperties.setProperty(PropertyConst.DB_PORT, dbSettings.getPort());
			ServerProperties.setProperty(PropertyConst.DB_USERNAME, dbSettings.getUsername());
			ServerProperties.setProperty(PropertyConst.DB_PASSWORD, dbSettings.getPassword());
		}

		// Save data to file.
		ServerProperties.saveProperties();
	}

	/**
	 * <p><code>closeDialog</code>.</p>
	 */
	private void closeDialog()
	{
		// Hiding and disposing is all that happens in dialog mode; the running Eve instance keeps
		// going.
		setVisible(false);
		dispose();
		// In standalone mode the lock, when held, is released so the tool can be opened again, and
		// then the JVM exits.
		if (mode == MODE_STANDALONE)
		{
			// delete mutex so it can be opened again
			if (eveLock != null)
				eveLock.unlock();

			System.exit(0);
		}
	}

	/**
	 * <p>Centers a window on the screen.</p>
	 *
	 * @param window - any non-null Window.
	 */
	private static void centerWindowOnScreen(Window window)
	{
		// Centers by preferred size: a 1920x1080 screen and a 600x400 window give x = 960 - 300 =
		// 660 and y = 540 - 200 = 340.
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension windowDim = window.getPreferredSize();
		int x = (screenDim.width / 2) - (windowDim.width / 2);
		int y = (screenDim.height / 2) - (windowDim.height / 2);
		window.setBounds(x, y, windowDim.width, windowDim.height);
	}

	/**
	 * <p>Verifies the user entered valid server data.</p>
	 *
	 * @return - true if verification works, else false.
	 */
	private boolean checkServerSettings()
	{
		// Check server port.
		int port = serverPort.getInt();
		// Checks run in the order port, timeout, memory, 32-bit memory cap and auto-update choice;
		// each failure selects the Server tab (index 1) and returns false.
		if (port < 1 || port > 65535)
		{
			displayError(1, "Server port must be between 1 and 65535, inclusive.", DATA_VALIDATION_TITLE);
			return false;
		}

		// Check timeout limit.
		int timeLimit = timeoutLimit.getInt();
		if (timeLimit <= 0)
		{
			displayError(1, "Timeout limit must be greater than zero.", DATA_VALIDATION_TITLE);
			return false;
		}

		// Value in megabytes; anything under 1024 is refused.
		int memorySize = serverMemJTextField.getInt();
		if (memorySize < 1024)
		{
			displayError(1, "Server Memory Size must be greater than or equal to 1024.", DATA_VALIDATION_TITLE);
			return false;
		}

		// os.arch values such as "amd64" or "x86_64" contain "64"; with "x86", 2048 is rejected
		// while 1536 is still accepted.
		if (memorySize > 1536 && !System.getProperties().getProperty("os.arch").contains("64"))
		{
			displayError(1, "Server Memory Size on a 32 bit JVM cannot exceed 1536 megabytes", DATA_VALIDATION_TITLE);
			return false;
		}

		// An ID below 1 means no update option is selected.
		if (cboAutoUpdates.getSelectedID() < 1)
		{
			displayError(1, "An automatic update option must be selected.", DATA_VALIDATION_TITLE);
			cboAutoUpdates.requestFocusInWindow();
			return false;
		}
		return true;
	}

	/**
	 * <p>Selects the given tab and displays the error message.</p>
	 *
	 * @param tabIndex     - the index of the tab to be selected
	 * @param message      - the message to be displayed
	 * @param errorMessage - the title of the error dialog.
	 */
	private void displayError(int tabIndex, String message, String errorMessage)
	{
		// Indexes follow the order of addTab: 0 Database, 1 Server, 2 License, 3 Restore.
		optionsTabbedPane.setSelectedIndex(tabIndex);
		UtilGui.showErrorMessageDialog(message, errorMessage);
	}

	/**
	 * <p>Updates the Pane information with the server data.</p>
	 */
	private void updateServerData()
	{
		// Needs the components from initComponents; the broadcast checkbox's default of selected
		// is overwritten here by the stored property.
		serverPort.setText(ServerProperties.getProperty(PropertyConst.PORT));
		timeoutLimit.setText(ServerProperties.getProperty(PropertyConst.TIMEOUT));
		jBroadcastBox.setSelected(ServerProperties.getPropertyBoolean(PropertyConst.BROADCAST));
		chkSingleLogin.setSelected(ServerProperties.getPropertyBoolean(PropertyConst.SINGLE_LOGIN));
		// Reads the heap size from the vmoptions file, or "1024" when the file cannot be opened.
		serverMemJTextField.setText(getServerLaunchMemory());
		cboAutoUpdates.setSelectedID(ServerProperties.getPropertyInteger(PropertyConst.AUTO_UPDATES));
	}

	/**
	 * <p>Set the default fonts for all menu, text, list and tree.</p>
	 */
	public void setDefaultFonts()
	{
		// All fonts use DEFAULT_FONT_SIZE; wrapping them in FontUIResource marks them as
		// look-and-feel defaults, which a later look-and-feel change may replace.
		final Font nbDialogPlain = new FontUIResource(new Font("Dialog", Font.PLAIN, DEFAULT_FONT_SIZE));
		final Font nbSerifPlain = new FontUIResource(new Font("Serif", Font.PLAIN, DEFAULT_FONT_SIZE));
		final Font nbSansSerifPlain = new FontUIResource(new Font("SansSerif", Font.PLAIN, DEFAULT_FONT_SIZE));
		final Font nbMonospacedPlain = new FontUIResource(new Font("Monospaced", Font.PLAIN, DEFAULT_FONT_SIZE));

		// UIManager defaults apply to the whole JVM and to every component created afterwards, not
		// just to this window.
		UIManager.getDefaults().put("Button.font", nbDialogPlain);
		UIManager.getDefaults().put("ToggleButton.font", nbDialogPlain);
		UIManager.getDefaults().put("RadioButton.font", nbDialogPlain);
		UIManager.getDefaults().put("CheckBox.font", nbDialogPlain);
		UIManager.getDefaults().put("ColorChooser.font", nbDialogPlain);
		UIManager.getDefaults().put("ComboBox.font", nbDialogPlain);
		UIManager.getDefaults().put("Label.font", nbDialogPlain);
		UIManager.getDefaults().put("List.font", nbDialogPlain);
		UIManager.getDefaults().put("MenuBar.font", nbDialogPlain);
		UIManager.getDefaults().put("MenuItem.font", nbDialogPlain);
		UIManager.getDefaults().put("RadioButtonMenuItem.font", nbDialogPlain);
		UIManager.getDefaults().put("CheckBoxMenuItem.font", nbDialogPlain);
		UIManager.getDefaults().put("Menu.font", nbDialogPlain);
		UIManager.getDefaults().put("PopupMenu.font", nbDialogPlain);
		UIManager.getDefaults().put("OptionPane.font", nbDialogPlain);
		UIManager.getDefaults().put("Panel.font", nbDialogPlain);
		UIManager.getDefaults().put("ProgressBar.font", nbDialogPlain);
		UIManager.getDefaults().put("ScrollPane.font", nbDialogPlain);
		UIManager.getDefaults().put("Viewport.font", nbDialogPlain);
		UIManager.getDefaults().put("TabbedPane.font", nbDialogPlain);
		UIManager.getDefaults().put("Table.font", nbDialogPlain);
		UIManager.getDefaults().put("TableHeader.font", nbDialogPlain);
		// Text fields and tooltips use SansSerif, the password field Monospaced, text and editor
		// panes Serif, and every other entry Dialog.
		UIManager.getDefaults().put("TextField.font", nbSansSerifPlain);
		UIManager.getDefaults().put("PasswordField.font", nbMonospacedPlain);
		UIManager.getDefaults().put("TextArea.font", nbDialogPlain);
		UIManager.getDefaults().put("TextPane.font", nbSerifPlain);
		UIManager.getDefaults().put("EditorPane.font", nbSerifPlain);
		UIManager.getDefaults().put("TitledBorder.font", nbDialogPlain);
		UIManager.getDefaults().put("ToolBar.font", nbDialogPlain);
		UIManager.getDefaults().put("ToolTip.font", nbSansSerifPlain);
		UIManager.getDefaults().put("Tree.font", nbDialogPlain);
	}

	/**
	 * This method returns the current Xmx parameter value from server
	 * vmoptions file
	 *
	 * @return - String parameter value of Xmx memory
	 */
	private String getServerLaunchMemory()
	{
		String s;
		// Only the main vmoptions file is read; the console and service files are only written.
		File vmOptions = new File("Fishbowl Server.vmoptions");

		// A missing file raises FileNotFoundException, an IOException, so the catch returns
		// VMOPTION_NOT_FOUND.
		try (FileReader source = new FileReader(vmOptions))
		{
			try (Scanner sourceScanner = new Scanner(source))
			{
				// For "-Xmx2048M\n" the leading delimiter is skipped and the first token is
				// "2048M\n"; the inner scanner cuts at "M" and returns "2048".
				sourceScanner.useDelimiter("-Xmx");
				String temp = sourceScanner.next();

				try (Scanner memoryScanner = new Scanner(temp))
				{
					memoryScanner.useDelimiter("M");
					s = memoryScanner.next();
				}
			}
		}
		catch (IOException e)
		{
			// not logged - on new installations the vm options file may not exist yet
			// we'll just return the default value
			return VMOPTION_NOT_FOUND;
		}
		// Returned exactly as cut from the file, without checking that it is a number.
		return s;
	}

	/**
	 * This method sets the XMX parameter value into server vmoptions files
	 *
	 * @param size to use to start the server
	 */
	private void setServerLaunchMemory(String size)
	{
		// The same line goes into the main, console and service vmoptions files.
		File normal = new File("Fishbowl Server.vmoptions");
		File console = new File("Fishbowl Server Console.vmoptions");
		File service = new File("Fishbowl_Server_Service.vmoptions");

		// Remove old files
		normal.delete();
		// Each file is deleted and then recreated, so afterwards it holds only the single -Xmx
		// line and no other options.
		console.delete();
		service.delete();
		try
		{
			// Create new files and write options
			normal.createNewFile();
			console.createNewFile();
			service.createNewFile();
			// Each writer is closed by try-with-resources; size "2048" writes "-Xmx2048M" plus a
			// newline.
			try (BufferedWriter normalWriter = new BufferedWriter(new FileWriter(normal)))
			{
				normalWriter.write("-Xmx" + size + "M\n");
			}
			try (BufferedWriter consoleWriter = new BufferedWriter(new FileWriter(console)))
			{
				consoleWriter.write("-Xmx" + size + "M\n");
			}
			try (BufferedWriter serviceWriter = new BufferedWriter(new FileWriter(service)))
			{
				serviceWriter.write("-Xmx" + size + "M\n");
			}
			// The new heap size applies only after the server has been restarted.
			UtilGui.showMessageDialog("This setting will not take place until the server is exited and restarted.", "Setting Information", JOptionPane.INFORMATION_MESSAGE);
		}
		catch (IOException e)
		{
			// The first IOException stops the remaining writes; it is logged and the user is told
			// the files could not be written.
			LOGGER.log(Level.ERROR, e.getMessage(), e);
			UtilGui.showMessageDialog("Cannot write the server memory files.", "File write Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void txtRestorePathActionPerformed()
	{
		// Opens the same file chooser as the browse button.
		btnRestoreBrowseActionPerformed();
	}

	// Builds and lays out the dialog's components.
	private void initComponents()
	{
		// Gen Vars declaration --->
		final TitlePanel pnlTitle = new com.dortevia.gui.panel.TitlePanel();
		final javax.swing.JPanel buttonPanel = new javax.swing.JPanel();
		// Assigned here because the constructor later makes okButton the root pane's default
		// button.
		okButton = new javax.swing.JButton();
		final javax.swing.JButton cancelButton = new javax.swing.JButton();
		final javax.swing.JButton helpButton = new javax.swing.JButton();
		final javax.swing.JPanel contentPanel = new javax.swing.JPanel();
		// The four tabs are added further down in the order that sets their indexes: Database,
		// Server, License, Restore.
		optionsTabbedPane = new com.dortevia.gui.misc.FBTabbedPane();
		pnlDatabaseSettings = new DatabaseSelectionPanel();
		final javax.swing.JPanel serviceConfigurationJPanel = new javax.swing.JPanel();
		final javax.swing.JLabel serverPortJLabel = new javax.swing.JLabel();
		final javax.swing.JLabel inactivityTimeJLabel = new javax.swing.JLabel();
		sslLabel = new javax.swing.JLabel();
		serverPort = new com.dortevia.gui.textfield.FBTextFieldInt();
		timeoutLimit = new com.dortevia.gui.textfield.FBTextFieldInt();
		sslPort = new com.dortevia.gui.textfield.FBTextFieldInt();
		useSSL = new javax.swing.JCheckBox();
		final javax.swing.JLabel inactivityTimeUOMJLabel = new javax.swing.JLabel();
		jBroadcastBox = new javax.swing.JCheckBox();
		chkSingleLogin = new javax.swing.JCheckBox();
		serverMemJLabel = new javax.swing.JLabel();
		serverMemJTextField = new com.dortevia.gui.textfield.FBTextFieldInt();
		serverMemUOMJLabel = new javax.swing.JLabel();
		lblAutoUpdates = new FBLabel();
		cboAutoUpdates = new FBConstComboBox();
		final javax.swing.JPanel pnlKeysContainer = new javax.swing.JPanel();
		pnlKeys = new KeysPanel();
		pnlRestoreBackup = new javax.swing.JPanel();
		final javax.swing.JTextArea txtRestoreInfo = new javax.swing.JTextArea();
		final javax.swing.JLabel lblRestoreFilename = new javax.swing.JLabel();
		txtRestorePath = new com.dortevia.gui.textfield.FBTextField();
		btnRestoreBrowse = new com.dortevia.gui.button.FBButton();
		pnlMysql = new IconTitleBorderPanel();
		final javax.swing.JLabel lblDatabase = new javax.swing.JLabel();
		txtDatabase = new com.dortevia.gui.textfield.FBTextField();
		final javax.swing.JLabel lblHost = new javax.swing.JLabel();
		txtHost = new com.dortevia.gui.textfield.FBTextField();
		final javax.swing.JLabel lblPort = new javax.swing.JLabel();
		txtPort = new FBTextFieldInt();
		final javax.swing.JLabel lblUsername = new javax.swing.JLabel();
		txtUsername = new FBTextField();
		final javax.swing.JLabel lblPassword = new javax.swing.JLabel();
		txtPassword = new com.dortevia.gui.textfield.FBPasswordField();
		final javax.swing.JButton btnRestore = new javax.swing.JButton();
		// <--- Gen Vars declaration

		setTitle("Fishbowl Server Administration");
		setName("FishbowlServerAdmistration");
		setIconImage((new javax.swing.ImageIcon(getClass().getResource("/com/peldatec/client/images/fb32.png"))).getImage());
		// Routes the title-bar close to closeDialog, so in standalone mode it also releases the
		// lock and exits.
		addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(java.awt.event.WindowEvent evt)
			{
				closeDialog();
			}

		});

		java.awt.Container contentPane = getContentPane();
		contentPane.setLayout(new java.awt.BorderLayout());

		pnlTitle.setModuleIcon(null);
		pnlTitle.setModuleTitle("Fishbowl Server Administration");
		pnlTitle.setName("pnlTitle");
		contentPane.add(pnlTitle, java.awt.BorderLayout.NORTH);

		buttonPanel.setBorder(new javax.swing.border.EtchedBorder());
		buttonPanel.setName("buttonPanel");
		buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

		//$hide>>$
		okButton.setText("OK");
		//$hide<<$
		okButton.setName("FBServerAdminOKbtn");
		// OK runs the full validate-and-save flow of okButtonActionPerformed.
		okButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				okButtonActionPerformed();
			}

		});

		buttonPanel.add(okButton);

		//$hide>>$
		cancelButton.setText("Cancel");
		//$hide<<$
		cancelButton.setName("FBServerAdminCancelbtn");
		cancelButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				cancelButtonActionPerformed();
			}

		});

		buttonPanel.add(cancelButton);

		//$hide>>$
		helpButton.setText("Help");
		//$hide<<$
		helpButton.setName("FBServerAdminhelpbtn");
		helpButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				helpButtonActionPerformed();
			}

		});

		buttonPanel.add(helpButton);

		contentPane.add(buttonPanel, java.awt.BorderLayout.SOUTH);

		contentPanel.setName("contentPanel");
		contentPanel.setLayout(new java.awt.BorderLayout());

		optionsTabbedPane.setName("optionsTabbedPane");
		pnlDatabaseSettings.setName("pnlDatabaseSettings");
		//$hide>>$
		optionsTabbedPane.addTab("Database", pnlDatabaseSettings);
		//$hide<<$
		serviceConfigurationJPanel.setBorder(new javax.swing.border.EmptyBorder(new Insets(5, 5, 5, 5)));
		serviceConfigurationJPanel.setName("serviceConfigurationJPanel");
		serviceConfigurationJPanel.setLayout(new java.awt.GridBagLayout());

		((java.awt.GridBagLayout)serviceConfigurationJPanel.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0, 0};
		((java.awt.GridBagLayout)serviceConfigurationJPanel.getLayout()).columnWeights = new double[] {0.0, 0.0, 1.0};
		((java.awt.GridBagLayout)serviceConfigurationJPanel.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4};
		//$hide>>$
		serverPortJLabel.setLabelFor(serverPort);
		serverPortJLabel.setText("Server Port:");
		//$hide<<$
		serverPortJLabel.setToolTipText("Port clients connect on");
		serverPortJLabel.setMaximumSize(new java.awt.Dimension(80, 21));
		serverPortJLabel.setMinimumSize(new java.awt.Dimension(80, 21));
		serverPortJLabel.setPreferredSize(new java.awt.Dimension(80, 21));
		serverPortJLabel.setName("serverPortJLabel");

		// Server tab grid: column 0 labels, column 1 fields, column 2 units; rows 0 to 6 hold
		// port, timeout, broadcast, single login, memory, SSL and auto updates.
		serviceConfigurationJPanel.add(serverPortJLabel, new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

		//$hide>>$
		inactivityTimeJLabel.setLabelFor(timeoutLimit);
		inactivityTimeJLabel.setText("Inactivity Time:");
		//$hide<<$
		inactivityTimeJLabel.setToolTipText("Time until user disconnected due to inactivity.");
		inactivityTimeJLabel.setMaximumSize(new java.awt.Dimension(95, 21));
		inactivityTimeJLabel.setMinimumSize(new java.awt.Dimension(95, 21));
		inactivityTimeJLabel.setPreferredSize(new java.awt.Dimension(95, 21));
		inactivityTimeJLabel.setName("inactivityTimeJLabel");

		serviceConfigurationJPanel.add(inactivityTimeJLabel, new java.awt.GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

		//$hide>>$
		sslLabel.setLabelFor(sslPort);
		//$hide<<$
		sslLabel.setText("SSL Port:");
		sslLabel.setName("sslLabel");

		serviceConfigurationJPanel.add(sslLabel, new java.awt.GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.VERTICAL, new Insets(0, 0, 5, 5), 0, 0));

		serverPort.setHorizontalAlignment(com.dortevia.gui.textfield.FBTextFieldInt.RIGHT);
		serverPort.setToolTipText("Port clients connect on");
		serverPort.setMinimumSize(new java.awt.Dimension(75, 21));
		serverPort.setName("FBServerAdminServerServerPorttxt");
		serverPort.setPreferredSize(new java.awt.Dimension(75, 21));
		// Grouping is turned off so a port shows as 2000, not 2,000.
		serverPort.setGroupingUsed(false);

		serviceConfigurationJPanel.add(serverPort, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

		timeoutLimit.setHorizontalAlignment(com.dortevia.gui.textfield.FBTextFieldInt.RIGHT);
		timeoutLimit.setToolTipText("Time until user disconnected due to inactivity.");
		timeoutLimit.setMinimumSize(new java.awt.Dimension(50, 21));
		timeoutLimit.setName("FBServerAdminServerInactivityTimetxt");
		timeoutLimit.setPreferredSize(new java.awt.Dimension(50, 21));
		timeoutLimit.setGroupingUsed(false);

		serviceConfigurationJPanel.add(timeoutLimit, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

		sslPort.setHorizontalAlignment(com.dortevia.gui.textfield.FBTextFieldInt.RIGHT);
		sslPort.setToolTipText("SSL Port clients connect to");
		sslPort.setMinimumSize(new java.awt.Dimension(60, 21));
		sslPort.setName("FBServerAdminServerSSLPorttxt");
		sslPort.setPreferredSize(new java.awt.Dimension(60, 21));
		sslPort.setGroupingUsed(false);

		serviceConfigurationJPanel.add(sslPort, new java.awt.GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.VERTICAL, new Insets(0, 0, 5, 0), 0, 0));

		//$hide>>$
		useSSL.setText("Use SSL");
		//$hide<<$
		useSSL.setToolTipText("Enable SSL connections");
		useSSL.setName("FBServerAdminSreverUseSSLchk");

		serviceConfigurationJPanel.add(useSSL, new java.awt.GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

		inactivityTimeUOMJLabel.setText("minutes");
		inactivityTimeUOMJLabel.setMaximumSize(new java.awt.Dimension(51, 21));
		inactivityTimeUOMJLabel.setMinimumSize(new java.awt.Dimension(51, 21));
		inactivityTimeUOMJLabel.setPreferredSize(new java.awt.Dimension(51, 21));
		inactivityTimeUOMJLabel.setName("inactivityTimeUOMJLabel");

		serviceConfigurationJPanel.add(inactivityTimeUOMJLabel, new java.awt.GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		//$hide>>$
		jBroadcastBox.setSelected(true);
		jBroadcastBox.setText("Broadcast Server Location");
		//$hide<<$
		jBroadcastBox.setToolTipText("Broadcast this Server's location to clients");
		jBroadcastBox.setName("FBServerAdminServerBroadcastServerLocation");

		// Spans all three columns of row 2.
		serviceConfigurationJPanel.add(jBroadcastBox, new java.awt.GridBagConstraints(0, 2, 3, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		//$hide>>$
		chkSingleLogin.setText("Users can only be logged in once");
		//$hide<<$
		chkSingleLogin.setToolTipText("When a user logs in while that username is already in use, the first user will be logged out.");
		chkSingleLogin.setName("chkSingleLogin");

		serviceConfigurationJPanel.add(chkSingleLogin, new java.awt.GridBagConstraints(0, 3, 3, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		//$hide>>$
		serverMemJLabel.setText("Server memory:");
		//$hide<<$
		serverMemJLabel.setToolTipText("Maximum amount of RAM memory in MB ( megabytes ) that may be allocated to the Server Java Viritual Machine.");
		serverMemJLabel.setName("serverMemJLabel");

		serviceConfigurationJPanel.add(serverMemJLabel, new java.awt.GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

		serverMemJTextField.setHorizontalAlignment(com.dortevia.gui.textfield.FBTextFieldInt.RIGHT);
		serverMemJTextField.setToolTipText("Maximum amount of RAM memory in MB ( megabytes ) that may be allocated to the Server Java Viritual Machine.");
		serverMemJTextField.setMinimumSize(new java.awt.Dimension(75, 21));
		serverMemJTextField.setName("FBServerAdminServerJavaVMMemorytxt");
		serverMemJTextField.setPreferredSize(new java.awt.Dimension(75, 21));
		serverMemJTextField.setGroupingUsed(false);

		serviceConfigurationJPanel.add(serverMemJTextField, new java.awt.GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

		//$hide>>$
		serverMemUOMJLabel.setText("MB");
		//$hide<<$
		serverMemUOMJLabel.setToolTipText("Maximum amount of RAM memory in MB ( megabytes ) that may be allocated to the Server Java Viritual Machine.");
		serverMemUOMJLabel.setName("serverMemUOMJLabel");

		serviceConfigurationJPanel.add(serverMemUOMJLabel, new java.awt.GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		lblAutoUpdates.setText("Auto Updates:");
		lblAutoUpdates.setName("lblAutoUpdates");

		serviceConfigurationJPanel.add(lblAutoUpdates, new java.awt.GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

		cboAutoUpdates.setName("cboAutoUpdates");

		// Spans columns 1 and 2, with a 100-pixel right inset to keep the combo box narrower than
		// the row.
		serviceConfigurationJPanel.add(cboAutoUpdates, new java.awt.GridBagConstraints(1, 6, 2, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 0, 100), 0, 0));

		//$hide>>$
		optionsTabbedPane.addTab("Server", serviceConfigurationJPanel);
		//$hide<<$
		pnlKeysContainer.setName("pnlKeys");
		pnlKeysContainer.setLayout(new java.awt.GridBagLayout());

		((java.awt.GridBagLayout)pnlKeysContainer.getLayout()).columnWidths = new int[] {10, 0, 0};
		((java.awt.GridBagLayout)pnlKeysContainer.getLayout()).rowHeights = new int[] {10, 0, 0};
		((java.awt.GridBagLayout)pnlKeysContainer.getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};
		((java.awt.GridBagLayout)pnlKeysContainer.getLayout()).rowWeights = new double[] {0.0, 1.0, 1.0E-4};
		pnlKeys.setName("pnlKeys");

		// The keys panel sits in cell (1,1), after a 10-pixel first row and column that act as
		// margins.
		pnlKeysContainer.add(pnlKeys, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		//$hide>>$
		optionsTabbedPane.addTab("License", pnlKeysContainer);
		//$hide<<$
		pnlRestoreBackup.setName("pnlRestoreBackup");
		pnlRestoreBackup.setLayout(new java.awt.GridBagLayout());

		((java.awt.GridBagLayout)pnlRestoreBackup.getLayout()).rowHeights = new int[] {0, 0, 0, 0};
		((java.awt.GridBagLayout)pnlRestoreBackup.getLayout()).columnWeights = new double[] {0.0, 1.0, 0.0};
		((java.awt.GridBagLayout)pnlRestoreBackup.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 1.0E-4};
		// Read-only explanatory text, wrapped at word boundaries and transparent so the panel
		// background shows.
		txtRestoreInfo.setEditable(false);
		txtRestoreInfo.setLineWrap(true);
		//$hide>>$
		txtRestoreInfo.setText("Using the Schedule Module in the Fishbowl Inventory Client you can create backups of your database. Using this restore feature you can move those backups back into production.\n\n* Warning - All data not in the back up will be lost. Proceed with caution.");
		//$hide<<$
		txtRestoreInfo.setWrapStyleWord(true);
		txtRestoreInfo.setName("txtRestoreInfo");
		txtRestoreInfo.setOpaque(false);

		pnlRestoreBackup.add(txtRestoreInfo, new java.awt.GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new Insets(10, 10, 15, 10), 0, 0));

		//$hide>>$
		lblRestoreFilename.setText("Restore File:");
		//$hide<<$
		lblRestoreFilename.setName("lblRestoreFilename");

		pnlRestoreBackup.add(lblRestoreFilename, new java.awt.GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

		txtRestorePath.setName("txtRestorePath");
		// Preferred width 200; column 1's weight of 1.0 lets the field take the extra width.
		txtRestorePath.setPreferredSize(new java.awt.Dimension(200, 19));
		//$hide>>$
		txtRestorePath.setEditable(false);
		//$hide<<$
		pnlRestoreBackup.add(txtRestorePath, new java.awt.GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		btnRestoreBrowse.setName("btnRestoreBrowse");
		// The browse button shows only an icon, loaded from the classpath.
		btnRestoreBrowse.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icon24/toolbar/findandreplace/find.png")));
		btnRestoreBrowse.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				btnRestoreBrowseActionPerformed();
			}

		});

		pnlRestoreBackup.add(btnRestoreBrowse, new java.awt.GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

		pnlMysql.setTitle("MySQL Settings");
		pnlMysql.setName("pnlMysql");
		// Grid for the MySQL fields: labels in column 0, inputs in column 1, with the Restore
		// button in row 5.
		pnlMysql.setLayout(new java.awt.GridBagLayout());

		((java.awt.GridBagLayout)pnlMysql.getLayout()).columnWidths = new int[] {0, 0, 0};
		((java.awt.GridBagLayout)pnlMysql.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0};
		((java.awt.GridBagLayout)pnlMysql.getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};
		((java.awt.GridBagLayout)pnlMysql.getLayout()).rowWeights = new double[] {0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4};
		//$hide>>$
		lblDatabase.setText("Database:");
		//$hide<<$
		lblDatabase.setName("lblDatabase");

		pnlMysql.add(lblDatabase, new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

		//$hide>>$
		txtDatabase.setMaxCharacters(64);
		//$hide<<$
		txtDatabase.setHorizontalAlignment(com.dortevia.gui.textfield.FBTextField.TRAILING);
		txtDatabase.setName("txtDatabase");

		// Input is capped at 64 characters, the MySQL limit for a database name.
		pnlMysql.add(txtDatabase, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		//$hide>>$
		lblHost.setText("Host:");
		//$hide<<$
		lblHost.setName("lblHost");

		pnlMysql.add(lblHost, new java.awt.GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

		// Preset to localhost.
		txtHost.setHorizontalAlignment(com.dortevia.gui.textfield.FBTextField.TRAILING);
		//$hide>>$
		txtHost.setText("localhost");
		//$hide<<$
		txtHost.setName("txtHost");

		pnlMysql.add(txtHost, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		//$hide>>$
		lblPort.setText("Port:");
		//$hide<<$
		lblPort.setName("lblPort");

		pnlMysql.add(lblPort, new java.awt.GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

		// Preset port, with grouping off so it shows as 3305, not 3,305.
		txtPort.setInt(3305);
		txtPort.setGroupingUsed(false);
		txtPort.setHorizontalAlignment(com.dortevia.gui.textfield.FBTextField.TRAILING);
		txtPort.setName("txtPort");

		pnlMysql.add(txtPort, new java.awt.GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		//$hide>>$
		lblUsername.setText("Username:");
		//$hide<<$
		lblUsername.setName("lblUsername");

		pnlMysql.add(lblUsername, new java.awt.GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

		// Preset to root.
		txtUsername.setHorizontalAlignment(com.dortevia.gui.textfield.FBTextField.TRAILING);
		//$hide>>$
		txtUsername.setText("root");
		//$hide<<$
		txtUsername.setName("txtUsername");

		pnlMysql.add(txtUsername, new java.awt.GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		//$hide>>$
		lblPassword.setText("Password:");
		//$hide<<$
		lblPassword.setName("lblPassword");

		pnlMysql.add(lblPassword, new java.awt.GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

		txtPassword.setHorizontalAlignment(com.dortevia.gui.textfield.FBTextField.TRAILING);
		txtPassword.setName("txtPassword");

		pnlMysql.add(txtPassword, new java.awt.GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		//$hide>>$
		btnRestore.setFont(new java.awt.Font("Tahoma", 1, 11));
		btnRestore.setText("Restore");
		//$hide<<$
		btnRestore.setName("btnRestore");
		// Restore runs btnRestoreActionPerformed, which validates, confirms and then drops and
		// recreates the database.
		btnRestore.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				btnRestoreActionPerformed();
			}

		});

		pnlMysql.add(btnRestore, new java.awt.GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

		// The MySQL panel fills row 2 of the Restore tab across all three columns.
		pnlRestoreBackup.add(pnlMysql, new java.awt.GridBagConstraints(0, 2, 3, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

		//$hide>>$
		optionsTabbedPane.addTab("Restore", pnlRestoreBackup);
		//$hide<<$
		contentPanel.add(optionsTabbedPane, java.awt.BorderLayout.NORTH);

		contentPane.add(contentPanel, java.awt.BorderLayout.CENTER);

		// pack sizes the window to its preferred size; a JFrame has no owner, so
		// setLocationRelativeTo centers it on the screen.
		pack();
		setLocationRelativeTo(getOwner());
	}
}
