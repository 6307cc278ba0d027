/*
 * Unchecked exception with a fixed message asking the user to log in again, so methods that throw
 * it need not declare it.
 */
package com.peldatec.common.exceptions;

/**
 * Thrown when a request names a session the server does not know (it was never opened or has been
 * closed).
 */
public class SessionNotFound extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SessionNotFound() {
        super("The session was not found. Please log in again.");
    }
}
