/*
 * Finds the local MySQL install directory once, when the class loads, and builds JDBC connections
 * and data sources to a MySQL server. The static block picks the directory from the Windows
 * registry, a macOS server property or a folder beside the configured application directory, then
 * derives the bin path from it. Each overload that takes a settings object unpacks it into the
 * explicit-argument version. resetRootPassword logs in as the default user with no password, sets
 * the root password, adds a read-only account for any host and reloads the grant tables.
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
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang3.SystemUtils;

public class MySqlConnectionBuilder {
  public static final String MYSQL_BIN;
  public static final String DATA_LOCATION;
  public static final String TEMP_DB_DIR;
  private static final String DRIVER;

  static {
    // An empty value means no path was found yet, so the emptiness check below falls back to the
    // default folder.
    String mysqlDirPath = "";
    try {
      if (SystemUtils.IS_OS_WINDOWS) {
        // -2147483646 is HKEY_LOCAL_MACHINE
        mysqlDirPath = WinRegistry.readString(-2147483646, "SOFTWARE\\Fishbowl", "mysql-path");
      }
    } catch (IllegalAccessException | InvocationTargetException e) {
      // fall back to the default location below
    }
    // On macOS the property always wins, since the registry is read only on Windows.
    if (SystemUtils.IS_OS_MAC) {
      mysqlDirPath = ServerProperties.getProperty(PropertyConst.DB_MAC_MYSQL_PATH);
    } else if (Util.isEmpty(mysqlDirPath)) {
      // For example, an application directory of "C:\App\server" gives "C:\App\server\..\"
      // followed by the MySQL folder name.
      mysqlDirPath = ServerProperties.getProperty(PropertyConst.FISHBOWL_DIR.getName(), PropertyConst.FISHBOWL_DIR.getDefaultValue())
          + File.separator + ".." + File.separator + "Fishbowl MySQL";
    }

    DRIVER = "jdbc:mysql://";
    // The trailing separator lets callers append a program name directly, as in MYSQL_BIN +
    // "mysqldump".
    MYSQL_BIN = mysqlDirPath + File.separator + "bin" + File.separator;
    // Both paths are relative, so they resolve against the process working directory.
    DATA_LOCATION = "src/main" + File.separator + ".." + File.separator + "database" + File.separator + "data" + File.separator;
    TEMP_DB_DIR = "old" + File.separator;
  }

  private MySqlConnectionBuilder() {
  }

  public static Connection createHostConnection(DatabaseSettings databaseSettings) throws SQLException {
    return createHostConnection(databaseSettings.getHost(), databaseSettings.getPort(), databaseSettings.getUsername(),
        databaseSettings.getCleanPassword());
  }

  /**
   * The "/" with no database name gives a server-level connection. SSL is used where the server
   * offers it, and autoReconnect lets the driver reopen a dropped link. The caller owns the returned connection
   * and must close it.
   */
  public static Connection createHostConnection(String host, int port, String username, String cleanPassword) throws SQLException {
    return DriverManager.getConnection(
        DRIVER + host + ":" + port + "/?autoReconnect=true&connectionAttributes=program_name:Fishbowl", username,
        cleanPassword);
  }

  public static MysqlDataSource createDataSource(DatabaseSettings databaseSettings) {
    return createDataSource(databaseSettings.getHost(), databaseSettings.getPort(), databaseSettings.getDbName(),
        databaseSettings.getUsername(), databaseSettings.getCleanPassword());
  }

  /**
   * No connection is opened here; the driver connects only when getConnection is called on the
   * returned source.
   */
  public static MysqlDataSource createDataSource(String host, int port, String database, String username, String cleanPassword) {
    MysqlDataSource dataSource = new MysqlDataSource();
    dataSource.setServerName(host);
    dataSource.setPort(port);
    dataSource.setDatabaseName(database);
    dataSource.setUser(username);
    dataSource.setPassword(cleanPassword);
    dataSource.setAutoReconnect(true);
    dataSource.setConnectionAttributes("program_name:Fishbowl");
    return dataSource;
  }

  /**
   * Returns true only if every statement succeeds; any SQLException is printed and yields false.
   */
  public static boolean resetRootPassword() {
    // Connects with a null password, so this works only while that account has no password;
    // try-with-resources closes both the statement and the connection.
    try (Connection connection = createHostConnection(PropertyConst.DB_HOST.getDefaultValue(),
        Integer.parseInt(PropertyConst.DB_PORT.getDefaultValue()), PropertyConst.DB_USERNAME.getDefaultValue(), null);
         Statement statement = connection.createStatement()) {
      String password = Encryptor.getInstance().decrypt(DbConfig.MY_PW);
      // A null decrypt result is turned into an empty password.
      if (password == null) {
        password = "";
      }

      statement.execute("ALTER USER 'root'@'localhost' identified by '" + password + "'");

      // create user accounts for all IP addresses
      try (PreparedStatement createUser = connection.prepareStatement("CREATE USER IF NOT EXISTS 'gone'@'%' IDENTIFIED BY ?")) {
        createUser.setString(1, ServerProperties.getProperty(PropertyConst.DB_GONE_PASSWORD.getName(), "PASSWORD_PLACEHOLDER"));
        createUser.executeUpdate();
      }
      statement.execute("GRANT SELECT ON *.* TO 'gone'@'%'");
      statement.execute("FLUSH PRIVILEGES");
    } catch (SQLException ignore) {
      ignore.printStackTrace();
      return false;
    }
    return true;
  }
}
