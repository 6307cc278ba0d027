/*
 * Swing panel that lists saved database connection settings in a single-selection table and runs
 * maintenance actions on whichever row is chosen. Rows come from
 * DatabaseSettings.loadDatabaseSettingsList, each wrapped in a DatabaseSettingsRowData and given a
 * sequential id from the databaseId counter, which the add paths keep advancing. A middle- or
 * right-click on the table opens a popup menu whose items call checkRowSelected and then use that
 * row's settings, mostly through a MariaDB data source, to show the version, drop, repair,
 * optimize, back up, run pulled or support queries, or pack and upload a backup. Most long tasks
 * run inside GenericBouncyDialog; maintenance uses its own modal dialog and a worker thread. init
 * must run after construction, because the table model is created there and the row actions and
 * setEnabled depend on it.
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
import com.peldatec.eve.dialogs.DataQueryDialog;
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
import com.dortevia.sdk.constants.CountryConst;
import com.dortevia.sdk.constants.installer.IndustryTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Path;
import java.sql.SQLException;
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

import org.joda.time.DateTime;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Lays out the table on the left and an add/remove toolbar on the right; the popup menu, the
 * maintenance dialog and the failure panel are built at the same time but are shown only on
 * demand.
 */
public class DatabaseSelectionPanel extends JPanel
{
    /**
     * JDBC URL prefix removed from the stored DB_URL property so that the remainder can be
     * compared with each setting's database name; a URL made of this prefix followed by a name
     * leaves just that name.
     */
    public static final String FIREBIRD_DRIVER_AND_HOST = "jdbc:firebirdsql://localhost:3050/";

    /**
     * Backs tblDatabase; it stays null until init runs, so any handler that reads it before then
     * fails.
     */
    private FBTableModel<DatabaseSettingsRowData> mdlDatabaseSettings;
    /**
     * Next row id to hand out. populateTable resets it to 0, and every added row takes the current
     * value and then increments it, so ids are unique within one load of the table.
     */
    private int databaseId;

    public DatabaseSelectionPanel()
    {
        initComponents();

        // Registers the A and X keys for the add and remove buttons through ButtonAction's
        // Ctrl+Shift helper, once the buttons exist.
        ButtonAction.registerCtrlShiftKeyEvent(btnAdd, KeyEvent.VK_A);
        ButtonAction.registerCtrlShiftKeyEvent(btnRemove, KeyEvent.VK_X);
    }

    /**
     * Fills the table and picks the initial selection; when started is true, the destructive and
     * structural actions are hidden and the add/remove buttons are disabled, while version,
     * backup, support queries and send stay available.
     */
    public void init(boolean started)
    {
        // The model is created with the column settings before any rows exist; populateTable fills
        // it next and loadGUISettings runs only afterwards, so saved column settings are applied
        // to a populated table.
        mdlDatabaseSettings = new FBTableModel<>(tblDatabase, DatabaseSettingsRowData.getSettings());
        populateTable();
        mdlDatabaseSettings.loadGUISettings();
        // This selection pass compares against DB_NAME, not the URL that populateTable uses, and
        // it overrides populateTable's choice when a name matches; with no match the earlier
        // selection stays.
        String currentDb = ServerProperties.getProperty(PropertyConst.DB_NAME, "");

        for (DatabaseSettingsRowData rowData : mdlDatabaseSettings.getTableData())
        {
            // Stops at the first exact name match, so when two rows share a name the one that
            // comes first in the table data wins.
            if (rowData.getDbSettings().getDbName().equals(currentDb))
            {
                mdlDatabaseSettings.setSelectedID(rowData.getID());
                break;
            }
        }

        // The pulled-queries item is hidden and disabled unless the Util employee check passes;
        // setEnabled can later re-enable it but does not make it visible again.
        if (!Util.isFishbowlEmployee())
        {
            mniResetPulled.setEnabled(false);
            mniResetPulled.setVisible(false);
        }

        // Hides each menu item as well as disabling it, because a disabled item would still appear
        // in the popup.
        if(started)
        {
            mniDropDatabase.setEnabled(false);
            mniDropDatabase.setVisible(false);
            mniFixCorruption.setEnabled(false);
            mniFixCorruption.setVisible(false);
            mniOptimize.setEnabled(false);
            mniOptimize.setVisible(false);
            btnAdd.setEnabled(false);
            btnRemove.setEnabled(false);
        }
    }

    /**
     * Rebuilds every row from the saved settings list and selects the row whose name matches the
     * current connection URL, or nothing when none matches.
     */
    private void populateTable()
    {
        Set<DatabaseSettings> settingsList = DatabaseSettings.loadDatabaseSettingsList();

        // With no DB_URL property the empty default gives an empty currentDb, which can only match
        // a setting with an empty name.
        String currentDb = ServerProperties.getProperty(PropertyConst.DB_URL, "")
                .replace(FIREBIRD_DRIVER_AND_HOST, "");
        // Ids restart at 0 on each rebuild, so ids handed out before a rebuild are not reused by
        // later additions.
        databaseId = 0;

        // Clearing first keeps a second call from appending duplicate rows.
        mdlDatabaseSettings.clearData();
        // -1 stays the selection id when no setting matches, which leaves the table without a
        // selected row.
        int selectedId = -1;

        for (DatabaseSettings databaseSettings : settingsList)
        {
            if (currentDb.equals(databaseSettings.getDbName()))
            {
                // selectedId is captured before the increment on the next line, so it equals the
                // id that setting is about to get. Example: if the third setting matches,
                // selectedId is 2 and databaseId ends at 3.
                selectedId = databaseId;
            }

            databaseSettings.setId(databaseId++);
            mdlDatabaseSettings.addRow(new DatabaseSettingsRowData(databaseSettings));
        }

        mdlDatabaseSettings.setSelectedID(selectedId);
    }

    /**
     * Adds one setting from outside the panel, replacing the whole table data with a HashSet, so
     * row order afterwards follows the set's iteration order rather than insertion order.
     */
    public void addDatabaseSetting(DatabaseSettings databaseSettings)
    {
        // The setting itself is given the next id before it is wrapped, which is what
        // setSelectedID below looks up.
        databaseSettings.setId(databaseId++);

        Set<DatabaseSettingsRowData> settingsSet = new HashSet<>();
        // The new row goes in first; if an existing row is equal to it by
        // DatabaseSettingsRowData.equals, addAll leaves the new row in place and the existing one
        // is dropped.
        settingsSet.add(new DatabaseSettingsRowData(databaseSettings));
        settingsSet.addAll(mdlDatabaseSettings.getTableData());

        mdlDatabaseSettings.setTableData(settingsSet);
        mdlDatabaseSettings.setSelectedID(databaseSettings.getId());
    }

    /**
     * Collects the settings behind every row into a fresh set; rows whose settings are equal by
     * DatabaseSettings.equals collapse into one entry.
     */
    public Set<DatabaseSettings> getAllDatabaseSettings()
    {
        final Set<DatabaseSettings> databaseSettingsList = new HashSet<>();

        for (DatabaseSettingsRowData rowData : mdlDatabaseSettings.getTableData())
        {
            databaseSettingsList.add(rowData.getDbSettings());
        }

        return databaseSettingsList;
    }

    /**
     * Returns null when no row is selected, for example after setEnabled(false) cleared the
     * selection.
     */
    public DatabaseSettingsRowData getSelectedDatabaseSetting()
    {
        return mdlDatabaseSettings.getSelectedRowData();
    }

    private void tblDatabaseMouseClicked(MouseEvent e)
    {
        // Only the middle and right buttons open the popup, at the click point relative to the
        // table; left clicks fall through to normal row selection.
        if (e.getButton() == MouseEvent.BUTTON2 || e.getButton() == MouseEvent.BUTTON3)
        {
            mnuPop.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * Collects new connection settings from a dialog, optionally creates the schema and data, and
     * appends the row only if every step succeeded.
     */
    private void btnAddActionPerformed()
    {
        NewDatabaseDialog newDatabaseDialog = new NewDatabaseDialog();
        newDatabaseDialog.setVisible(true);

        DatabaseSettings newDatabaseSettings = newDatabaseDialog.getDatabaseSettings();

        // A null result means the dialog was closed without settings, so nothing is added.
        if (newDatabaseSettings == null){
            return;
        }
        else if (newDatabaseDialog.isNeedsTables())
        {
            // Average costing is the default and remains in use whenever demo data is chosen,
            // since the costing dialog is then skipped.
            String costingMethod = CostingMethodConst.CM_AVG.getName();
            CountryConst country;

            // Without demo data the user picks both the costing method and the country; with demo
            // data the country comes from the first dialog instead.
            if (!newDatabaseDialog.includeDemoData())
            {
                CostingMethodDialog costingMethodDialog = new CostingMethodDialog();
                costingMethodDialog.setVisible(true);

                // Cancelling the costing dialog aborts the whole add, so no row is created for a
                // database without tables.
                if (costingMethodDialog.isCancelled())
                {
                    return;
                }

                costingMethod = costingMethodDialog.getCostingMethod();
                country = costingMethodDialog.getCountry();
            }
            else
            {
                country = newDatabaseDialog.getCountry();
            }

            // Industry stays OTHER unless demo data was requested, in which case the first
            // dialog's choice is used.
            IndustryTypeConst industry = IndustryTypeConst.OTHER;

            if(newDatabaseDialog.includeDemoData())
            {
                industry = newDatabaseDialog.getIndustry();
            }

            NewDatabaseController controller = new NewDatabaseController(newDatabaseSettings,
                                                                         costingMethod,
                                                                         country,
                                                                         industry);

            try
            {
                // Passes whether the database itself is new and whether demo data is loaded; the
                // controller receives the costing method, country and industry chosen above.
                controller.createHibernateMySQLDatabase(newDatabaseDialog.isNewDatabase(),
                                                        newDatabaseDialog.includeDemoData());
            }
            catch (FbiException e)
            {
                // On failure the error is logged and shown, and the method returns before a row is
                // added or an id is used.
                FBLogger.error(e.getMessage(), e);

                UtilGui.showMessageDialog(e.getMessage(),
                                          "Database Creation",
                                          JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // Reached both after a successful creation and when no tables were needed, in which case
        // the settings are only registered in the table.
        newDatabaseSettings.setId(databaseId++);

        mdlDatabaseSettings.addRow(new DatabaseSettingsRowData(newDatabaseSettings));
        // databaseId was just incremented, so databaseId - 1 is the id given to this row. Example:
        // with rows 0 to 2 present, the new row gets 3, the counter becomes 4 and row 3 is
        // selected.
        mdlDatabaseSettings.setSelectedID(databaseId - 1);
    }

    /**
     * Removes the selected connection entry from the table only; no database is touched.
     */
    private void btnRemoveActionPerformed()
    {
        final var rowData = checkRowSelected();

        if (rowData == null)
        {
            return;
        }

        mdlDatabaseSettings.deleteSelectedRows();
        // Selecting the first row afterwards keeps a row selected for the next action whenever the
        // table is not empty.
        mdlDatabaseSettings.setSelectedFirstRow();
    }

    /**
     * Permanently drops the selected database on the server after confirmation, then removes its
     * row.
     */
    private void mniDropDatabaseActionPerformed()
    {
        final var rowData = checkRowSelected();

        if (rowData == null)
        {
            return;
        }

        String databaseName = rowData.getDbSettings().getDbName();
        int response = UtilGui.showConfirmDialog("Are you sure you want to permanently delete the " +
                                                 databaseName + " database?",
                                                 "Delete Database",
                                                 JOptionPane.YES_NO_OPTION);

        // YES_OPTION and OK_OPTION share the same value in JOptionPane, so answering Yes passes
        // this check and No or closing the dialog returns.
        if (response != JOptionPane.OK_OPTION)
        {
            return;
        }

        DatabaseSettings dbSettings = rowData.getDbSettings();

        new GenericBouncyDialog("Deleting", "Dropping database " + dbSettings.getDbName() + ".", null, new Runnable()
        {
            @Override
            public void run()
            {
                // The data source is built from the row's own settings, so the connection targets
                // the server those settings describe.
                MariaDbDataSource dataSource = MySqlConnectionBuilder.createDataSource(dbSettings);

                try (var connection = dataSource.getConnection();
                     var statement = connection.createStatement())
                {
                    // Quote the name as an identifier so it cannot alter the statement
                    statement.executeUpdate("DROP DATABASE IF EXISTS `" + dbSettings.getDbName().replace("`", "``") + "`");
                }
                catch (SQLException e)
                {
                    // SQL failures are only logged; no message is shown to the user.
                    FBLogger.error(e.getMessage(), e);
                }
            }
        });

        // The row is removed once the dialog call returns, whatever the outcome of the SQL
        // statement.
        mdlDatabaseSettings.deleteSelectedRows();
        mdlDatabaseSettings.setSelectedFirstRow();
    }

    /**
     * Shows the alterCommand text of the highest-numbered row in databaseversion. An empty table
     * shows nothing at all. Any SQL error, including a missing table, gets the same path message.
     */
    private void mniVersionActionPerformed()
    {
        final var rowData = checkRowSelected();

        if (rowData == null)
        {
            return;
        }

        DatabaseSettings dbSettings = rowData.getDbSettings();

        MariaDbDataSource dataSource = MySqlConnectionBuilder.createDataSource(dbSettings);

        // Try-with-resources closes the result set, statement and connection in reverse order,
        // including when the query throws.
        try (var connection = dataSource.getConnection();
             var statement = connection.createStatement();
             var rs = statement.executeQuery("SELECT alterCommand FROM databaseversion ORDER BY version DESC LIMIT 1"))
        {
            if( rs.next() )
            {
                String version = rs.getString("alterCommand");
                UtilGui.showMessageDialog("Database Version: " + version,
                                          "Database Version",
                                          JOptionPane.INFORMATION_MESSAGE);
            }
        }
        catch (SQLException ignore)
        {
            UtilGui.showMessageDialog("Unable to access database. Please check the path.",
                                      "Database Version",
                                      JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Runs backup and repair on a worker thread while the modal progress dialog is shown. The
     * thread is started from a queued event, which runs only once the modal dialog is showing,
     * because showing a modal dialog blocks this call until the worker hides it.
     */
    private void mniFixCorruptionActionPerformed()
    {
        final var rowData = checkRowSelected();

        if (rowData == null)
        {
            return;
        }

        // Settings are captured before the dialog is shown so the worker uses the row that was
        // selected when the item was clicked.
        DatabaseSettings dbSettings = rowData.getDbSettings();

        // Re-centres the dialog on this panel on every run, overriding the placement done when the
        // dialog was built.
        dlgMaintenance.setLocationRelativeTo(this);

        SwingUtilities.invokeLater(() -> new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                maintenanceWork(dbSettings);
            }
        }).start());

        dlgMaintenance.setVisible(true);
    }

    /**
     * Backs up the database, then repairs its tables, updating the progress bar from 0 to 30 after
     * the backup; it runs off the event thread and every exit path hides dlgMaintenance.
     */
    private void maintenanceWork(DatabaseSettings dbSettings)
    {
        barProgress.setValue(0);

        try
        {
            // Backup runs first, and a failed backup returns before any repair is attempted.
            DatabaseBackup.doBackup(dbSettings, null);
        }
        catch (FBException e)
        {
            FBLogger.error(e.getMessage(), e);

            // The modal dialog is hidden before the error is shown, which releases the
            // setVisible(true) call waiting in mniFixCorruptionActionPerformed.
            dlgMaintenance.setVisible(false);

            UtilGui.showMessageDialog(e.getMessage(),
                                      "Maintenance Error",
                                      JOptionPane.ERROR_MESSAGE);
            return;
        }

        barProgress.setValue(30);

        MariaDbDataSource dataSource = MySqlConnectionBuilder.createDataSource(dbSettings);

        try(var connection = dataSource.getConnection())
        {
            // The connection is closed by try-with-resources whether the repair succeeds or
            // throws.
            DatabaseUtil.repairTables(connection);
        }
        catch (SQLException | DatabaseUpdateException e)
        {
            FBLogger.error(e.getMessage(), e);

            dlgMaintenance.setVisible(false);

            // A repair failure shows the prebuilt pnlMaintenanceFail panel as the message, not the
            // exception text, which is only logged.
            UtilGui.showMessageDialog(pnlMaintenanceFail,
                                      "Maintenance Error",
                                      JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Success also hides the dialog first, so the confirmation appears only after the progress
        // dialog is gone.
        dlgMaintenance.setVisible(false);

        UtilGui.showMessageDialog("The database maintenance succeeded!",
                                  "Database Maintenance",
                                  JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Runs the pulled database queries against the selected database inside a progress dialog and
     * reports the result.
     */
    private void mniResetPulledActionPerformed()
    {
        final var rowData = checkRowSelected();

        if (rowData == null){
            return;
        }

        new GenericBouncyDialog("Pulled Queries", "Running pulled queries", null, () ->
        {
            MariaDbDataSource dataSource = MySqlConnectionBuilder.createDataSource(rowData.getDbSettings());


            try(var connection = dataSource.getConnection())
            {
                DatabaseUtil.runPulledQueries(connection);
            }
            catch (SQLException | DatabaseUpdateException e)
            {
                // The exception text is shown directly and nothing is logged on this path.
                UtilGui.showMessageDialog(e.getMessage(),
                                          "Database Error",
                                          JOptionPane.ERROR_MESSAGE);
                return;
            }

            UtilGui.showMessageDialog("Successfully ran pulled database queries.",
                                      "Success",
                                      JOptionPane.INFORMATION_MESSAGE);
        });
    }

    /**
     * Opens the support query dialog for the selected database's settings; no connection is opened
     * here.
     */
    private void mniSupportQueriesActionPerformed()
    {
        final var rowData = checkRowSelected();

        if (rowData == null)
        {
            return;
        }

        DatabaseSettings dbSettings = rowData.getDbSettings();
        DataQueryDialog dlgDataQuery = new DataQueryDialog();
        dlgDataQuery.showDialog(dbSettings);
    }

    /**
     * Runs table optimization on the selected database and reports success or a generic path
     * error.
     */
    private void mniOptimizeActionPerformed()
    {
        final var rowData = checkRowSelected();

        if (rowData == null)
        {
            return;
        }

        new GenericBouncyDialog("Database Optimization", "Optimizing database", null, new Runnable()
        {
            @Override
            public void run()
            {
                MariaDbDataSource dataSource = MySqlConnectionBuilder.createDataSource(rowData.getDbSettings());

                try (var connection = dataSource.getConnection())
                {
                    DatabaseUtil.optimizeTables(connection);
                }
                catch (SQLException | DatabaseUpdateException ignore)
                {
                    // The exception is discarded, so the cause of a failure appears in neither the
                    // dialog nor the log.
                    UtilGui.showMessageDialog("Unable to optimize database. Please check the path.",
                                              "Database Optimization",
                                              JOptionPane.ERROR_MESSAGE);
                    return;
                }

                UtilGui.showMessageDialog("Successfully ran database optimizations.",
                                          "Success",
                                          JOptionPane.INFORMATION_MESSAGE);
            }
        });
    }

    /**
     * Makes a backup of the selected database through DatabaseBackup with a null second argument
     * and reports the outcome.
     */
    private void mniBackupActionPerformed()
    {
        final var rowData = checkRowSelected();

        if (rowData == null)
        {
            return;
        }

        new GenericBouncyDialog("Database Backup", "Backing up database", null, new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    DatabaseBackup.doBackup(rowData.getDbSettings(), null);
                }
                catch (FBException ignore)
                {
                    UtilGui.showMessageDialog("Unable to backup the database. Please check server permissions..",
                                              "Database Error",
                                              JOptionPane.ERROR_MESSAGE);
                    return;
                }

                UtilGui.showMessageDialog("Successfully ran database backup.",
                                          "Success",
                                          JOptionPane.INFORMATION_MESSAGE);
            }
        });
    }

    /**
     * Backs up the selected database, zips the backup with the logs folder and a reason file, and
     * uploads the archive, all inside one progress dialog.
     */
    private void mniSendToFbActionPerformed()
    {
        final var rowData = checkRowSelected();

        if (rowData == null)
        {
            return;
        }

        UploadReasonDialog reasonDialog = new UploadReasonDialog();

        // A reason that Util.isEmpty treats as empty cancels the upload before any backup work
        // starts.
        if (Util.isEmpty(reasonDialog.getMessage()))
        {
            return;
        }

        new GenericBouncyDialog("Sending to Fishbowl", "Creating database backup and sending copy to Fishbowl.", null, new Runnable()
        {
            @Override
            public void run()
            {
                String backupFilePath;

                try
                {
                    // The three-argument doBackup returns the backup file's path, which becomes
                    // the first entry in the zip.
                    backupFilePath = DatabaseBackup.doBackup(rowData.getDbSettings(), null, true);
                }
                catch (FBException ignore)
                {
                    UtilGui.showMessageDialog("Unable to backup the database. Please check server permissions..",
                                              "Database Error",
                                              JOptionPane.ERROR_MESSAGE);
                    return;
                }

                File backupFile = new File(backupFilePath);
                // The logs folder sits under Util's base directory constant; the whole directory
                // path is handed to the zip.
                File logsDir = new File(Util.FISHBOWL_DIRECTORY + "logs");

                // Details use HTML line breaks because the combined text is both written to the
                // reason file and passed as the upload message.
                StringBuilder serverDetails = new StringBuilder();
                serverDetails.append("<br/><br/>Server Operating System: ")
                        .append(ServerProperties.getProperty(PropertyConst.OS.getName()))
                        .append(" ")
                        .append(ServerProperties.getProperty(PropertyConst.ARCH.getName()))
                        .append("<br/>");
                serverDetails.append("Server Version: ").append(new Versioning().getInstalledVersion()).append("<br/>");
                serverDetails.append("Server Encoding: ").append(ServerProperties.getProperty(PropertyConst.EVENT_ENCODE.getName())).append("<br/>");

                // The running JVM's input arguments are joined with commas, so every startup
                // option appears on one line.
                RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
                String options = String.join(",", bean.getInputArguments());
                serverDetails.append("<br/>\n<br/>\nFishbowl Server Settings: ").append(options);
                serverDetails.append("<br/>\nOperating System: ").append(System.getProperty("os.name")).append(" ")
                        .append(System.getProperty("os.arch")).append("<br/>\n");
                // The reason text comes first, followed by server and JVM details.
                String reasonMessage = reasonDialog.getMessage() + serverDetails.toString();

                File tempReasonFile;
                File tempZipFile;


                try
                {
                    // A failure creating either temporary file, or writing the reason, is reported
                    // as one permissions message and stops the upload.
                    tempReasonFile = File.createTempFile("reason", ".txt");

                    try(var writer = new FileWriter(tempReasonFile))
                    {
                        writer.write(reasonMessage);
                    }

                    // createTempFile adds its own unique part, so this prefix only labels the
                    // file; it is the hash code of the current minute formatted as text.
                    tempZipFile = File.createTempFile(String.valueOf(new DateTime().toString("yyyy-MM-dd-HH-mm").hashCode()), ".tmp");
                }
                catch (IOException e)
                {
                    FBLogger.error(e.getMessage(), e);

                    UtilGui.showMessageDialog("Unable to create temporary files. Please check file permissions.",
                                              "Database Error",
                                              JOptionPane.ERROR_MESSAGE);

                    return;
                }

                // Three entries are packed: the backup file, the logs directory and the reason
                // file, in that order.
                List<Path> filePathList = new ArrayList<>();
                filePathList.add(backupFile.toPath());
                filePathList.add(logsDir.toPath());
                filePathList.add(tempReasonFile.toPath());

                try
                {
                    ZipUtil.pack(filePathList, tempZipFile.toPath());
                    String version = new Versioning().getVersion();
                    // The upload name is "database-" followed by the installed Versioning version.
                    UploadUtil.uploadToFishbowl(tempZipFile, "database-" + version, reasonMessage);
                }
                catch (IOException e)
                {
                    // An IOException from either packing or uploading shows the same zip message,
                    // so upload I/O failures are reported as zip failures.
                    FBLogger.error(e.getMessage(), e);

                    UtilGui.showMessageDialog("Unable to zip files. Please check file permissions.",
                                              "Database Error",
                                              JOptionPane.ERROR_MESSAGE);
                    return;
                }
                catch (ExceptionMainFree e)
                {
                    // ExceptionMainFree failures show their own message text rather than a fixed
                    // one.
                    FBLogger.error(e.getMessage(), e);

                    UtilGui.showMessageDialog(e.getMessage(),
                                              "Database Error",
                                              JOptionPane.ERROR_MESSAGE);
                    return;
                }

                UtilGui.showMessageDialog("Successfully sent database backup to Fishbowl.",
                                          "Success",
                                          JOptionPane.INFORMATION_MESSAGE);

            }
        });
    }

    /**
     * Returns the selected row, or shows a selection error and returns null; every row action
     * stops on that null.
     */
    private DatabaseSettingsRowData checkRowSelected()
    {
        final var rowData = mdlDatabaseSettings.getSelectedRowData();

        if (rowData == null)
        {
            UtilGui.showMessageDialog("Please select a database on the database tab.",
                                      "Database Selection",
                                      JOptionPane.ERROR_MESSAGE);
            return null;
        }

        return rowData;
    }

    /**
     * Enables or disables the table, buttons and most popup items together; the backup and
     * support-query items keep whatever state they had.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        tblDatabase.setEnabled(enabled);

        // Disabling the table also clears the selection, so getSelectedDatabaseSetting returns
        // null while the panel is disabled.
        if(!tblDatabase.isEnabled())
        {
            mdlDatabaseSettings.setSelectedID(-1);
        }

        btnAdd.setEnabled(enabled);
        btnRemove.setEnabled(enabled);

        mniDropDatabase.setEnabled(enabled);
        mniFixCorruption.setEnabled(enabled);
        mniOptimize.setEnabled(enabled);
        // Enabling turns this item back on even if init hid it, though it stays invisible.
        mniResetPulled.setEnabled(enabled);
        mniSendToFb.setEnabled(enabled);
        mniVersion.setEnabled(enabled);
    }

    /**
     * Builds every component and wires each listener to its handler method; it must run before the
     * constructor registers the keyboard shortcuts.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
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
        mniSupportQueries = new JMenuItem();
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
        // Column 0 holds the table and takes all spare width; column 1 holds the toolbar at its
        // preferred width, and the tiny trailing weights are the designer's filler entries.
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
            // Mouse clicks are forwarded so the popup can be shown on middle or right clicks.
            tblDatabase.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    tblDatabaseMouseClicked(e);
                }
            });
            scrPane.setViewportView(tblDatabase);
        }
        // The right inset of 5 separates the table from the toolbar.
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

            //---- mniSupportQueries ----
            mniSupportQueries.setText("Run Support Queries");
            mniSupportQueries.setName("mniSupportQueries");
            mniSupportQueries.addActionListener(e -> mniSupportQueriesActionPerformed());
            mnuPop.add(mniSupportQueries);

            //---- mniSendToFb ----
            mniSendToFb.setText("Send Copy to Fishbowl");
            mniSendToFb.setName("mniSendToFb");
            mniSendToFb.addActionListener(e -> mniSendToFbActionPerformed());
            mnuPop.add(mniSendToFb);
        }

        //======== dlgMaintenance ========
        {
            dlgMaintenance.setTitle("Database Maintenance");
            // Modal, so showing it blocks the caller until the worker hides it.
            dlgMaintenance.setModal(true);
            // Closing from the window controls is ignored, so only maintenanceWork can dismiss the
            // dialog.
            dlgMaintenance.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            dlgMaintenance.setName("dlgMaintenance");
            var dlgMaintenanceContentPane = dlgMaintenance.getContentPane();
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
            // Packed and centred on its owner here; each maintenance run re-centres it on this
            // panel.
            dlgMaintenance.pack();
            dlgMaintenance.setLocationRelativeTo(dlgMaintenance.getOwner());
        }

        //======== pnlMaintenanceFail ========
        {
            pnlMaintenanceFail.setName("pnlMaintenanceFail");
            // Used only as the message content shown when table repair fails.
            pnlMaintenanceFail.setLayout(new GridBagLayout());
            ((GridBagLayout)pnlMaintenanceFail.getLayout()).columnWidths = new int[] {0, 0};
            ((GridBagLayout)pnlMaintenanceFail.getLayout()).rowHeights = new int[] {0, 0, 0, 0};
            ((GridBagLayout)pnlMaintenanceFail.getLayout()).columnWeights = new double[] {1.0, 1.0E-4};
            ((GridBagLayout)pnlMaintenanceFail.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 1.0E-4};

            //---- label1 ----
            label1.setText("<html>Database maintenance failed.<br />\nContact technical support.</html>");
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

            // The chat link's target is whatever Util.getResponseFromUrl returns for the chat URL
            // constant, fetched at construction time.
            String chatUrl = Util.getResponseFromUrl( URLConst.CHAT_URL.getUrl(), new HashMap<>());
            FBLinkInternet link = new FBLinkInternet("Online Chat", chatUrl);
            lblChatLink.setLink( link );
            lblChatLink.setText("Online Chat" );
            lblChatLink.setName("lblChatLink");
            pnlMaintenanceFail.add(lblChatLink, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 15, 0, 0), 0, 0));
        }
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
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
    private JMenuItem mniSupportQueries;
    private JMenuItem mniSendToFb;
    /**
     * Modal progress dialog shared by every maintenance run; maintenanceWork hides it on all
     * paths.
     */
    private JDialog dlgMaintenance;
    /**
     * Progress indicator updated from the worker thread: 0 at the start and 30 after the backup.
     */
    private JProgressBar barProgress;
    private JPanel pnlMaintenanceFail;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
