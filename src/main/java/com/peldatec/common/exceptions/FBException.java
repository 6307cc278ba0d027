/*
 * Carries an error code, optional format parameters, a message and the name of a wrapped
 * exception's class, and writes an error log entry from every constructor through toString. The
 * code is turned into text by ErrorHandler.getExceptionMsg, and a non-null class name marks the
 * exception as wrapping another throwable.
 */
package com.peldatec.common.exceptions;

import com.peldatec.common.ErrorCodes;
import com.peldatec.common.ErrorHandler;
import com.peldatec.util.FbiMessage;
import com.dortevia.util.logging.FBLogger;

public class FBException extends Exception implements ErrorCodes
{
	private int code;
	private String[] params;
	private String message;
	private String className;

	public FBException()
	{
		this(0, (String[]) null);
	}

	public FBException( FbiMessage fbiMessage )
	{
		// The delegated constructor logs before message is assigned, so that log entry shows only
		// the code and the default text for it.
		this( fbiMessage.getId(), (String[]) null );
		message = fbiMessage.getMessage();
	}

	public FBException( FbiMessage fbiMessage, Throwable cause )
	{
		super( cause );
		code = fbiMessage.getId();
		message = fbiMessage.getMessage();
		FBLogger.error( toString(), cause );
	}

	public FBException(int code)
	{
		this(code, (String[])null);
	}

	public FBException(int code, String[] params)
	{
		this.code = code;
		this.params = params;
		FBLogger.error( toString() );
	}

	public FBException(int code, String[] params, Throwable cause)
	{
		super(cause);
		this.code = code;
		this.params = params;
		FBLogger.error( toString(), this.getCause() );
	}

	public FBException(Exception cause)
	{
		super(cause);
		// Wrapping another FBException keeps its code and params; any other cause gets code 0,
		// which maps to the default unknown-error text.
		if (cause instanceof FBException)
		{
			FBException fbe = (FBException) cause;
			code = fbe.code;
			params = fbe.params;
		}
		else
		{
			code = 0;
			params = null;
		}
		// className is set on every path here, so isThrowable returns true for each exception
		// built by this constructor.
		className = cause.getClass().getName();
		message = cause.getMessage();
		FBLogger.error( toString(), this.getCause());
	}

	public FBException(String message)
	{
		super();
		this.message = message;
		FBLogger.error( toString() );
	}

	public FBException(StringBuilder message)
	{
		super();
		this.message = message.toString();
		FBLogger.error( toString() );
	}

	public FBException(String message, Throwable cause)
	{
		super(message, cause);
		this.message = message;
		FBLogger.error( toString(), cause );
	}

	@Override
	public String toString()
	{
		StringBuilder str = new StringBuilder();
		str.append("Code = ").append(code);
		if (params != null)
		{
			for (int i = 0; i <params.length; i++)
			{
				str.append("\n");
				str.append("Param[").append(i).append("] = ").append(params[i]);
			}
		}
		if (message != null)
		{
			str.append("\n");
			str.append("Message = ").append(message);
		}
		if (className != null)
		{
			str.append("\n");
			str.append("Class Name = ").append(className);
		}
		str.append("\n");
		// Appends the unformatted text for the code; for example code 7 gives the text with {0}
		// left in place, and code 0 or any unlisted code gives the default message.
		str.append(ErrorHandler.getExceptionMsg(code));
		str.append("\n");
		StackTraceElement[] ste = this.getStackTrace();
		for (StackTraceElement aSte : ste)
		{
			str.append("    ").append(aSte.toString()).append("\n");
		}
		return str.toString();
	}

	public boolean isThrowable()
	{
		return className != null;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String[] getParams()
	{
		return params;
	}

	public void setParams(String[] params)
	{
		this.params = params;
	}

	@Override
	public String getMessage() 
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}
}
