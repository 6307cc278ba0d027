package com.peldatec.eve.event;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.gui.exception.DlgExceptionMain;
import com.dortevia.util.exception.ExceptionMain;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

/**
 * EVEventUtil is a helper class for creating events.
 */
public class EVEventUtil {
	/**
	 * Creates a new event that is the response of the incoming <code>EVEvent</code>.
	 * 
	 * @param request
	 *            the event which the response is created for. 
	 * @return the response event.
	 * 
	 */
	public static EVEvent createResponse(EVEvent request) {
		return createResponse(request, MesgConst.MSG_RESPONSE);
	}

	/**
	 * Creates a different type of <code>EVEvent</code> than a response.
	 * 
	 * @param request
	 *            the incoming <code>EVEvent</code>
	 * @param messageType
	 *            the type of message the event is representing
	 * @return an <code>EVEvent</code> of type messageType for the request 
	 */
	public static EVEvent createResponse(EVEvent request, int messageType) {
		// Source and destination are swapped so the response goes back to the requester, and the
		// locale is copied so replies are formatted for the same user; priority is fixed at 1.
		EVEvent res = new EVEventImpl(request.getDestination(), request.getSource(), messageType, 1);
		res.setUserLocale(request.getUserLocale());
		return res;
	}

	/**
	 * Creates a new event with the specified <i>source</i>, <i>destination</i>, <i>messageType</i>, and <i>priority</i>.
	 * 
	 * @param source the location of the object sending the event.
	 * @param destination the location in the system the event is headed.
	 * @param messageType the type of message the event is.
	 * @param priority the priority in which the event should be processed.
	 * @return the newly created <code>EVEvent</code>
	 */
	public static EVEvent createEvent(EventLocation source, EventLocation destination, int messageType, int priority) {
		return new EVEventImpl(source, destination, messageType, priority);
	}

	/**
	 * Creates a new  <code>EVEvent</code>.
	 * @return an <code>EVEvent</code>
	 */
	public static EVEvent createEvent() {
		return new EVEventImpl();
	}

	/**
	 * Creates an Exception event for the given event.
	 * 
	 * @param event
	 *            the event that the exception event is to be created from.
	 * @param e
	 *            the <code>Throwable</code> to encapsulate in the event.
	 * @return an exception event.
	 */
	public static EVEvent exceptionEvent(EVEvent event, Throwable e) {
		// The throwable's own message is used, so a null message leaves the cause's keys as the
		// only message source.
		return exceptionEvent(event, e, e.getMessage());
	}

	/**
	 * Creates an Exception Event for the given FBException and sets useful data in the new Event.
	 * 
	 * @param event
	 *            the event that the exception event is to be created from.
	 * @param e
	 *            the FBException to encapsulate in the Event.
	 * @return an exception event.
	 */
	public static EVEvent exceptionEvent(EVEvent event, FBException e) {
		return exceptionEvent(event, e.getCode(), e.getParams(), e);
	}

	/**
	 * Creates an Exception Event for the given event.
	 * 
	 * @param event
	 *            The event that the exception event is to be created from.
	 * @param e
	 *            the <code>Throwable</code> to encapsulate in the event.
	 * @param message
	 *            additional String message to put into the event
	 * @return an exception event.
	 */
	public static EVEvent exceptionEvent(EVEvent event, Throwable e, String message) {
		// Non-FBException throwables report code 0 and null params; only FBException supplies real
		// values.
		int code = 0;
		String[] params = null;
		if (e instanceof FBException) {
			FBException fbException = (FBException) e;
			code = fbException.getCode();
			params = fbException.getParams();
		}

		return exceptionEvent(event, message, code, params, e);
	}

	/**
	 * Creates an Exception Event for the given event.
	 * 
	 * @param event
	 *            the event that the exception event is to be created from.
	 * @param message
	 *            the message of the <code>Throwable</code>.
	 * @param code
	 *            the error code of the <code>Throwable</code>.
	 * @param params
	 *            the error params of the <code>Throwable</code>.
	 * @param cause
	 *            the <code>Throwable</code> to encapsulate in the event.
	 * @return an exception event
	 */
	public static EVEvent exceptionEvent(EVEvent event, String message, int code, String[] params, Throwable cause) {
		// Source and destination are swapped so the exception travels back to whoever sent the
		// request; the original event is never modified.
		EVEvent result = new EVEventImpl(event.getDestination(), event.getSource(), MesgConst.MSG_EXCEPTION,
				MesgConst.NORMAL);
		result.setMessageType(MesgConst.MSG_EXCEPTION);
		// The flag records only whether a cause was given; with a null cause the event still
		// carries the code, possibly 0 when only a message is known.
		result.add("isThrowable", cause != null);
		result.add("errorCode", code);
		result.add("errorParams", params);
		result.setUserLocale(event.getUserLocale());

		// Message keys are written from the cause first so that a non-empty explicit message,
		// added below under the same keys, replaces them.
		if (cause != null) {
			result.add("exceptionClass", cause.getClass().getName());
			result.add("errorMessage", cause.getMessage());
			result.add(KeyConst.MESSAGE, cause.getMessage());
		}
		// An empty or null message leaves the cause's message in place; with neither a cause nor a
		// message, no message keys are set at all.
		if (!Util.isEmpty(message)) {
			result.add("errorMessage", message);
			result.add(KeyConst.MESSAGE, message);
		}
		return result;
	}

	/**
	 * Creates an Exception Event for the given event.
	 * 
	 * @param event
	 *            the event that the exception event is to be created from.
	 * @param code
	 *            the error code of the <code>Throwable</code>.
	 * @param params
	 *            the error params of the <code>Throwable</code>.
	 * @param cause
	 *            the <code>Throwable</code> to encapsulate in the event.
	 * @return an exception event
	 */
	public static EVEvent exceptionEvent(EVEvent event, int code, String[] params, Throwable cause) {
		return exceptionEvent(event, null, code, params, cause);
	}

	/**
	 * Creates an Exception Event for the given event.
	 * 
	 * @param event
	 *            the event that the exception event is to be created from.
	 * @param message
	 *            the string message to set in the event.
	 * @return the created <code>EVEvent</code>
	 */
	public static EVEvent exceptionEvent(EVEvent event, String message) {
		// A bare Exception is made only so the event is flagged as throwable; its null message is
		// then replaced by the given message when that is not empty.
		return exceptionEvent(event, new Exception(), message);
	}

	/**
	 * Creates an Exception Event for the given event.
	 * 
	 * @param eveEvent
	 *            the event from which to create the exception event
	 * @param e
	 *            the <code>ExceptionMain</code> to put in the exception event.
	 * @return the exception event containing the <code>ExceptionMain</code>
	 */
	public static EVEvent exceptionEvent(EVEvent eveEvent, ExceptionMain e) {
		// The ExceptionMain object itself is attached, not only its text, so the receiver can
		// rethrow it through checkEventForExceptionMain.
		EVEvent result = new EVEventImpl(eveEvent.getDestination(), eveEvent.getSource(), MesgConst.MSG_EXCEPTION,
				MesgConst.NORMAL);
		result.setMessageType(MesgConst.MSG_EXCEPTION);
		result.add("isThrowable", true);
		result.add("exceptionClass", e.getClass().getName());
		result.add("errorMessage", e.getMsgErr());
		result.addObject("ExceptionMain", e);
		result.setUserLocale(eveEvent.getUserLocale());
		return result;
	}

	/**
	 * Creates an Exception Event for the given event.
	 * 
	 * @param event
	 *            the event that the exception event is based on 
	 * @param code
	 *            the error code in the created exception Event.
	 * @return the exception event
	 */
	public static EVEvent exceptionEvent(EVEvent event, int code) {
		return exceptionEvent(event, code, null, null);
	}

	/**
	 * Creates an Exception Event for the given event of the specified error code with the passed in throwable.
	 * 
	 * @param event 
	 *            the event that the exception event is based on 
	 * @param code
	 *            the error code.
	 * @param cause
	 *            the <code>Throwable</code> to put in the event.
	 * @return the exception event.
	 */
	public static EVEvent exceptionEvent(EVEvent event, int code, Throwable cause) {
		return exceptionEvent(event, code, null, cause);
	}

	/**
	 * Creates an Exception Event for the given event of the specified error code with the given parameters.
	 * 
	 * @param event
	 *            the event that the exception event is based on.
	 * @param code
	 *            the error code.
	 * @param params
	 *            the error parameters.
	 * @return an exception event.
	 */
	public static EVEvent exceptionEvent(EVEvent event, int code, String[] params) {
		return exceptionEvent(event, code, params, null);
	}

	/**
	 * Check to see if the given event is an exception event and has exception information.
	 * If it does and showErrorDialog is set to true, it will show the error. The exception is then logged and rethrown.
	 * 
	 * @param event the <code>EVEvent</code> to check to see if it is an exception.
	 * @param showErrorDialog whether to show an error dialog.
	 */
	public static void checkEventForExceptionMain(EVEvent event, boolean showErrorDialog) {
		// Only ExceptionMainFree instances are acted on; any other object under this key is
		// ignored and the method returns normally.
		if (event.contains("ExceptionMain")) {
			Object o = event.getObject("ExceptionMain");
			if (o instanceof ExceptionMainFree) {
				ExceptionMainFree e = (ExceptionMainFree) o;
				if (showErrorDialog) {
					// The dialog is shown before logging and rethrowing, so the user sees the
					// error even though the caller's flow is then cut short.
					DlgExceptionMain.showError(e);
				}
				FBLogger.error(e.getMessage(), e);
				throw e;
			}
		}
	}
}
