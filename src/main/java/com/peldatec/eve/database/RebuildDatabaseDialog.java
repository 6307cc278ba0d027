/*
 * Builds a copy of an existing MySQL schema under a new name on the same host, copying its data
 * and then emptying order, inventory and other transactional tables. Pressing Rebuild cleans and
 * checks the name, asks for confirmation, derives settings from the old schema and tests them;
 * testConnection creates the target schema if needed and refuses one that already has tables.
 * rebuildDatabase then sets up the structure, copies rows, deletes transactional data, adds
 * triggers, procedures and views, and commits. The databaseSettings field carries the result: it
 * stays set only after a rebuild that raised no ExceptionMainFree, and callers read it after the
 * modal dialog closes.
 */
package com.peldatec.eve.database;

import com.peldatec.util.Util;
import com.dortevia.dbversioning.DatabaseUpdater;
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
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.joda.time.DateTime;

public class RebuildDatabaseDialog extends JDialog {

  /**
   * Stays null until createDatabaseSettings runs and is reset to null on every failure path, so a
   * non-null value after the dialog closes means the rebuild went through.
   */
  private DatabaseSettings databaseSettings = null;
  /**
   * Source schema; its type, host, port and credentials are reused for the new schema and its name
   * qualifies the SELECT side of each copy.
   */
  private DatabaseSettings oldDbSettings;

  /**
   * Modal, so the caller blocks until closeDialog. initComponents must run first because it
   * creates the fields filled in below; the suggested name is the old name, an underscore and
   * today's date as year_month_day.
   */
  public RebuildDatabaseDialog(DatabaseSettings oldDbSettings) {
    super(UtilGui.getParentFrame(), true);
    initComponents();
    this.oldDbSettings = oldDbSettings;
    txtDatabase.setText(oldDbSettings.getDbName() + "_" + DateTime.now().toString("yyyy_MM_dd"));
    lblOldDbName.setText(oldDbSettings.getDbName());

    // Pressing Enter in the dialog triggers Rebuild.
    getRootPane().setDefaultButton(btnRebuild);
    txtDatabase.requestFocusInWindow();
  }

  /**
   * Read by the caller after the dialog closes; null means cancelled or failed.
   */
  public DatabaseSettings getDatabaseSettings() {
    return this.databaseSettings;
  }

  private void btnRebuildActionPerformed() {
    // Runs before validation so spaces become underscores and pass the word-character check.
    cleanupDatabaseName();
    if (!validateData()) {
      return;
    }

    int rebuildResult = UtilGui.showConfirmDialog("The rebuild process may take a while to complete based on your database size.", "Rebuild Operation",
                                                  JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    if (rebuildResult != JOptionPane.YES_OPTION) {
      return;
    }

    // Settings are built from the cleaned name before testConnection, which connects with them and
    // may create the empty target schema.
    createDatabaseSettings();
    if (!testConnection()) {
      databaseSettings = null;
      return;
    }

    // Every failure inside rebuildDatabase reaches here as ExceptionMainFree; the error is logged
    // and shown and the settings cleared so the caller sees no result.
    try {
      rebuildDatabase();
    } catch (ExceptionMainFree ex) {
      FBLogger.error(ex.getMessage(), ex);
      databaseSettings = null;
      UtilGui.showMessageDialog(ex.getMessage(), "Database Creation", JOptionPane.ERROR_MESSAGE);
    }

    // Reached on success and after an error alike; only the early returns keep the dialog open for
    // another try.
    closeDialog();
  }

  /**
   * The whole rebuild runs as a task of GenericBouncyDialog; each failure path inside it is
   * rethrown as ExceptionMainFree, the type btnRebuildActionPerformed catches.
   */
  private void rebuildDatabase() {
    GenericBouncyDialog dlgRebuildDatabase = new GenericBouncyDialog("Rebuilding Database", "", null, () -> {
          if (databaseSettings == null) {
            throw new ExceptionMainFree("Database settings must be setup in order to create a new database.");
          }

          try {
            // Builds the new schema's structure before any data is copied; its FbiException is
            // wrapped into the common exception type.
            NewDatabaseController.setupMySqlDatabase(databaseSettings);
          } catch (FbiException e) {
            throw new ExceptionMainFree(e.getMessage(), e);
          }

          // Host connection, so the target schema is chosen with USE and the source is named
          // explicitly as oldName.table.
          try (Connection connection = MySqlConnectionBuilder.createHostConnection(databaseSettings)) {
            try (Statement statement = connection.createStatement()) {
              // Lists base tables of the old schema, leaving out names matching '%_aud' and
              // revinfo, and keeps only those that also exist as base tables in the new schema, so
              // tables absent from the new structure are skipped.
              try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT t.table_name\n" +
                                                                                     "FROM information_schema.tables t " +
                                                                                     "WHERE t.table_schema = ? " +
                                                                                     "AND t.table_name NOT LIKE '%_aud' " +
                                                                                     "AND t.table_name NOT LIKE 'revinfo' " +
                                                                                     "AND t.table_type = 'BASE TABLE' " +
                                                                                     "AND EXISTS (" +
                                                                                     "   SELECT 1 " +
                                                                                     "   FROM information_schema.TABLES t2 " +
                                                                                     "   WHERE t2.TABLE_SCHEMA = ? " +
                                                                                     "   AND t2.TABLE_NAME = t.TABLE_NAME " +
                                                                                     "   AND t2.TABLE_TYPE = 'BASE TABLE')" +
                                                                                     "ORDER BY t.table_name")) {
                try {
                  List<String> tableNameList = new ArrayList<>();
                  // All copies and deletions share one transaction that is committed only after
                  // triggers, procedures and views are created.
                  connection.setAutoCommit(false);
                  // Unqualified table names in the INSERT, the tag statements and deleteTable now
                  // resolve to the new schema.
                  statement.execute("USE " + databaseSettings.getDbName());
                  // Parameter 1 filters the outer query on the old schema, parameter 2 the EXISTS
                  // check on the new one.
                  preparedStatement.setString(1, oldDbSettings.getDbName());
                  preparedStatement.setString(2, databaseSettings.getDbName());
                  ResultSet resultSet = preparedStatement.executeQuery();
                  // All names are read before any copy runs, so the list is complete before the
                  // separate statement starts executing.
                  while (resultSet.next()) {
                    tableNameList.add(resultSet.getString(1));
                  }

                  for (String tableName : tableNameList) {
                    String columnNames;
                    // Builds the column list from the new schema, for example "`id`, `name`", so
                    // that columns dropped from the new schema are not selected from the old one.
                    // If the table has no columns in the new schema, the list is empty and the
                    // insert fails.
                    try (PreparedStatement columnStatement = connection.prepareStatement("SELECT CONCAT('`', COLUMN_NAME, '`')\n"
                                                                                         + "FROM information_schema.columns\n"
                                                                                         + "WHERE TABLE_SCHEMA = ?\n"
                                                                                         + "AND TABLE_NAME = ?")) {
                      columnStatement.setString(1, databaseSettings.getDbName());
                      columnStatement.setString(2, tableName);
                      ResultSet result = columnStatement.executeQuery();
                      List<String> columnList = new ArrayList<>();
                      while (result.next()) {
                        columnList.add(result.getString(1));
                      }
                      columnNames = String.join(", ", columnList);
                    }
                    // Foreign key checks are off while each table is filled, so tables can be
                    // copied in alphabetical order whatever they reference; they are switched back
                    // on after every table.
                    statement.execute("SET FOREIGN_KEY_CHECKS = 0");
                    // For a table part whose new columns are `id` and `num` this runs INSERT INTO
                    // part (`id`, `num`) SELECT `id`, `num` FROM old.part; each listed column must
                    // also exist in the old table.
                    statement.execute("INSERT INTO " + tableName
                                      + " (" + columnNames + ") "
                                      + "SELECT " + columnNames + " FROM " + oldDbSettings.getDbName() + "." + tableName);
                    statement.execute("SET FOREIGN_KEY_CHECKS = 1");
                  }

                  // Transactional rows are removed only after all data is copied, and triggers,
                  // procedures and views are created after that, so none of them exist while the
                  // copies and deletes run.
                  removeTransactionalTables(statement);
                  NewDatabaseController.createTriggers(connection);
                  NewDatabaseController.createProcedures(connection);
                  NewDatabaseController.createViews(DatabaseUpdater.DATABASE_VERSION, connection);
                  connection.commit();
                } catch (SQLException | DatabaseUpdateException e) {
                  try {
                    statement.execute("DROP SCHEMA " + databaseSettings.getDbName());
                  } catch (SQLException e1) {
                    // best effort cleanup of the partially built schema
                  }
                  throw new ExceptionMainFree(e.getMessage(), e);
                }
              }
            }
          } catch (SQLException e) {
            throw new ExceptionMainFree(e.getMessage(), e);
          }
        }
    );
    dlgRebuildDatabase.throwErrorException();
  }

  /**
   * Foreign key checks are back on here, so each DELETE is subject to the schema's foreign keys
   * and the order of these calls matters; keep referencing tables before the tables they point to
   * when adding entries.
   */
  private void removeTransactionalTables(Statement statement) throws SQLException {
    deleteTable(statement, "partcosthistory");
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
    // Keeps only tags whose type is LOCATION and deletes every other tag.
    statement.execute("DELETE FROM tag WHERE typeId <> " + TagTypeConst.LOCATION.getId());
    statement.execute("SET @a = 0");
    // Renumbers the remaining tags 1..n in their old id order using a session variable; ids 4, 9
    // and 15 become 1, 2 and 3.
    statement.execute("UPDATE tag SET id = (@a := @a + 1) ORDER BY id");
    // With ids 1, 2 and 3 left this gives 4, so new tags continue after the renumbered ones; if no
    // tags remain MAX is NULL and getInt returns 0.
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
    // Clears the parent links among moitem rows first, so rows that point at other rows of the
    // same table do not block the DELETE.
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
   * Does nothing when the table is absent from the current schema, so the fixed list can name
   * tables a given database lacks; otherwise it removes every row and restarts AUTO_INCREMENT at 1
   * so new rows number from the start.
   */
  private void deleteTable(Statement statement, String tableName) throws SQLException {
    try (ResultSet resultSet = statement.executeQuery("SHOW TABLES LIKE '" + tableName + "'")) {
      if (!resultSet.next()) {
        return;
      }
    }
    statement.execute("DELETE FROM " + tableName);
    statement.execute("ALTER TABLE " + tableName + " AUTO_INCREMENT = 1");
  }

  /**
   * Uses the typed name directly: if USE fails the schema is created with utf8mb4 and a positive
   * update count is taken as success. A schema that already holds any table is rejected, and any
   * SQL error counts as a failed connection; false always comes with a message shown to the user.
   */
  private boolean testConnection() {
    try {
      try (Connection connection = MySqlConnectionBuilder.createHostConnection(databaseSettings)) {
        try (Statement statement = connection.createStatement()) {
          try {
            statement.execute("USE " + txtDatabase.getText());
          } catch (SQLException ignore) {
            int result = statement.executeUpdate("CREATE DATABASE " + txtDatabase.getText() + " CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci");
            if (result > 0) {
              statement.execute("USE " + txtDatabase.getText());
            } else {
              UtilGui.showMessageDialog("Unable to create database on host " + databaseSettings.getHost() + ".", "Database Connection", JOptionPane.ERROR_MESSAGE);
              return false;
            }
          }

          try (ResultSet tableExists = statement.executeQuery("SHOW TABLES")) {
            if (tableExists.next()) {
              UtilGui.showMessageDialog("This database already contains information.", "Database Connection", JOptionPane.ERROR_MESSAGE);
              return false;
            }
          }
        }
      }
    } catch (SQLException e) {
      FBLogger.error(e.getMessage(), e);
      UtilGui.showMessageDialog("Unable to connect to the database.", "Database Connection", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }

  /**
   * The name is spliced unquoted into USE, CREATE, INSERT and DROP statements, so it must be
   * non-empty and made only of word characters; my_db passes while my-db and an empty field are
   * rejected with focus returned to the field.
   */
  private boolean validateData() {
    if (Util.isEmpty(txtDatabase.getText())) {
      UtilGui.showMessageDialog("Database is required.", "Data Validation", JOptionPane.ERROR_MESSAGE);
      txtDatabase.requestFocusInWindow();
      return false;
    } else if (!txtDatabase.getText().matches("^\\w+$")) {
      UtilGui.showMessageDialog("Database name can only contain letters, numbers, and underscore.", "Data Validation", JOptionPane.ERROR_MESSAGE);
      txtDatabase.requestFocusInWindow();
      return false;
    }
    return true;
  }

  /**
   * Only the schema name differs from the old settings; host, port, type and credentials are
   * copied so the new schema sits beside the old one.
   */
  private void createDatabaseSettings() {
    databaseSettings = new DatabaseSettings();
    databaseSettings.setType(oldDbSettings.getType());
    databaseSettings.setHost(oldDbSettings.getHost());
    databaseSettings.setPort(oldDbSettings.getPort());
    databaseSettings.setDbName(txtDatabase.getText());
    databaseSettings.setUsername(oldDbSettings.getUsername());
    databaseSettings.setCleanPassword(oldDbSettings.getCleanPassword());
  }

  private void btnCancelActionPerformed() {
    closeDialog();
  }

  /**
   * Hiding ends the modal wait in the caller and dispose frees the window.
   */
  private void closeDialog() {
    setVisible(false);
    dispose();
  }

  /**
   * Spaces are turned into underscores as soon as the field loses focus, so the user sees the name
   * that will be used.
   */
  private void txtDatabaseFocusLost() {
    cleanupDatabaseName();
  }

  /**
   * Only spaces are replaced; any other character is left for validateData to reject.
   */
  private void cleanupDatabaseName() {
    txtDatabase.setText(txtDatabase.getText().replace(" ", "_"));
  }

  private JLabel lblOldDbName;
  private FBTextField txtDatabase;
  private JButton btnRebuild;

  /**
   * Lays out a three-column grid with instructions, the source name, the target name field, and a
   * button row below it.
   */
  @SuppressWarnings("ConstantConditions")
  private void initComponents() {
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
    ((GridBagLayout) pnlContent.getLayout()).columnWidths = new int[]{0, 0, 182, 0};
    ((GridBagLayout) pnlContent.getLayout()).rowHeights = new int[]{0, 0, 0, 0, 0};
    ((GridBagLayout) pnlContent.getLayout()).columnWeights = new double[]{0.0, 0.0, 1.0, 1.0E-4};
    ((GridBagLayout) pnlContent.getLayout()).rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 1.0E-4};

    lblInstructions.setText("A new database will be created with the name below. " +
                            "The rebuild will copy all data except for inventory and orders.   \n\n" +
                            "Please enter a new database name below. An error will be displayed if the database already exists."
    );
    lblInstructions.setLineWrap(true);
    lblInstructions.setWrapStyleWord(true);
    lblInstructions.setEditable(false);
    lblInstructions.setOpaque(false);
    lblInstructions.setRequestFocusEnabled(false);
    lblInstructions.setFocusable(false);
    lblInstructions.setName("lblInstructions");
    // Instructions span all three columns with a 20 pixel gap below.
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

    // Caps input at 64 characters, MySQL's limit for a schema name.
    txtDatabase.setMaxCharacters(64);
    txtDatabase.setHorizontalAlignment(SwingConstants.TRAILING);
    txtDatabase.setName("txtDatabase");
    txtDatabase.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        txtDatabaseFocusLost();
      }
    });
    // The field spans columns 1 and 2 beside its label in column 0, while the source name sits in
    // column 2 only.
    pnlContent.add(txtDatabase, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0,
                                                       GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                       new Insets(0, 0, 5, 0), 0, 0));
    pnlDialog.add(pnlContent, BorderLayout.CENTER);

    pnlButtons.setBorder(new EmptyBorder(12, 0, 0, 0));
    pnlButtons.setName("pnlButtons");
    pnlButtons.setLayout(new GridBagLayout());
    ((GridBagLayout) pnlButtons.getLayout()).columnWidths = new int[]{0, 85, 80};
    ((GridBagLayout) pnlButtons.getLayout()).columnWeights = new double[]{1.0, 0.0, 0.0};

    btnRebuild.setText("Rebuild");
    btnRebuild.setName("btnRebuild");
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

    // Fixed size, centred on the owner frame.
    setSize(340, 355);
    setLocationRelativeTo(getOwner());
  }
}
