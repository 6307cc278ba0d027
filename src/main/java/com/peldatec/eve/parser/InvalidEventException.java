/*
 * Checked exception for events that fail to convert to or from their wire form, with the usual
 * message, cause and message-with-cause constructors.
 */
package com.peldatec.eve.parser;

/**
 * Thrown when an event cannot be written to or read from its wire form.
 */
public class InvalidEventException extends Exception {

    /**
     * Fixed serial version, as the class adds no fields of its own.
     */
    private static final long serialVersionUID = 1L;

    public InvalidEventException(String message) {
        super(message);
    }

    public InvalidEventException(Throwable cause) {
        super(cause);
    }

    public InvalidEventException(String message, Throwable cause) {
        super(message, cause);
    }
}
