/*
 * Builds MariaDB JDBC addresses and reads database settings through ServerProperties, falling back
 * to PropertyConst defaults when a value is missing or blank. getJdbcUrl fills in the default host
 * and port, getDefaultPort and getDefaultPassword read the settings file, and getMysqlDirPath
 * turns the configured MySQL folder into a prefix for client program names. Every blank check goes
 * through isEmpty, which treats whitespace-only text like null.
 */
package com.dortevia.util;

import com.peldatec.util.ServerProperties;

import java.io.File;

/**
 * Where the company databases are: the JDBC address of a database server and the defaults for a
 * new database, taken from the server settings.
 */
public final class DbConfig {

    /**
     * Every address built here uses this scheme, whatever server it points at.
     */
    private static final String JDBC_PREFIX = "jdbc:mariadb://";

    private DbConfig() {
    }

    /**
     * The JDBC address of a database on a MariaDB (or MySQL) server, e.g.
     * "jdbc:mariadb://127.0.0.1:3306/company". An empty or missing database name addresses the
     * server without choosing a schema; a missing host or port is the setting's default.
     */
    public static String getJdbcUrl(String host, String port, String database) {
        String serverHost = isEmpty(host) ? PropertyConst.DB_HOST.getDefaultValue() : host.trim();
        String serverPort = isEmpty(port) ? PropertyConst.DB_PORT.getDefaultValue() : port.trim();
        String schema = isEmpty(database) ? "" : database.trim();
        return JDBC_PREFIX + serverHost + ":" + serverPort + "/" + schema;
    }

    public static String getJdbcUrl(String host, int port, String database) {
        // Converts the int and reuses the String form, so a port of 0 becomes "0" and is kept
        // rather than replaced by the default.
        return getJdbcUrl(host, String.valueOf(port), database);
    }

    /**
     * The password of the database login in the settings file, as stored there (encrypted); the
     * caller decrypts it.
     */
    public static String getDefaultPassword() {
        return ServerProperties.getProperty(PropertyConst.DB_PASSWORD);
    }

    /**
     * The database port in the settings file, or its default when the setting is not a number.
     */
    public static int getDefaultPort() {
        String port = ServerProperties.getProperty(PropertyConst.DB_PORT);
        try {
            // A null value makes trim throw NullPointerException, which is caught just like a
            // non-number such as "abc"; both give the default port.
            return Integer.parseInt(port.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return PropertyConst.DB_PORT.getDefaultIntValue();
        }
    }

    /**
     * The folder of the MySQL client programs (mysqldump ...) with a separator at its end, so that a
     * program name can be appended. It is the bin folder of the local MySQL installation set in
     * {@link PropertyConst#LOCAL_MYSQL_PATH}; without one it is empty and the programs are found on
     * the system path.
     */
    public static String getMysqlDirPath() {
        String mysqlPath = ServerProperties.getProperty(PropertyConst.LOCAL_MYSQL_PATH);
        if (isEmpty(mysqlPath)) {
            return "";
        }
        String path = mysqlPath.trim();
        // The separator is added only when missing, so where it is "/", both "/opt/mysql" and
        // "/opt/mysql/" give "/opt/mysql/bin/".
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        return path + "bin" + File.separator;
    }

    private static boolean isEmpty(String value) {
        // Trims only for the test, so "  " counts as empty; the callers trim the values they keep.
        return value == null || value.trim().isEmpty();
    }
}
