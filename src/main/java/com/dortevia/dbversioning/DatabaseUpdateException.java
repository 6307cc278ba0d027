/*
 * A checked exception that carries a message for the user, optionally with the underlying cause
 * such as an SQLException.
 */
package com.dortevia.dbversioning;

/**
 * Thrown when a company database cannot be read, created or brought to the program's version.
 */
public class DatabaseUpdateException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatabaseUpdateException(String message) {
        super(message);
    }

    public DatabaseUpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
