package com.peldatec.eve.event;

import com.peldatec.eve.security.UserCredentials;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.jdc.components.SerialTableRowData;

import java.io.IOException;
import java.io.Serializable;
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
 * The common interface for classes that fulfill the EVE Core Message specification.
 * It is used to pass data between process entities.
 */
public interface EVEvent extends Serializable, Comparable<EVEvent>
{
    /**
     * Response types that modules name by what the reply carries (a record, a list, a warning).
     * The connections pass on only plain responses (MesgConst.MSG_RESPONSE) to the client, so they
     * all are that type; a warning becomes an error once ErrorHandler.setError marks it.
     */
    public static final int OBJECT_DETAIL = MesgConst.MSG_RESPONSE;
    public static final int LIST_UPDATE = MesgConst.MSG_RESPONSE;
    public static final int OPERATION_WARNING = MesgConst.MSG_RESPONSE;

    /**
     * Returns a copy with a new ID.
     *
     * @param newID the new ID
     */
    public EVEvent getCopy(String newID);

    /**
     * Returns a map of all data
     *
     * @return the map of all data
     */
    public HashMap getData();

    /**
     * Returns an iterator over a set of keys contained in this message.
     */
    public Iterator getDataKeys();

    /**
     * Returns true if this message contains the key.
     */
    public boolean contains(Object key);

    /**
     * Returns the EVE user information that originated this event.
     */
    public UserCredentials getUser();

    /**
     * Set the EVE user information that originated this event.
     */
    public void setUser(UserCredentials cred);

    /**
     * Returns the user's locale.
     */
    public Locale getUserLocale();

    /**
     * Set the updated user's locale (if one).
     */
    public void setUserLocale(Locale loc);

    /**
     * Returns the message priority.
     */
    public int getPriority();

    /**
     * Sets the message priority.
     */
    public void setPriority(int priority);

    /**
     * Returns the message type.
     */
    public int getMessageType();

    /**
     * Sets the message type.
     */
    public void setMessageType(int type);

    /**
     * Returns the number of milliseconds since message was last accessed.
     */
    public long getLastAccessInterval();

    /**
     * Removes the object from the EVEvent.
     *
     * @param key the key
     *
     * @return the removed object
     */
    public Object remove(Object key);

    /**
     * Gets the decoded information.
     *
     * @param key the key
     * @param dflt the default
     * @return the object
     * @deprecated
     */
    @Deprecated
    public <T> T getDecodedInfo(Object key, T dflt);

    /**
     * Returns true if the message was caused by an exception.
     */
    public boolean isMessageException();

    /**
     * Returns the error message if set
     */
    public String getErrorMessage();

//--------------------------- Message Source Information ---------------------

    /**
     * Returns the SubAgent.EventLocation directly associated with sending
     * this message.
     */
    public EventLocation getSource();

    /**
     * Set the EventLocation directly associated with sending this message.
     */
    public void setSource(EventLocation source);

//-------------------------- Message Destination Information ---------------------

    /**
     * Returns the SubAgent.EventLocation directly associated with receiving
     * this message.
     */
    public EventLocation getDestination();

    /**
     * Set the EventLocation directly associated with receiving this message.
     */
    public void setDestination(EventLocation destination);

//-------------------------- Additive Methods -------------------------------------

    /*
      Support for dynamically added key/value pairs, "additive" methods will create the correct data
      type with SerialData to properly handle incoming data
     */


    /**
     * Add a primitive int value to the EVEvent.
     */
    public void add(Object key, int value);

    /**
     * Add a primitive long value to the EVEvent.
     */
    public void add(Object key, long value);

    /**
     * Add a primitive float value to the EVEvent.
     */
    public void add(Object key, float value);

    /**
     * Add a primitive double value to the EVEvent.
     */
    public void add(Object key, double value);

    /**
     * Add a primitive boolean value to the EVEvent.
     */
    public void add(Object key, boolean value);

    /**
     * Add a String to the EVEvent.
     */
    public void add(Object key, String value);

    /**
     * Add a Integer to the EVEvent.
     */
    public void add(Object key, Integer value);

    /**
     * Add a Long to the EVEvent.
     */
    public void add(Object key, Long value);

    /**
     * Add a Double to the EVEvent.
     */
    public void add(Object key, Double value);

    /**
     * Add a Boolean to the EVEvent.
     */
    public void add(Object key, Boolean value);

    /**
     * Add a Date to the EVEvent.
     */
    public void add(Object key, Date value);

    /**
     * Add a Timestamp to the EVEvent.
     */
    public void add(Object key, Timestamp value);

    /**
     * Add a Money to the EVEvent.
     */
    public void add(Object key, Money value);

    /**
     * Add a Quantity to the EVEvent.
     */
    public void add(Object key, Quantity value);

    /**
     * Add String[] to the EVEvent.
     */
    public void add(Object key, String[] value);

    /**
     * Add int[] to the EVEvent.
     */
    public void add(Object key, int[] value);

    /**
     * Add long[] to the EVEvent.
     */
    public void add(Object key, long[] value);

    /**
     * Add boolean[] to the EVEvent.
     */
    public void add(Object key, boolean[] value);

    /**
     * Add Date[] to the EVEvent.
     */
    public void add(Object key, Date[] value);

    /**
     * Add Money[] to the EVEvent.
     */
    public void add(Object key, Money[] value);

    /**
     * Add Quantity[] to the EVEvent.
     */
    public void add(Object key, Quantity[] value);

    /**
     * Add Object[] to the EVEvent. Note, this will only check that the array is assignable to ArrayList<Object>,
     * it will not check the individual elements. User is responsible for creating array with correct types
     */
    public void add(Object key, Object[] value) throws InvalidTypeException;

    /**
     * Add a Map with any type key/value, it will be converted to ArrayList<Object>
     * @deprecated Conversion at time of receive with no possibility of peaking at keys and values return Maps for user
     * to cast, this method is deprecated for all but EVEMaps, use addRawMap.  Map values will be accepted if key and
     * value are compatible with EVEMap's supported keys or values or they will be accepted and translated if they are
     * Maps with accepted types for keys and values
     */
    @Deprecated
    public void add(Object key, Map value) throws InvalidTypeException;

    /**
     * Converts passed Map into ArrayList<Object>
     * @deprecated Conversion at time of receive with no possibility of peaking at keys and values return Maps for user
     * to cast, use addRawMap instead
     */
    @Deprecated
    public void addMap(Object key, Map<? extends Serializable, ? extends Serializable> value);

    /**
     * TODO: EVEMap translation for security
     * Add map of Map<? extends Serializable, ? extends Serializable> to the EVEvent. This method allows for generics in
     * the type safe collection without requiring serializable casting. However, this will add the Map as a SerialData
     * type to the EVEvent so it will run through serialization.
     */
    public void addRawMap(Object key, Map<? extends Serializable, ? extends Serializable> value);

    /**
     * TODO: translate to security method for DBIHelper types and for EVEvent types, anything that came from way or got sent by way translate to security method
     * Add list of any type to the EVEvent. This will add any List to the EVEvent as an ArrayList<Object>
     * @deprecated Conversion at time of receive with no possibility of peaking at keys and values return List for user
     * to cast, use addRawList instead
     */
    @Deprecated
    public void addList(Object key, List value);

    /**
     * TODO: EVEMap translation for security
     * Add list of type List<Serializable> to the EVEvent. This method allows the list to be generic without requiring
     * serializable casting. However, this will add the list as an SerialData type to the EVEvent so it will run through
     * serialization.
     */
    public void addRawList(Object key, List value);

    /**
     * "Unwrap" the ArrayList and add the contents to the EVEvent.
     * @deprecated
     */
    @Deprecated
    public void addTable(Object key, ArrayList object);

    /**
     * Zips and adds the Serializable to the EVEvent.
     */
    public void addZip(Object key, Serializable value) throws IOException;

    /**
     * Zips and adds the Collection to the EVEvent. (Using the data input-output format)
     */
    public void addZip(Object key, Collection value);

    /**
     * Return the Collection or Serializable that was zipped and added to the EVEvent using the method
     * addZip(String cmdPrefix, Collection<Serializable> dataColl)
     *
     * @param key the cmdPrefix
     *
     * @return the original collection that was persisted
     */
    public Serializable getZip(Object key);

    /**
     * Add a Serializable Object to the EVEvent.
     * @deprecated
     */
    @Deprecated
    public void addObject(Object key, Serializable value);

    /**
     * Add a Serializable Object to the EVEvent. This replaces addObject
     */
    public void addRawObject(Object key, Serializable value);

    /**
     * Add an object to the EVEvent. It is converted to a zipper before
     * being serialized.
     */
    public void addOddObject(Object key, Object value) throws IOException;

    /**
     * Add byte[] to the EVEvent.
     */
    public void addBytes(Object key, byte[] value) throws IOException;

    /**
     * Add byte[] to the EVEvent, uses a byte[] that is already encoded
     */
    public void addEncodedBytes(Object key, byte[] value);

    /**
     * Add an Object to the EVEvent.  Do not use unless you are certain of type.
     * @deprecated be more specific
     */
    @Deprecated
    public void add(Object key, Object value) throws InvalidTypeException;

    /**
     * Adds the object to the event under the given key object.
     */
    public void addKeyObject(Object key, Object value);

    /**
     * Return a list of SerialTableRowData records in an event
     *
     * @param key key
     * @param rowClass the class of the row records
     * @return list of SerialTableRowData records in an event
     */
    public List<SerialTableRowData> getRowData(Object key, Class rowClass);


    /**
     * TODO: Register Object types and figure out how to introspect and de/serialize with trans types correctly
     * Return the object associated with the key, from ArrayList
     * Null is returned if a value is not found in the event.
     */
    public Object get(Object key);

    /**
     * Return the boolean associated with the key.
     * Returns false if the value is not found in the event.
     */
    public boolean getBoolean(Object key);

    /**
     * Return the boolean associated with the key.
     * Null is returned if the value is not found in the event.
     */
    public Boolean getBooleanValue(Object key);

    /**
     * Return the int associated with the key.
     * Returns 0 if the value is not found in the event.
     */
    public int getInt(Object key);

    /**
     * Return the integer associated with the key.
     * Null is returned if the value is not found in the event.
     */
    public Integer getIntValue(Object key);

    /**
     * Return the long associated with the key.
     * Returns 0L if the value is not found in the event.
     */
    public long getLong(Object key);

    /**
     * Return the long associated with the key.
     * Null is returned if the value is not found in the event.
     */
    public Long getLongValue(Object key);

    /**
     * Return the double associated with the key.
     * Returns 0.0 if the value is not found in the event.
     */
    public double getDouble(Object key);

    /**
     * Return the double associated with the key.
     * Null is returned if the value is not found in the event.
     */
    public Double getDoubleValue(Object key);

    /**
     * Return the date associated with the key.
     * Null is returned if the value is not found in the event.
     */
    public Date getDate(Object key);

    /**
     * Return the money associated with the key.
     * Null is returned if the value is not found in the event.
     */
    public Money getMoney(Object key);

    /**
     * Return the quantity associated with the key.
     * Returns null if the value is not found in the event.
     */
    public Quantity getQuantity(Object key);

    /**
     * Return the String associated with the key.
     * Null is returned if the value is not found in the event.
     */
    public String getString(Object key);

    /**
     * Return the String associated with the key.
     * Force conversion with toString if value is not String.
     */
    public String getStringForce(Object key);

    /**
     * Return the DBITable associated with the key.
     * Null is returned if the value is not found in the event.
     *
     * @deprecated
     */
    @Deprecated
    public ArrayList getTable(Object key);

    /**
     * Return the Map<K,V> with the key.  Null is returned if the value is not found in the event.
     *
     * @deprecated
     */
    @Deprecated
    public <K, V> Map<K, V> getMap(Object key, Class<K> keyType, Class<V> valueType);

    /**
     * Return the Map<K, V> with the key.  Null is returned if the value is not found in the event.
     */
    public <K, V> Map<K, V> getRawMap(Object key, Class<K> keyType, Class<V> valueType);

    /**
     * Return the bytes associated with the key.
     * Null is returned if the value is not found in the event.
     */
    public byte[] getBytes(Object key) throws IOException;

    /**
     * Return the bytes associated with the key.
     * Null is returned if the value is not found in the event.
     */
    public byte[] getEncodedBytes(Object key);

    /**
     * Return the object associated with the key.
     * @deprecated
     */
    @Deprecated
    public Serializable getObject(Object key);

    /**
     * Return the object associated with the key.
     */
    public Serializable getRawObject(Object key);

    /**
     * Return the object associated with the key.
     * @deprecated
     */
    @Deprecated
    public <T> T getObject(Object key, Class<T> c);

    /**
     * Return the object associated with the key.
     */
    public <T> T getRawObject(Object key, Class<T> c);

    /**
     * Return the List<T> with the key. Null is returned if the value is not found in the event.
     * @deprecated
     * @param type the type of the thing inside the list
     */
    @Deprecated
    public <T> List<T> getList(Object key, Class<T> type);

    /**
     * Return the List<T> with the key. Null is returned if the value is not found in the event.
     */
    public <T> List<T> getRawList(Object key, Class<T> type);

    /**
     * Return the object associated with the key.
     * Null is returned if the value is not found in the event.
     */
    public Object getOddObject(Object key);

    /**
     * Return the array data associated with the key.
     * Null is returned if the value is not found in the event.
     * @deprecated
     */
    @Deprecated
    public Object getArray(Object key);

    /**
     * Wrapper record for objects that want to conform to EVEvents raw
     * de/serialization communication. If a client can guarantee an ArrayList<Object>
     * with no NTOs on the server, then they can use addRawObject and getRawObject and
     * avoid serialization. It is up to the user to define these properly.
     */
    public static record Raw(Serializable object) implements Serializable {}
}
