/*
 * A checked exception that carries an FbiMessage alongside its text; every constructor ends in the
 * four-argument one, and those given only text use FbiMessage.GENERAL. getStatusCode reports the
 * carried message's id.
 */
package com.dortevia.util;

import com.peldatec.util.FbiMessage;

/**
 * A failure of a server request that its caller must handle. It names the {@link FbiMessage} the
 * request ends with; its id is the status code of the reply. An exception raised with a text only
 * ends the request with {@link FbiMessage#GENERAL}.
 */
public class FbiException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Callers read it through getFbiMessage or getStatusCode. The constructors that take only an
     * FbiMessage call getMessage() on it, so they need a non-null one.
     */
    private final FbiMessage fbiMessage;

    /**
     * Fails with the message's own text.
     */
    public FbiException(FbiMessage fbiMessage) {
        this(fbiMessage, fbiMessage.getMessage(), null);
    }

    /**
     * Fails with the message's own text, caused by another failure.
     */
    public FbiException(FbiMessage fbiMessage, Throwable cause) {
        this(fbiMessage, fbiMessage.getMessage(), cause);
    }

    public FbiException(FbiMessage fbiMessage, String message) {
        this(fbiMessage, message, null);
    }

    public FbiException(FbiMessage fbiMessage, String message, Throwable cause) {
        super(message, cause);
        this.fbiMessage = fbiMessage;
    }

    public FbiException(String message) {
        this(FbiMessage.GENERAL, message, null);
    }

    public FbiException(String message, Throwable cause) {
        this(FbiMessage.GENERAL, message, cause);
    }

    public FbiMessage getFbiMessage() {
        return fbiMessage;
    }

    /**
     * The status code of the reply: the id of {@link #getFbiMessage()}.
     */
    public int getStatusCode() {
        // Dereferences fbiMessage, so it needs the message this exception was built with to be
        // non-null.
        return fbiMessage.getId();
    }
}
