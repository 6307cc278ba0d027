/*
 * Turns MariaDB connection settings into JDBC objects. Each DatabaseSettings overload unpacks its
 * argument and delegates to the string-based form. createHostConnection opens a DriverManager
 * connection with an empty database name. createDataSource only configures a MariaDbDataSource for
 * a named database.
 */
package com.peldatec.eve.database;

import com.dortevia.util.DbConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.mariadb.jdbc.MariaDbDataSource;

public class MySqlConnectionBuilder {
    /**
     * Private, so the class is used only through its static methods.
     */
    private MySqlConnectionBuilder() {
    }

    public static Connection createHostConnection(DatabaseSettings databaseSettings) throws SQLException {
        // getCleanPassword supplies the password actually sent to the server.
        return createHostConnection(databaseSettings.getHost(), databaseSettings.getPort(), databaseSettings.getUsername(), databaseSettings.getCleanPassword());
    }

    public static Connection createHostConnection(String host, int port, String username, String cleanPassword) throws SQLException {
        return DriverManager.getConnection(DbConfig.getJdbcUrl(host, port, ""), username, cleanPassword);
    }

    public static MariaDbDataSource createDataSource(DatabaseSettings databaseSettings) {
        return createDataSource(databaseSettings.getHost(), databaseSettings.getPort(), databaseSettings.getDbName(), databaseSettings.getUsername(), databaseSettings.getCleanPassword());
    }

    /**
     * No connection is opened here. Host and credentials are first used when a caller asks the
     * data source for a connection.
     */
    public static MariaDbDataSource createDataSource(String host, int port, String database, String username, String cleanPassword) {
        MariaDbDataSource dataSource = new MariaDbDataSource();
        try {
            dataSource.setUrl(DbConfig.getJdbcUrl(host, port, database));
            dataSource.setUser(username);
            dataSource.setPassword(cleanPassword);
        } catch (SQLException e) {
            // ignore exception
        }
        return dataSource;
    }
}
