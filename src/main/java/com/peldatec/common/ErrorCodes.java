/*
 * Shared string keys under which error details are stored in an event, plus the int error codes
 * those events carry.
 */
package com.peldatec.common;

public interface ErrorCodes {

	public static final String KEY_IS_THROWABLE = "isThrowable";
	public static final String KEY_EX_CLASS="exceptionClass";
	public static final String KEY_EX_MESSAGE="errorMessage";
	public static final String KEY_ERROR_CODE = "errorCode";
	public static final String KEY_ERROR_PARAMS = "errorParams";

	public static final String E_EXCEPTION_MAIN = "ExceptionMain";


	/**
	 * ErrorHandler.getExceptionMsg has text for codes 1, 5, 7, 8, 12 and 13; the others fall back
	 * to its default message.
	 */
	public static final int E_RECORD_NOT_FOUND = 1;
	public static final int E_NOT_LOGGED_IN = 2;
	public static final int E_NO_SUCH_HANDLER = 5 ;
	public static final int E_KEY_NOT_FOUND = 7;
	public static final int E_DELETE = 8;

	public static final int E_DUPLICATE_VALUE = 11;
	public static final int E_DELETE_DEPENDENCIES = 12;
	public static final int E_INVALID_STATUS = 13;
	/** Signals that the user needs to be asked something */
	public static final int E_ASK_USER = 14;
}
