package com.peldatec.common.exceptions;

import org.springframework.http.HttpStatus;

/**
 * A REST request broke a rule or named something that does not exist. It carries the HTTP status
 * of the reply (400 Bad Request unless given) and, apart from the message, details that name the
 * offending value (e.g. "Part ID: 12"), as the reply's error body gives them.
 */
public class FBRestException extends FBException {

    private static final long serialVersionUID = 1L;

    private final HttpStatus status;
    private final String details;

    public FBRestException(String message) {
        this(HttpStatus.BAD_REQUEST, message, null);
    }

    public FBRestException(String message, String details) {
        this(HttpStatus.BAD_REQUEST, message, details);
    }

    public FBRestException(HttpStatus status, String message) {
        this(status, message, null);
    }

    public FBRestException(HttpStatus status, String message, String details) {
        super(message);
        this.status = status;
        this.details = details;
    }

    /**
     * A bad request whose cause is another exception (e.g. a quantity its unit of measure does
     * not allow).
     */
    public FBRestException(String message, Throwable cause) {
        super(message, cause);
        this.status = HttpStatus.BAD_REQUEST;
        this.details = null;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public String getDetails() {
        return details;
    }
}
