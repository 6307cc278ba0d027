/*
 * Builds EVEvent objects for replies and error reports. Each reply method takes the incoming
 * event, swaps its source and destination so the result goes back to the sender, gives it NORMAL
 * priority and copies the user locale. The exceptionEvent overloads lead to two builders: one
 * records a code, parameters and message from a Throwable, and one stores an ExceptionMain object
 * raw. checkEventForExceptionMain reads that raw object back and rethrows it.
 */
package com.peldatec.eve.event;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.gui.exception.DlgExceptionMain;
import com.dortevia.util.exception.ExceptionMain;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import org.apache.log4j.Logger;

/**
 * Utility class for EVEvent manipulation
 *
 * @see EVEvent
 */
public class EVEventUtil
{

	/**
	 * Creates an "empty" response event, with source and destination swapped from the request.
	 *
	 * @param request The request
	 * @return Response with source and destination swapped from the request, of type 102.
	 */
	static public EVEvent createResponse(EVEvent request)
	{
		return EVEventUtil.createResponse(request, MesgConst.MSG_RESPONSE);
	}

	/**
	 * Creates an "empty" event of the given type, with source and destination swapped from the request.
	 *
	 * @param request The request
	 * @param messageType Message type flag
	 * @return Response with source and destination swapped from the request
	 */
	static public EVEvent createResponse(EVEvent request, int messageType)
	{
		EVEvent response = null;
		// A request from A to B yields a reply from B to A, and priority is always NORMAL whatever
		// the request had.
		response = new EVEventImpl(request.getDestination(), request.getSource(), messageType, MesgConst.NORMAL);
		response.setUserLocale(request.getUserLocale());
		return response;
	}


	/**
	 * Creates a general event.
	 *
	 * @param source Source
	 * @param destination Dest
	 * @param messageType MessageType
	 * @param priority The priority of the event
	 * @return The created event
	 */
	static public EVEvent createEvent(
			EventLocation source,
			EventLocation destination,
			int messageType,
			int priority)
	{
		return new EVEventImpl(source, destination, messageType, priority);
	}

	/**
	 * Creates an empty event.
	 *
	 * @return The created event
	 */
	static public EVEvent createEvent()
	{
		return new EVEventImpl();
	}


	/**
	 * Creates the common "exceptionEvent" answering the given event, with the exception's message attached.
	 *
	 * @param  event       Source of the error
	 * @param  e           The offending exception object
	 * @return             The exceptionEvent value
	 */
	static public EVEvent exceptionEvent(EVEvent event, Throwable e)
	{
		// The exception's own message is passed as msg, so errorMessage ends up holding that text
		// either way.
		return EVEventUtil.exceptionEvent(event, e, e.getMessage());
	}

	/**
	 * Logs the exception to the given logger, then builds the exception event as
	 * {@link #exceptionEvent(EVEvent, Throwable)} does.
	 */
	static public EVEvent exceptionEvent(Logger logger, EVEvent event, Throwable e)
	{
		// Logging happens before the event is built, so the stack trace is recorded even if the
		// caller drops the event.
		logger.error(e.getMessage(), e);
		return EVEventUtil.exceptionEvent(event, e);
	}

	static public EVEvent exceptionEvent(EVEvent event, FBException e)
	{
		// No msg is passed, so the event's message text comes only from the exception itself.
		return EVEventUtil.exceptionEvent(event, e.getCode(), e.getParams(), e);
	}

	static public EVEvent exceptionEvent(EVEvent event, Throwable cause, String msg)
	{
		int code = 0;
		String[] params = null;
		// Only an FBException supplies a code and parameters; any other Throwable gives code 0 and
		// null params.
		if(cause instanceof FBException)
		{
			FBException fse = (FBException) cause;
			code = fse.getCode();
			params = fse.getParams();
		}
		return EVEventUtil.exceptionEvent(event, msg, code, params, cause);
	}

	static public EVEvent exceptionEvent(EVEvent event, String msg, int code, String[] params, Throwable cause)
	{
		EVEvent exceptionEvent = new EVEventImpl(
				event.getDestination(),
				event.getSource(),
				MesgConst.MSG_EXCEPTION,
				MesgConst.NORMAL);
		exceptionEvent.setMessageType(MesgConst.MSG_EXCEPTION);
		// With no cause, isThrowable is false. For example, exceptionEvent(event, 5) gives
		// isThrowable false, errorCode 5, errorParams null and no exceptionClass.
		exceptionEvent.add("isThrowable", (cause != null));
		exceptionEvent.add("errorCode", code);
		exceptionEvent.add("errorParams", params);
		exceptionEvent.setUserLocale(event.getUserLocale());
		if(cause!=null)
		{
			exceptionEvent.add("exceptionClass", cause.getClass().getName());
			exceptionEvent.add("errorMessage", cause.getMessage());
			exceptionEvent.add(KeyConst.MESSAGE, cause.getMessage());
		}
		// This runs after the cause block, so a non-empty msg is written second under errorMessage
		// and KeyConst.MESSAGE, after the cause's message.
		if(!Util.isEmpty(msg))
		{
			exceptionEvent.add("errorMessage", msg);
			exceptionEvent.add(KeyConst.MESSAGE, msg);
		}
		return exceptionEvent;
	}

	static public EVEvent exceptionEvent(EVEvent event, int code, String[] params, Throwable cause)
	{
		return exceptionEvent(event, null, code, params, cause);
	}

	static public EVEvent exceptionEvent(EVEvent event, String msg)
	{
		// A new Exception acts as the cause, so isThrowable is true and exceptionClass is
		// java.lang.Exception. Its message is null, which leaves msg as the only text.
		return EVEventUtil.exceptionEvent(event, new Exception(), msg);
	}

	static public EVEvent exceptionEvent(EVEvent event, ExceptionMain e)
	{
		EVEvent exceptionEvent = new EVEventImpl(
				event.getDestination(),
				event.getSource(),
				MesgConst.MSG_EXCEPTION,
				MesgConst.NORMAL);
		exceptionEvent.setMessageType(MesgConst.MSG_EXCEPTION);
		// Unlike the Throwable builder, this sets no errorCode or errorParams; the whole object is
		// stored under "ExceptionMain" for checkEventForExceptionMain.
		exceptionEvent.add("isThrowable", true);
		exceptionEvent.add("exceptionClass", e.getClass().getName());
		exceptionEvent.add("errorMessage", e.getMsgErr());
		exceptionEvent.addRawObject("ExceptionMain",e);
		exceptionEvent.setUserLocale(event.getUserLocale());
		return exceptionEvent;
	}

	static public EVEvent exceptionEvent(EVEvent event, int code)
	{
		return EVEventUtil.exceptionEvent(event, code, null, null);
	}

	static public EVEvent exceptionEvent(EVEvent event, int code, Throwable cause)
	{
		return EVEventUtil.exceptionEvent(event, code, null, cause);
	}

	static public EVEvent exceptionEvent(EVEvent event, int code, String[] params)
	{
		return EVEventUtil.exceptionEvent(event, code, params, null);
	}

	/**
	 * Rethrows an ExceptionMainFree carried by the event, optionally showing it in an error dialog first.
	 *
	 * @param event
	 */
	static public void checkEventForExceptionMain(EVEvent event,boolean displayError)
	{
		if(event.contains("ExceptionMain"))
		{
			Object o = event.getRawObject("ExceptionMain");
			// Only an ExceptionMainFree is rethrown; any other object under the key is ignored and
			// the method returns normally.
			if(o instanceof ExceptionMainFree)
			{
				ExceptionMainFree e = (ExceptionMainFree)o;
				// The order is dialog, then log, then throw. The method declares no checked
				// exception, so ExceptionMainFree must be unchecked.
				if(displayError)
					DlgExceptionMain.showError(e);
				FBLogger.error(e.getMessage(),e);
				throw e;
			}
		}
	}

}
