/*
 * A static facade over one Log4j 2 logger named after this class; every level method goes through
 * log, which passes this class's name so Log4j reports the caller's location. It also holds the
 * level labels and slider positions the server settings use, adds a custom MESSAGE level above
 * ERROR, and silences the desktop toolkit's loggers in both java.util.logging and Log4j.
 */
package com.dortevia.util.logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.spi.ExtendedLogger;

/**
 * The program's logging, as static calls on one Log4j 2 logger. Each call is logged with the
 * caller's location, not this class's, so the log layout shows where the message came from.
 * <p>
 * The server window and the server settings pick the root level from {@link #LOG_LEVEL_LABELS};
 * {@link #message(String)} is logged above ERROR, so start and stop notices show at every one of
 * those levels.
 */
public final class FBLogger {

    /**
     * The levels offered by the server window's slider, from least to most detail. Slider position
     * n (1..4) selects label n - 1.
     */
    public static final String[] LOG_LEVEL_LABELS = {"ERROR", "WARN", "INFO", "DEBUG"};

    /**
     * Slider position (1..4) of each level label; a level that is not a key is not offered.
     */
    public static final Map<String, Integer> LOG_LEVEL_MAP;

    /**
     * The level used when the stored root level is missing or unknown.
     */
    public static final String DEFAULT_LOG_LEVEL = "INFO";

    /**
     * Between FATAL (100) and ERROR (200): only turning logging off or down to FATAL hides it.
     */
    private static final Level MESSAGE = Level.forName("MESSAGE", 150);

    /**
     * The loggers of the desktop toolkit (AWT, Swing and the JDK's display classes).
     */
    private static final String[] GUI_LOGGER_NAMES = {"java.awt", "javax.swing", "sun.awt", "sun.java2d", "sun.font"};

    /**
     * Must name this class, because Log4j treats the frame just above it as the caller.
     */
    private static final String FQCN = FBLogger.class.getName();

    private static final ExtendedLogger LOGGER = LogManager.getContext(false).getLogger(FBLogger.class.getName());

    /**
     * java.util.logging keeps loggers only while they are referenced, and a collected logger loses
     * its level; these references keep the levels set by {@link #turnOffGuiLogging()}.
     */
    private static final List<java.util.logging.Logger> GUI_LOGGERS = new ArrayList<>();

    static {
        // Insertion order follows LOG_LEVEL_LABELS, giving ERROR=1, WARN=2, INFO=3, DEBUG=4;
        // reordering the labels moves every slider position.
        Map<String, Integer> levelMap = new LinkedHashMap<>();
        for (int i = 0; i < LOG_LEVEL_LABELS.length; i++) {
            levelMap.put(LOG_LEVEL_LABELS[i], i + 1);
        }
        // Unmodifiable, so callers cannot change the mapping.
        LOG_LEVEL_MAP = Collections.unmodifiableMap(levelMap);
    }

    private FBLogger() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    /**
     * A logger of its own for a class, through the Log4j 1 interface that those classes use.
     */
    public static org.apache.log4j.Logger getLogger(Class<?> clazz) {
        // Goes through the Log4j 1 API's own lookup rather than LOGGER, so the returned logger is
        // named after clazz.
        return org.apache.log4j.Logger.getLogger(clazz);
    }

    /**
     * Silences the desktop toolkit's own logging, whatever root level is chosen, so that a DEBUG
     * root level does not fill the log with window-system detail. Called at start and after every
     * change of the root level.
     */
    public static synchronized void turnOffGuiLogging() {
        // Synchronized because GUI_LOGGERS is a plain ArrayList.
        for (String name : GUI_LOGGER_NAMES) {
            // getLogger returns the same instance while it is referenced, so repeated calls find
            // it in GUI_LOGGERS and add no duplicate; the list never grows past the five names.
            java.util.logging.Logger logger = java.util.logging.Logger.getLogger(name);
            logger.setLevel(java.util.logging.Level.OFF);
            if (!GUI_LOGGERS.contains(logger)) {
                GUI_LOGGERS.add(logger);
            }
            // Also sets the Log4j logger of the same name to OFF, so output under that name is
            // dropped in either framework.
            Configurator.setLevel(name, Level.OFF);
        }
    }

    /**
     * Silences the named logger, such as a library's whose warnings would fill the console.
     */
    public static synchronized void turnOffLogging(String name) {
        // Sets only the Log4j level; the java.util.logging logger of that name is untouched,
        // unlike in turnOffGuiLogging.
        Configurator.setLevel(name, Level.OFF);
    }

    /**
     * Logs a notice that should be seen whatever the chosen level, such as the server starting.
     */
    public static void message(String message) {
        log(MESSAGE, message, null);
    }

    public static void error(String message) {
        log(Level.ERROR, message, null);
    }

    public static void error(String message, Throwable t) {
        log(Level.ERROR, message, t);
    }

    public static void error(Throwable t) {
        // A null throwable logs a null message with no stack trace.
        log(Level.ERROR, t == null ? null : t.getMessage(), t);
    }

    public static void warn(String message) {
        log(Level.WARN, message, null);
    }

    public static void warn(String message, Throwable t) {
        log(Level.WARN, message, t);
    }

    public static void info(String message) {
        log(Level.INFO, message, null);
    }

    public static void info(String message, Throwable t) {
        log(Level.INFO, message, t);
    }

    public static void debug(String message) {
        log(Level.DEBUG, message, null);
    }

    public static void debug(String message, Throwable t) {
        log(Level.DEBUG, message, t);
    }

    private static void log(Level level, String message, Throwable t) {
        // logIfEnabled checks the level first, so a disabled level builds no event; t may be null.
        LOGGER.logIfEnabled(FQCN, level, null, message, t);
    }
}
