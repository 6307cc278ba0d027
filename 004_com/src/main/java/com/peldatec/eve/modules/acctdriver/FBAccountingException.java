package com.peldatec.eve.modules.acctdriver;

/**
 * Exception thrown when a FB constraint is violated.
 * Carries two messages: one to be shown to the end-user and the other to aid in debugging,
 * plus an error code.
 */
public class FBAccountingException extends RuntimeException
{
    /**
     * Kept apart from the Throwable message, which always holds the user message; getFBMessage
     * returns this debug text instead.
     */
    private String message;
    private int errorCode;
    String userMessage;

    // error code defaults to -1
    public FBAccountingException(String message, String userMessage) {
        this(message, userMessage, -1);
    }

    public FBAccountingException(String message, String userMessage, Throwable cause) {
        this(message, userMessage, -1, cause);
    }

    public FBAccountingException(String message, String userMessage, int errorCode) {
        // Any generic handler that calls getMessage shows the user text, not the debug text.
        super(userMessage); // super the Exception message to the users message
        this.message = message;
        this.userMessage = userMessage;
        this.errorCode = errorCode;
    }

    public FBAccountingException(String message, String userMessage, int errorCode, Throwable cause) {
        super(userMessage, cause); // super the Exception message to the users message
        this.message = message;
        this.userMessage = userMessage;
        this.errorCode = errorCode;
    }

    /**
     * Holds -1 when the exception was built by a constructor that takes no code.
     */
    public int getErrorCode()  {
        return errorCode;
    }

    // for debugging
    public String getFBMessage() {
        return message;
    }

    // for the end user
    public String getUserMessage() {
        return userMessage;
    }
}
