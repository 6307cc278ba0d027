/*
 * Carries a request's result as a success flag and a message; a new instance reports failure with
 * no message until the setters are called.
 */
package com.dortevia.fbdata;

import java.io.Serializable;

/**
 * The outcome of an HTTP request: whether it succeeded and a message for the caller.
 */
public class FBResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
