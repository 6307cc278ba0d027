/*
 * Checked exception whose key-and-type constructors build one shared message naming the rejected
 * class and the key.
 */
package com.peldatec.eve.event;

/**
 * Thrown when a value of a type that an event cannot carry is added to it.
 */
public class InvalidTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidTypeException(Object key, Class<?> type) {
        super(message(key, type));
    }

    public InvalidTypeException(Object key, Class<?> type, Throwable cause) {
        super(message(key, type), cause);
    }

    /**
     * Static so the constructors can call it inside super(...); a null type throws
     * NullPointerException from getName.
     */
    private static String message(Object key, Class<?> type) {
        return "An event cannot carry a value of type " + type.getName() + " (key: " + key + ")";
    }
}
