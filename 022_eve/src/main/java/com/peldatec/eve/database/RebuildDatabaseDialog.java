/*
 * Shows a modal dialog that creates a new MySQL schema on the same host and account as an existing
 * one. It copies every shared base table's rows into the new schema, clears order and inventory
 * tables, and then re-creates triggers, procedures and views. The Rebuild handler runs the steps
 * in this order: tidy the name, validate it, confirm with the user, build the new settings, test
 * the connection (creating the schema if it is absent), then run the rebuild and close. The caller
 * reads getDatabaseSettings after the dialog returns; the value is left null when the connection
 * test or the rebuild reports failure.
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
import java.awt.Dialog;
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
    * Settings for the new schema, built from oldDbSettings plus the typed name; it stays null
    * until a rebuild attempt passes validation and confirmation, and it is reset to null on
    * failure.
    */
   private DatabaseSettings databaseSettings = null;
   /**
    * Source schema; its type, host, port and credentials are reused, so both schemas share one
    * server and one connection can read from both.
    */
   private DatabaseSettings oldDbSettings;

   /**
    * Application-modal, so the caller's setVisible(true) blocks until closeDialog disposes the
    * dialog.
    */
   public RebuildDatabaseDialog(DatabaseSettings oldDbSettings) {
      super(UtilGui.getActiveWindow(), Dialog.ModalityType.APPLICATION_MODAL);
      initComponents();
      this.oldDbSettings = oldDbSettings;
      // Suggests the old name plus an underscore and a yyyy_MM_dd stamp; every character is a
      // letter, digit or underscore, so the default passes validateData unchanged.
      txtDatabase.setText(oldDbSettings.getDbName() + "_" + DateTime.now().toString("yyyy_MM_dd"));
      lblOldDbName.setText(oldDbSettings.getDbName());
      // Enter triggers Rebuild even while the text field has focus.
      this.getRootPane().setDefaultButton(btnRebuild);
      txtDatabase.requestFocusInWindow();
   }

   /**
    * Returns null if the user cancelled, the connection test failed, or the rebuild threw
    * ExceptionMainFree.
    */
   public DatabaseSettings getDatabaseSettings() {
      return databaseSettings;
   }

   /**
    * Every early return before closeDialog leaves the dialog open, so the user can correct the
    * name and try again.
    */
   private void btnRebuildActionPerformed() {
      // Runs again here because pressing Enter through the default button fires the action without
      // the field losing focus, so focusLost may not have tidied the name.
      cleanupDatabaseName();
      if (!validateData()) {
         return;
      }
      // In Swing, YES_OPTION and OK_OPTION are both 0, so a Yes answer passes the check below.
      int rebuildResult = UtilGui.showConfirmDialog("The rebuild process may take a while to complete based on your database size.", "Rebuild Operation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
      if (rebuildResult != JOptionPane.OK_OPTION) {
         return;
      }
      // Must run before testConnection, which connects with databaseSettings and needs its host
      // and credentials.
      createDatabaseSettings();
      if (!testConnection()) {
         // Test connection sets the error message, so just return if the test fails.
         databaseSettings = null;
         return;
      }

      // Only ExceptionMainFree is caught here; the task wraps every SQL and update failure in that
      // type.
      try {
         rebuildDatabase();
      } catch (ExceptionMainFree ee) {
         FBLogger.error(ee.getMessage(), ee);
         databaseSettings = null;
         UtilGui.showMessageDialog(ee.getMessage(), "Database Creation", JOptionPane.ERROR_MESSAGE);
      }

      // Closes after a failed rebuild as well; the caller then sees null settings.
      closeDialog();
   }

   /**
    * Runs the copy as a task inside GenericBouncyDialog, and failures raised in the task are
    * expected to come back as ExceptionMainFree through throwErrorException.
    */
   private void rebuildDatabase() {
      // Guards the task in case it runs without settings having been created first.
      GenericBouncyDialog dlgRebuildDatabase = new GenericBouncyDialog("Rebuilding Database", "", null, () -> {
         if (databaseSettings == null) {
            throw new ExceptionMainFree("Database settings must be setup in order to create a new database.");
         }
         // Lists base tables in the old schema (first parameter) that also exist as base tables in
         // the new schema (second parameter), leaving out audit-style _aud tables and revinfo.
         // testConnection refuses a schema that already holds tables, so only tables produced by
         // the setup call below are copied.
         final String tableNameQuery = "SELECT t.table_name\n"
               + "FROM information_schema.tables t "
               + "WHERE t.table_schema = ? "
               + "AND t.table_name NOT LIKE '%_aud' "
               + "AND t.table_name NOT LIKE 'revinfo' "
               + "AND t.table_type = 'BASE TABLE' "
               + "AND EXISTS ("
               + "   SELECT 1 "
               + "   FROM information_schema.TABLES t2 "
               + "   WHERE t2.TABLE_SCHEMA = ? "
               + "   AND t2.TABLE_NAME = t.TABLE_NAME "
               + "   AND t2.TABLE_TYPE = 'BASE TABLE'"
               + ")"
               + "ORDER BY t.table_name\n";

         try {
            NewDatabaseController.setupMySqlDatabase(databaseSettings);
         } catch (FbiException e) {
            throw new ExceptionMainFree(e.getMessage(), e);
         }

         // The outer catch handles failures while opening the connection or preparing statements,
         // before any copying has happened; nothing is dropped in that case.
         try (Connection connection = MySqlConnectionBuilder.createHostConnection(databaseSettings);
            Statement statement = connection.createStatement();
            PreparedStatement preparedStatement = connection.prepareStatement(tableNameQuery);) {
            try {
               List<String> tableNameList = new ArrayList<>();
               // Defers the commit until every copy, clear and object creation has finished.
               connection.setAutoCommit(false);
               // Makes unqualified table names in the INSERT and DELETE statements below resolve
               // to the new schema.
               statement.execute("USE " + databaseSettings.getDbName());
               preparedStatement.setString(1, oldDbSettings.getDbName());
               preparedStatement.setString(2, databaseSettings.getDbName());
               ResultSet resultSet = preparedStatement.executeQuery();
               while (resultSet.next()) {
                  tableNameList.add(resultSet.getString(1));
               }
               // Tables are processed in alphabetical order from the query, not in foreign key
               // order.
               for (String tableName : tableNameList) {
                  // Reads column names from the new schema and wraps each in backticks, so
                  // reserved words still work as identifiers.
                  final String columnNameQuery = "SELECT CONCAT('`', COLUMN_NAME, '`')\n"
                        + "FROM information_schema.columns\n"
                        + "WHERE TABLE_SCHEMA = ?\n"
                        + "AND TABLE_NAME = ?\n";
                  final String columnNames;
                  try (PreparedStatement columnStatement = connection.prepareStatement(columnNameQuery)) {
                     columnStatement.setString(1, databaseSettings.getDbName());
                     columnStatement.setString(2, tableName);
                     ResultSet result = columnStatement.executeQuery();
                     // The names are joined here. The list is null when the table has no columns
                     // in the new schema.
                     List<String> columnList = new ArrayList<>();
                     while (result.next()) {
                        columnList.add(result.getString(1));
                     }
                     // For example, columns id and num join to "`id`, `num`".
                     columnNames = columnList.isEmpty() ? null : String.join(", ", columnList);
                  }
                  // Disabled for each table so that inserting a child table before its
                  // alphabetically later parent does not violate foreign keys; checks are back on
                  // before removeTransactionalTables runs.
                  statement.execute("SET FOREIGN_KEY_CHECKS = 0");
                  // For a table part with columns id and num this becomes INSERT INTO part (`id`,
                  // `num`) SELECT `id`, `num` FROM <old>.part. The column list comes from the new
                  // schema, so the old table must have each of those columns.
                  statement.execute("INSERT INTO " + tableName + " (" + columnNames + ") SELECT " + columnNames + " FROM " + oldDbSettings.getDbName() + "." + tableName);
                  statement.execute("SET FOREIGN_KEY_CHECKS = 1");
               }
               // Runs after the copy, so the new schema keeps master data but starts with empty
               // order, inventory and tracking tables.
               removeTransactionalTables(statement);
               NewDatabaseController.createTriggers(connection);
               NewDatabaseController.createProcedures(connection);
               NewDatabaseController.createViews(208, connection);
               // Reached only if every step above succeeded; any failure goes to the catch, which
               // drops the new schema.
               connection.commit();
            } catch (SQLException | DatabaseUpdateException e) {
               // Removes the partly built schema so the same name can be used on the next attempt;
               // a failed drop is ignored so the original error is the one reported.
               try {
                  statement.execute("DROP SCHEMA " + databaseSettings.getDbName());
               } catch (SQLException ee) {
                  // Ignore
               }
               throw new ExceptionMainFree(e.getMessage(), e);
            }
         } catch (SQLException exception) {
            // Reports failures to connect or to prepare statements in the same exception type the
            // Rebuild handler catches.
            throw new ExceptionMainFree(exception.getMessage(), exception);
         }

      });

      dlgRebuildDatabase.throwErrorException();
   }

   /**
    * Foreign key checks are on again here, so the order matters: item and child tables are cleared
    * before the header tables they reference. For example, postsoitem, soitem and postso come
    * before so, and woitem comes before wo.
    */
   private void removeTransactionalTables(Statement statement) throws SQLException {
      clearTable(statement, "partcosthistory");
      clearTable(statement, "memo");
      clearTable(statement, "postsoitem");
      clearTable(statement, "postpoitem");
      clearTable(statement, "shipitem");
      clearTable(statement, "shipcarton");
      clearTable(statement, "receiptitem");
      clearTable(statement, "postxoitem");
      clearTable(statement, "pickitem");
      clearTable(statement, "xoitem");
      clearTable(statement, "ship");
      clearTable(statement, "serialnum");
      clearTable(statement, "receipt");
      clearTable(statement, "postxo");
      clearTable(statement, "xo");
      clearTable(statement, "trackingtext");
      clearTable(statement, "trackinginteger");
      clearTable(statement, "trackingdecimal");
      clearTable(statement, "trackingdate");
      clearTable(statement, "serial");
      // Keep only location tags, renumber them and reset the auto increment.
      statement.execute("DELETE FROM tag WHERE typeId <> " + TagTypeConst.LOCATION.getId());
      // Renumbers the remaining tags to 1..n in ascending order of their old ids, so each new id
      // is at most the old one and never collides with a row not yet updated; for example, ids 4,
      // 9 and 15 become 1, 2 and 3.
      statement.execute("SET @a = 0");
      statement.execute("UPDATE tag SET id = (@a := @a + 1) ORDER BY id");
      // With the example above this returns 4. On an empty tag table MAX is NULL and getInt
      // returns 0.
      ResultSet countResult = statement.executeQuery("SELECT MAX(id) + 1 FROM tag");
      countResult.next();
      // Makes the next inserted tag follow directly after the renumbered ones.
      statement.execute("ALTER TABLE tag AUTO_INCREMENT = " + countResult.getInt(1));
      clearTable(statement, "postwoitem");
      clearTable(statement, "woitem");
      clearTable(statement, "woinstruction");
      clearTable(statement, "woassignedusers");
      clearTable(statement, "postwo");
      clearTable(statement, "wo");
      clearTable(statement, "tiinventorylogsn");
      // Clears the self-reference first so the moitem rows can be deleted without one row blocking
      // another through parentid.
      statement.execute("UPDATE moitem SET parentid = null");
      clearTable(statement, "moitem");
      clearTable(statement, "trackinginfosn");
      clearTable(statement, "tiinventorylog");
      clearTable(statement, "soitem");
      clearTable(statement, "rmaitem");
      clearTable(statement, "postso");
      clearTable(statement, "postransaction");
      clearTable(statement, "postpo");
      clearTable(statement, "poitem");
      clearTable(statement, "mo");
      clearTable(statement, "inventorylogtocostlayer");
      clearTable(statement, "costlayer");
      clearTable(statement, "trackinginfo");
      clearTable(statement, "so");
      clearTable(statement, "shippingimport");
      clearTable(statement, "rma");
      clearTable(statement, "post");
      clearTable(statement, "po");
      clearTable(statement, "pick");
      clearTable(statement, "objecttoobject");
      clearTable(statement, "inventorylog");
      clearTable(statement, "partcost");
      clearTable(statement, "plugininfo");
      clearTable(statement, "orderhistory");
   }

   /**
    * Empties a table in the current (new) schema and restarts its ids at 1. A table that is absent
    * from this schema is skipped without error, so the list above can name tables that a given
    * schema lacks.
    */
   private void clearTable(Statement statement, String tableName) throws SQLException {
      // Closes the existence check's ResultSet before the same Statement runs the DELETE.
      try (ResultSet resultSet = statement.executeQuery("SHOW TABLES LIKE '" + tableName + "'")) {
         if (!resultSet.next()) {
            return;
         }
      }
      // DELETE runs under the open transaction, unlike a TRUNCATE, and obeys the foreign key
      // checks that are back on at this point.
      statement.execute("DELETE FROM " + tableName);
      statement.execute("ALTER TABLE " + tableName + " AUTO_INCREMENT = 1");
   }

   /**
    * Besides testing, this creates the target schema when it is absent and rejects one that
    * already holds tables. A false result has already shown the user its own message.
    */
   private boolean testConnection() {
      try (Connection connection = MySqlConnectionBuilder.createHostConnection(databaseSettings);
         Statement statement = connection.createStatement();) {
         // A failed USE is taken to mean the schema does not exist yet.
         try {
            statement.execute("USE " + txtDatabase.getText());
         } catch (SQLException ignore) {
            // Database doesn't exist so create it.
            int result = statement.executeUpdate("CREATE DATABASE " + txtDatabase.getText() + " CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci");
            // MySQL reports one affected row for a successful CREATE DATABASE, so zero or less is
            // treated as failure.
            if (result <= 0) {
               UtilGui.showMessageDialog("Unable to create database on host " + databaseSettings.getHost() + ".", "Database Connection", JOptionPane.ERROR_MESSAGE);
               return false;
            }
            statement.execute("USE " + txtDatabase.getText());
         }

         // Any table at all means the schema was not newly created or is in use, so the rebuild
         // stops rather than copy into it.
         try (ResultSet tableResults = statement.executeQuery("SHOW TABLES");) {
            if (tableResults.next()) {
               UtilGui.showMessageDialog("This database already contains information.", "Database Connection", JOptionPane.ERROR_MESSAGE);
               return false;
            }
         }
      } catch (SQLException sqle) {
         FBLogger.error(sqle.getMessage(), sqle);
         UtilGui.showMessageDialog("Unable to connect to the database.", "Database Connection", JOptionPane.ERROR_MESSAGE);
         return false;
      }
      return true;
   }

   /**
    * Runs after cleanupDatabaseName, so spaces have already become underscores. For example, "eve
    * copy" passes as "eve_copy", while "eve-copy" fails the second check.
    */
   private boolean validateData() {
      if (Util.isEmpty(txtDatabase.getText())) {
         UtilGui.showMessageDialog("Database is required.", "Data Validation", JOptionPane.ERROR_MESSAGE);
         txtDatabase.requestFocusInWindow();
         return false;
      }
      // Java's \w matches only ASCII letters, digits and underscore, which keeps the name usable
      // unquoted in the USE, CREATE and DROP statements.
      if (!txtDatabase.getText().matches("^\\w+$")) {
         UtilGui.showMessageDialog("Database name can only contain letters, numbers, and underscore.", "Data Validation", JOptionPane.ERROR_MESSAGE);
         txtDatabase.requestFocusInWindow();
         return false;
      }
      return true;
   }

   /**
    * Only the schema name differs from the old settings; the same account must be able to create a
    * schema on that host.
    */
   private void createDatabaseSettings() {
      databaseSettings = new DatabaseSettings();
      databaseSettings.setType(oldDbSettings.getType());
      databaseSettings.setHost(oldDbSettings.getHost());
      databaseSettings.setPort(oldDbSettings.getPort());
      // Read after cleanup and validation, so it matches the name testConnection used to create
      // the schema.
      databaseSettings.setDbName(txtDatabase.getText());
      databaseSettings.setUsername(oldDbSettings.getUsername());
      databaseSettings.setCleanPassword(oldDbSettings.getCleanPassword());
   }

   private void btnCancelActionPerformed() {
      closeDialog();
   }

   private void closeDialog() {
      setVisible(false);
      dispose();
   }

   /**
    * Shows the tidied name as soon as the user leaves the field.
    */
   private void txtDatabaseFocusLost() {
      cleanupDatabaseName();
   }

   /**
    * Only spaces are replaced; any other invalid character is left for validateData to reject.
    */
   private void cleanupDatabaseName() {
      txtDatabase.setText(txtDatabase.getText().replace(" ", "_"));
   }

   /**
    * Builds the form; lblOldDbName, txtDatabase and btnRebuild are fields because the constructor
    * and handlers use them, and the other components are local.
    */
   private void initComponents() {
      // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents  @formatter:off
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

      //======== this ========
      setTitle("Rebuild Database");
      setName("this");
      Container contentPane = getContentPane();
      contentPane.setLayout(new BorderLayout());

      //======== pnlDialog ========
      {
         pnlDialog.setBorder(new EmptyBorder(12, 12, 12, 12));
         pnlDialog.setName("pnlDialog");
         pnlDialog.setLayout(new BorderLayout());

         //======== pnlContent ========
         {
            pnlContent.setName("pnlContent");
            pnlContent.setLayout(new GridBagLayout());
            ((GridBagLayout)pnlContent.getLayout()).columnWidths = new int[] {0, 0, 182, 0};
            ((GridBagLayout)pnlContent.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0};
            ((GridBagLayout)pnlContent.getLayout()).columnWeights = new double[] {0.0, 0.0, 1.0, 0.0001};
            ((GridBagLayout)pnlContent.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0001};

            //---- lblInstructions ----
            lblInstructions.setText("A new database will be created with the name below. The rebuild will copy all data except for inventory and orders.   \n\nPlease enter a new database name below. An error will be displayed if the database already exists.");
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

            //---- label2 ----
            label2.setText("Copying from:");
            label2.setName("label2");
            pnlContent.add(label2, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
               GridBagConstraints.CENTER, GridBagConstraints.BOTH,
               new Insets(0, 0, 5, 5), 0, 0));

            //---- lblOldDbName ----
            lblOldDbName.setName("lblOldDbName");
            pnlContent.add(lblOldDbName, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
               GridBagConstraints.CENTER, GridBagConstraints.BOTH,
               new Insets(0, 0, 5, 0), 0, 0));

            //---- lblDatabase ----
            lblDatabase.setText("Database:");
            lblDatabase.setName("lblDatabase");
            pnlContent.add(lblDatabase, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
               GridBagConstraints.CENTER, GridBagConstraints.BOTH,
               new Insets(0, 0, 5, 5), 0, 0));

            //---- txtDatabase ----
            txtDatabase.setMaxCharacters(64);
            txtDatabase.setHorizontalAlignment(SwingConstants.TRAILING);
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
         }
         pnlDialog.add(pnlContent, BorderLayout.CENTER);

         //======== pnlButtons ========
         {
            pnlButtons.setBorder(new EmptyBorder(12, 0, 0, 0));
            pnlButtons.setName("pnlButtons");
            pnlButtons.setLayout(new GridBagLayout());
            ((GridBagLayout)pnlButtons.getLayout()).columnWidths = new int[] {0, 85, 80};
            ((GridBagLayout)pnlButtons.getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0};

            //---- btnRebuild ----
            btnRebuild.setText("Rebuild");
            btnRebuild.setName("btnRebuild");
            btnRebuild.addActionListener(e -> btnRebuildActionPerformed());
            pnlButtons.add(btnRebuild, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
               GridBagConstraints.CENTER, GridBagConstraints.BOTH,
               new Insets(0, 0, 0, 5), 0, 0));

            //---- btnCancel ----
            btnCancel.setText("Cancel");
            btnCancel.setName("btnCancel");
            btnCancel.addActionListener(e -> btnCancelActionPerformed());
            pnlButtons.add(btnCancel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
               GridBagConstraints.CENTER, GridBagConstraints.BOTH,
               new Insets(0, 0, 0, 0), 0, 0));
         }
         pnlDialog.add(pnlButtons, BorderLayout.SOUTH);
      }
      contentPane.add(pnlDialog, BorderLayout.CENTER);
      setSize(340, 355);
      setLocationRelativeTo(getOwner());
      // JFormDesigner - End of component initialization  //GEN-END:initComponents  @formatter:on
   }

   // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables  @formatter:off
   private JLabel lblOldDbName;
   private FBTextField txtDatabase;
   private JButton btnRebuild;
   // JFormDesigner - End of variables declaration  //GEN-END:variables  @formatter:on
}
