package com.peldatec.eve.database;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.security.Password;
import com.peldatec.util.ServerProperties;
import com.dortevia.dbversioning.DatabaseUpdateException;
import com.dortevia.dbversioning.DatabaseUtil;
import com.dortevia.dbversioning.creation.NewDatabaseController;
import com.dortevia.dbversioning.creation.ScriptRunner;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.CountryConst;
import com.dortevia.sdk.constants.installer.IndustryTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyConst;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The database tools of the server administration window, through the code its actions call:
 * backup with the machine's mysqldump, restore of a backup with the mysql client, the table
 * maintenance, the pulled queries and the migration check. Each test works on company databases
 * of its own, made by the new-database path.
 */
class DatabaseToolsTest {

    /**
     * Static list shared by every test of the class, and read once by dropDatabases.
     */
    private static final List<DatabaseSettings> CREATED = new ArrayList<>();

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so the backups of
     * different tests never mix.
     */
    @TempDir
    Path folder;

    /** A company database made as the administration window's Add button makes one. */
    static DatabaseSettings newCompany(String prefix) throws FbiException {
        DatabaseSettings settings = emptyDatabase(prefix);
        new NewDatabaseController(settings, CostingMethodConst.CM_AVG.getName(), CountryConst.US, IndustryTypeConst.OTHER)
                .createHibernateMySQLDatabase(true, false);
        return settings;
    }

    /** The settings of a database not made yet, dropped when the tests end. */
    static DatabaseSettings emptyDatabase(String prefix) {
        DatabaseSettings settings = new DatabaseSettings();
        settings.setHost("127.0.0.1");
        settings.setPort(3306);
        // The nanoTime suffix makes every name unique, e.g. eve_tools_source_123456789.
        settings.setDbName("eve_tools_" + prefix + "_" + System.nanoTime());
        settings.setUsername("root");
        settings.setCleanPassword("");
        // The name is recorded before the database exists, so a test that fails halfway still has
        // its database dropped.
        CREATED.add(settings);
        return settings;
    }

    static String value(DatabaseSettings settings, String sql) throws SQLException {
        try (Connection connection = MySqlConnectionBuilder.createDataSource(settings).getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            // Returns the first column of the first row, or null when the query returns no row.
            return resultSet.next() ? resultSet.getString(1) : null;
        }
    }

    static void execute(DatabaseSettings settings, String sql) throws SQLException {
        // This connection is not tied to the company database, so callers qualify table names with
        // it, as `db`.table.
        try (Connection connection = MySqlConnectionBuilder.createHostConnection(settings);
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    static boolean exists(DatabaseSettings settings) throws SQLException {
        try (Connection connection = MySqlConnectionBuilder.createHostConnection(settings)) {
            return DatabaseUtil.hasResults(connection, "SHOW DATABASES LIKE '" + settings.getDbName() + "'");
        }
    }

    @AfterAll
    static void dropDatabases() throws SQLException {
        for (DatabaseSettings settings : CREATED) {
            // IF EXISTS is needed because some recorded names were never made, e.g. the one for
            // the missing-database test.
            execute(settings, "DROP DATABASE IF EXISTS `" + settings.getDbName() + "`");
        }
    }

    @Test
    void backupIsRestoredIntoAnotherDatabase() throws Exception {
        DatabaseSettings source = newCompany("source");
        // A marker row that the restored copy must contain.
        execute(source, "INSERT INTO `" + source.getDbName() + "`.sysproperties (sysKey, sysValue, readAllowed, writeAllowed) VALUES ('toolsMarker', 'kept', 1, 1)");

        String path = DatabaseBackup.doBackup(source, folder.toString());
        // The file name is the database name, an underscore, then digit groups of shape
        // dddd-dd-dd-dd-dd, then .sql.
        assertTrue(new File(path).getName().matches(source.getDbName() + "_\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}\\.sql"), path);
        String dump = Files.readString(Path.of(path), StandardCharsets.UTF_8);
        assertTrue(dump.contains("CREATE TABLE `sysuser`"));
        assertTrue(dump.contains("CREATE TABLE `image`"));

        DatabaseSettings target = emptyDatabase("restored");
        // The target database must exist before the dump is run into it.
        execute(target, "CREATE DATABASE `" + target.getDbName() + "`");
        ScriptRunner.runScript(target, new File(path));
        assertEquals("kept", value(target, "SELECT sysValue FROM sysproperties WHERE sysKey = 'toolsMarker'"));
        assertEquals("admin", value(target, "SELECT userName FROM sysuser WHERE id = 1"));
        // Equal row counts in qtyinventory show that data came across as well as the schema.
        assertEquals(value(source, "SELECT COUNT(*) FROM qtyinventory"), value(target, "SELECT COUNT(*) FROM qtyinventory"));
    }

    @Test
    void companyMadeInTheAddDialogsCollationIsBackedUp() throws Exception {
        DatabaseSettings company = emptyDatabase("unicode");
        // The database is made first with utf8mb4_unicode_ci, and the controller then builds the
        // company into it. The dump must still contain the view.
        execute(company, "CREATE DATABASE " + company.getDbName() + " CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci");
        new NewDatabaseController(company, CostingMethodConst.CM_FIFO.getName(), CountryConst.US, IndustryTypeConst.OTHER)
                .createHibernateMySQLDatabase(true, false);
        String dump = Files.readString(Path.of(DatabaseBackup.doBackup(company, folder.toString())), StandardCharsets.UTF_8);
        assertTrue(dump.contains("VIEW `tagtrackingview`"));
    }

    @Test
    void backupForSupportLeavesImagesOut() throws Exception {
        DatabaseSettings source = newCompany("noimages");
        // The third argument true leaves the image table out. The folder is given with a trailing
        // separator here.
        String dump = Files.readString(Path.of(DatabaseBackup.doBackup(source, folder + File.separator, true)));
        assertFalse(dump.contains("CREATE TABLE `image`"));
        assertTrue(dump.contains("CREATE TABLE `part`"));
    }

    @Test
    void failedBackupOrRestoreReportsTheToolsError() throws Exception {
        DatabaseSettings missing = emptyDatabase("missing");
        // Backing up a database that was never made fails with an FBException that carries the
        // server's "Unknown database" text.
        FBException backup = assertThrows(FBException.class, () -> DatabaseBackup.doBackup(missing, folder.toString()));
        assertTrue(backup.getMessage().contains("Unknown database"), backup.getMessage());

        DatabaseSettings target = newCompany("badscript");
        // The script comes from a stream. An insert into a table that does not exist fails with an
        // FbiException whose message names that table.
        FbiException restore = assertThrows(FbiException.class, () -> ScriptRunner.runScript(target,
                new ByteArrayInputStream("INSERT INTO nosuchtable VALUES (1);".getBytes(StandardCharsets.UTF_8))));
        assertTrue(restore.getMessage().contains("nosuchtable"), restore.getMessage());
    }

    @Test
    void maintenanceRepairsAndOptimizesEveryTable() throws Exception {
        DatabaseSettings company = newCompany("maintenance");
        try (Connection connection = MySqlConnectionBuilder.createDataSource(company).getConnection()) {
            // Repair runs before optimize on the same connection. The admin row must still be
            // readable afterwards.
            DatabaseUtil.repairTables(connection);
            DatabaseUtil.optimizeTables(connection);
        }
        assertEquals("admin", value(company, "SELECT userName FROM sysuser WHERE id = 1"));
    }

    @Test
    void pulledQueriesResetTheCopysOutsideSettings() throws Exception {
        DatabaseSettings copy = newCompany("pulled");
        String db = "`" + copy.getDbName() + "`.";
        // Settings that point outside the copy are changed first: the admin password, active
        // schedules, and an smtpServer row.
        execute(copy, "UPDATE " + db + "sysuser SET userPwd = 'other' WHERE id = 1");
        execute(copy, "UPDATE " + db + "fbschedule SET activeFlag = 1");
        execute(copy, "INSERT INTO " + db + "sysproperties (sysKey, sysValue, readAllowed, writeAllowed) VALUES ('smtpServer', 'mail.example', 1, 1)");

        try (Connection connection = MySqlConnectionBuilder.createDataSource(copy).getConnection()) {
            DatabaseUtil.runPulledQueries(connection);
        }
        // After the pulled queries the admin password hash is that of "admin", no schedule is
        // active, the smtpServer row is gone and Acct Type is "None".
        assertEquals(Password.hash("admin"), value(copy, "SELECT userPwd FROM sysuser WHERE id = 1"));
        assertEquals("0", value(copy, "SELECT COUNT(*) FROM fbschedule WHERE activeFlag = 1"));
        assertEquals("0", value(copy, "SELECT COUNT(*) FROM sysproperties WHERE sysKey = 'smtpServer'"));
        assertEquals("None", value(copy, "SELECT sysValue FROM sysproperties WHERE sysKey = 'Acct Type'"));

        // With the databaseversion row set to 65, the same call must throw
        // DatabaseUpdateException.
        execute(copy, "UPDATE " + db + "databaseversion SET version = 65");
        try (Connection connection = MySqlConnectionBuilder.createDataSource(copy).getConnection()) {
            assertThrows(DatabaseUpdateException.class, () -> DatabaseUtil.runPulledQueries(connection));
        }
    }

    @Test
    void migrationLeavesACurrentServerAsItIs() throws Exception {
        DatabaseSettings company = newCompany("migrate");
        // The DB_NAME setting is kept here to show afterwards that the migration left it
        // unchanged.
        String dbName = ServerProperties.getProperty(PropertyConst.DB_NAME);
        ServerProperties.setProperty(PropertyConst.LOCAL_MYSQL_PATH, "/usr");
        try {
            // the server here is MariaDB 10, not the MySQL 5 the migration moves away from
            DatabaseMigrator.run(company);
        } finally {
            // Removed in finally, so the path setting does not reach later tests. removeProperty
            // takes the property's name.
            ServerProperties.removeProperty(PropertyConst.LOCAL_MYSQL_PATH.getName());
        }
        assertEquals(dbName, ServerProperties.getProperty(PropertyConst.DB_NAME));
        // The company must not have been added to the saved list of database settings.
        assertTrue(DatabaseSettings.loadDatabaseSettingsList().stream().noneMatch(s -> s.getDbName().equals(company.getDbName())));
    }
}
