/*
 * A modal dialog that copies an existing MySQL database into a new, empty database on the same
 * host and then strips order, inventory and other transactional rows from the copy. A Rebuild
 * click normalises and validates the typed name, asks for confirmation, derives the new settings
 * from the old ones, checks the server version and that the target is empty, and then runs the
 * copy as a task inside a GenericBouncyDialog. The databaseSettings field carries the new target
 * between these steps; it is reset to null when the connection test or the rebuild fails, and
 * callers read it through getDatabaseSettings once the dialog has closed.
 */
package com.peldatec.eve.database;

import com.peldatec.util.Util;
import com.dortevia.dbversioning.DatabaseUpdateException;
import com.dortevia.dbversioning.creation.NewDatabaseController;
import com.dortevia.gui.textfield.FBTextField;
import com.dortevia.gui.util.GenericBouncyDialog;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.TagTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.joda.time.DateTime;

public class RebuildDatabaseDialog extends JDialog
{
	/**
	 * Target of the rebuild; stays null until createDatabaseSettings runs, and is nulled again
	 * after a failed connection test or rebuild.
	 */
	private DatabaseSettings databaseSettings = null;
	/**
	 * Source database; supplies the host, port, credentials and schema name that the copy reads
	 * from.
	 */
	private DatabaseSettings oldDbSettings;

	/**
	 * Modal on the application frame; initComponents must run first because it creates
	 * txtDatabase, lblOldDbName and btnRebuild, which are used right below.
	 */
	public RebuildDatabaseDialog(DatabaseSettings oldDbSettings)
	{
		super(UtilGui.getParentFrame(), true);
		initComponents();

		this.oldDbSettings = oldDbSettings;

		// Suggests the old name plus an underscore and the current date as year_month_day, which
		// already passes validateData's word-character rule.
		txtDatabase.setText(oldDbSettings.getDbName() + "_" + DateTime.now().toString("yyyy_MM_dd"));
		lblOldDbName.setText(oldDbSettings.getDbName());
		// Pressing Enter anywhere in the dialog triggers Rebuild.
		getRootPane().setDefaultButton(btnRebuild);
		txtDatabase.requestFocusInWindow();
	}

	public DatabaseSettings getDatabaseSettings()
	{
		return databaseSettings;
	}

	/**
	 * Steps run in a fixed order: cleanup before validation so spaces become underscores instead
	 * of failing the \w check, and createDatabaseSettings before testConnection because
	 * testConnection connects with databaseSettings.
	 */
	private void btnRebuildActionPerformed()
	{
		cleanupDatabaseName();
		if (!validateData()) {
			return;
		}
		int rebuildResult = UtilGui.showConfirmDialog("The rebuild process may " +
			"take a while to complete based on your database size.", "Rebuild Operation",
			JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		// JOptionPane.YES_OPTION and OK_OPTION share the value 0, so answering Yes continues and
		// No or closing the prompt aborts.
		if (rebuildResult != JOptionPane.OK_OPTION) {
			return;
		}
		createDatabaseSettings();
		if (!testConnection()) {
			databaseSettings = null;
			return;
		}
		try {
			rebuildDatabase();
		} catch (ExceptionMainFree e) {
			FBLogger.error(e.getMessage(), e);
			databaseSettings = null;
			UtilGui.showMessageDialog(e.getMessage(), "Database Creation",
				JOptionPane.ERROR_MESSAGE);
		}

		// Reached on success and after a reported rebuild failure alike; in the failure case
		// databaseSettings is already null.
		closeDialog();
	}

	private void rebuildDatabase()
	{
		GenericBouncyDialog dlgRebuildDatabase = new GenericBouncyDialog("Rebuilding Database", "",
			null, () -> {
				if (databaseSettings == null) {
					throw new ExceptionMainFree("Database settings must be " +
						"setup in order to create a new database.");
				}
				try {
					// The table query below only returns tables that already exist in the new
					// schema, so this call must have created them there.
					NewDatabaseController.setupMySqlDatabase(databaseSettings, null);
				} catch (FbiException e) {
					throw new ExceptionMainFree(e.getMessage(), e);
				}
				try (Connection connection = MySqlConnectionBuilder.createHostConnection(databaseSettings)) {
					// Lists base tables of the old schema (parameter 1) that also exist as base
					// tables in the new schema (parameter 2), leaving out revinfo and names
					// matching '%_aud', sorted by name.
					try (PreparedStatement statement = connection.prepareStatement("SELECT t.table_name\n" +
						"FROM information_schema.tables t " +
						"WHERE t.table_schema = ? " +
						"AND t.table_name NOT LIKE '%_aud' " +
						"AND t.table_name NOT LIKE 'revinfo' " +
						"AND t.table_type = 'BASE TABLE' " +
						"AND EXISTS (   " +
						"SELECT 1    " +
						"FROM information_schema.TABLES t2    " +
						"WHERE t2.TABLE_SCHEMA = ?    " +
						"AND t2.TABLE_NAME = t.TABLE_NAME    " +
						"AND t2.TABLE_TYPE = 'BASE TABLE')" +
						"ORDER BY t.table_name")) {
						try {
							List<String> tableNameList = new ArrayList<>();
							// Autocommit is off so the copy and cleanup are only committed at the
							// final commit call.
							connection.setAutoCommit(false);
							// Makes the new database the default schema, so unqualified table
							// names in the INSERT and in removeTransactionalTables refer to the
							// copy while the source is always qualified with the old name.
							statement.execute("USE " + databaseSettings.getDbName());
							// Lets the GROUP_CONCAT column list below grow past its default length.
							statement.execute("SET SESSION group_concat_max_len = @@max_allowed_packet");
							statement.setString(1, oldDbSettings.getDbName());
							statement.setString(2, databaseSettings.getDbName());
							ResultSet resultSet = statement.executeQuery();
							while (resultSet.next()) {
								tableNameList.add(resultSet.getString(1));
							}
							// Each table's rows are copied with one INSERT ... SELECT.
							for (String tableName : tableNameList) {
								String columnNames;
								// The column list comes from the new schema as backtick-quoted
								// names, e.g. `id`, `name`, so only columns present in the new
								// table are named on both sides of the INSERT.
								try (PreparedStatement columnStatement = connection.prepareStatement("SELECT GROUP_CONCAT(CONCAT('`', COLUMN_NAME, '`') SEPARATOR ', ')\n" +
									"FROM information_schema.columns\n" +
									"WHERE TABLE_SCHEMA = ?\n" +
									"AND TABLE_NAME = ?")) {
									columnStatement.setString(1, databaseSettings.getDbName());
									columnStatement.setString(2, tableName);
									ResultSet result = columnStatement.executeQuery();
									result.next();
									columnNames = result.getString(1);
								}
								// Foreign key checks are off only around each insert, because
								// tables are copied alphabetically and may reference rows in
								// tables not yet copied.
								statement.execute("SET FOREIGN_KEY_CHECKS = 0");
								statement.execute("INSERT INTO " + tableName + " (" + columnNames + ") " +
									"SELECT " + columnNames + " FROM " + oldDbSettings.getDbName() + "." + tableName);
								statement.execute("SET FOREIGN_KEY_CHECKS = 1");
							}
							// Triggers, procedures and views are created only after the rows are
							// copied and cleaned, so no trigger runs during the INSERTs or the
							// deletes.
							removeTransactionalTables(statement);
							NewDatabaseController.createTriggers(connection);
							NewDatabaseController.createProcedures(connection);
							NewDatabaseController.createViews(163, connection);
							connection.commit();
						} catch (SQLException | DatabaseUpdateException e) {
							try {
								// Dropping the half-built schema lets the same name be reused,
								// since testConnection rejects a database that already has tables.
								statement.execute("DROP SCHEMA " + databaseSettings.getDbName());
							} catch (SQLException e1) {
								// best-effort cleanup; the original error is reported below
							}
							throw new ExceptionMainFree(e.getMessage(), e);
						}
					}
				} catch (SQLException e) {
					throw new ExceptionMainFree(e.getMessage(), e);
				}
			});
		dlgRebuildDatabase.throwErrorException();
	}

	/**
	 * Rows are deleted with foreign key checks on, so the order matters: item and detail tables
	 * come before their header tables (e.g. soitem before so, poitem before po).
	 */
	private void removeTransactionalTables(PreparedStatement statement) throws SQLException
	{
		deleteTable(statement, "memo");
		deleteTable(statement, "postsoitem");
		deleteTable(statement, "postpoitem");
		deleteTable(statement, "shipitem");
		deleteTable(statement, "shipcarton");
		deleteTable(statement, "receiptitem");
		deleteTable(statement, "postxoitem");
		deleteTable(statement, "pickitem");
		deleteTable(statement, "xoitem");
		deleteTable(statement, "ship");
		deleteTable(statement, "serialnum");
		deleteTable(statement, "receipt");
		deleteTable(statement, "postxo");
		deleteTable(statement, "xo");
		deleteTable(statement, "trackingtext");
		deleteTable(statement, "trackinginteger");
		deleteTable(statement, "trackingdecimal");
		deleteTable(statement, "trackingdate");
		deleteTable(statement, "serial");
		// Only location tags survive; the next statements renumber them 1..n in their old id order
		// and set AUTO_INCREMENT past the highest, e.g. ids 4, 9, 12 become 1, 2, 3 with
		// AUTO_INCREMENT 4.
		statement.execute("DELETE FROM tag WHERE typeId <> " + TagTypeConst
			.LOCATION.getId());
		statement.execute("SET @a = 0");
		statement.execute("UPDATE tag SET id = (@a := @a + 1) ORDER BY id");
		ResultSet countResult = statement.executeQuery("SELECT MAX(id) + 1 FROM tag");
		countResult.next();
		statement.execute("ALTER TABLE tag AUTO_INCREMENT = " + countResult.getInt(1));
		deleteTable(statement, "postwoitem");
		deleteTable(statement, "woitem");
		deleteTable(statement, "woinstruction");
		deleteTable(statement, "woassignedusers");
		deleteTable(statement, "postwo");
		deleteTable(statement, "wo");
		deleteTable(statement, "tiinventorylogsn");
		// Clearing parentid first removes the links between moitem rows so the whole table can be
		// deleted.
		statement.execute("UPDATE moitem SET parentid = null");
		deleteTable(statement, "moitem");
		deleteTable(statement, "trackinginfosn");
		deleteTable(statement, "tiinventorylog");
		deleteTable(statement, "soitem");
		deleteTable(statement, "rmaitem");
		deleteTable(statement, "postso");
		deleteTable(statement, "postransaction");
		deleteTable(statement, "postpo");
		deleteTable(statement, "poitem");
		deleteTable(statement, "mo");
		deleteTable(statement, "inventorylogtocostlayer");
		deleteTable(statement, "costlayer");
		deleteTable(statement, "trackinginfo");
		deleteTable(statement, "so");
		deleteTable(statement, "shippingimport");
		deleteTable(statement, "rma");
		deleteTable(statement, "post");
		deleteTable(statement, "po");
		deleteTable(statement, "pick");
		deleteTable(statement, "objecttoobject");
		deleteTable(statement, "inventorylog");
		deleteTable(statement, "partcost");
		deleteTable(statement, "plugininfo");
	}

	/**
	 * Tables absent from the current schema are skipped without error; otherwise all rows are
	 * removed and AUTO_INCREMENT is reset to 1 so new ids start at 1 again.
	 */
	private void deleteTable(Statement statement, String tableName) throws SQLException
	{
		try (ResultSet resultSet = statement.executeQuery("SHOW TABLES LIKE '" + tableName + "'")) {
			if (!resultSet.next()) {
				return;
			}
		}
		statement.execute("DELETE FROM " + tableName);
		statement.execute("ALTER TABLE " + tableName + " AUTO_INCREMENT = 1");
	}

	/**
	 * Returns true only when the server reports version 5.7 or later and the chosen database
	 * exists or could be created and has no tables; every false return first shows an error
	 * message.
	 */
	private boolean testConnection()
	{
		try (Connection connection = MySqlConnectionBuilder.createHostConnection(databaseSettings)) {
			try (Statement statement = connection.createStatement()) {
				try (ResultSet resultSet = statement.executeQuery("SELECT VERSION()")) {
					if (!resultSet.next()) {
						UtilGui.showMessageDialog("Unable to verify MySQL version. " +
							"Server must be on 5.7 or greater.", "Database Connection", JOptionPane.ERROR_MESSAGE);
						return false;
					}
					String version = resultSet.getString(1);
					// For example "8.0.33" gives major 8 and minor 0 and passes, while "5.6.40"
					// gives 5 and 6 and is rejected.
					String[] versionPieces = version.split("\\.");
					if (versionPieces.length < 2) {
						UtilGui.showMessageDialog("Unable to verify MySQL version. " +
							"Server must be on 5.7 or greater.", "Database Connection", JOptionPane.ERROR_MESSAGE);
						return false;
					}
					int majorVersion = Integer.parseInt(versionPieces[0]);
					int minorVersion = Integer.parseInt(versionPieces[1]);
					if (majorVersion < 5 || (majorVersion == 5 && minorVersion < 7)) {
						UtilGui.showMessageDialog("MySQL server must be version 5.7 or greater.",
							"Database Connection", JOptionPane.ERROR_MESSAGE);
						return false;
					}
				} catch (SQLException ignore) {
					UtilGui.showMessageDialog("MySQL server must be version 5.7 or greater.",
						"Database Connection", JOptionPane.ERROR_MESSAGE);
					return false;
				}
				// USE fails when the database does not exist; in that case it is created, and a
				// non-positive update count is treated as failure.
				try {
					statement.execute("USE " + txtDatabase.getText());
				} catch (SQLException ignore) {
					int result = statement.executeUpdate("CREATE DATABASE " + txtDatabase.getText());
					if (result <= 0) {
						UtilGui.showMessageDialog("Unable to create database on host " +
							databaseSettings.getHost() + ".", "Database Connection", JOptionPane.ERROR_MESSAGE);
						return false;
					}
					statement.execute("USE " + txtDatabase.getText());
				}
				// Any table at all means the database is not empty, and rebuilding into it is
				// refused.
				try (ResultSet resultSet = statement.executeQuery("SHOW TABLES")) {
					if (resultSet.next()) {
						UtilGui.showMessageDialog("This database already contains information.",
							"Database Connection", JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
			}
		} catch (SQLException e) {
			FBLogger.error(e.getMessage(), e);
			UtilGui.showMessageDialog("Unable to connect to the MySQL database.",
				"Database Connection", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Only letters, digits and underscore are allowed, e.g. "shop_2" passes and "shop-2" fails;
	 * this matters because the name is concatenated directly into SQL statements.
	 */
	private boolean validateData()
	{
		if (Util.isEmpty(txtDatabase.getText())) {
			UtilGui.showMessageDialog("Database is required.", "Data Validation", JOptionPane
				.ERROR_MESSAGE);
			txtDatabase.requestFocusInWindow();
			return false;
		}
		if (!txtDatabase.getText().matches("^\\w+$")) {
			UtilGui.showMessageDialog("Database name can only contain letters, numbers, and " +
				"underscore.", "Data Validation", JOptionPane.ERROR_MESSAGE);
			txtDatabase.requestFocusInWindow();
			return false;
		}
		return true;
	}

	/**
	 * The new settings differ from the old only in the database name; the type is always MySQL.
	 */
	private void createDatabaseSettings()
	{
		databaseSettings = new DatabaseSettings();
		databaseSettings.setType("MySQL");
		databaseSettings.setHost(oldDbSettings.getHost());
		databaseSettings.setPort(oldDbSettings.getPort());
		databaseSettings.setDbName(txtDatabase.getText());
		databaseSettings.setUsername(oldDbSettings.getUsername());
		databaseSettings.setCleanPassword(oldDbSettings.getCleanPassword());
	}

	private void btnCancelActionPerformed()
	{
		closeDialog();
	}

	private void closeDialog()
	{
		setVisible(false);
		dispose();
	}

	private void txtDatabaseFocusLost()
	{
		cleanupDatabaseName();
	}

	/**
	 * Replaces every space with an underscore, e.g. "my db" becomes "my_db"; runs on focus loss
	 * and again before validation.
	 */
	private void cleanupDatabaseName()
	{
		txtDatabase.setText(txtDatabase.getText().replace(" ", "_"));
	}

	/**
	 * Builds the layout and creates the three fields declared at the end of the class; other
	 * components stay local.
	 */
	private void initComponents()
	{
		JPanel pnlDialog = new JPanel();
		JPanel pnlContent = new JPanel();
		JTextArea lblInstructions = new JTextArea();
		JLabel label2 = new JLabel();
		lblOldDbName = new JLabel();
		JLabel lblDatabase = new JLabel();
		txtDatabase = new FBTextField();
		JPanel pnlButtons = new JPanel();
		btnRebuild = new JButton();
		JButton btnCancel = new JButton();

		setTitle("Rebuild Database");
		setName("this");
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		pnlDialog.setBorder(new EmptyBorder(12, 12, 12, 12));
		pnlDialog.setName("pnlDialog");
		pnlDialog.setLayout(new BorderLayout());
		pnlContent.setName("pnlContent");
		pnlContent.setLayout(new GridBagLayout());
		((GridBagLayout)pnlContent.getLayout()).columnWidths = new int[] {0, 0, 182, 0};
		((GridBagLayout)pnlContent.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0};
		((GridBagLayout)pnlContent.getLayout()).columnWeights = new double[] {0.0, 0.0, 1.0, 1.0E-4};
		((GridBagLayout)pnlContent.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 1.0E-4};
		lblInstructions.setText("A new database will be created with the name below. " +
			"The rebuild will copy all data except for inventory and orders.   \n\n" +
			"Please enter a new database name below. An error will be " +
			"displayed if the database already exists.");
		lblInstructions.setLineWrap(true);
		lblInstructions.setWrapStyleWord(true);
		lblInstructions.setEditable(false);
		lblInstructions.setOpaque(false);
		lblInstructions.setRequestFocusEnabled(false);
		lblInstructions.setFocusable(false);
		lblInstructions.setName("lblInstructions");
		pnlContent.add(lblInstructions, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 20, 0), 0, 0));
		label2.setText("Copying from:");
		label2.setName("label2");
		pnlContent.add(label2, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 5, 5), 0, 0));
		lblOldDbName.setName("lblOldDbName");
		pnlContent.add(lblOldDbName, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 5, 0), 0, 0));
		lblDatabase.setText("Database:");
		lblDatabase.setName("lblDatabase");
		pnlContent.add(lblDatabase, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 5, 5), 0, 0));
		// 64 characters matches MySQL's maximum identifier length.
		txtDatabase.setMaxCharacters(64);
		txtDatabase.setHorizontalAlignment(11);
		txtDatabase.setName("txtDatabase");
		txtDatabase.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				txtDatabaseFocusLost();
			}
		});
		pnlContent.add(txtDatabase, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 5, 0), 0, 0));
		pnlDialog.add(pnlContent, BorderLayout.CENTER);
		pnlButtons.setBorder(new EmptyBorder(12, 0, 0, 0));
		pnlButtons.setName("pnlButtons");
		pnlButtons.setLayout(new GridBagLayout());
		((GridBagLayout)pnlButtons.getLayout()).columnWidths = new int[] {0, 85, 80};
		((GridBagLayout)pnlButtons.getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0};
		btnRebuild.setText("Rebuild");
		btnRebuild.setName("btnRebuild");
		// Both buttons forward to the handler methods above; Cancel only closes, leaving
		// databaseSettings null unless an earlier attempt set it.
		btnRebuild.addActionListener(e -> btnRebuildActionPerformed());
		pnlButtons.add(btnRebuild, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 5), 0, 0));
		btnCancel.setText("Cancel");
		btnCancel.setName("btnCancel");
		btnCancel.addActionListener(e -> btnCancelActionPerformed());
		pnlButtons.add(btnCancel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));
		pnlDialog.add(pnlButtons, BorderLayout.SOUTH);
		contentPane.add(pnlDialog, BorderLayout.CENTER);
		setSize(340, 355);
		setLocationRelativeTo(getOwner());
	}

	/**
	 * Fields created in initComponents and read by the constructor and the handlers.
	 */
	private JLabel lblOldDbName;
	private FBTextField txtDatabase;
	private JButton btnRebuild;
}
