/*
 * Holds one company database's connection settings and reads and writes the whole list of them as
 * a properties file. Loading builds a LinkedHashSet in file order and numbers each entry by its
 * position. Saving writes the set back in iteration order with fresh numbers. Passwords always
 * travel in their encrypted form; only the clean-password accessors call Encryptor. Equality and
 * hashing use the same six fields, so the set drops repeated entries.
 */
package com.peldatec.eve.database;

import com.peldatec.security.Encryptor;
import com.dortevia.util.logging.FBLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * Where one company database lives and how to log in to it. The password is kept encrypted, as the
 * settings file stores it; {@link #getCleanPassword()} gives it in clear for opening connections.
 * <p>
 * The databases the server knows are listed in the file dbsettings.properties of the working
 * directory, one numbered group of keys per database. Two settings are equal when they name the
 * same database of the same server, whatever their list id.
 */
public class DatabaseSettings {

    public static final String SETTINGS_FILE = "dbsettings.properties";

    /**
     * Every key starts with this. "database.count" holds the number of entries, and
     * "database.0.host", "database.1.host" and so on hold their fields.
     */
    private static final String PREFIX = "database.";

    /**
     * The entry's position in the file when loaded. It takes no part in equality and is not
     * written on save, where entries are renumbered.
     */
    private int id;
    /**
     * "MySQL" unless set; it is also the value loaded for an entry whose type key is missing.
     */
    private String type = "MySQL";
    private String host;
    private int port;
    private String dbName;
    private String username;
    private String password;
    private String internalDBName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the password in its encrypted, stored form
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password in its encrypted, stored form
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the password in clear, or null when the stored form cannot be decrypted
     */
    public String getCleanPassword() {
        return password == null ? null : Encryptor.getInstance().decrypt(password);
    }

    /**
     * Encrypts before storing, so getPassword() afterwards returns the encrypted form. Null stays
     * null.
     */
    public void setCleanPassword(String cleanPassword) {
        this.password = cleanPassword == null ? null : Encryptor.getInstance().encrypt(cleanPassword);
    }

    /**
     * @return the file name of an embedded (Firebird) database, or null for a database server
     */
    public String getInternalDBName() {
        return internalDBName;
    }

    public void setInternalDBName(String internalDBName) {
        this.internalDBName = internalDBName;
    }

    /**
     * Reads the list of known databases. A missing or unreadable file gives an empty list.
     */
    public static Set<DatabaseSettings> loadDatabaseSettingsList() {
        Set<DatabaseSettings> list = new LinkedHashSet<>();
        File file = new File(SETTINGS_FILE);
        // Having no file yet is a normal state, so nothing is logged.
        if (!file.exists()) {
            return list;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            FBLogger.error("Unable to read " + SETTINGS_FILE, e);
            return list;
        }
        // Only the count key decides how many entries are read. With count 2, the keys
        // database.0.* and database.1.* are read and any higher numbers are ignored.
        int count = Integer.parseInt(properties.getProperty(PREFIX + "count", "0"));
        for (int i = 0; i < count; i++) {
            String key = PREFIX + i + ".";
            DatabaseSettings settings = new DatabaseSettings();
            settings.setId(i);
            // Missing keys fall back to defaults: "MySQL", empty strings, port 0, and null for
            // internalDBName.
            settings.setType(properties.getProperty(key + "type", "MySQL"));
            settings.setHost(properties.getProperty(key + "host", ""));
            settings.setPort(Integer.parseInt(properties.getProperty(key + "port", "0")));
            settings.setDbName(properties.getProperty(key + "dbName", ""));
            settings.setUsername(properties.getProperty(key + "username", ""));
            settings.setPassword(properties.getProperty(key + "password", ""));
            settings.setInternalDBName(properties.getProperty(key + "internalDBName"));
            // An entry equal to one already read is not added. The first one is kept with its id,
            // so the ids may then skip a number.
            list.add(settings);
        }
        return list;
    }

    /**
     * Writes the list of known databases, replacing the file.
     *
     * @return false when the file could not be written
     */
    public static boolean saveDatabaseSettingsList(Set<DatabaseSettings> list) {
        Properties properties = new Properties();
        int i = 0;
        // Numbers follow iteration order, not getId(), so the file is always numbered 0 to n-1
        // without gaps.
        for (DatabaseSettings settings : list) {
            String key = PREFIX + i++ + ".";
            // Null values are written as "", so a null host loads back as "" rather than null.
            properties.setProperty(key + "type", Objects.toString(settings.getType(), ""));
            properties.setProperty(key + "host", Objects.toString(settings.getHost(), ""));
            properties.setProperty(key + "port", String.valueOf(settings.getPort()));
            properties.setProperty(key + "dbName", Objects.toString(settings.getDbName(), ""));
            properties.setProperty(key + "username", Objects.toString(settings.getUsername(), ""));
            // Written as held, which is the encrypted form.
            properties.setProperty(key + "password", Objects.toString(settings.getPassword(), ""));
            // Left out when null, so that loading gives null for it again.
            if (settings.getInternalDBName() != null) {
                properties.setProperty(key + "internalDBName", settings.getInternalDBName());
            }
        }
        // i has been advanced once per entry, so it equals the number of entries written.
        properties.setProperty(PREFIX + "count", String.valueOf(i));
        try (OutputStream out = new FileOutputStream(SETTINGS_FILE)) {
            properties.store(out, "Company databases");
            return true;
        } catch (IOException e) {
            FBLogger.error("Unable to write " + SETTINGS_FILE, e);
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DatabaseSettings)) {
            return false;
        }
        DatabaseSettings other = (DatabaseSettings) o;
        // id and password are left out, so the same database listed twice with different numbers
        // or passwords counts as one.
        return port == other.port && Objects.equals(type, other.type) && Objects.equals(host, other.host)
                && Objects.equals(dbName, other.dbName) && Objects.equals(username, other.username)
                && Objects.equals(internalDBName, other.internalDBName);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, which the LinkedHashSet relies on to find
        // repeats.
        return Objects.hash(type, host, port, dbName, username, internalDBName);
    }
}
