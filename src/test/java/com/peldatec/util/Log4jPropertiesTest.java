/*
 * Fills Log4jProperties with a root level and one logger level, applies them, and reads the levels
 * back from Log4j; the shared properties and levels are restored afterwards.
 */
package com.peldatec.util;

import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The levels saved in log4j.properties (by the server window or the server settings) are applied
 * to the running logging at start.
 */
class Log4jPropertiesTest {

    @Test
    void savedLevelsAreApplied() {
        // A clone, because the live Properties object is cleared and refilled in finally.
        Properties saved = (Properties) Log4jProperties.getProperties().clone();
        Level rootLevel = LogManager.getRootLogger().getLevel();
        try {
            // The level comes first in the value, before the appender names; WARN is what the
            // assertion expects.
            Log4jProperties.getProperties().setProperty("log4j.rootLogger", "WARN, stdout, file");
            Log4jProperties.getProperties().setProperty("log4j.logger.org.hibernate.SQL", "DEBUG");
            Log4jProperties.getProperties().setProperty("log4j.appender.file.File", "../../logs/fbserver.log");
            Log4jProperties.applyLevels();
            assertEquals(Level.WARN, LogManager.getRootLogger().getLevel());
            assertEquals(Level.DEBUG, LogManager.getLogger("org.hibernate.SQL").getLevel());
        } finally {
            Log4jProperties.getProperties().clear();
            Log4jProperties.getProperties().putAll(saved);
            // A null level removes the logger's own setting, so it inherits from the root again as
            // before.
            Configurator.setLevel("org.hibernate.SQL", (Level) null);
            Configurator.setRootLevel(rootLevel);
        }
    }
}
