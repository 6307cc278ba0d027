package com.peldatec.common;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.Util;
import com.dortevia.util.logging.FBLogger;
import com.peldatec.eve.event.MesgConst;

import java.text.MessageFormat;
import java.util.Map;

/**
 * Static helpers only; the private constructor blocks instantiation. Codes are mapped to text
 * here, so a new code needs a case below or it falls back to the default message.
 */
public class ErrorHandler implements ErrorCodes
{
	protected static final String MSG_RECORD_NOT_FOUND =
							  "The requested record could not be found";
	protected static final String MSG_DELETE_DEPENDENCIES=
							  "Cannot delete this record because it is in use by other modules";
	protected static final String MSG_KEY_NOT_FOUND =
							  "Required information ({0}) was not found";
	protected static final String MSG_DELETE =
							  "Unable to delete this {0} record (ID {1})";
	protected static final String MSG_INVALID_STATUS =
							  "The record has an invalid status of {0}";
	protected static final String MSG_NO_SUCH_HANDLER =
							  "There is no handler called {0} in the module {1}";
	protected static final String MSG_DEFAULT =
							  "An unknown error has occurred";

	private ErrorHandler() {}

	/**
	 * Get the appropriate message for the error code in the event.
	 *
	 * @param event
	 * @return String
	 */
	public static String getExceptionMsg(EVEvent event)
	{
		// The event carries its code under "errorCode"; the int overload below picks the message.
		return getExceptionMsg( event.getInt("errorCode"));
	}

	/**
	 * Gets the appropriate message for the errorCode.
	 * If the error code cannot be found a generic message,
	 * the default message is returned.
	 *
	 * @param errorCode
	 * @return String
	 */
	public static String getExceptionMsg( int errorCode)
	{
		String message;
		// Only codes 1, 5, 7, 8, 12 and 13 have their own text; anything else, including 0, gives
		// MSG_DEFAULT. Templates keep their {0}/{1} placeholders for the caller to fill.
		switch(errorCode)
		{
			case 1:						message = MSG_RECORD_NOT_FOUND;
										break;
			case 7:						message = MSG_KEY_NOT_FOUND;
										break;
			case 8:						message = MSG_DELETE;
										break;
			case 12:					message = MSG_DELETE_DEPENDENCIES;
										break;
			case 13:					message = MSG_INVALID_STATUS;
										break;
			case 5:						message = MSG_NO_SUCH_HANDLER;
										break;
			default:					message = MSG_DEFAULT;
										break;
		}
		return message;
	}

	/**
	 * Gets the Error message from the server.
	 * This will format the string in the {0} {1} placeholders in String
	 * returned by getExceptionMsg(event)
	 *
	 * @param event EVEvent
	 * @return String
	 */
	public static String getErrorMessage(EVEvent event)
	{
		//if the msg type isn't error (201), grab the message code and
		//get the appropriate message
		if (event.getMessageType() != MesgConst.MSG_EXCEPTION)
		{
			// Events that are not type 201 are never formatted, so their placeholders stay as
			// literal text.
			return getExceptionMsg( event);
		}
		String msg = null;
		String[] params = null;
		boolean fThrowable = event.getBoolean( "isThrowable" );
		//if the exception is a throwable
		if (fThrowable)
		{
			//grab the actual message
			//TODO This could still have format parameters embedded in it. Would be nice to handle this but it's tough.
			msg = event.getString( "errorMessage" );
		}
		else
		{
			//else, grab the parameters
			params = (String[])event.get( "errorParams" );
			//grab the message
			msg = getExceptionMsg( event );
		}
		//if there are parameters
		if (params != null)
		{
			// MessageFormat throws IllegalArgumentException on a malformed pattern, such as an
			// unmatched brace; the fallback keeps the raw message instead of failing. Params are
			// only set on the non-throwable path, so throwable messages are never formatted.
			try
			{
				msg = MessageFormat.format( msg, (Object[]) params );
			} catch (Exception e)
			{
				FBLogger.error(e.getMessage(), e);
				// The raw message is appended after the pattern, so a brace inside it can make
				// this second format throw too.
				msg = "Unable to format error message from server: {0} The unformatted message was: "+msg;
				params = new String[1];
				params[0] = e.getClass().getName();
				msg = MessageFormat.format( msg, (Object[]) params );
			}
		}
		//return message
		return msg;
	}
	/**
	 * Gets the Error message from the server.
	 * This will return only the basic message that is sent from the server,
	 * not formatted.
	 *
	 * @param event EVEvent
	 * @return String
	 */
	public static String getJustTheErrorMessage(EVEvent event)
	{
		// Unlike getErrorMessage, this ignores the message type and errorParams and returns text
		// with its placeholders still in place.
		boolean fThrowable = event.getBoolean( "isThrowable" );
		//if the exception is a throwable
		if (fThrowable)
		{
			//grab the actual message
			return event.getErrorMessage();
		}
		else
		{
			return getExceptionMsg( event );
		}
	}

	public static void logEvent(EVEvent event)
	{
		// Checked first so that building the dump costs nothing when debug logging is off.
		if(!FBLogger.getLogger().isDebugEnabled())
		{
			return;
		}
		if (event == null)
		{
			return;
		}
		StringBuilder message = new StringBuilder("EVEvent: \n");
		message.append( event.toString() );
		message.append("\n  Last Accessed " ).append( event.getLastAccessInterval()).append("ms ago");
		message.append("\n  Parameters");
		for (Object o : event.getData().entrySet())
		{
			Map.Entry entry = (Map.Entry) o;
			message.append( "\n      Key = " ).append(String.valueOf(entry.getKey())).append(", Value = ").append(String.valueOf(entry.getValue()));
		}
		FBLogger.debug( message.toString() );
	}

	public static String toString(int value)
	{
		return Integer.toString(value);
	}

	/** Setup an event like an error response but create your own message */
	public static EVEvent setError(EVEvent response, String error, String className)
	{
		//set the message type to error
		response.setMessageType( MesgConst.MSG_EXCEPTION );
		//set throwable to true
		response.add("isThrowable", true);
		response.add("exceptionClass", className);
		// An errorMessage already on the response is kept and the new text goes after a blank
		// line, so repeated calls build up a chain of messages.
		String message = response.getString("errorMessage");
		if (message != null)
		{
			error = message+"\n\n"+error;
		}
		// A null or empty error with no earlier message falls back to fixed text, so
		// "errorMessage" is never left empty.
		if (Util.isEmpty(error))
		{
			error = "Unset Error Message";
		}
		response.add("errorMessage", error );
		return response;
	}
	

}
