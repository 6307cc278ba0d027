package com.peldatec.common.data.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

/**
 * Invocation handler backing a dynamic proxy of an interface. Each property lives in a map keyed
 * by the accessor name without its get, set or is prefix.
 */
public class DTOProxyFactory implements InvocationHandler, Serializable
{
/* ---------------------------------------------------------------------------------------------------------------------
* Members of this class.
*/

protected HashMap<String,Object> fieldMap;
protected Class DTOClass;

/* ---------------------------------------------------------------------------------------------------------------------
* Methods of this object.
*/

protected DTOProxyFactory(Class DTOClass)
{
	  this.DTOClass = DTOClass;
	fieldMap = new HashMap<String, Object>();
	// Register a field for every setter of the class
	try
	{
		// Only public setters register fields, so a getter with no matching setter throws when
		// called. For example, setName makes getName and isName both readable, returning null
		// (or a primitive's zero) until set.
		Method methods[] = DTOClass.getMethods();
		for (Method method : methods) {
			String methodName = method.getName();
			if (methodName.startsWith("set")) {
				String fieldName = methodName.substring(3);
				fieldMap.put(fieldName, null);

			}

		}
	}
    catch (SecurityException e)
	{
    	throw new IllegalArgumentException("Unable to gain acces to the methods of the class. " + e.getMessage(), e);
	}

}

public static Object createValueObject(Class DTOClass)
  {
      // Proxy.newProxyInstance accepts only interfaces, so DTOClass must be an interface.
      return Proxy.newProxyInstance
          (DTOClass.getClassLoader(), new Class[] { DTOClass },
           new DTOProxyFactory(DTOClass));
  }
  
  public Object invoke(Object proxy, Method method, Object[] args) throws Exception
  {
	   String methodName = method.getName();
	   Object returnValue = null;

	   if (methodName.startsWith("get"))
	   {
			String fieldName = methodName.substring(3);

			if (!fieldMap.containsKey(fieldName))
			{
			throw new UnsupportedOperationException("ValueObjectException: Field " + fieldName + " does not exist");
			}
			returnValue = fieldMap.get(fieldName);

	   }
	   else
	   {

			if (methodName.startsWith("set"))
		    {
			   String fieldName = methodName.substring(3);

		      // A setter stores its first argument even for a name not registered in the
		      // constructor. A setter with no arguments throws because args is null.
		      fieldMap.put(fieldName, args[0]);
			   returnValue = null;

			}
		   else
		   {
			if (methodName.startsWith("is"))
			{
			   String fieldName = methodName.substring(2);

			    if(!fieldMap.containsKey(fieldName))
			    {
				 throw new UnsupportedOperationException("ValueObjectException: Field " + fieldName + " does not exist");
			    }
				  returnValue = fieldMap.get(fieldName);

			}
		 	else
			{
			  if ("toString".equals(methodName))
			  {
			    returnValue = "DTOProxy for interface " + DTOClass.getName();
			  }
			  else
			  {
			    if ("hashCode".equals(methodName))
			    {
			    //... Implement a synthetic hashcode.
			      returnValue = fieldMap.hashCode();
			    }
			    else // equals(Object o)
			    {
				if ("equals".equals(methodName))
				{
				// ... Implement a synthetic equal.
					 Object other = args[0];
					 if (other != null && Proxy.isProxyClass(other.getClass()) && Proxy.getInvocationHandler(other) instanceof DTOProxyFactory)
					 {
						 other = ((DTOProxyFactory) Proxy.getInvocationHandler(other)).fieldMap;
					 }
					 returnValue = fieldMap.equals(other);

				}
					//default
		          else
               {
 				// Any other method, including default or Object methods such as getClass, is
 				// rejected.
 				throw new UnsupportedOperationException("ValueObjectException: Invalid method: " + methodName);
               }

			    }// end else if ... equals(Object o) or default

			  }// end else if ... hashCode()

			}// end else not is

		   }// end else not set
	   }// end else not get

	   // A primitive getter called before its setter gets the type's zero, since null cannot be
	   // unboxed.
	   Class<?> returnType = method.getReturnType();
	   if (returnValue == null && returnType.isPrimitive() && returnType != void.class)
	   {
		   returnValue = Array.get(Array.newInstance(returnType, 1), 0);
	   }

	   return returnValue;

  }

}
