/*
 * Reads the highest version in databaseversion on a fresh connection for each call and compares it
 * with DATABASE_VERSION. needsUpdate reports any difference, and updateDatabase turns any
 * difference into an exception, so once it returns the database is exactly current.
 */
package com.dortevia.dbversioning;

import com.peldatec.eve.database.DatabaseSettings;
import com.peldatec.eve.database.MySqlConnectionBuilder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Checks at start that the company database has the version of this program's schema. The version
 * is the highest one recorded in the table databaseversion; a new database is created at the
 * current version, so it needs nothing.
 */
public class DatabaseUpdater {

    /**
     * The version of the schema this program reads and writes.
     */
    public static final int DATABASE_VERSION = 184;

    private final DatabaseSettings settings;

    /**
     * @param textOnly true when the server runs without a window; the check asks nothing on screen
     *                 either way
     */
    public DatabaseUpdater(DatabaseSettings settings, boolean textOnly) {
        this.settings = settings;
    }

    /**
     * @throws DatabaseUpdateException when the database cannot be reached or has no version
     */
    public boolean needsUpdate() throws DatabaseUpdateException {
        // True for an older and a newer database alike; only updateDatabase tells the two apart.
        return getVersion() != DATABASE_VERSION;
    }

    /**
     * Brings the database to the program's version. A current database is left as it is; there is
     * no update from an older version, and a newer database is refused.
     */
    public void updateDatabase() throws DatabaseUpdateException {
        int version = getVersion();
        // A newer database is refused first, with its own message, so its data is never touched by
        // this older server.
        if (version > DATABASE_VERSION) {
            throw new DatabaseUpdateException("The database " + settings.getDbName() + " is of version " + version
                    + ", newer than this server (" + DATABASE_VERSION + ").");
        }
        if (version < DATABASE_VERSION) {
            throw new DatabaseUpdateException("The database " + settings.getDbName() + " is of version " + version
                    + "; this server cannot update it to version " + DATABASE_VERSION + ".");
        }
    }

    private int getVersion() throws DatabaseUpdateException {
        try (Connection connection = MySqlConnectionBuilder.createDataSource(settings).getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT MAX(version) FROM databaseversion")) {
            // MAX over an empty table still yields one row holding NULL, so the null check is what
            // catches a table without rows; getInt alone would return 0.
            if (!resultSet.next() || resultSet.getObject(1) == null) {
                throw new DatabaseUpdateException("The database " + settings.getDbName() + " has no version.");
            }
            return resultSet.getInt(1);
        } catch (SQLException e) {
            // Any SQL failure, such as an unreachable server or a database without the
            // databaseversion table, becomes a DatabaseUpdateException carrying the driver's
            // message.
            throw new DatabaseUpdateException("Unable to read the database " + settings.getDbName() + ": " + e.getMessage(), e);
        }
    }
}
