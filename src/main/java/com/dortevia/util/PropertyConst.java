package com.dortevia.util;

/**
 * The settings of the server's settings file (eve.properties) and of the client's settings file,
 * each with its key in the file and the value used while the file has none. Settings without a
 * default (null) are those the program writes itself or that only the user can give, such as the
 * licence keys.
 */
public enum PropertyConst {

    // Licence and installation
    REGISTER_NAME("registerName", ""),
    LICENSE_KEY("licenseKey", ""),
    ACTIVATION_KEY("activationKey", ""),
    /**
     * Time of installation in milliseconds since 1970; the licence check refuses a time later than
     * the clock.
     */
    INSTALLATION_DATE("installationDate", "0"),
    /**
     * Time in milliseconds of the first subscription check that could not reach the network; empty
     * while the checks succeed.
     */
    SUBSCRIPTION_FAIL_CHECK("subscriptionFailCheck", null),

    // Company database
    DB_HOST("dbHost", "127.0.0.1"),
    DB_PORT("dbPort", "3306"),
    /**
     * The schema of the company database; the server does not start until one is chosen.
     */
    DB_NAME("dbName", null),
    DB_USERNAME("dbUsername", "root"),
    /**
     * The password of {@link #DB_USERNAME}, stored encrypted by the program's Encryptor.
     */
    DB_PASSWORD("dbPassword", null),
    /**
     * The password of the read-only database user "gone" that the start creates on the provided
     * database server.
     */
    DB_GONE_PASSWORD("dbGonePassword", "PASSWORD_PLACEHOLDER"),
    /**
     * Country of the company ("US", "AU", "CA" ...), which sets the tax and accounting rules.
     */
    DB_COUNTRY("country", "US"),
    DB_URL("dbUrl", null),
    DB_DRIVER("dbDriver", null),
    DB_ENGINE("dbEngine", null),
    DB_USER("dbUser", null),
    DB_MANAGER("dbManager", null),
    DB_INTERNAL("dbInternal", "false"),
    /**
     * The schema file a database is rebuilt from when it is converted.
     */
    DB_SCHEMA("dbSchema", null),
    /**
     * The database port of a converted database.
     */
    UPDATE_PORT("updatePort", null),
    /**
     * Folder of a local MySQL installation whose bin folder holds mysqldump; empty when there is
     * none.
     */
    LOCAL_MYSQL_PATH("localMysqlPath", null),

    // Connection pool and persistence
    HIBERNATE_DISABLE_POOLING("hibernateDisablePooling", "false"),
    HIBERNATE_POOL_MIN_SIZE("hibernatePoolMinSize", "5"),
    HIBERNATE_POOL_MAX_SIZE("hibernatePoolMaxSize", "50"),
    /**
     * Seconds before an unused pooled connection is dropped.
     */
    HIBERNATE_POOL_TIMEOUT("hibernatePoolTimeout", "1800"),
    HIBERNATE_MAX_STATEMENTS("hibernateMaxStatements", "50"),
    /**
     * Seconds between tests of idle pooled connections.
     */
    HIBERNATE_POOL_IDLE_TEST_PERIOD("hibernatePoolIdleTestPeriod", "300"),
    HIBERNATE_POOL_TEST_CONNECTION_CHECKIN("hibernatePoolTestConnectionCheckin", "true"),
    HIBERNATE_POOL_TEST_CONNECTION_CHECKOUT("hibernatePoolTestConnectionCheckout", "false"),
    /**
     * Seconds a connection may stay idle in the pool.
     */
    HIBERNATE_MAX_IDLE_TIME("hibernateMaxIdleTime", "3600"),
    /**
     * Seconds a connection above the pool's minimum may stay idle.
     */
    HIBERNATE_MAX_IDlE_TIME_EXCESS_CONNECTIONS("hibernateMaxIdleTimeExcessConnections", "300"),
    /**
     * Query time limit in milliseconds; 0 sets no limit.
     */
    HIBERNATE_QUERY_TIMEOUT("hibernateQueryTimeout", "0"),
    HIBERNATE_CHAR_ENCODING("hibernateCharEncoding", "UTF-8"),
    SHOW_QUERIES("showQueries", "false"),

    // Server
    /**
     * The port of the client socket server; LAN discovery answers on the same port.
     */
    PORT("port", "28192"),
    /**
     * The port of the web server (HTTP API and web login).
     */
    WEB_PORT("webPort", "28193"),
    WEB_CERTIFICATE_PATH("webCertificatePath", null),
    /**
     * Password of the web certificate's key store, stored encrypted.
     */
    WEB_CERTIFICATE_PASSWORD("webCertificatePassword", null),
    START_WEB_CLIENT("startWebClient", "false"),
    /**
     * "gui" for the server window, "console" for a server run from a terminal.
     */
    UI_MODE("uiMode", "gui"),
    /**
     * Whether the server runs as an operating system service, which must be stopped before its
     * settings are changed.
     */
    SERVICE("service", "false"),
    /**
     * Number of request threads; unset, the licence's user count plus one.
     */
    THREAD_COUNT_OVERRIDE("threadCount", "3"),
    /**
     * Minutes of inactivity after which a session is logged out.
     */
    TIMEOUT("timeout", "30"),
    SINGLE_LOGIN("singleLogin", "false"),
    /**
     * Whether an integrated application may log in more than once from the same host as the same
     * user.
     */
    ALLOW_IA("allowIA", "false"),
    /**
     * Whether the server answers LAN discovery.
     */
    BROADCAST("broadcast", "true"),
    /**
     * Character set of the events sent to clients.
     */
    EVENT_ENCODE("eventEncode", "UTF-8"),
    OS("os", System.getProperty("os.name")),
    ARCH("arch", System.getProperty("os.arch")),

    // Updates
    /**
     * The id of the AutoUpdateConst mode.
     */
    AUTO_UPDATES("autoUpdates", "0"),
    /**
     * Day of the week of automatic updates, 1 (Monday) to 7 (Sunday); 0 also means Sunday.
     */
    AUTO_UPDATE_DAY("autoUpdateDay", "0"),
    /**
     * Hour of the day (0 to 23) of automatic updates.
     */
    AUTO_UPDATE_TIME("autoUpdateTime", "2"),

    // Accounting
    /**
     * The accounting company file in use; also the key under which it travels between client and
     * server and is stored among the system properties.
     */
    ACCOUNTING_FILENAME("Acct Filename", null);

    private final String name;
    private final String defaultValue;

    PropertyConst(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /**
     * The key in the settings file.
     */
    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * The default as a number; 0 when there is none.
     */
    public int getDefaultIntValue() {
        return defaultValue == null || defaultValue.isEmpty() ? 0 : Integer.parseInt(defaultValue);
    }
}
