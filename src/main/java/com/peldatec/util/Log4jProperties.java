/*
 * Keeps one Properties object loaded from log4j.properties in the working directory, shared by
 * every caller through getProperties. applyLevels pushes the level names it finds into the running
 * Log4j 2 configuration through Configurator. saveProperties writes the shared object back over
 * the file. Edits to the object take effect only through those two calls. All methods synchronize
 * on the class, so the file is loaded once.
 */
package com.peldatec.util;

import com.dortevia.util.logging.FBLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * The logging settings file, log4j.properties in the working directory (e.g. the root logger's
 * level and appenders). The file is read on first use; callers change the settings object that
 * {@link #getProperties()} returns and then write it with {@link #saveProperties()}.
 */
public final class Log4jProperties {

    /** Path of the logging settings file. */
    private static final String LOG4J_PROPERTIES_PATH = "log4j.properties";

    private static final String ROOT_LOGGER = "log4j.rootLogger";
    private static final String LOGGER_PREFIX = "log4j.logger.";

    private static Properties properties;

    private Log4jProperties() {
    }

    /**
     * The logging settings; the same object on every call.
     */
    public static synchronized Properties getProperties() {
        if (properties == null) {
            Properties loaded = new Properties();
            File file = new File(LOG4J_PROPERTIES_PATH);
            // A missing file, or one that fails to read, leaves an empty or partly filled object.
            // That object is still kept, so the file is not read again later.
            if (file.exists()) {
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    loaded.load(in);
                }
                catch (IOException e) {
                    FBLogger.error("Unable to read " + file.getAbsolutePath() + ": " + e.getMessage(), e);
                }
            }
            properties = loaded;
        }
        return properties;
    }

    /**
     * Applies the levels of the settings file to the running logging, as a Log4j 1 installation
     * reads them at start: the root level (the text before the first comma of log4j.rootLogger, e.g.
     * "INFO" of "INFO, stdout, file") and the level of each log4j.logger.&lt;name&gt; entry. Entries
     * that name no level are left out.
     */
    public static synchronized void applyLevels() {
        Properties props = getProperties();
        for (String key : props.stringPropertyNames()) {
            // The level is the first comma-separated field, trimmed and uppercased, so "info,
            // stdout" gives INFO. Level.getLevel returns null for a name it does not know, e.g.
            // "STDOUT" from a value of "stdout, file", and the null test below skips that entry.
            Level level = Level.getLevel(props.getProperty(key).split(",")[0].trim().toUpperCase(Locale.US));
            if (level == null) {
                continue;
            }
            // Keys other than the root logger and log4j.logger.* entries, such as appender
            // settings, are ignored even when their value starts with a level name.
            if (key.equals(ROOT_LOGGER)) {
                Configurator.setRootLevel(level);
            }
            else if (key.startsWith(LOGGER_PREFIX)) {
                // The logger name is what follows the prefix, e.g. log4j.logger.com.peldatec sets
                // the level of com.peldatec.
                Configurator.setLevel(key.substring(LOGGER_PREFIX.length()), level);
            }
        }
    }

    /**
     * Writes the logging settings to the file. A failure is logged.
     */
    public static synchronized void saveProperties() {
        File file = new File(LOG4J_PROPERTIES_PATH);
        // Files.newOutputStream truncates the existing file, so entries removed from the object
        // are gone from the file. Properties.store writes its own header lines, and comments the
        // file had are not kept.
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            getProperties().store(out, "Logging settings");
        }
        catch (IOException e) {
            FBLogger.error("Unable to write " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }
}
