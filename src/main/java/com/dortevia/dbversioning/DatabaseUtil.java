/*
 * Static JDBC helpers that work on a connection already open to one database. They list its base
 * tables, run table maintenance statements and read their result rows, and reset the settings of a
 * pulled copy after checking its version. All work goes through the caller's connection, which
 * these helpers never close.
 */
package com.dortevia.dbversioning;

import com.peldatec.security.Password;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers for work on a database connection outside the entity layer.
 */
public final class DatabaseUtil {

    /**
     * The oldest database version whose data the pulled queries know.
     */
    private static final int PULLED_QUERIES_MIN_VERSION = 66;

    private DatabaseUtil() {
    }

    /**
     * @return true when the query returns at least one row
     */
    public static boolean hasResults(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            // Only the first row is fetched; an empty result gives false.
            return resultSet.next();
        }
    }

    /**
     * Checks every table of the connection's database and repairs those the check finds damaged.
     *
     * @throws DatabaseUpdateException when a damaged table cannot be repaired
     */
    public static void repairTables(Connection connection) throws SQLException, DatabaseUpdateException {
        for (String table : getTables(connection)) {
            // Each table is checked separately, and a table the check reports as OK is skipped, so
            // only damaged tables are repaired.
            String checkMessage = runTableStatement(connection, "CHECK TABLE", table);
            if (checkMessage == null) {
                continue;
            }
            String repairMessage = runTableStatement(connection, "REPAIR TABLE", table);
            // The first table that cannot be repaired ends the loop; tables after it in the list
            // are neither checked nor repaired.
            if (repairMessage != null) {
                throw new DatabaseUpdateException("Unable to repair the table " + table + ": " + repairMessage);
            }
        }
    }

    /**
     * Optimizes every table of the connection's database (for InnoDB tables the server rebuilds
     * and analyzes them).
     *
     * @throws DatabaseUpdateException when the server reports an error for a table
     */
    public static void optimizeTables(Connection connection) throws SQLException, DatabaseUpdateException {
        for (String table : getTables(connection)) {
            String message = runTableStatement(connection, "OPTIMIZE TABLE", table);
            // Stops at the first table with an error; tables later in the list are not optimized,
            // while those before it stay optimized.
            if (message != null) {
                throw new DatabaseUpdateException("Unable to optimize the table " + table + ": " + message);
            }
        }
    }

    /**
     * Resets the settings of a database pulled from another installation, so that it sends no
     * mail, reaches no outside service and runs no schedule: the admin password becomes "admin",
     * the accounting type None, the mail settings, UPS accounts and Avalara data are removed and
     * every schedule is made inactive.
     *
     * @throws DatabaseUpdateException when the database is older than the version these queries
     *             know
     */
    public static void runPulledQueries(Connection connection) throws SQLException, DatabaseUpdateException {
        try (Statement statement = connection.createStatement()) {
            try (ResultSet resultSet = statement.executeQuery("SELECT MAX(version) FROM databaseversion")) {
                // The version check runs before any change, so a database that is too old is left
                // untouched. For an empty table, MAX gives NULL, which getInt reads as 0, so that
                // database also fails the check.
                if (!resultSet.next() || resultSet.getInt(1) < PULLED_QUERIES_MIN_VERSION) {
                    throw new DatabaseUpdateException("Please update to at least version 15.0 in order to run these queries.");
                }
            }

            // Reset the admin password
            try (PreparedStatement update = connection.prepareStatement("UPDATE sysuser SET userpwd = ? WHERE id = 1")) {
                // The hash is passed as a parameter, so the stored value is exactly what
                // Password.hash returns for "admin".
                update.setString(1, Password.hash("admin"));
                update.executeUpdate();
            }

            // Update accounting type to none
            statement.executeUpdate("UPDATE sysproperties SET sysvalue = 'None' WHERE syskey = 'Acct Type'");

            // Remove email settings
            statement.executeUpdate("DELETE FROM sysproperties WHERE syskey IN ('smtpUser', 'smtpServer', 'smtpPW', 'smtpPort', 'SecureEmail', 'FromEmail', 'FromName')");

            // Delete UPS account information
            statement.executeUpdate("DELETE FROM upsaccount");

            // Disable all schedules
            statement.executeUpdate("UPDATE fbschedule SET activeFlag = 0");

            // Remove Avalara data
            statement.executeUpdate("DELETE FROM plugindata WHERE plugin = 'Avalara'");
        }
    }

    /**
     * The base tables (not views) of the connection's database.
     */
    private static List<String> getTables(Connection connection) throws SQLException {
        List<String> tables = new ArrayList<>();
        // The catalog limits the listing to the connection's current database, "%" matches every
        // name and the TABLE type leaves out views.
        try (ResultSet resultSet = connection.getMetaData().getTables(connection.getCatalog(), null, "%", new String[] {"TABLE"})) {
            while (resultSet.next()) {
                tables.add(resultSet.getString("TABLE_NAME"));
            }
        }
        return tables;
    }

    /**
     * Runs a table maintenance statement (CHECK, REPAIR, OPTIMIZE TABLE) on one table.
     *
     * @return null when the server reports the table as OK, else the server's message
     */
    private static String runTableStatement(Connection connection, String command, String table) throws SQLException {
        String error = null;
        String status = null;
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(command + " `" + table.replace("`", "``") + "`")) {
            while (resultSet.next()) {
                String type = resultSet.getString("Msg_type");
                String text = resultSet.getString("Msg_text");
                // The first error row wins, while each status row replaces the one before, so the
                // final status row is the one judged. Example: rows (error "X") and (status
                // "Operation failed") return "X"; rows (note ...) and (status "OK") return null.
                if ("error".equalsIgnoreCase(type) && error == null) {
                    error = text;
                } else if ("status".equalsIgnoreCase(type)) {
                    status = text;
                }
            }
        }
        if (error != null) {
            return error;
        }
        // The last row of the answer gives the table's status; "OK" (or "Table is already up to
        // date") means nothing is wrong.
        if (status == null || "OK".equalsIgnoreCase(status) || status.toLowerCase().contains("up to date")) {
            return null;
        }
        return status;
    }
}
