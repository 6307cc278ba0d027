/*
 * Declares the contract for a serializable event that carries a keyed payload together with
 * routing and context data: a source and destination EventLocation, a user, a locale, a priority
 * and a message type. Producers fill the payload through the typed add overloads or the encoded
 * add methods. Consumers read it back through the matching typed getters, which in EVEventImpl
 * return null when the key is absent or holds another type. Events order by priority through
 * Comparable, and getCopy clones an event for another destination address.
 */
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
 * class <I>EVEvent </I> is an event carrying keyed data between locations.
 */
public interface EVEvent
        extends Serializable, Comparable<EVEvent> {

    /**
     * Returns a new event with the same payload and context but a replaced destination address; in
     * EVEventImpl the payload map is a shallow clone, so stored values are shared between the two
     * events.
     */
    EVEvent getCopy(String newDestAddress);

    /**
     * In EVEventImpl this is the live payload map, so changes made through it skip the key
     * normalisation and value checks of the add methods.
     */
    HashMap getData();

    Iterator getDataKeys();

    boolean contains(Object key);

    UserCredentials getUser();

    void setUser(UserCredentials user);

    Locale getUserLocale();

    void setUserLocale(Locale userLocale);

    int getPriority();

    /**
     * sets The priority attribute of this <I>EVEvent </I>
     */
    void setPriority(int priority);

    /**
     * gets The messageType attribute of this <I>EVEvent </I>
     */
    int getMessageType();

    /**
     * sets The messageType attribute of this <I>EVEvent </I>
     */
    void setMessageType(int messageType);

    /**
     * Returns the milliseconds since the previous call, or since creation on the first call, and
     * restarts the interval each time.
     */
    long getLastAccessInterval();

    Object remove(Object key);

    <T> T getDecodedInfo(Object key, T obj);

    boolean isMessageException();

    EventLocation getSource();

    void setSource(EventLocation source);

    EventLocation getDestination();

    void setDestination(EventLocation destination);

    void add(Object key, int value);

    void add(Object key, long value);

    void add(Object key, float value);

    void add(Object key, double value);

    void add(Object key, boolean value);

    void add(Object key, String value);

    void add(Object key, Integer value);

    void add(Object key, Long value);

    void add(Object key, Double value);

    void add(Object key, Boolean value);

    void add(Object key, Date value);

    void add(Object key, Timestamp value);

    void add(Object key, Money value);

    void add(Object key, Quantity value);

    void add(Object key, String[] value);

    void add(Object key, int[] value);

    void add(Object key, long[] value);

    void add(Object key, boolean[] value);

    void add(Object key, Date[] value);

    void add(Object key, Money[] value);

    void add(Object key, Quantity[] value);

    /**
     * Rejects the array with InvalidTypeException if any element is outside the standard scalar
     * types; null elements are accepted.
     */
    void add(Object key, Object[] value)
            throws InvalidTypeException;

    void add(Object key, Map value)
            throws InvalidTypeException;

    /**
     * Stores the map as given, with no check on its values, unlike add(Object, Map).
     */
    void addMap(Object key, Map<? extends Serializable, ? extends Serializable> map);

    /**
     * Stores the list as an encoded serializable object.
     */
    void addList(Object key, List value);

    /**
     * put ArrayList reference
     *
     * @deprecated use {@link #addList(Object key, List value)}
     */
    @Deprecated
    void addTable(Object key, ArrayList table);

    /**
     * Serializes, compresses and encodes the value; read it back with getZip, which returns null
     * on any failure.
     */
    void addZip(Object key, Serializable value)
            throws IOException;

    void addZip(Object key, Collection value);

    Serializable getZip(Object key);

    void addObject(Object key, Serializable value);

    void addOddObject(Object key, Object value)
            throws IOException;

    void addBytes(Object key, byte[] value)
            throws IOException;

    /**
     * Stores bytes that are already encoded, unchanged; getEncodedBytes returns them as stored,
     * while addBytes and getBytes add the encode and decode steps around this.
     */
    void addEncodedBytes(Object key, byte[] value);

    /**
     * Use @see addObject(Object key,  Serializable object)
     */
    @Deprecated
    void add(Object key, Object value) throws InvalidTypeException;

    /**
     * Same as the Object overload of add, but an InvalidTypeException is turned into an unchecked
     * exception.
     */
    void addKeyObject(Object key, Object value);

    List<SerialTableRowData> getRowData(Object key, Class dataClass);

    Object get(Object key);

    boolean getBoolean(Object key);

    Boolean getBooleanValue(Object key);

    int getInt(Object key);

    Integer getIntValue(Object key);

    long getLong(Object key);

    Long getLongValue(Object key);

    double getDouble(Object key);

    Double getDoubleValue(Object key);

    Date getDate(Object key);

    Money getMoney(Object key);

    Quantity getQuantity(Object key);

    String getString(Object key);

    /**
     * Returns the toString of whatever value is stored, whatever its type.
     */
    String getStringForce(Object key);

    /**
     * get the table stored under the key
     */
    @Deprecated
    ArrayList getTable(Object key);

    /**
     * get Object array as a list
     */
    @Deprecated
    ArrayList getList(Object key);

    Map getMap(Object key);

    <T, S> Map<T, S> getMap(Object key, Class<T> keyClass, Class<S> valueClass);

    byte[] getBytes(Object key)
            throws IOException;

    byte[] getEncodedBytes(Object key);

    Serializable getObject(Object key);

    <T> T getObject(Object key, Class<T> type);

    /**
     * Returns the decoded list stored under the key, or an empty list.
     */
    <T> List<T> getList(Object key, Class<T> type);

    Object getOddObject(Object key);

    /**
     * @deprecated This should not be used.
     */
    @Deprecated
    Object getArray(Object key);

}
