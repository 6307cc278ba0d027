/*
 * Stand-in for DefaultListItem of the outside component library (com.jdc.components), which is
 * not available. Only the members the program uses.
 */
package com.jdc.components;

import java.io.Serializable;
import java.util.Objects;

/**
 * A list entry holding an id and a value; it shows the value's text. Entries travel between server
 * and client, so the value must be serializable.
 */
public class DefaultListItem implements ListItem, Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final Object value;

    public DefaultListItem(int id, Object value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public Object getValue() {
        return value;
    }

    /**
     * The text of the value (the empty text for no value).
     */
    public String getName() {
        return toString();
    }

    @Override
    public String toString() {
        return value == null ? "" : value.toString();
    }

    /**
     * Entries are equal when they are of the same class and hold the same id and value, so a list
     * finds an entry again after it came back from the other side.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DefaultListItem other = (DefaultListItem) o;
        return id == other.id && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, value);
    }
}
