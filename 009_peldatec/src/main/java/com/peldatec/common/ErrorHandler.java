/*
 * Turns error details carried in an EVEvent into user-facing text, logs events, and marks events
 * as errors. getExceptionMsg maps an int code to a fixed message and falls back to a default for
 * unmapped codes. getErrorMessage and getJustTheErrorMessage branch on the event's message type
 * and its throwable flag. A throwable error returns the stored exception text. A coded error
 * returns the mapped message, and getErrorMessage also fills its {0}-style placeholders from the
 * event's parameter array. setError writes the fields that the throwable branch later reads.
 */
package com.peldatec.common;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.Util;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Implements ErrorCodes only to use its key and code constants unqualified.
 */
public class ErrorHandler implements ErrorCodes {

	static final String MSG_RECORD_NOT_FOUND = "The requested record could not be found";
	static final String MSG_DELETE_DEPENDENCIES = "Cannot delete this record because it is in use by other modules";
	/**
	 * Templates with {n} placeholders are filled by getErrorMessage through MessageFormat;
	 * getJustTheErrorMessage returns them unfilled.
	 */
	static final String MSG_KEY_NOT_FOUND = "Required information ({0}) was not found";
	static final String MSG_DELETE = "Unable to delete this {0} record (ID {1})";
	static final String MSG_INVALID_STATUS = "The record has an invalid status of {0}";
	static final String MSG_NO_SUCH_HANDLER = "There is no handler called {0} in the module {1}";
	static final String MSG_DEFAULT = "An unknown error has occurred";

	private ErrorHandler() {

	}

	public static String getExceptionMsg(EVEvent response) {

		return getExceptionMsg(response.getInt(KEY_ERROR_CODE));

	}

	public static String getExceptionMsg(int errorCode) {
		String txt = MSG_DEFAULT;

		// Codes without a case here, such as E_NOT_LOGGED_IN, E_DUPLICATE_VALUE and E_ASK_USER,
		// keep MSG_DEFAULT.
		switch(errorCode) {

			case E_RECORD_NOT_FOUND:
				txt = MSG_RECORD_NOT_FOUND;
				break;
			case E_DELETE_DEPENDENCIES:
				txt = MSG_DELETE_DEPENDENCIES;
				break;
			case E_NO_SUCH_HANDLER:
				txt = MSG_NO_SUCH_HANDLER;
				break;
			case E_DELETE:
				txt = MSG_DELETE;
				break;
			case E_KEY_NOT_FOUND:
				txt = MSG_KEY_NOT_FOUND;
				break;
			case E_INVALID_STATUS:
				txt = MSG_INVALID_STATUS;
				break;
		} // end switch


		return txt;

	}

	public static String getErrorMessage(EVEvent response) {

		// 201 is the error message type
		if(response.getMessageType() != 201) {

			return getExceptionMsg(response);
		} // end if

		String[] params=null;
		String txt = null ;

		// Throwable errors carry ready text and leave params null, so no formatting is done for
		// them.
		if(response.getBoolean(KEY_IS_THROWABLE)) {
			txt = (String)response.getString(KEY_EX_MESSAGE) ;
		}
		else {
			params = (String[])response.get(KEY_ERROR_PARAMS);
			txt = getExceptionMsg(response);
		} // end if

		if (params != null) { // If this exception has message parameters, then fill them in
			try {
				// Example: code E_DELETE with params {"Part", "42"} gives "Unable to delete this
				// Part record (ID 42)".
				txt = MessageFormat.format(txt, params);
			} // end try
			catch(Exception e) {
				// If formatting fails, the failure's class name and the raw template are reported
				// instead.
				txt = "Unable to format error message from server: {0} The unformatted message was: " + txt;
				params = new String[1];
				params[0] = e.getClass().getName();

				txt = MessageFormat.format(txt, params);
			} // end catch
		} // end if

		return txt;
	}


	/**
	 * Like getErrorMessage, but never fills in message parameters.
	 */
	public static String getJustTheErrorMessage(EVEvent response) {

		if(response.getMessageType() != 201) {

			return getExceptionMsg(response);
		} // end if

		if(response.getBoolean(KEY_IS_THROWABLE)) {
			return (String)response.getString(KEY_EX_MESSAGE) ;
		}

		return getExceptionMsg(response);
	}
	
	

	/** Takes a packet, and logs it if the desired log level is applicable.
	 * At debug or trace level the event's data parameters are logged as well.
	 */
	public static void logEvent(Level logLevel, Logger logger, EVEvent ev) {

		if(!logger.isEnabledFor(logLevel) || ev == null) { return ; }

		StringBuilder buf = new StringBuilder("EVEvent: \n") ;
		buf.append(ev.toString());
		buf.append("\n  Last Accessed ") ;
		buf.append(ev.getLastAccessInterval()) ;
		buf.append("ms ago");

		// Data from event
		if(logger.isEnabledFor(Level.DEBUG) || logger.isEnabledFor(Level.TRACE)) {
			buf.append("\n  Parameters");
			for(Object o: ev.getData().entrySet()) {
				Map.Entry entry = (Map.Entry) o;
				buf.append("\n      Key = ").append(String.valueOf(entry.getKey())).append(", Value = ").append(String.valueOf(entry.getValue()));
			}// end for
		} // end if

		logger.log(logLevel,buf.toString());
	}

	public static String toString(int errorCode) {
		return Integer.toString(errorCode) ;
	}


	public static EVEvent setError(EVEvent response, String errorMessage, String className) {

		response.setMessageType(201);
		response.add(KEY_IS_THROWABLE, true);
		response.add(KEY_EX_CLASS, className);
		String prevErrorMessage = response.getString(KEY_EX_MESSAGE);
		if(prevErrorMessage != null) {
			// Messages accumulate: a previous "A" and a new "B" become "A\n\nB".
			errorMessage = prevErrorMessage + "\n\n" + errorMessage;
		}
		if(Util.isEmpty(errorMessage)){
			errorMessage = "Unset Error Message";
		}
		response.add(KEY_EX_MESSAGE, errorMessage);
		return response;
	}

}
