package com.peldatec.common.exceptions;

import com.peldatec.common.ErrorCodes;
import com.peldatec.common.ErrorHandler;
import com.peldatec.util.FbiMessage;
import com.dortevia.util.logging.FBLogger;

/**
 * The FBException class is a wrapper Exception which is used
 * to store information regarding software-related errors
 * as well as a way to catch all general Exceptions
 *
 */
public class FBException
      extends Exception
      implements ErrorCodes
{

   private int code;
   private String params[];
   private String message;
   private String className;

   /**
    * Instantiates a new FB exception.
    */
   public FBException()
   {
      this(0, (String[])null);
   }

   /**
    * Instantiates a new FB exception.
    *
    * @param msg the msg
    */
   public FBException(FbiMessage msg)
   {
      this(msg.getId(), (String[])null);
      message = msg.getMessage();
   }

   public FBException(FbiMessage msg, Throwable cause)
   {
      // This constructor calls super(cause) directly rather than this(...), so it sets its fields
      // itself.
      super(cause);

      code = msg.getId();
      message = msg.getMessage();

      // Every constructor logs at creation, so an exception is logged once each time it is
      // wrapped, even if it is never thrown.
      FBLogger.error(toString(), cause);
   }

   /**
    * Instantiates a new FB exception.
    *
    * @param code the code
    */
   public FBException(int code)
   {
      this(code, (String[])null);
   }

   /**
    * Instantiates a new FB exception.
    *
    * @param code the code
    * @param args the params
    */
   public FBException(int code, String args[])
   {
      this.code = code;
      this.params = args;

      FBLogger.error(toString());
   }

   /**
    * Instantiates a new FB exception.
    *
    * @param code the code
    * @param args the params
    * @param cause the cause
    */
   public FBException(int code, String args[], Throwable cause)
   {
      super(cause);

      this.code = code;
      this.params = args;

      FBLogger.error(toString(), getCause());
   }

   /**
    * Instantiates a new FB exception.
    *
    * @param e the e
    */
   public FBException(Exception e)
   {
      super(e);

      // Wrapping an FBException keeps its code and params; any other exception gets code 0 and no
      // params.
      if (e instanceof FBException)
      {
         FBException fbe = (FBException)e;
         this.code = fbe.code;
         this.params = fbe.params;
      }
      else
      {
         this.code = 0;
         this.params = null;
      }

      // The class name marks this instance as a wrapper; isThrowable reports true only when it is
      // set.
      this.className = e.getClass().getName();
      // For a wrapped FBException, getMessage is overridden, so this copies its stored message.
      this.message = e.getMessage();

      FBLogger.error(toString(), getCause());
   }

   /**
    * Instantiates a new FB exception.
    *
    * @param message the message
    */
   public FBException(String message)
   {
      this.message = message;

      FBLogger.error(toString());
   }

   /**
    * Instantiates a new FB exception.
    *
    * @param message the message
    */
   public FBException(StringBuilder message)
   {
      this.message = message.toString();

      FBLogger.error(toString());
   }

   /**
    * Instantiates a new FB exception.
    *
    * @param message the message
    * @param cause the cause
    */
   public FBException(String message, Throwable cause)
   {
      // The message is passed to the superclass and also kept here, because getMessage reads only
      // this field.
      super(message, cause);

      this.message = message;

      FBLogger.error(toString(), cause);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String toString()
   {
      // Builds the multi-line log text: code, each param, message, wrapped class, the text for the
      // code, then the stack trace.
      StringBuilder str = new StringBuilder();
      str.append("Code = ");
      str.append(code);

      if (params != null)
      {
         for (int i = 0; i < params.length; i++)
         {
            str.append("\n");
            str.append("Param[");
            str.append(i);
            str.append("] = ");
            str.append(params[i]);
         }
      }

      if (message != null)
      {
         str.append("\n");
         str.append("Message = ");
         str.append(message);
      }

      if (className != null)
      {
         str.append("\n");
         str.append("Class Name = ");
         str.append(className);
      }

      str.append("\n");
      // This line is added even when code is 0.
      str.append(ErrorHandler.getExceptionMsg(code));

      str.append("\n");

      StackTraceElement ste[] = getStackTrace();

      for (StackTraceElement aSte : ste)
      {
         str.append("    ");
         str.append(aSte.toString());
         str.append("\n");
      }

      return str.toString();
   }

   /**
    * Checks if is throwable.
    *
    * @return true, if is throwable
    */
   public boolean isThrowable()
   {
      return (className != null);
   }

   /**
    * Gets the code.
    *
    * @return the code
    */
   public int getCode()
   {
      return code;
   }

   public void setCode(int code)
   {
      this.code = code;
   }

   /**
    * Gets the params.
    *
    * @return the params
    */
   public String[] getParams()
   {
      return params;
   }

   public void setParams(String[] params)
   {
      this.params = params;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getMessage()
   {
      return message;
   }

   public void setMessage(String message)
   {
      this.message = message;
   }

   /**
    * Gets the class name.
    *
    * @return the class name
    */
   public String getClassName()
   {
      return className;
   }

   /**
    * Sets the class name.
    *
    * @param className the new class name
    */
   public void setClassName(String className)
   {
      this.className = className;
   }

}
