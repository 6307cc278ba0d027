/*
 * Builds events that answer an incoming event. createResponse and every exceptionEvent variant
 * send the reply from the incoming destination back to its source, use priority 1 and copy the
 * user locale. The error variants use message type 201 and carry either a thrown error
 * (isThrowable true, with class name and message) or a numeric code with parameters (isThrowable
 * false). The Logger overloads also log at ERROR. checkEventForExceptionMain is the receiving
 * side: it rethrows an ExceptionMainFree attached under the "ExceptionMain" key.
 */
package com.peldatec.eve.event;

import com.dortevia.gui.exception.DlgExceptionMain;
import com.dortevia.util.exception.ExceptionMain;
import com.dortevia.util.exception.ExceptionMainFree;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class EVEventUtil {

	static public EVEvent createResponse(EVEvent event, int messageType) {
		// Source and destination are swapped: an event sent from A to B yields a reply from B to
		// A.
		EVEventImpl result = new EVEventImpl(event.getDestination(), event.getSource(), messageType, 1);
		result.setUserLocale(event.getUserLocale());
		return result;
	}

	static public EVEvent createEvent(EventLocation source, EventLocation destination, int messageType, int priority) {
		return new EVEventImpl(source, destination, messageType, priority);
	}

	static public EVEvent createEvent() {
		return new EVEventImpl();
	}

	static public EVEvent exceptionEvent(EVEvent event, Throwable e) {
		EVEvent result = new EVEventImpl(event.getDestination(), event.getSource(), 201, 1);
		result.setMessageType(201);
		result.add("isThrowable", true);
		result.add("exceptionClass", e.getClass().getName());
		// getMessage may return null, and errorMessage is then stored as null.
		result.add("errorMessage", e.getMessage());
		result.setUserLocale(event.getUserLocale());
		return result;
	}

	static public EVEvent exceptionEvent(EVEvent event, Throwable e, String message) {
		EVEvent result = new EVEventImpl(event.getDestination(), event.getSource(), 201, 1);
		result.setMessageType(201);
		result.add("isThrowable", true);
		result.add("exceptionClass", e.getClass().getName());
		result.add("errorMessage", message);
		result.setUserLocale(event.getUserLocale());
		return result;
	}

	static public EVEvent exceptionEvent(EVEvent event, String message) {
		EVEvent result = new EVEventImpl(event.getDestination(), event.getSource(), 201, 1);
		result.setMessageType(201);
		result.add("isThrowable", true);
		// No Throwable exists here, so the generic Exception class name is recorded to give the
		// same fields as the variants that have one.
		result.add("exceptionClass", "java.lang.Exception");
		result.add("errorMessage", message);
		result.setUserLocale(event.getUserLocale());
		return result;
	}

	static public EVEvent exceptionEvent(EVEvent event, ExceptionMain e) {
		EVEvent result = new EVEventImpl(event.getDestination(), event.getSource(), 201, 1);
		result.setMessageType(201);
		result.add("isThrowable", true);
		result.add("exceptionClass", e.getClass().getName());
		result.add("errorMessage", e.getMsgErr());
		// The exception object travels with the event so that checkEventForExceptionMain on the
		// receiving side can rethrow it.
		result.addObject("ExceptionMain", e);
		result.setUserLocale(event.getUserLocale());
		return result;
	}

	static public EVEvent exceptionEvent(Logger log, EVEvent event, Throwable e) {
		EVEvent response = exceptionEvent(event, e);
		log.log(Level.ERROR, "Caught an exception", e);
		return response;
	}

	static public EVEvent exceptionEvent(Logger log, EVEvent event, String e) {
		EVEvent response = exceptionEvent(event, e);
		// The text is wrapped in a new Exception only so the log entry carries a stack trace.
		log.log(Level.ERROR, "Caught an exception", new Exception(e));
		return response;
	}

	static public EVEvent exceptionMainEvent(Logger log, EVEvent event, ExceptionMain e) {
		EVEvent response = exceptionEvent(event, e);
		// The cast expects e to be an Exception; any other implementation throws
		// ClassCastException here, after the response has been built.
		log.log(Level.ERROR, "Caught an exception", (Exception) e);
		return response;
	}

	static public EVEvent exceptionEvent(EVEvent event, int code) {
		// Delegates with null parameters, so errorParams is stored as null.
		return exceptionEvent(event, code, null);
	}

	static public EVEvent exceptionEvent(EVEvent event, int code, String[] params) {
		EVEvent result = new EVEventImpl(event.getDestination(), event.getSource(), 201, 1);
		result.setMessageType(201);
		// false marks a code-based error: readers should use errorCode and errorParams, since
		// exceptionClass and errorMessage are not set.
		result.add("isThrowable", false);
		result.add("errorCode", code);
		result.add("errorParams", params);
		result.setUserLocale(event.getUserLocale());
		return result;
	}

	/**
	 * Acts only on an ExceptionMainFree stored under that key: it is optionally shown in a dialog,
	 * logged, then rethrown. Any other object, or an absent key, returns normally. Because no
	 * throws clause is declared, ExceptionMainFree must be unchecked.
	 */
	static public void checkEventForExceptionMain(EVEvent event, boolean showErrorDialog, Logger LOGGER) {
		if (event.contains("ExceptionMain")) {
			Object o = event.getObject("ExceptionMain");
			if (o instanceof ExceptionMainFree) {
				ExceptionMainFree e = (ExceptionMainFree) o;
				if (showErrorDialog) {
					DlgExceptionMain.showError(e);
				}
				LOGGER.log(Level.ERROR, e.getMessage(), e);
				// Rethrows the same instance, ending the caller's normal handling of the event.
				throw e;
			}
		}
	}
}
