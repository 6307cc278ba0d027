package com.dortevia.fbo.impl;

import java.io.Serializable;

/**
 * The outcome of one step of an accounting export: whether it failed, whether it is a short
 * (minor) step whose failure a scheduled run reports, and the error text collected for it.
 */
public class ErrorMessages implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean error;
    private boolean shortFlag;
    private StringBuilder message = new StringBuilder();

    public ErrorMessages(boolean error, boolean shortFlag) {
        this.error = error;
        this.shortFlag = shortFlag;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isShort() {
        return shortFlag;
    }

    public void setShort(boolean shortFlag) {
        this.shortFlag = shortFlag;
    }

    public StringBuilder getMessage() {
        return message;
    }

    public void setMessage(StringBuilder message) {
        this.message = message;
    }
}
