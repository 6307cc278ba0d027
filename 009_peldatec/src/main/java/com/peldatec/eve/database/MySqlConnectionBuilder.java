/*
 * Builds JDBC connections and MySQL data sources, either from a DatabaseSettings object or from an
 * explicit host, port, database name and credentials. At class load it also works out once where
 * the MySQL executables live. It reads a Windows registry value under HKEY_LOCAL_MACHINE first, a
 * server property on macOS, and otherwise a folder beside the configured install directory.
 * resetRootPassword logs in with the default settings and no password, then sets the root password
 * and a read-only account.
 */
package com.peldatec.eve.database;

import com.peldatec.security.Encryptor;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.Util;
import com.peldatec.util.WinRegistry;
import com.dortevia.util.DbConfig;
import com.dortevia.util.PropertyConst;
import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang3.SystemUtils;

public class MySqlConnectionBuilder {
    public static final String MYSQL_BIN;
    public static final String DATA_LOCATION;
    public static final String TEMP_DB_DIR;
    private static final String DRIVER = "jdbc:mysql://";

    static {
        // Starts empty so that a skipped or failed registry read falls through to the
        // property-based fallback below.
        String mysqlDirPath = "";
        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                // 0x80000002 is HKEY_LOCAL_MACHINE
                mysqlDirPath = WinRegistry.readString(0x80000002, "SOFTWARE\\Fishbowl", "mysql-path");
            }
        } catch (IllegalAccessException | InvocationTargetException ignored) {
        }
        // On macOS the property is used as is, even when empty, because the fallback is only in
        // the else branch.
        if (SystemUtils.IS_OS_MAC) {
            mysqlDirPath = ServerProperties.getProperty(PropertyConst.DB_MAC_MYSQL_PATH);
        } else if (Util.isEmpty(mysqlDirPath)) {
            mysqlDirPath = ServerProperties.getProperty(PropertyConst.FISHBOWL_DIR.getName(), PropertyConst.FISHBOWL_DIR.getDefaultValue()) +
                    File.separator + ".." + File.separator + "Fishbowl MySQL";
        }
        // Example: a directory of C:\db gives C:\db\bin\ with a trailing separator, so callers
        // only append the executable name.
        MYSQL_BIN = mysqlDirPath + File.separator + "bin" + File.separator;
        DATA_LOCATION = "src/main" + File.separator + ".." + File.separator + "database" + File.separator + "data" + File.separator;
        TEMP_DB_DIR = "old" + File.separator;
    }

    private MySqlConnectionBuilder() {
    }

    public static Connection createHostConnection(DatabaseSettings databaseSettings) throws SQLException {
        return createHostConnection(databaseSettings.getHost(),
                databaseSettings.getPort(),
                databaseSettings.getUsername(),
                databaseSettings.getCleanPassword());
    }

    public static Connection createHostConnection(String host, int port, String username, String cleanPassword) throws SQLException {
        return DriverManager.getConnection(DRIVER + host + ":" + port + "/?autoReconnect=true&useSSL=false",
                username,
                cleanPassword);
    }

    public static MysqlDataSource createDataSource(DatabaseSettings databaseSettings) {
        return createDataSource(databaseSettings.getHost(),
                databaseSettings.getPort(),
                databaseSettings.getDbName(),
                databaseSettings.getUsername(),
                databaseSettings.getCleanPassword());
    }

    /**
     * Only sets properties; no connection is opened until a caller asks the data source for one.
     */
    public static MysqlDataSource createDataSource(String host, int port, String database, String username, String cleanPassword) {
        MysqlDataSource dataSource = new MysqlDataSource();
        dataSource.setServerName(host);
        dataSource.setPort(port);
        dataSource.setDatabaseName(database);
        dataSource.setUser(username);
        dataSource.setPassword(cleanPassword);
        return dataSource;
    }

    public static boolean resetRootPassword() {
        // Uses the default host, port and user with a null password; Integer.parseInt throws
        // NumberFormatException, which is not caught here, if the default port is not numeric.
        try (Connection connection = createHostConnection(
                PropertyConst.DB_HOST.getDefaultValue(),
                Integer.parseInt(PropertyConst.DB_PORT.getDefaultValue()),
                PropertyConst.DB_USERNAME.getDefaultValue(),
                null)) {
            try (Statement statement = connection.createStatement()) {
                // Statements run in order and the first SQLException skips the rest, so the root
                // password can end up changed while the later account steps did not run.
                statement.execute("ALTER USER 'root'@'localhost' identified by '" + Encryptor.getInstance().decrypt(DbConfig.MY_PW) + "'");
                statement.execute("CREATE USER IF NOT EXISTS 'gone'@'%' IDENTIFIED BY 'PASSWORD_PLACEHOLDER'");
                statement.execute("GRANT SELECT ON *.* TO 'gone'@'%'");
                statement.execute("FLUSH PRIVILEGES");
            }
            // True only when every statement succeeded; any SQLException, including a failed
            // login, is printed and gives false.
            return true;
        } catch (SQLException ignore) {
            ignore.printStackTrace();
        }
        return false;
    }

}
