/*
 * Implements the event as a HashMap payload keyed by strings, plus routing fields, a user, a
 * locale and an access timestamp. Every typed add goes through put, which turns KeyConst keys into
 * their string form and treats null or empty-string values as removal. Every typed get goes
 * through the generic get, which falls back from a KeyConst to its string and returns null unless
 * the stored value's class fits the requested one. Objects, lists, zipped values and raw bytes are
 * stored as encoded byte arrays through the static encoder, which has to be set with setEncoder
 * before those methods run.
 */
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * class <I>EVEvent </I> platform independent event format
 */
public class EVEventImpl
        implements EVEvent {

    private static final Logger LOGGER = FBLogger.getLogger(EVEventImpl.class);

    /**
     * Shared by every instance and by both the encode and decode paths; addObject, addZip,
     * getObject, getZip and getDecodedInfo all dereference it, so it must be set first.
     */
    public static EncoderDecoderBase encoder = null;

    /**
     * Keys are normally the strings produced by getStringKeyForce, since put stores under that
     * form; setData and getData can bypass this.
     */
    private HashMap data = new HashMap<>();
    private EventLocation source = null;
    private EventLocation destination = null;
    private int messageType = 0;
    private int priority = 0;
    private UserCredentials user = null;
    /**
     * Set at construction and reset by each getLastAccessInterval call.
     */
    private long timestamp = System.currentTimeMillis(); // creation time
    // cached to reduce reflection cost
    private Method mainAddMethod = null;
    /**
     * Defaults to US until setUserLocale is called; getCopy carries it over.
     */
    private Locale userLocale = Locale.US;

    public EVEventImpl() {
    }

    public static void setEncoder(EncoderDecoderBase encoder) {
        EVEventImpl.encoder = encoder;
    }

    public static EncoderDecoderBase getEncoder() {
        return encoder;
    }

    public EVEventImpl(EventLocation source, EventLocation destination, int messageType, int priority) {

        setSource(source);
        setDestination(destination);
        setMessageType(messageType);
        setPriority(priority);
    }

    /**
     * Example: an event bound for address A with module M and handler H, copied with "B", yields
     * one bound for B, M, H; source, user and locale are shared references, and the copy gets a
     * fresh timestamp.
     */
    @Override
    public EVEvent getCopy(String newDestAddress) {
        EVEventImpl event = new EVEventImpl(getSource(), getDestination(), getMessageType(), getPriority());
        event.setUser(getUser());
        event.setUserLocale(getUserLocale());
        // HashMap.clone is shallow, so mutable values such as arrays or lists are shared between
        // the two events, while later adds and removes stay separate.
        event.setData((HashMap) data.clone());

        EventLocation newDest;
        if (destination != null) {
            newDest = new EventLocation(newDestAddress, destination.getModule(), destination.getHandler());
        } else {
            // Without an original destination, the copy gets empty module and handler names.
            newDest = new EventLocation(newDestAddress, "", "");
        }
        event.setDestination(newDest);
        return event;

    }

    protected final void setData(HashMap data) {
        this.data = data;
    }

    @Override
    public HashMap getData() {
        return data;
    }

    @Override
    public final Iterator getDataKeys()  // used to list all property names in vector
    {
        return data.keySet().iterator();
    }

    /**
     * Return true if the property exists, also under the string of a KeyConst key
     */
    @Override
    public final boolean contains(Object key) {
        // The KeyConst fallback is needed because put stores a KeyConst under its string, so a raw
        // lookup of the KeyConst itself usually misses.
        if (!data.containsKey(key) && (key instanceof KeyConst)) {
            return data.containsKey(((KeyConst) key).getString());
        } else {
            return data.containsKey(key);
        }
    }

    @Override
    public final UserCredentials getUser() {
        return user;
    }

    @Override
    public final void setUser(UserCredentials user) {
        this.user = user;
    }

    @Override
    public Locale getUserLocale() {
        return userLocale;
    }

    @Override
    public void setUserLocale(Locale userLocale) {
        this.userLocale = userLocale;
    }

    /**
     * gets The priority attribute of this <code>EVEvent</code>
     */
    @Override
    public final int getPriority() {
        return this.priority;
    }

    /**
     * sets The priority attribute of this <code>EVEvent</code>
     */
    @Override
    public final void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * gets The messageType attribute of this <code>EVEvent</code>
     */
    @Override
    public final int getMessageType() {
        return this.messageType;
    }

    /**
     * sets The messageType attribute of this <code>EVEvent</code>
     */
    @Override
    public final void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    @Override
    public final void add(Object key, int entry) {
        put(key, entry);
    }

    @Override
    public final void add(Object key, long entry) {
        put(key, entry);
    }

    @Override
    public final void add(Object key, float entry) {
        put(key, entry);
    }

    @Override
    public final void add(Object key, double entry) {
        put(key, entry);
    }

    @Override
    public final void add(Object key, boolean entry) {
        put(key, entry);
    }

    @Override
    public final void add(Object key, String entry) {
        put(key, entry);
    }

    @Override
    public final void add(Object key, Integer entry) {
        put(key, entry);
    }

    @Override
    public final void add(Object key, Long entry) {
        put(key, entry);
    }

    @Override
    public final void add(Object key, Double entry) {
        put(key, entry);
    }

    @Override
    public final void add(Object key, Boolean entry) {
        put(key, entry);
    }

    @Override
    public final void add(Object key, Date entry) {
        put(key, entry);
    }

    @Override
    public final void add(Object key, Timestamp entry) {
        put(key, entry);
    }

    @Override
    public final void add(Object key, Money money) {
        put(key, money);
    }

    @Override
    public final void add(Object key, Quantity quantity) {
        put(key, quantity);
    }

    @Override
    public final void add(Object key, String[] entry) {
        put(key, entry);
    }

    @Override
    public final void add(Object key, int[] entry) {
        put(key, entry);
    }

    @Override
    public final void add(Object key, long[] entry) {
        put(key, entry);
    }

    @Override
    public final void add(Object key, boolean[] entry) {
        put(key, entry);
    }

    @Override
    public final void add(Object key, Date[] entry) {
        put(key, entry);
    }

    @Override
    public final void add(Object key, Money[] entry) {
        put(key, entry);
    }

    @Override
    public final void add(Object key, Quantity[] entry) {
        put(key, entry);
    }

    /**
     * Example: {"a", 5, null} is stored as is, while {"a", new int[1]} throws on its second
     * element and nothing is stored, because the check loop finishes before put.
     */
    @Override
    public final void add(Object key, Object[] entry)
            throws InvalidTypeException {
        // Any array of objects must be of a standard type

        for (int i = 0; i < entry.length; i++) {
            if (!isStandardType(entry[i])) {
                throw new InvalidTypeException(key, entry[i].getClass());
            }
        }
        put(key, entry);
    }

    /**
     * Only the values are checked against isStandardType; keys pass unchecked, and a rejected
     * value leaves the payload unchanged.
     */
    @Override
    public final void add(Object key, Map entry)
            throws InvalidTypeException {
        // Any values must be of a standard type
        for (Object e : entry.values()) {
            if (!isStandardType(e)) {
                throw new InvalidTypeException(key, e.getClass());
            }
        }
        put(key, entry);
    }

    @Override
    public final void addMap(Object key, Map<? extends Serializable, ? extends Serializable> entry) {
        put(key, entry);
    }

    /**
     * Stores the list as an encoded serializable object.
     */
    @Override
    public void addList(Object key, List value) {
        // A list that is not Serializable itself is copied into an ArrayList so that addObject can
        // take it.
        Serializable s;
        if (value instanceof Serializable) {
            s = (Serializable) value;
        } else {
            s = new ArrayList<>(value);
        }
        addObject(key, s);
    }

    /**
     * @deprecated use {@link #addList(Object key, List value)} instead.
     */
    @Override
    @Deprecated
    public final void addTable(Object key, ArrayList table) {
        put(key, table);
    }

    /**
     * Converts the table stored under the key into row data.
     */
    @Override
    public final List<SerialTableRowData> getRowData(Object key, Class dataClass) {
        // getTable yields null when the key is missing or the value is not an ArrayList, and that
        // null is handed on to toTableRowData.
        return SerialTableRowData.toTableRowData(getTable(key), dataClass);
    }

    /**
     * Java-serializes the object into memory; an IOException is logged and rethrown as the
     * unchecked ExceptionMainFree, so callers see no checked exception.
     */
    private static byte[] toBytes(Serializable object) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
        } catch (IOException e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            throw new ExceptionMainFree(CodeObjectConst.UNKNOWN, CodeErrorConst.UNKNOWN, e);
        }
        return baos.toByteArray();
    }

    /**
     * The stored form is the encoder's output for the deflated Java serialization, so getZip must
     * undo the same three steps in reverse order.
     */
    @Override
    public final void addZip(Object key, Serializable entry)
            throws IOException {
        byte[] input = toBytes(entry);
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            try (DeflaterOutputStream dos = new DeflaterOutputStream(out)) {
                dos.write(input);
                // finish writes the remaining compressed data before the buffer is read below;
                // without it the stored bytes would be cut short.
                dos.finish();
                dos.flush();
                addEncodedBytes(key, encoder.encodeObject(out.toByteArray()));
            }
        }
    }

    /**
     * Does the same conversion as addList, then turns the IOException of the Serializable overload
     * into the unchecked ExceptionMainFree.
     */
    @Override
    public final void addZip(Object key, Collection entry) {
        Serializable s;
        if (entry instanceof Serializable) {
            s = (Serializable) entry;
        } else {
            s = new ArrayList<>(entry);
        }
        try {
            addZip(key, s);
        } catch (IOException e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            throw new ExceptionMainFree(CodeObjectConst.UNKNOWN, CodeErrorConst.UNKNOWN, e);
        }
    }

    /**
     * Decodes with the encoder, inflates and Java-deserializes the bytes stored by addZip; any
     * exception, including a wrong stored type or a failed decode, is logged and gives a null
     * result.
     */
    @Override
    public final Serializable getZip(Object key) {
        ByteArrayOutputStream out = null;
        ByteArrayInputStream in = null;
        InflaterInputStream iis = null;
        ObjectInputStream ois = null;
        Serializable oit;
        byte[] buffer;
        try {
            // Yields null when the key is absent or the value is not a byte array.
            final byte[] b = get(key, new byte[0]);
            byte[] b2 = (byte[]) encoder.decodeObject(b);
            buffer = null;
            out = new ByteArrayOutputStream(10 * 1024);
            in = new ByteArrayInputStream(b2);
            iis = new InflaterInputStream(in);
            ois = new ObjectInputStream(iis);
            buffer = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = ois.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            out.flush();
            oit = (Serializable) ois.readObject();

        } catch (Exception e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            return null;
        } finally {
            if (out != null) {
                out.reset();
            }
            close(out);
            if (in != null) {
                in.reset();
            }
            close(in);
            in = null;
            close(iis);
            iis = null;
            close(ois);
            ois = null;
            out = null;
        }
        return oit;
    }

    /**
     * Close failures are logged and swallowed so that the finally block can go on closing the
     * other streams.
     */
    private void close(Closeable o) {
        if (o != null) {
            try {
                o.close();
            } catch (IOException e) {
                LOGGER.log(Level.ERROR, e.getMessage(), e);
            }
        }
    }

    /**
     * Unlike addZip, the value goes to the encoder directly without compression; getObject and
     * getList read it back.
     */
    @Override
    public final void addObject(Object key, Serializable entry) {
        try {
            addEncodedBytes(key, encoder.encodeObject(entry));
        } catch (IOException e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            throw new ExceptionMainFree(CodeObjectConst.SERVER, CodeErrorConst.COMMUNICATION, e);
        }
    }

    /**
     * Stores the value raw through put, with no type check, so null removes the key.
     */
    @Override
    public final void addOddObject(Object key, Object entry)
            throws IOException {
        put(key, entry);
    }

    /**
     * Pairs with getBytes: Util.encodeBytes on the way in and Util.decodeBytes on the way out.
     */
    @Override
    public final void addBytes(Object key, byte[] value)
            throws IOException {
        addEncodedBytes(key, Util.encodeBytes(value));
    }

    @Override
    public final void addEncodedBytes(Object key, byte[] value) {
        put(key, value);
    }

    /**
     * Use @see addObject(Object key,  Serializable object)
     */
    @Override
    public void add(Object key, Object entry)
            throws InvalidTypeException {
        // A null entry is ignored and leaves any existing value in place, whereas the typed
        // overloads remove the key on null.
        if (entry == null) {
            return;
        }

        try {
            // cached to reduce reflection cost
            if (mainAddMethod == null) {
                // getMethod matches exact parameter types, so this resolves to this very method
                // and marks the case where no more specific overload exists.
                mainAddMethod = getClass().getMethod("add", Object.class, Object.class);
            }
            // The lookup uses the exact runtime class: a String entry finds add(Object, String),
            // but a HashMap finds no add(Object, HashMap), because the Map overload is not
            // matched, and ends in NoSuchMethodException and so in InvalidTypeException.
            Method addMethod = getClass().getMethod("add", Object.class, entry.getClass());

            // An entry whose runtime class is Object itself resolves back to this method; throwing
            // here instead of invoking avoids endless recursion.
            if (addMethod.equals(mainAddMethod)) {
                throw new InvalidTypeException(key, entry.getClass());
            } else {
                addMethod.invoke(this, key, entry);
            }
        } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | SecurityException e) {
            throw new InvalidTypeException(key, entry.getClass(), e);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so that an InvalidTypeException raised by, for
            // example, the Object[] overload reaches the caller unchanged.
            Throwable ex = e.getTargetException();
            if (ex instanceof InvalidTypeException) {
                throw (InvalidTypeException) ex;
            } else {
                throw new InvalidTypeException("The following exception occurred while adding: " + ex.getMessage(), e);
            }
        }
    }

    /**
     * Callers that cannot handle the checked InvalidTypeException use this; the failure is logged
     * and rethrown unchecked.
     */
    @Override
    public void addKeyObject(Object key, Object value) {
        try {
            this.add(key, value);
        } catch (InvalidTypeException e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            throw new ExceptionMainFree(CodeObjectConst.SERVER, CodeErrorConst.COMMUNICATION, e);
        }
    }

    /**
     * A plain Object as the witness lets every stored value pass the type check, so only a missing
     * key yields null.
     */
    @Override
    public final Object get(Object key) {
        return get(key, new Object());
    }

    @Override
    public final boolean getBoolean(Object key) {
        Boolean value = getBooleanValue(key);
        // A missing or non-Boolean value reads as false.
        return (value != null && value);
    }

    @Override
    public final Boolean getBooleanValue(Object key) {
        return get(key, Boolean.TRUE);
    }

    @Override
    public final int getInt(Object key) {
        // The witness Integer is used only for its class: a stored Long fails the Integer check,
        // so getInt returns 0 rather than converting it.
        Number value = get(key, Integer.valueOf("3"));
        return value == null ? 0 : value.intValue();
    }

    @Override
    public final Integer getIntValue(Object key) {
        return get(key, Integer.valueOf("3"));
    }

    @Override
    public final long getLong(Object key) {
        Number value = getLongValue(key);
        return value == null ? 0 : value.longValue();
    }

    @Override
    public final Long getLongValue(Object key) {
        return get(key, Long.valueOf("2"));
    }

    @Override
    public final double getDouble(Object key) {
        Number value = getDoubleValue(key);
        return value == null ? 0 : value.doubleValue();
    }

    @Override
    public final Double getDoubleValue(Object key) {
        return get(key, new Double("4"));
    }

    @Override
    public final Date getDate(Object key) {
        // The new Date is never returned and only sets the accepted class, so a stored Timestamp,
        // which is a Date subclass, comes back as is, and a missing key gives null.
        return get(key, new Date());
    }

    @Override
    public final Money getMoney(Object key) {
        // Money.moneyZero serves only as the class witness, so a missing key gives null, not zero.
        return get(key, Money.moneyZero);
    }

    @Override
    public final Quantity getQuantity(Object key) {
        return get(key, Quantity.quantityOne);
    }

    @Override
    public final String getString(Object key) {
        // A missing or non-String value gives null here, unlike getStringForce, which gives the
        // empty string.
        return get(key, "");
    }

    /**
     * Never returns null; a missing value gives an empty string.
     */
    @Override
    public final String getStringForce(Object key) {
        // Any stored type passes, so a stored Integer 5 is returned as "5".
        Object value = get(key, new Object());
        if (value == null) {
            return "";
        } else {
            return value.toString();
        }
    }

    /**
     * Produces the string form that put stores keys under; any other key uses toString, and put
     * checks for a null key before calling this.
     */
    private String getStringKeyForce(Object key) {
        if (key instanceof KeyConst) {
            return ((KeyConst) key).getString();
        }
        return key.toString();
    }

    /**
     * get the table stored under the key
     */
    @Override
    @Deprecated
    public final ArrayList getTable(Object key) {
        return get(key, new ArrayList());
    }

    /**
     * get Object array as a list
     */
    @Override
    @Deprecated
    public final ArrayList getList(Object key) {
        // Only arrays of reference types pass the Object[] check: a stored String[] gives a list
        // of its strings, while an int[] gives null.
        Object[] o = get(key, new Object[0]);
        if (o == null) {
            return null;
        }
        final ArrayList<Object> list = new ArrayList<>(o.length);
        list.addAll(Arrays.asList(o));
        return list;
    }

    @Override
    public final Map getMap(Object key) {
        return get(key, new HashMap());
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <T, S> Map<T, S> getMap(Object key, Class<T> keyClass, Class<S> valueClass) {
        // The key and value classes are not checked and the cast is unchecked, so a mismatch shows
        // up only when the caller reads an entry.
        return (Map<T, S>) get(key, new HashMap());
    }

    @Override
    public final byte[] getBytes(Object key)
            throws IOException {
        return Util.decodeBytes(getEncodedBytes(key));
    }

    @Override
    public final byte[] getEncodedBytes(Object key) {
        return get(key, new byte[0]);
    }

    @Override
    public Serializable getObject(Object key) {
        try {
            // Any exception from decoding or from the cast is logged and yields null.
            return (Serializable) encoder.decodeObject(getEncodedBytes(key));
        } catch (Exception e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            return null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getObject(Object key, Class<T> type) {
        try {
            // Only IOException is caught here; the generic cast is erased, so a wrong type
            // surfaces as ClassCastException in the caller.
            return (T) encoder.decodeObject(getEncodedBytes(key));
        } catch (IOException e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns the decoded list stored under the key, or an empty list.
     */
    @Override
    public <T> List<T> getList(Object key, Class<T> type) {
        // A missing or undecodable value becomes an empty, modifiable ArrayList, so callers never
        // get null.
        List<T> list = (List) getObject(key);
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    @Override
    public final Object getOddObject(Object key) {
        return this.get(key);
    }

    /**
     * @deprecated This should not be used.
     */
    @Override
    @Deprecated
    public final Object getArray(Object key) {
        // Returns the stored array only for reference-type arrays, and null for a missing key, a
        // primitive array or any other value.
        Object[] array = get(key, new Object[0]);

        if (array == null) {
            return null;
        } else {
            if (array.getClass().isArray()) {
                return array;
            } else {
                return null;
            }
        }
    }

    @Override
    public final long getLastAccessInterval() {
        // Example: for an event created at t=1000 and called at 1500, this returns 500; a second
        // call at 1600 returns 100, because each call restarts the interval.
        long then = timestamp;
        timestamp = System.currentTimeMillis();
        return timestamp - then;
    }

    @Override
    public boolean isMessageException() {
        // 201 is the exception message type
        return (this.getMessageType() == 201);
    }

    /**
     * Looks up the exact key only, with no KeyConst fallback, so a value added under a KeyConst is
     * removed by its string form.
     */
    @Override
    public final Object remove(Object key) {
        return data.remove(key);
    }

    /**
     * The obj argument is only a type witness and is never returned; its class must be the stored
     * value's class or a superclass, otherwise null comes back, as it does for a missing key.
     */
    public final <T> T get(Object key, T obj) {

        Object value = data.get(key);

        // Falls back to the string form because put stores KeyConst keys under their string.
        if (value == null && (key instanceof KeyConst)) {
            value = data.get(((KeyConst) key).getString());
        }

        if (value == null) {
            return null;
        } else if (obj.getClass().isAssignableFrom(value.getClass())) {
            return (T) value;
        } else {
            return null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <T> T getDecodedInfo(Object key, T obj) {
        // Works like get but on the decoded value of the stored bytes: a decoded value whose class
        // does not fit obj's class gives null, and an IOException is logged and gives null.
        try {
            Object value = encoder.decodeObject(getEncodedBytes(key));
            if (value == null) {
                return null;
            }
            if (!obj.getClass().isAssignableFrom(value.getClass())) {
                return null;
            }
            return (T) value;
        } catch (IOException e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Whitelist used by the Object[] and Map overloads of add; arrays, collections and other
     * objects are rejected.
     */
    protected boolean isStandardType(Object object) {
        // null counts as a standard type
        return (object == null || object instanceof String || object instanceof Integer || object instanceof Long
                || object instanceof Float || object instanceof Double || object instanceof Boolean
                || object instanceof Date || object instanceof Money || object instanceof Quantity);
    }

    /**
     * Single entry point for every typed add; a null key is ignored and nothing is stored.
     */
    private void put(Object key, Object object) {
        if (key == null) {
            return;
        }
        final String myKey = getStringKeyForce(key);
        // Removing on null or an empty string keeps put from storing such values, so afterwards
        // get returns null and contains returns false for that key.
        if (object == null || ((object instanceof String) && ((String) object).isEmpty())) {
            data.remove(myKey);
        } else {
            data.put(myKey, object);
        }
    }

    @Override
    public EventLocation getSource() {
        return source;
    }

    @Override
    public void setSource(EventLocation source) {
        this.source = source;
    }

    @Override
    public EventLocation getDestination() {
        return destination;
    }

    @Override
    public void setDestination(EventLocation destination) {
        this.destination = destination;
    }

    /**
     * @return String data
     */
    @Override
    public String toString() {
        // Source and destination share one line-break slot; then each payload entry is listed as
        // key: value through getStringForce.
        final StringBuilder sb = new StringBuilder();
        if (source != null) {
            sb.append("  Src ").append(source.toString());
        }
        sb.append("\n");
        if (destination != null) {
            sb.append("  Dst ").append(destination.toString());
        }
        for (Object key : data.keySet()) {
            sb.append(getStringKeyForce(key)).append(": ").append(getStringForce(key)).append("\n");
        }
        return sb.toString();
    }

    @Override
    public int compareTo(EVEvent evEvent) {
        // Orders ascending by priority, so lower numbers sort first; events with equal priority
        // compare as equal.
        return Integer.valueOf(this.priority).compareTo(evEvent.getPriority());
    }
}
