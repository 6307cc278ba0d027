/*
 * Static INFO and DEBUG logging to a Log4j 2 logger named after this class, passing the class name
 * so that the reported location is the caller's.
 */
package com.dortevia.util.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.spi.ExtendedLogger;

/**
 * The log of the accounting links (checks, validations and changes sent to the accounting
 * system). It is a logger of its own, so the logging configuration can send it to a file of its
 * own or give it its own level. Each call is logged with the caller's location.
 */
public final class AccountingLogger {

    /**
     * Log4j takes the frame just above this class as the caller, so it must name this class.
     */
    private static final String FQCN = AccountingLogger.class.getName();

    private static final ExtendedLogger LOGGER = LogManager.getContext(false).getLogger(AccountingLogger.class.getName());

    private AccountingLogger() {
    }

    public static void info(String message) {
        LOGGER.logIfEnabled(FQCN, Level.INFO, null, message, (Throwable) null);
    }

    public static void debug(String message) {
        LOGGER.logIfEnabled(FQCN, Level.DEBUG, null, message, (Throwable) null);
    }
}
