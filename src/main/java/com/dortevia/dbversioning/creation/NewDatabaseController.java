/*
 * Builds a new company database in a fixed order. setupMySqlDatabase creates the database and runs
 * the schema script over a host connection. A second connection to the database then runs the data
 * script, stores the costing method and home country in sysproperties, runs the trigger script and
 * creates the views. Scripts come from classpath resources and are split into statements by
 * readStatements, and the views are found by scanning the FishbowlView package. The version row is
 * written last, inside createViews, so a creation that fails earlier leaves a database with no
 * version, which DatabaseUpdater reports.
 */
package com.dortevia.dbversioning.creation;

import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.database.DatabaseSettings;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.util.FbiMessage;
import com.dortevia.dbversioning.DatabaseUpdateException;
import com.dortevia.dbversioning.DatabaseUpdater;
import com.dortevia.dbversioning.views.FishbowlView;
import com.dortevia.sdk.constants.CountryConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.installer.IndustryTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.reflections.Reflections;

/**
 * Creates a company database: the schema (tables, triggers and views of the current version) from
 * the SQL resources in /db, the rows every company starts with, and the choices made when it is
 * created (costing method and home country).
 */
public class NewDatabaseController {

    private static final String SCHEMA_SCRIPT = "/db/schema.sql";
    private static final String DATA_SCRIPT = "/db/data.sql";
    private static final String TRIGGER_SCRIPT = "/db/triggers.sql";

    private final DatabaseSettings databaseSettings;
    private final String costingMethod;
    private final CountryConst country;

    /**
     * @param industry the kind of business, which only chooses sample data
     */
    public NewDatabaseController(DatabaseSettings databaseSettings, String costingMethod, CountryConst country,
                                 IndustryTypeConst industry) {
        this.databaseSettings = databaseSettings;
        this.costingMethod = costingMethod;
        this.country = country;
    }

    /**
     * Creates the database with its tables, starting rows, triggers and views, records the chosen
     * costing method and home country, and marks it with the current version.
     *
     * @param isNewDatabase   true when the database does not exist on the server yet
     * @param includeDemoData true to fill it with sample data, which this server does not ship
     */
    public void createHibernateMySQLDatabase(boolean isNewDatabase, boolean includeDemoData) throws FbiException {
        // Sample data is refused before anything is created, so this call leaves the server
        // unchanged.
        if (includeDemoData) {
            throw new FbiException(FbiMessage.GENERAL, "No sample data is installed with this server. Create the database without sample data.");
        }
        // Runs before the data source connection is opened, so the database and its tables exist
        // when the data script fills them.
        setupMySqlDatabase(databaseSettings);
        try (Connection connection = MySqlConnectionBuilder.createDataSource(databaseSettings).getConnection()) {
            runScript(connection, DATA_SCRIPT);
            // The two properties are written after the data script, updating rows that the script
            // may already hold or adding them.
            setSystemProperty(connection, SystemPropertyConst.ACCOUNTING_COSTING_METHOD.getName(), costingMethod);
            setSystemProperty(connection, SystemPropertyConst.HOME_COUNTRY.getName(), String.valueOf(country.getId()));
            createTriggers(connection);
            createProcedures(connection);
            // Views come last and write the version row, so that row marks a database whose
            // earlier steps all succeeded.
            createViews(DatabaseUpdater.DATABASE_VERSION, connection);
        } catch (SQLException | IOException | DatabaseUpdateException e) {
            // SQL, script-reading and view-definition failures are logged and rethrown as one
            // FbiException naming the database; steps already done are not undone.
            FBLogger.error(e.getMessage(), e);
            throw new FbiException(FbiMessage.GENERAL, "Unable to create the database " + databaseSettings.getDbName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Creates the database, if the server does not have it yet, and its tables, all empty.
     */
    public static void setupMySqlDatabase(DatabaseSettings settings) throws FbiException {
        try (Connection connection = MySqlConnectionBuilder.createHostConnection(settings);
             Statement statement = connection.createStatement()) {
            // The name comes from the database dialogs, which allow letters, digits and underscores.
            statement.execute("CREATE DATABASE IF NOT EXISTS `" + settings.getDbName() + "` CHARACTER SET utf8mb4");
            // USE makes the schema script's statements act on this database over the host
            // connection.
            statement.execute("USE `" + settings.getDbName() + "`");
            runScript(connection, SCHEMA_SCRIPT);
        } catch (SQLException | IOException e) {
            FBLogger.error(e.getMessage(), e);
            throw new FbiException(FbiMessage.GENERAL, "Unable to create the tables of " + settings.getDbName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Creates the triggers, e.g. the one that files the tracking numbers that shipping software
     * writes into shippingimport on the shipment cartons.
     */
    public static void createTriggers(Connection connection) throws SQLException {
        try {
            // A trigger script that cannot be read is reported as an SQLException that keeps the
            // IOException as its cause, so callers handle one exception type.
            runScript(connection, TRIGGER_SCRIPT);
        } catch (IOException e) {
            throw new SQLException("Unable to read " + TRIGGER_SCRIPT, e);
        }
    }

    /**
     * Creates the stored procedures of the schema. The current schema has none: the program does
     * all its work in Java, so there is nothing to create.
     */
    public static void createProcedures(Connection connection) {
    }

    /**
     * Creates (or replaces) every view defined in com.dortevia.dbversioning.views and records the
     * database as being of the given version.
     */
    public static void createViews(int version, Connection connection) throws SQLException, DatabaseUpdateException {
        // Sorting by fully qualified class name fixes the order in which views are created,
        // whatever order the package scan returns.
        Set<Class<? extends FishbowlView>> viewClasses = new TreeSet<>((a, b) -> a.getName().compareTo(b.getName()));
        viewClasses.addAll(new Reflections(FishbowlView.class.getPackageName()).getSubTypesOf(FishbowlView.class));
        try (Statement statement = connection.createStatement()) {
            // Texts a view makes (casts, formatted dates) take the connection's collation; the
            // database's own keeps them combinable with its text columns (a database made by the
            // new-database window has utf8mb4_unicode_ci, not the server's default).
            statement.execute("SET collation_connection = @@collation_database");
            for (Class<? extends FishbowlView> viewClass : viewClasses) {
                // Abstract subclasses are skipped, since newInstance cannot create them.
                if (Modifier.isAbstract(viewClass.getModifiers())) {
                    continue;
                }
                FishbowlView view;
                try {
                    // Each concrete view needs a public no-argument constructor. A view without
                    // one stops creation with a DatabaseUpdateException, and the views already
                    // created stay in place.
                    view = viewClass.getConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new DatabaseUpdateException("Unable to define the view " + viewClass.getSimpleName(), e);
                }
                // CREATE OR REPLACE lets this run again on a database that already has the views.
                statement.execute(view.getCreateStatement());
            }
        }
        // The row also names the server version that made the schema, and the version text that
        // the database list's Show Version reads (alterCommand).
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO databaseversion (version, fbVersion, alterCommand, dateUpdated) VALUES (?, ?, ?, CURRENT_TIMESTAMP)")) {
            statement.setInt(1, version);
            statement.setString(2, new Versioning().getVersion());
            // alterCommand holds the version number as text, e.g. "184" when called with
            // DATABASE_VERSION.
            statement.setString(3, String.valueOf(version));
            statement.executeUpdate();
        }
    }

    /**
     * Updates the property's row and inserts a new one, readable and writable, only when the
     * update changed no row.
     */
    private static void setSystemProperty(Connection connection, String key, String value) throws SQLException {
        try (PreparedStatement update = connection.prepareStatement("UPDATE sysproperties SET sysValue = ? WHERE sysKey = ?")) {
            update.setString(1, value);
            update.setString(2, key);
            if (update.executeUpdate() > 0) {
                return;
            }
        }
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO sysproperties (sysKey, sysValue, readAllowed, writeAllowed) VALUES (?, ?, 1, 1)")) {
            insert.setString(1, key);
            insert.setString(2, value);
            insert.executeUpdate();
        }
    }

    /**
     * Runs the statements of an SQL resource one by one. A statement ends with the delimiter (";",
     * or what a "DELIMITER x" line sets) at the end of a line; lines starting with "--" are
     * comments.
     */
    private static void runScript(Connection connection, String resource) throws IOException, SQLException {
        // Statements run in file order on one Statement; the first failing statement stops the
        // script, and the earlier ones stay applied.
        try (Statement statement = connection.createStatement()) {
            for (String sql : readStatements(resource)) {
                statement.execute(sql);
            }
        }
    }

    private static List<String> readStatements(String resource) throws IOException {
        // With a leading slash the resource is resolved from the classpath root; a null stream is
        // reported as an IOException naming the resource.
        InputStream in = NewDatabaseController.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("Missing resource " + resource);
        }
        List<String> statements = new ArrayList<>();
        String delimiter = ";";
        StringBuilder current = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                // Blank and "--" lines are dropped only between statements; inside a statement
                // they stay part of its text.
                if (current.length() == 0 && (trimmed.isEmpty() || trimmed.startsWith("--"))) {
                    continue;
                }
                // A DELIMITER line counts only between statements and is never sent to the server.
                // Example: after "DELIMITER $$", a trigger body with inner semicolons runs on
                // until a line ending in "$$".
                if (current.length() == 0 && trimmed.toUpperCase().startsWith("DELIMITER ")) {
                    delimiter = trimmed.substring("DELIMITER ".length()).trim();
                    continue;
                }
                current.append(line).append('\n');
                // The delimiter counts only at the end of a trimmed line, so a ";" in the middle
                // of a line never splits it. Example: the line "DELETE FROM x;" becomes "DELETE
                // FROM x", with the delimiter cut off and the text trimmed.
                if (trimmed.endsWith(delimiter)) {
                    String sql = current.toString().trim();
                    statements.add(sql.substring(0, sql.length() - delimiter.length()).trim());
                    current.setLength(0);
                }
            }
        }
        // Text after the last delimiter is kept as a final statement rather than dropped, and an
        // empty resource yields an empty list.
        if (current.toString().trim().length() > 0) {
            statements.add(current.toString().trim());
        }
        return statements;
    }
}
