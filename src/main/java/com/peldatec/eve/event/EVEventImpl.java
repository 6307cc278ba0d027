package com.peldatec.eve.event;

import com.peldatec.eve.security.UserCredentials;
import com.peldatec.util.EncoderDecoderBase;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.SerialTableRowData;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Event Object Class - a container for all events. Can be filled with data objects kept in a HashMap.
 **/
public class EVEventImpl
	implements EVEvent
{
  private static final long serialVersionUID = -3113869302561762398L;

  private HashMap data = new HashMap();
  private EventLocation source = null;
  private EventLocation destination = null;
  private int messageType = 0;
  private int priority = 0;
  private UserCredentials user = null;
  private long timestamp = System.currentTimeMillis();
  private transient Method mainAddMethod = null;

/** The Base64 encoder and decoder */
	public static EncoderDecoderBase encoder = null;
/** The user locale for this event */
	private Locale userLocale = Locale.US;

/**
 * Sets the Base64 encoder/decoder shared by all events.
 *
 * @param enc the new encoder
 */
	public static void setEncoder(EncoderDecoderBase enc)
	{
		encoder=enc;
	}

/**
 * Gets the encoder attribute of the EVEventImpl class
 *
 * @return the encoder value
 */
	public static EncoderDecoderBase getEncoder()
	{
		return encoder;
	}

/** Empty constructor. */
	public EVEventImpl()
	{
	}

/**  Instantiates a new EVE event. */
	public EVEventImpl(EventLocation src,EventLocation dst,int messageType, int priority)
	{
		setSource(src);
		setDestination(dst);
		setMessageType(messageType);
		setPriority(priority);
	}

/**
 * Clones this event and changes the destination address
 *
 * @param newDestAddress The new address for the copy
 * @return The copied event
 */
	public EVEvent getCopy(String newDestAddress)
	{
		EVEventImpl clonedEvent = new EVEventImpl(this.getSource(),this.getDestination(),
		                                          this.getMessageType(),this.getPriority());
		clonedEvent.setUser(this.getUser());
		clonedEvent.setUserLocale(this.getUserLocale());
		clonedEvent.setData((HashMap)this.data.clone());
		EventLocation dest;
		if(this.destination!=null)
			dest = new EventLocation(newDestAddress,this.destination.getModule(),
			                         this.destination.getHandler());
		else
			dest = new EventLocation(newDestAddress,"","");
		clonedEvent.setDestination(dest);
		return (EVEvent)clonedEvent;
	}


////////////////////////////////////////////////////////////////////////
//				   INTERNALLY EVENT MANAGEMENT
////////////////////////////////////////////////////////////////////////

	/**  Sets the data attribute of the EVEvent object */
	protected final void setData(HashMap data)
	{
		this.data = data;
	}

	/**
	  Retrieves the data map.<br>
	 * @return The data value
	 */
	public HashMap getData()
	{
		return this.data;
	}

	/**  Gets the dataKeys attribute of the EVEvent object */
	public final Iterator getDataKeys()
	{
		return this.data.keySet().iterator();
	}

	/**  Gets the present attribute of the EVEvent object */
	public final boolean contains(Object key)
	{
		if(!this.data.containsKey(key))
		{
			if(key instanceof KeyConst)
			{
				KeyConst ghostKey = (KeyConst)key;
				return this.data.containsKey(ghostKey.getString());
			}
		}
		return this.data.containsKey(key);
	}


////////////////////////////////////////////////////////////////////////
//						SECURITY METHODS
////////////////////////////////////////////////////////////////////////

/**
 * Gets the user credentials of the event
 *
 * @return   The user credentials
 */
	public final UserCredentials getUser()
	{
		return this.user;
	}

/**
 * Sets the user credentials of the event
 *
 * @param newUser   The new UserCredentials
 */
	public final void setUser(UserCredentials newUser)
	{
		this.user = newUser;
	}

/**
 * Gets the locale of the user
 *
 * @return   The Locale of the User
 */
  public Locale getUserLocale()
  {
  	return this.userLocale;
  }

/**
 * Sets the locale of the user
 *
 * @param newLocale   The new Locale of the User
 */
  public void setUserLocale(Locale newLocale)
  {
  	this.userLocale = newLocale;
  }

////////////////////////////////////////////////////////////////////////
//						PRIORITY METHODS
////////////////////////////////////////////////////////////////////////

/**  Gets the priority attribute of the EVEvent object */
	public final int getPriority()
	{
		return this.priority;
	}

/**  Sets the priority attribute of the EVEvent object */
	public final void setPriority(int priority)
	{
		this.priority = priority;
	}

////////////////////////////////////////////////////////////////////////
//						MESSAGETYPE METHODS
////////////////////////////////////////////////////////////////////////

/**  Gets the messageType attribute of the EVEvent object */
	public final int getMessageType()
	{
		return this.messageType;
	}

/**  Sets the messageType attribute of the EVEvent object */
	public final void setMessageType(int messageType)
	{
		this.messageType = messageType;
	}

////////////////////////////////////////////////////////////////////////
//							ADD METHODS
////////////////////////////////////////////////////////////////////////

	/**  Adds a feature to the Int attribute of the EVEvent object */
	public final void add(Object key, int value)
	{
		this.put(key,value);
	}

/**  Adds a feature to the Long attribute of the EVEvent object */
	public final void add(Object key, long value)
	{
		this.put(key,value);
	}

/**  Adds a feature to the Float attribute of the EVEvent object */
	public final void add(Object key, float value)
	{
		this.put(key,value);
	}

/**  Adds a feature to the Double attribute of the EVEvent object */
	public final void add(Object key, double value)
	{
		this.put(key,value);
	}

/**  Adds a feature to the Boolean attribute of the EVEvent object */
	public final void add(Object key, boolean value)
	{
		this.put(key,value);
	}

/**  Adds a feature to the String attribute of the EVEvent object */
	public final void add(Object key, String value)
	{
		this.put(key,value);
	}

/**  Adds a feature to the Int attribute of the EVEvent object */
	public final void add(Object key, Integer value)
	{
		this.put(key,value);
	}

/**  Adds a feature to the Long attribute of the EVEvent object */
	public final void add(Object key, Long value)
	{
		this.put(key,value);
	}

/**  Adds a feature to the Double attribute of the EVEvent object */
	public final void add(Object key, Double value)
	{
		this.put(key,value);
	}

/**  Adds a feature to the Boolean attribute of the EVEvent object */
	public final void add(Object key, Boolean value)
	{
		this.put(key,value);
	}

/**  Adds a feature to the Date attribute of the EVEvent object */
	public final void add(Object key, Date value)
	{
		this.put(key,value);
	}

/**  Adds a feature to the Timestamp attribute of the EVEvent object */
	public final void add(Object key,Timestamp value)
	{
		this.put(key,value);
	}

/**  Adds a feature to the Money attribute of the EVEvent object */
	public final void add(Object key,Money value)
	{
		this.put(key,value);
	}

/**  Adds a feature to the Quantity attribute of the EVEvent object */
	public final void add(Object key,Quantity value)
	{
		this.put(key,value);
	}

/**  Adds a feature to the StringArray attribute of the EVEvent object */
	public final void add(Object key,String[] value)
	{
		this.put(key,value);
	}

/**  Adds a feature to the IntArray attribute of the EVEvent object */
	public final void add(Object key,int[] value)
	{
		this.put(key,value);
	}

/**  Adds a feature to the LongArray attribute of the EVEvent object */
	public final void add(Object key,long[] value)
	{
		this.put(key,value);
	}

/**  Adds a feature to the BooleanArray attribute of the EVEvent object */
	public final void add(Object key,boolean[] value)
	{
		this.put(key,value);
	}

/**  Adds a feature to the DateArray attribute of the EVEvent object */
	public final void add(Object key,Date[] value)
	{
		this.put(key,value);
	}

/**  Adds a feature to the MoneyArray attribute of the EVEvent object */
	public final void add(Object key,Money[] value)
	{
		this.put(key,value);
	}

/**  Adds a feature to the QuantityArray attribute of the EVEvent object */
	public final void add(Object key,Quantity[] value)
	{
		this.put(key,value);
	}

/**  Adds a feature to the Array attribute of the EVEvent object */
	public final void add(Object key, Object[] value)
	    throws InvalidTypeException
	{
		for(int c=0;c<value.length;c++)
		{
			if(!this.isStandardType(value[c]))
				throw new InvalidTypeException(key,value[c].getClass());
		}
		this.put(key,value);
	}

/**  Adds a feature to the Map attribute of the EVEvent object */
    @SuppressWarnings("rawtypes")
	public final void add(Object key, Map value)
	    throws InvalidTypeException
	{
    		for(Object o: value.values())
		{
            if(!this.isStandardType(o))
                throw new InvalidTypeException(key,o.getClass());
        }
		this.put(key,value);
	}

/**  Adds a feature to the Map attribute of the EVEvent object */
    public final void addMap(Object key,Map<? extends Serializable,? extends Serializable> map)
    {
        Serializable ser = (map instanceof Serializable)
			?(Serializable)map
			:new HashMap<>(map);
        addObject(key, ser);
    }

/**  Adds a feature to the Map attribute of the EVEvent object */
    public final void addRawMap(Object key,Map<? extends Serializable,? extends Serializable> map)
    {
		Serializable ser = (map instanceof Serializable)
			?(Serializable)map
			:new HashMap<>(map);
		addRawObject(key, ser);
    }


/**  Adds a feature to the List attribute of the EVEvent object */
    @SuppressWarnings("rawtypes")
	public void addList(Object key, List value)
	{
    		Serializable ser = (value instanceof Serializable)
    			?(Serializable)value
    			:new ArrayList(value);
        addObject(key, ser);
	}

/**  Adds a feature to the List attribute of the EVEvent object */
    @SuppressWarnings("rawtypes")
	public void addRawList(Object key, List value)
	{
		Serializable ser = (value instanceof Serializable)
			?(Serializable)value
			:new ArrayList(value);
		addRawObject(key, ser);
	}

/**  Adds a feature to the Table attribute of the EVEvent object */
	@Deprecated
	public final void addTable(Object key, ArrayList value)
	{
		this.put(key,value);
	}

	public final List<SerialTableRowData> getRowData(Object key,Class dataClass)
	{
		return SerialTableRowData.toTableRowData(this.getTable(key),dataClass);
	}

/**  Adds a feature to the Zip attribute of the EVEvent object */
	public final void addZip(Object key, Serializable obj)
	    throws IOException
	{
		this.addEncodedBytes(key, this.encoder.encodeBase64Zipped(obj));
	}

/**  Adds a feature to the Zip attribute of the EVEvent object */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public final void addZip(Object key, Collection value)
	{
    		Serializable ser = (value instanceof Serializable)
    			?(Serializable)value
    			:new ArrayList(value);
		try {
			this.addZip(key, ser);
		}
		catch (IOException X) {
			FBLogger.error(X.getMessage(), X);
			throw new ExceptionMainFree(CodeObjectConst.UNKNOWN, CodeErrorConst.UNKNOWN, X);
		}
	}

/**  Gets the zip attribute of the EVEvent object */
	public final Serializable getZip(Object key)
	{
		try
		{
			byte[] str = this.get(key,new byte[0]);
			return (Serializable)this.encoder.decodeBase64Zipped(str);
		}
		catch(IOException X)
		{
            FBLogger.error(X.getMessage(), X);
			return null;
		}
	}

/**  Adds a feature to the Object attribute of the EVEvent object */
	public final void addObject(Object key, Serializable obj)
	{
		try 
		{
			this.addEncodedBytes(key,this.encoder.encodeBase64(obj));
		}
		catch (IOException X) 
		{
        	FBLogger.error(X.getMessage(), X);
            throw new ExceptionMainFree(
                CodeObjectConst.SERVER,
                CodeErrorConst.COMMUNICATION,  X);
		}
	}

/**  Adds a feature to the RawObject attribute of the EVEvent object */
	public final void addRawObject(Object key, Serializable obj)
	{
		this.putRaw(key,obj);
	}

/**  Adds a feature to the Object attribute of the EVEvent object */
	public final void addOddObject(Object key, Object obj)
	    throws IOException
	{
		this.put(key,obj);
	}

//////////////////////////////////////////////////////////////////
/**
 * Encodes the bytes with <tt>Util.encodeBytes()</tt> and adds them as a <tt>byte[]</tt>.
 *
 * @param key          The key
 * @param obj          The bytes to add
 * @exception IOException  If the encoding fails
 */
	public final void addBytes(Object key, byte[] obj)
	    throws IOException
	{
		this.addEncodedBytes(key,Util.encodeBytes(obj));
	}

/**
 * Adds already encoded bytes as a <tt>byte[]</tt>.
 *
 * @param key The key
 * @param value The encoded bytes
 */
	public final void addEncodedBytes(Object key, byte[] value)
	{
		this.put(key,value);
	}

/**
 * Adds a value by looking up, through reflection, the <tt>add</tt> method matching the runtime class
 * of the value and invoking it.<br>
 * Null values are ignored.<br>
 *
 * @param key The key
 * @param value The value
 * @exception InvalidTypeException Thrown if no typed add method exists for the class or adding fails
 */
    @Override
    public void add(Object key, Object value)
	    throws InvalidTypeException
	{
    		if(value==null)
    			return;
    		try
    		{
	    		if(this.mainAddMethod==null)
				this.mainAddMethod = this.getClass().getMethod("add",new Class[]{Object.class,Object.class});
	    		Method method = this.getClass().getMethod("add",new Class[]{Object.class,value.getClass()});
	    		if(method.equals(this.mainAddMethod))
	    			throw new InvalidTypeException(key,value.getClass());
	    		method.invoke(this,new Object[]{key,value});
    		}
    		catch(NoSuchMethodException X)
    		{
    			throw new InvalidTypeException(key,value.getClass(),X);
    		}
    		catch(InvocationTargetException invX)
    		{
    			Throwable X = invX.getTargetException();
    			if(X instanceof InvalidTypeException)
    				throw (InvalidTypeException)X;
    			throw new InvalidTypeException("The following exception occurred while adding: "+X.getMessage(),invX);
    		}
    		catch(IllegalArgumentException X)
    		{
    			throw new InvalidTypeException(key,value.getClass(),X);
    		}
    		catch(IllegalAccessException X)
    		{
    			throw new InvalidTypeException(key,value.getClass(),X);
    		}
    		catch(SecurityException X)
    		{
    			throw new InvalidTypeException(key,value.getClass(),X);
    		}
    }

/**
 * Works like <tt>add(Object,Object)</tt>, but wraps an InvalidTypeException in an ExceptionMainFree.<br>
 *
 * @param key
 * @param value
 */
    public void addKeyObject(Object key, Object value)
    {
    		try
    		{
    			this.add(key, value);
    		}
    		catch(InvalidTypeException X)
    		{
    			FBLogger.error(X.getMessage(), X);
    			throw new ExceptionMainFree(
                        CodeObjectConst.SERVER,
                        CodeErrorConst.COMMUNICATION,X);
    		}
    }

////////////////////////////////////////////////////////////////////////
//							GET METHODS
////////////////////////////////////////////////////////////////////////

/**  Gets the attribute of the EVEvent object */
	@Override
	public final Object get(Object key) {
		return get(key, new Object());
	}

	public final Object getRaw(Object key) {
		return getRaw(key, new Object());
	}

	/**  Gets the aBoolean attribute of the EVEvent object */
	public final boolean getBoolean(Object key)
	{
        Boolean b = getBooleanValue(key);
        return b!=null && b.booleanValue();
	}

	/**  Gets the aBooleanValue attribute of the EVEvent object */
	@Override
	public final Boolean getBooleanValue(Object key)
	{
		return this.get(key,Boolean.valueOf(true));
	}

/**  Gets the anInteger attribute of the EVEvent object */
	public final int getInt(Object key)
	{
		Number x = this.get(key,Integer.valueOf("3"));
		return x==null?0:x.intValue();
	}

/**  Gets the anIntegerValue attribute of the EVEvent object */
	public final Integer getIntValue(Object key)
	{
		return this.get(key,Integer.valueOf("3"));
	}

/**  Gets a Long attribute of the EVEvent object */
	public final long getLong(Object key)
	{
        Number x = getLongValue(key);
		return x==null?0:x.longValue();
	}

/**  Gets a Long attribute of the EVEvent object */
	public final Long getLongValue(Object key)
	{
		return this.get(key,Long.valueOf("2"));
	}

/**  Gets a aDouble attribute of the EVEvent object */
	public final double getDouble(Object key)
	{
		Number x = getDoubleValue(key);
		return x==null?0:x.doubleValue();
	}

/**  Gets a aDoubleValue attribute of the EVEvent object */
	public final Double getDoubleValue(Object key)
	{
		return this.get(key,Double.valueOf("4"));
	}

/**  Gets the aDate attribute of the EVEvent object */
	public final Date getDate(Object key)
	{
		return this.get(key,new Date());
	}

/**  Gets the aMoney attribute of the EVEvent object */
	public final Money getMoney(Object key)
	{
		return this.get(key,Money.ZERO);
	}

/**  Gets a Quantity attribute of the EVEvent object */
	public final Quantity getQuantity(Object key)
	{
		return this.get(key,Quantity.ONE);
	}

/**  Gets the aString attribute of the EVEvent object */
	public final String getString(Object key)
	{
		return this.get(key,"");
	}

/**  Gets the aStringForce attribute of the EVEvent object */
	public final String getStringForce(Object key)
	{
		Object mapValue = this.data.get(this.getStringKeyForce(key));
		if(mapValue == null)
			return "";
		return mapValue.toString();
	}

/**
 * Converts the key to the string under which it is stored.
 *
 * @param key
 * @return
 */
	private String getStringKeyForce(Object key)
	{
		String myKey;
		if(key instanceof KeyConst)
			myKey = ((KeyConst)key).getString();
		else
			myKey = key.toString();
		return myKey;
	}

/**  Gets the aTable attribute of the EVEvent object
 * @return  */
	@Deprecated
	public final ArrayList getTable(Object key)
	{
		return this.get(key, new ArrayList());
	}

/**  Gets the map attribute of the EVEvent object
 * @return  */
	public final <T,S> Map<T,S> getMap(Object key,Class<T> keyClass, Class<S> valueClass)
	{
        @SuppressWarnings("unchecked")
		Map<T,S> map = (Map<T,S>) this.getObject(key);
		if(map == null)
			map = new HashMap<>();
		return map;
	}
/**
 * Gets the raw map attribute of the EVEvent object
 *
 * @param key
 * @param keyClass
 * @param valueClass
 * @return
 */
	@SuppressWarnings("unchecked")
	public final <T,S> Map<T,S> getRawMap(Object key,Class<T> keyClass, Class<S> valueClass)
	{
		Map<T,S> map = (Map<T,S>) this.getRawObject(key);
		if(map == null)
			map = new HashMap<>();
		return map;
	}

/**  Gets the aBytes attribute of the EVEvent object */
	public final byte[] getBytes(Object key)
	    throws IOException
	{
		return Util.decodeBytes(this.getEncodedBytes(key));
	}

/**  Gets the aBytes attribute of the EVEvent object */
	public final byte[] getEncodedBytes(Object key)
	{
		// an object added in the raw form is read in the encoded form too, so either side may use
		// either form
		Object raw = this.get(key,new Raw(null));
		if(raw != null)
		{
			try
			{
				return this.encoder.encodeBase64(((Raw)raw).object());
			}
			catch(IOException X)
			{
				FBLogger.error(X.getMessage(), X);
				return null;
			}
		}
		return this.get(key,new byte[0]);
	}

/**  Gets the anObject attribute of the EVEvent object
 *  {@inheritDoc}
 */
	@Deprecated
	public Serializable getObject(Object key)
	{
		try
		{
			return (Serializable)this.encoder.decodeBase64((this.getEncodedBytes(key)));
		}
		catch(Exception X)
		{
			FBLogger.error(X.getMessage(), X);
		}
		return null;
	}

/**  Gets the anObject attribute of the EVEvent object
 *  {@inheritDoc}
 */
	@Deprecated
	public Serializable getRawObject(Object key)
	{
		return (Serializable)this.getRaw(key);
	}

    @SuppressWarnings("unchecked")
	public <T> T getObject(Object key,Class<T> clazz)
    {
		try
		{
			return (T)this.encoder.decodeBase64((this.getEncodedBytes(key)));
		}
		catch(IOException X)
		{
			FBLogger.error(X.getMessage(), X);
		}
		return null;
	}

    @SuppressWarnings("unchecked")
	public <T> T getRawObject(Object key,Class<T> clazz)
    {
		return (T)this.getRaw(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> List<T> getList(Object key, Class<T> clazz)
	{
        List<T> list = (List<T>)this.getObject(key);
		if(list == null)
			list = new ArrayList<>();
		return list;
	}

    @SuppressWarnings("unchecked")
	@Override
	public <T> List<T> getRawList(Object key, Class<T> clazz)
	{
		List<T> list = (List<T>)this.getRawObject(key);
		if(list == null)
			list = new ArrayList<>();
		return list;
	}

////////////////////////////////////////////////////////////////////////
//					GET METHODS - LIBERAL
////////////////////////////////////////////////////////////////////////

/**
 * Gets the stored object regardless of its type.<br>
 * @param key - key in the Table
 * @return   The object, regardless of content
 */
	public final Object getOddObject(Object key)
	{
		return this.get(key);
	}

	public final Object getArray(Object key)
	{
		Object obj = this.get(key,new Object[0]);
		if(obj==null)
			return null;
		else if(!obj.getClass().isArray())
			return null;
		return obj;
	}


////////////////////////////////////////////////////////////////////////
//							MISC METHODS
////////////////////////////////////////////////////////////////////////

/////////////////////////////////////////////////////////////
//		 TIME MANAGEMENT METHODS
/////////////////////////////////////////////////////////////

/**  Returns the time since the last access and resets the access time */
	public final long getLastAccessInterval()
	{
		long now = this.timestamp;
		this.timestamp =  System.currentTimeMillis();
		return this.timestamp - now;
	}


	/////////////////////////////////////////////////////////////
	//			 EXCEPTION HANDLING METHODS
	/////////////////////////////////////////////////////////////

	@Override
	public boolean isMessageException()
	{
		return this.getMessageType() == MesgConst.MSG_EXCEPTION;
	}

	@Override
	public String getErrorMessage()
	{
		return this.getStringForce("errorMessage");
	}

////////////////////////////////////////////////
//		EVENT MANAGEMENT MISC
////////////////////////////////////////////////

	public final Object remove(Object key)
	{
		return this.data.remove(key instanceof KeyConst ? ((KeyConst)key).getString() : key);
	}

/**
 * Gets the attribute from the present Event<br>
 * <br>
 * This will return null if either there is no entry, or if the entry is of a different class<br>
 * <br>
 * @param key  The key
 * @param obj  An object whose class the stored value must be assignable to
 * @return  The attribute (if it matches the incoming class type)
 */
    @SuppressWarnings("unchecked")
	public final <T> T get(Object key, T obj)
	{
		Object mapValue = this.data.get(key);
		if(mapValue == null)
			if(key instanceof KeyConst)
				mapValue = this.data.get(((KeyConst)key).getString());
		if(mapValue == null)
			return null;
		return obj.getClass().isAssignableFrom(mapValue.getClass())?(T)mapValue:null;
	}
	public final <T> T getRaw(Object key, T obj)
	{
		Object mapValue = this.data.get(key);
		if(mapValue == null)
			if(key instanceof KeyConst)
				mapValue = this.data.get(((KeyConst)key).getString());
		if(mapValue == null)
			return null;
		if(mapValue instanceof Raw)
			return obj.getClass().isAssignableFrom(((Raw)mapValue).object().getClass())?(T)((Raw)mapValue).object():null;
		// an object added in the encoded form (addObject) is read in the raw form too
		if(mapValue instanceof byte[])
		{
			try
			{
				Object decoded = this.encoder.decodeBase64((byte[])mapValue);
				return (decoded != null && obj.getClass().isAssignableFrom(decoded.getClass()))?(T)decoded:null;
			}
			catch(IOException X)
			{
				FBLogger.error(X.getMessage(), X);
			}
		}
		return null;
	}

/**
 * Gets the decodedInfo attribute of the EVEvent object
 *
 * @param key
 * @param obj
 * @return
 */
    @SuppressWarnings("unchecked")
	public final <T> T getDecodedInfo(Object key, T obj)
	{
		try
		{
			Object mapValue = this.encoder.decodeBase64((this.getEncodedBytes(key)));
			if(mapValue == null)
				return null;
			return obj.getClass().isAssignableFrom(mapValue.getClass())?(T)mapValue:null;
		}
		catch(IOException X)
		{
            FBLogger.error(X.getMessage(), X);
			return null;
		}
	}

	protected boolean isStandardType(Object obj)
	{
		return ((obj == null) ||
		        ((obj instanceof String) ||
		        (obj instanceof Integer) ||
		        (obj instanceof Long) ||
		        (obj instanceof Float) ||
		        (obj instanceof Double) ||
		        (obj instanceof Boolean) ||
		        (obj instanceof Date) ||
		        (obj instanceof Money) ||
		        (obj instanceof Quantity)));
	}

	private void put(Object key,Object value)
	{
		//invalid check
		if(key == null)
			return;
		    String myKey = this.getStringKeyForce(key);
		//remove check
			if((value == null) || ((value instanceof String) && Util.isEmpty((String)value)))
		{
			this.data.remove(myKey);
			return;
		}
		this.data.put(myKey,value);

	}
	private void putRaw(Object key,Serializable value)
	{
		//invalid check
		if(key == null)
			return;
		    String myKey = this.getStringKeyForce(key);
		//remove check
			if((value == null) || ((value instanceof String) && Util.isEmpty((String)value)))
		{
			this.data.remove(myKey);
			return;
		}
		this.data.put(myKey,new Raw(value));

	}

////////////////////////////////////////////////////////////////////////
//						GET METHODS - CAPTURED
////////////////////////////////////////////////////////////////////////

	/**  Gets the source attribute of the EVEvent object */
	public EventLocation getSource()
	{
		return this.source;
	}

/**  Sets the source attribute of the EVEvent object */
	public void setSource(EventLocation source)
	{
		this.source = source;
	}

	/**  Gets the destination attribute of the EVEvent object */
	public EventLocation getDestination()
	{
		return this.destination;
	}

	/**  Sets the destination attribute of the EVEvent object */
	public void setDestination(EventLocation destination)
	{
		this.destination = destination;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if(this.source != null)
			sb.append("  Src ")
			    .append(this.source.toString());
		    sb.append("\n");
		if(this.destination != null)
			sb.append("  Dst ")
			    .append(this.destination.toString());

		for(Object key: this.data.keySet())
		{sb.append(this.getStringKeyForce(key))
			    .append(": ")
			    .append(this.getStringForce(key))
			    .append("\n");
		}

		return sb.toString();
	}

    @SuppressWarnings("unchecked")
	@Override
	public int compareTo(EVEvent evEvent)
	{
		return Integer.valueOf(this.priority)
			    .compareTo(Integer.valueOf(evEvent.getPriority()));
	}
}
