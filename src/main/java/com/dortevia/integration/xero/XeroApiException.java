/*
 * Checked exception for failed Xero calls, keeping a status code beside the message.
 */
package com.dortevia.integration.xero;

/**
 * A request to Xero failed: Xero refused it, or Xero could not be reached. It carries the HTTP
 * status of Xero's answer (0 when there was no answer) and Xero's text.
 */
public class XeroApiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public XeroApiException(int code, String error) {
        // A null or empty error text is replaced, e.g. status 500 gives "Xero request failed
        // (status 500).", so this constructor never leaves the message empty.
        super(error == null || error.isEmpty() ? "Xero request failed (status " + code + ")." : error);
        this.code = code;
    }

    public XeroApiException(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
    }

    /**
     * @return the HTTP status of Xero's answer, or 0 when there was none
     */
    public int getCode() {
        return code;
    }
}
