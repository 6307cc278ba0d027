/*
 * Carries a user-facing message, with or without the underlying failure attached.
 */
package com.dortevia.integration.qbo;

/**
 * A request to QuickBooks Online failed, was refused, or its data did not pass the checks made
 * before it was sent. The message is the text shown to the user.
 */
public class QboApiException extends Exception {

    private static final long serialVersionUID = 1L;

    public QboApiException(String message) {
        super(message);
    }

    public QboApiException(Throwable cause) {
        // The cause must not be null, since its message is read; a cause without a message leaves
        // this one without one too.
        super(cause.getMessage(), cause);
    }

    public QboApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
