/*
 * Unchecked exception that keeps an internal message, a user-facing message and a numeric error
 * code apart. Constructors without a code use -1.
 */
package com.peldatec.eve.modules.acctdriver;

public class FBAccountingException extends RuntimeException {
	private final String message;
	private final int errorCode;
	private final String userMessage;

	public FBAccountingException(String message, String userMessage) {
		this(message, userMessage, -1);
	}
	
	public FBAccountingException(String message, String userMessage, Throwable cause) {
		this(message, userMessage, -1, cause);
	}

	public FBAccountingException(String message, String userMessage, int errorCode) {
		// The superclass gets only userMessage, so getMessage() returns the user text. The
		// internal text is available only through getFBMessage().
		super(userMessage);
		this.message = message;
		this.userMessage = userMessage;
		this.errorCode = errorCode;
	}

	public FBAccountingException(String message, String userMessage, int errorCode, Throwable cause) {
		super(userMessage, cause);
		this.message = message;
		this.userMessage = userMessage;
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getFBMessage() {
		return message;
	}

	public String getUserMessage() {
		return userMessage;
	}
}
