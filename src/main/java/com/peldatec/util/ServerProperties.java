/*
 * Keeps one process-wide PropertiesConfiguration, loaded lazily from eve.properties in the working
 * directory, then read and edited in memory until saveProperties writes it out. Every method that
 * touches the configuration holds the class lock, either directly or by delegating to a
 * synchronized overload, so a load cannot race an edit. Reads by PropertyConst resolve to its key
 * name and, in some overloads, to its default value.
 */
package com.peldatec.util;

import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;

/**
 * The server's settings file, eve.properties in the working directory. The file is read on first
 * use; changes are kept in memory until {@link #saveProperties()} writes them back, keeping the
 * file's comments and the order of its lines.
 * <p>
 * Settings are read by their {@link PropertyConst} (whose default applies while the file has no
 * value) or by key name.
 */
public final class ServerProperties {

    /** Path of the settings file. */
    public static final String serverPropertiesPath = "eve.properties";

    /**
     * Null until the first access; after that it is never replaced, so a failed load is not
     * retried.
     */
    private static PropertiesConfiguration configuration;

    private ServerProperties() {
    }

    private static synchronized PropertiesConfiguration getConfiguration() {
        if (configuration == null) {
            PropertiesConfiguration loaded = new PropertiesConfiguration();
            // Include lines in the file are not loaded as further files.
            loaded.setIncludesAllowed(false);
            File file = new File(serverPropertiesPath);
            // A missing file is not an error: the settings start empty and every read falls back
            // to its default.
            if (file.exists()) {
                try {
                    new FileHandler(loaded).load(file);
                }
                catch (ConfigurationException e) {
                    // The failure is only logged and the configuration object is still kept. Reads
                    // fall back to defaults for whatever it does not hold, and a later save writes
                    // only what is in memory.
                    FBLogger.error("Unable to read " + file.getAbsolutePath() + ": " + e.getMessage(), e);
                }
            }
            configuration = loaded;
        }
        return configuration;
    }

    /**
     * The stored value of the key; null when the file has none.
     */
    public static synchronized String getProperty(String key) {
        Object value = getConfiguration().getProperty(key);
        // A key that appears more than once in the file is held as a list; the first value is
        // returned.
        if (value instanceof List) {
            List<?> values = (List<?>) value;
            value = values.isEmpty() ? null : values.get(0);
        }
        return value == null ? null : value.toString();
    }

    /**
     * The stored value of the key; the given default when the file has none.
     */
    public static String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }

    /**
     * The stored value of the setting; the setting's default when the file has none.
     */
    public static String getProperty(PropertyConst property) {
        return getProperty(property.getName(), property.getDefaultValue());
    }

    /**
     * The stored value of the setting; the given default when the file has none.
     */
    public static String getProperty(PropertyConst property, String defaultValue) {
        return getProperty(property.getName(), defaultValue);
    }

    /**
     * The setting (or its default) as a number; null when neither is a number.
     */
    public static Integer getPropertyInteger(PropertyConst property) {
        return toInteger(getProperty(property));
    }

    /**
     * The stored setting as a number; the given default when the file has none or it is not a
     * number.
     */
    public static int getPropertyInteger(PropertyConst property, int defaultValue) {
        // Unlike the one-argument overload, this does not consult the setting's own default; only
        // the stored text or the given default counts.
        Integer value = toInteger(getProperty(property.getName()));
        return value == null ? defaultValue : value;
    }

    private static Integer toInteger(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Surrounding spaces are allowed, so " 42 " gives 42, while "4.2" or "" give null.
            return Integer.valueOf(value.trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * True when the setting (or its default) is "true", in any letter case.
     */
    public static boolean getPropertyBoolean(PropertyConst property) {
        String value = getProperty(property);
        // Boolean.parseBoolean accepts only "true", ignoring case, so "yes" or "1" read as false.
        return value != null && Boolean.parseBoolean(value.trim());
    }

    /**
     * Sets the setting to the text of the value; a null value removes it.
     */
    public static void setProperty(PropertyConst property, Object value) {
        setProperty(property.getName(), value);
    }

    /**
     * Sets the key to the text of the value; a null value removes it.
     */
    public static synchronized void setProperty(String key, Object value) {
        if (value == null) {
            getConfiguration().clearProperty(key);
        }
        else {
            // setProperty replaces every value the key had, so a repeated key ends with one value.
            getConfiguration().setProperty(key, value.toString());
        }
    }

    public static void removeProperty(PropertyConst property) {
        removeProperty(property.getName());
    }

    public static synchronized void removeProperty(String key) {
        getConfiguration().clearProperty(key);
    }

    /**
     * A copy of all stored settings.
     */
    public static synchronized Properties getProperties() {
        Properties properties = new Properties();
        // The lock is held for the whole walk, and getProperty re-enters it because Java monitors
        // are reentrant; keys whose value resolves to null are left out.
        for (Iterator<String> keys = getConfiguration().getKeys(); keys.hasNext(); ) {
            String key = keys.next();
            String value = getProperty(key);
            if (value != null) {
                properties.setProperty(key, value);
            }
        }
        return properties;
    }

    /**
     * Writes the settings to the file. A failure is logged; the settings stay in memory.
     */
    public static synchronized void saveProperties() {
        File file = new File(serverPropertiesPath);
        try {
            // The same relative path as the load is used, resolved against the working directory
            // at the time of the save.
            new FileHandler(getConfiguration()).save(file);
        }
        catch (ConfigurationException e) {
            FBLogger.error("Unable to write " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }
}
