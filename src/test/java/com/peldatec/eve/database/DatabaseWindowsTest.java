/*
 * Drives the database administration window on a display against a live database server, one area
 * of the window per test. Each test saves its own database list, then opens the window on the
 * event thread through open. It acts through WindowDriver's helpers that find components by name,
 * and answers every option pane by its title while checking that pane's message. Opened windows
 * are collected so that closeWindows can dispose of them and delete both list files. The login
 * made before all tests is the one the add and restore forms connect with, and it is dropped
 * together with the test databases afterwards.
 */
package com.peldatec.eve.database;

import com.peldatec.eve.database.panels.DatabaseSelectionPanel;
import com.peldatec.eve.dialogs.UploadReasonDialog;
import com.peldatec.util.ServerProperties;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.PropertyConst;

import java.awt.Dialog;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.peldatec.eve.WindowDriver.answer;
import static com.peldatec.eve.WindowDriver.assumeDisplay;
import static com.peldatec.eve.WindowDriver.find;
import static com.peldatec.eve.WindowDriver.later;
import static com.peldatec.eve.WindowDriver.onEdt;
import static com.peldatec.eve.WindowDriver.press;
import static com.peldatec.eve.WindowDriver.pressInMenu;
import static com.peldatec.eve.WindowDriver.type;
import static com.peldatec.eve.WindowDriver.waitClosed;
import static com.peldatec.eve.WindowDriver.waitFor;
import static com.peldatec.eve.WindowDriver.waitForDialog;
import static com.peldatec.eve.WindowDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server administration window (options of the server window, or the standalone tool) driven
 * on a display: its database list with the list's actions, the restore tab, the keys check of its
 * OK button, the rebuild dialog, and the conversion of an old database list at opening.
 */
class DatabaseWindowsTest {

    /** A database login with a password, which the new-database and restore forms require. */
    private static final String LOGIN = "eve_tools";
    /**
     * Password of LOGIN. It is used both when the login is created and when it is typed into the
     * forms, so the two always match.
     */
    private static final String LOGIN_PASSWORD = "tools-pass";

    /**
     * The database list the window reads when it opens. open(DatabaseSettings...) writes it, and
     * closeWindows deletes it, so each test sees only the list it saved itself.
     */
    private static final File LIST_FILE = new File(DatabaseSettings.SETTINGS_FILE);
    /**
     * The older list file, relative to the working directory. The conversion test writes it and
     * expects the window to remove it when it opens.
     */
    private static final File OLD_LIST_FILE = new File("dbsettings.xml");
    /**
     * Folder the list's backup action writes to, two levels above the working directory. backupsOf
     * looks here for files named after a database followed by an underscore.
     */
    private static final File BACKUP_FOLDER = new File(System.getProperty("user.dir") + "/../../data/backups");

    /**
     * Every window the current test opened, so that closeWindows can dispose of them even when an
     * assertion failed partway through.
     */
    private final List<DBSelectionDialog> windows = new ArrayList<>();

    /**
     * Per-test folder that JUnit creates and deletes. The restore test writes its backup file here
     * rather than in BACKUP_FOLDER.
     */
    @TempDir
    Path folder;

    /**
     * Creates the shared login through a root connection taken from
     * DatabaseToolsTest.emptyDatabase. IF NOT EXISTS lets the statement succeed when a user of
     * that name is already there.
     */
    @BeforeAll
    static void createLogin() throws Exception {
        assumeDisplay();
        DatabaseSettings root = DatabaseToolsTest.emptyDatabase("login");
        DatabaseToolsTest.execute(root, "CREATE USER IF NOT EXISTS '" + LOGIN + "'@'%' IDENTIFIED BY '" + LOGIN_PASSWORD + "'");
        // In a grant pattern, underscore and percent are wildcards, so the escaped underscores
        // make the login reach only databases whose names start with eve_tools_.
        DatabaseToolsTest.execute(root, "GRANT ALL PRIVILEGES ON `eve\\_tools\\_%`.* TO '" + LOGIN + "'@'%'");
        // restoring a backup recreates its views and triggers under their recorded definer
        DatabaseToolsTest.execute(root, "GRANT SET USER ON *.* TO '" + LOGIN + "'@'%'");
    }

    /**
     * Removes the login first and then every test database, so the add, restore and rebuild
     * targets do not outlive the class.
     */
    @AfterAll
    static void dropLogin() throws Exception {
        DatabaseToolsTest.execute(DatabaseToolsTest.emptyDatabase("login"), "DROP USER IF EXISTS '" + LOGIN + "'@'%'");
        DatabaseToolsTest.dropDatabases();
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Disposal runs on the event thread as Swing requires. The list files are deleted
        // afterwards, so the next test's open finds no list left over from this one.
        onEdt(() -> {
            windows.forEach(DBSelectionDialog::dispose);
            return null;
        });
        // File.delete returns false when the file is absent. That result is ignored because not
        // every test writes both files.
        LIST_FILE.delete();
        OLD_LIST_FILE.delete();
    }

    /**
     * Saves the given databases as the list before the window reads it. The LinkedHashSet keeps
     * them in argument order.
     */
    private DBSelectionDialog open(DatabaseSettings... listed) throws Exception {
        Set<DatabaseSettings> list = new LinkedHashSet<>(List.of(listed));
        DatabaseSettings.saveDatabaseSettingsList(list);
        return open();
    }

    private DBSelectionDialog open() throws Exception {
        // as the server window opens it for a stopped server
        DBSelectionDialog window = onEdt(() -> {
            // MODE_DIALOG with no owner. The window is shown inside onEdt and handed back once the
            // event thread has run that call.
            DBSelectionDialog dialog = new DBSelectionDialog(DBSelectionDialog.MODE_DIALOG, null);
            dialog.setVisible(true);
            return dialog;
        });
        // Recorded so that closeWindows disposes of it.
        windows.add(window);
        return window;
    }

    /**
     * Reads the Database Name column in model order rather than view order, so sorting the table
     * does not change the result. Each value goes through String.valueOf, so an empty cell reads
     * as "null".
     */
    private static List<String> listedNames(DBSelectionDialog window) throws Exception {
        JTable table = find(window, "tblDatabase");
        return onEdt(() -> {
            List<String> names = new ArrayList<>();
            for (int row = 0; row < table.getModel().getRowCount(); row++) {
                names.add(String.valueOf(table.getModel().getValueAt(row, table.getColumn("Database Name").getModelIndex())));
            }
            return names;
        });
    }

    private static void select(DBSelectionDialog window, DatabaseSettings settings) throws Exception {
        JTable table = find(window, "tblDatabase");
        // listedNames gives model positions, so the index is converted to a view row before the
        // row is selected.
        int row = table.convertRowIndexToView(listedNames(window).indexOf(settings.getDbName()));
        onEdt(() -> {
            table.setRowSelectionInterval(row, row);
            return null;
        });
    }

    /**
     * File.listFiles gives null when the folder does not exist. That case is returned as an empty
     * list.
     */
    private static List<File> backupsOf(DatabaseSettings settings) {
        File[] files = BACKUP_FOLDER.listFiles((dir, name) -> name.startsWith(settings.getDbName() + "_"));
        return files == null ? List.of() : List.of(files);
    }

    @Test
    void listActionsWorkOnTheSelectedDatabase() throws Exception {
        DatabaseSettings first = DatabaseToolsTest.newCompany("listed");
        DatabaseSettings second = DatabaseToolsTest.newCompany("other");
        DBSelectionDialog window = open(first, second);
        DatabaseSelectionPanel panel = find(window, "pnlDatabaseSettings");
        assertTrue(listedNames(window).containsAll(List.of(first.getDbName(), second.getDbName())));

        // The menu items act on the selected row, so the first database is selected before the
        // version, backup, maintenance and optimise items are used.
        select(window, first);
        pressInMenu(panel, "tblDatabase", "mniVersion");
        // answer presses OK on the pane with the given title and returns that pane's message text.
        assertEquals("Database Version: 184", answer("Database Version", JOptionPane.OK_OPTION));

        pressInMenu(panel, "tblDatabase", "mniBackup");
        assertEquals("Successfully ran database backup.", answer("Success", JOptionPane.OK_OPTION));
        // Exactly one backup must exist for the first database, so a leftover file from an earlier
        // run with the same name would fail this check.
        assertEquals(1, backupsOf(first).size());

        pressInMenu(panel, "tblDatabase", "mniFixCorruption");
        assertEquals("The database maintenance succeeded!", answer("Database Maintenance", JOptionPane.OK_OPTION));
        pressInMenu(panel, "tblDatabase", "mniOptimize");
        assertEquals("Successfully ran database optimizations.", answer("Success", JOptionPane.OK_OPTION));
        // The backups are deleted here, before the drop, so BACKUP_FOLDER does not grow with every
        // run.
        backupsOf(first).forEach(File::delete);

        // Remove only takes the entry off the list; Drop also deletes the database
        select(window, second);
        press(panel, "btnRemove");
        select(window, first);
        pressInMenu(panel, "tblDatabase", "mniDropDatabase");
        assertTrue(answer("Delete Database", JOptionPane.YES_OPTION).contains(first.getDbName()));
        // The list empties only after both removals: the second database by Remove, and the first
        // by Drop once the Yes answer confirmed it.
        waitUntil(() -> listedNames(window).isEmpty());
        assertTrue(DatabaseToolsTest.exists(second));
        assertFalse(DatabaseToolsTest.exists(first));
    }

    @Test
    void addCreatesTheDatabaseWithTheChosenCostingMethod() throws Exception {
        DatabaseSettings added = DatabaseToolsTest.emptyDatabase("added");
        DBSelectionDialog window = open();
        press(find(window, "pnlDatabaseSettings"), "btnAdd");
        NewDatabaseDialog form = waitFor(NewDatabaseDialog.class);
        // The dash fails the form's name check. The first Connect must therefore raise the
        // validation pane and leave the form open for the valid name.
        type(form, "txtDatabase", "with-dash");
        type(form, "txtHost", "127.0.0.1");
        type(form, "txtPort", "3306");
        type(form, "txtUsername", LOGIN);
        type(form, "txtPassword", LOGIN_PASSWORD);
        press(form, "btnConnect");
        assertEquals("Database name can only contain letters, numbers, and underscore.", answer("Data Validation", JOptionPane.OK_OPTION));

        type(form, "txtDatabase", added.getDbName());
        press(form, "btnConnect");
        // With a valid name and the shared login, Connect leads to the costing method choice,
        // which comes before the database appears in the list.
        CostingMethodDialog costing = waitFor(CostingMethodDialog.class);
        press(costing, "rbnFifo");
        press(costing, "btnOk");
        waitUntil(() -> listedNames(window).contains(added.getDbName()));
        // The FIFO button must end up as the costing method row in the new database's system
        // properties, read by its key.
        assertEquals(CostingMethodConst.CM_FIFO.getName(), DatabaseToolsTest.value(added,
                "SELECT sysValue FROM sysproperties WHERE sysKey = '" + SystemPropertyConst.ACCOUNTING_COSTING_METHOD.getName() + "'"));
    }

    @Test
    void restoreFillsANewDatabaseFromABackupFile() throws Exception {
        DatabaseSettings source = DatabaseToolsTest.newCompany("backedup");
        // A marked first-user name makes the restored copy recognisable. The backup is written to
        // the temporary folder, and its path is typed into the restore tab.
        DatabaseToolsTest.execute(source, "UPDATE `" + source.getDbName() + "`.sysuser SET firstName = 'Restored' WHERE id = 1");
        String backup = DatabaseBackup.doBackup(source, folder.toString());
        DatabaseSettings target = DatabaseToolsTest.emptyDatabase("target");

        DBSelectionDialog window = open();
        type(window, "txtRestorePath", backup);
        // A name with a space fails the same name check the add form applies, before any restore
        // starts.
        type(window, "txtDatabase", "bad name");
        type(window, "txtHost", "127.0.0.1");
        type(window, "txtPort", "3306");
        type(window, "txtUsername", LOGIN);
        type(window, "txtPassword", LOGIN_PASSWORD);
        press(window, "btnRestore");
        assertEquals("Database name can only contain letters, numbers, and underscore.", answer("Data Validation", JOptionPane.OK_OPTION));

        type(window, "txtDatabase", target.getDbName());
        press(window, "btnRestore");
        // The confirmation names the target database and is accepted with Yes. The success pane
        // follows the restore.
        assertTrue(answer("Restore Operation", JOptionPane.YES_OPTION).contains(target.getDbName()));
        assertEquals("Database has been restored.", answer("Database Restored", JOptionPane.OK_OPTION));
        // The marked name must now be read from the target, proving its rows came from the backup
        // file.
        assertEquals("Restored", DatabaseToolsTest.value(target, "SELECT firstName FROM sysuser WHERE id = 1"));
        assertTrue(listedNames(window).contains(target.getDbName()));
    }

    @Test
    void okIsRefusedWithoutValidLicenceKeys() throws Exception {
        DatabaseSettings company = DatabaseToolsTest.newCompany("chosen");
        // The server's current database property is read before OK is pressed, to show that a
        // refused OK leaves it unchanged.
        String dbName = ServerProperties.getProperty(PropertyConst.DB_NAME);
        DBSelectionDialog window = open(company);
        select(window, company);
        press(window, "FBServerAdminOKbtn");
        // The keys check fails on the registered name, and the window must stay open afterwards.
        assertEquals("The registered name is not valid.", answer("License Key Error", JOptionPane.OK_OPTION));
        assertTrue(window.isShowing());
        assertEquals(dbName, ServerProperties.getProperty(PropertyConst.DB_NAME));
    }

    @Test
    void oldDatabaseListIsConvertedWhenTheWindowOpens() throws Exception {
        // An old-format list with one entry, which is also marked as current. Opening the window
        // must read it, delete the file and save the entry into the new list.
        Files.writeString(OLD_LIST_FILE.toPath(), "<dbselectiontool><currentsetting alias=\"shop\"/>"
                + "<dbsettings alias=\"shop\" url=\"jdbc:firebirdsql://localhost:3050/C:/data/shop.fdb\" internal=\"true\" internalDBName=\"shop.fdb\"/>"
                + "</dbselectiontool>", StandardCharsets.UTF_8);
        DBSelectionDialog window = open();
        assertFalse(OLD_LIST_FILE.exists());
        // The converted list holds only this entry, so its first element is the old one. Its type
        // and port follow from the URL, and the table shows the whole URL as the name.
        DatabaseSettings converted = DatabaseSettings.loadDatabaseSettingsList().iterator().next();
        assertEquals("Firebird", converted.getType());
        assertEquals(3050, converted.getPort());
        assertTrue(listedNames(window).contains("jdbc:firebirdsql://localhost:3050/C:/data/shop.fdb"));
    }

    @Test
    void sendingACopyToTheVendorIsRefusedByItsService() throws Exception {
        DatabaseSettings company = DatabaseToolsTest.newCompany("sent");
        DBSelectionDialog window = open(company);
        DatabaseSelectionPanel panel = find(window, "pnlDatabaseSettings");
        select(window, company);
        pressInMenu(panel, "tblDatabase", "mniSendToFb");
        UploadReasonDialog reason = waitFor(UploadReasonDialog.class);
        // OK with an empty reason is refused, and the reason dialog stays open so that text can be
        // typed.
        press(reason, "btnOk");
        assertEquals("You must enter a reason to upload file to Fishbowl.", answer("Upload Error", JOptionPane.OK_OPTION));
        type(reason, "txtReason", "Orders do not post");
        press(reason, "btnOk");
        // Once a reason is given, the upload is tried and its failure is reported on a pane titled
        // as a database error.
        assertTrue(answer("Database Error", JOptionPane.OK_OPTION).startsWith("Unable to upload the file"));
        // Files the upload left under the database's name in BACKUP_FOLDER are deleted here.
        backupsOf(company).forEach(File::delete);

        pressInMenu(panel, "tblDatabase", "mniSupportQueries");
        // The support login is a dialog found by its title. Its OK is pressed through answer, and
        // the failed connection then shows a pane of its own.
        Dialog login = waitForDialog("Support Login");
        type(login, "txtUserName", "support");
        type(login, "txtPassword", "secret");
        answer("Support Login", JOptionPane.OK_OPTION);
        assertEquals("You are unable to connect to the support login.", answer("Unable to login.", JOptionPane.OK_OPTION));
    }

    @Test
    void rebuildCopiesSetupDataIntoANewDatabaseWithoutOrders() throws Exception {
        DatabaseSettings old = DatabaseToolsTest.newCompany("rebuilt");
        String db = "`" + old.getDbName() + "`.";
        DatabaseToolsTest.execute(old, "UPDATE " + db + "sysuser SET firstName = 'Kept' WHERE id = 1");
        // A memo row is added so the rebuilt database can be checked to have left it out, while
        // the edited user name must be carried over.
        DatabaseToolsTest.execute(old, "INSERT INTO " + db + "memo (recordId, tableId, memo) VALUES (1, 1, 'dropped')");
        DatabaseSettings rebuilt = DatabaseToolsTest.emptyDatabase("rebuild");

        RebuildDatabaseDialog dialog = onEdt(() -> new RebuildDatabaseDialog(old));
        // Built on the event thread but shown through later, so the test goes on to drive the
        // dialog without waiting for setVisible to return.
        later(() -> dialog.setVisible(true));
        waitFor(RebuildDatabaseDialog.class);
        type(dialog, "txtDatabase", rebuilt.getDbName());
        press(dialog, "btnRebuild");
        answer("Rebuild Operation", JOptionPane.YES_OPTION);
        // Only after the dialog has closed are its settings and the new database read.
        waitClosed(dialog);
        assertNotNull(dialog.getDatabaseSettings());
        assertEquals("Kept", DatabaseToolsTest.value(rebuilt, "SELECT firstName FROM sysuser WHERE id = 1"));
        assertEquals("0", DatabaseToolsTest.value(rebuilt, "SELECT COUNT(*) FROM memo"));
        // The rebuilt database must report the same schema version as a new company database.
        assertEquals("184", DatabaseToolsTest.value(rebuilt, "SELECT MAX(version) FROM databaseversion"));
    }
}
