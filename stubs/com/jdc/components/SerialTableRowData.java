/*
 * Stand-in for SerialTableRowData of the outside component library (com.jdc.components), which is
 * not available. Only the members the program uses.
 */
package com.jdc.components;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * A table row that travels as its plain cell array: the sender puts {@link #getData()} into an
 * event's table, and the receiver rebuilds the rows of the expected class through
 * {@link #toTableRowData(ArrayList, Class)}, which hands each array to {@link #setData(Object[])}.
 */
public abstract class SerialTableRowData implements TableRowData, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Fills the row from a cell array laid out as {@link #getData()} returns it.
     */
    public abstract void setData(Object[] data);

    /**
     * Rebuilds the rows of a table: every cell array becomes a new row of the given class (made
     * through its public no-argument constructor); rows that arrived whole are kept as they are.
     *
     * @param table     the rows, each a cell array or a row of the given class; null gives an empty list
     * @param dataClass the row class, a subclass of this one
     * @throws IllegalArgumentException when the class cannot be made or an entry is neither
     */
    @SuppressWarnings("rawtypes")
    public static List<SerialTableRowData> toTableRowData(ArrayList table, Class dataClass) {
        List<SerialTableRowData> rows = new ArrayList<>();
        if (table == null) {
            return rows;
        }
        for (Object entry : table) {
            if (entry instanceof SerialTableRowData && dataClass.isInstance(entry)) {
                rows.add((SerialTableRowData) entry);
            } else if (entry instanceof Object[]) {
                SerialTableRowData row = newRow(dataClass);
                row.setData((Object[]) entry);
                rows.add(row);
            } else {
                throw new IllegalArgumentException("Not a row of " + dataClass.getName() + ": " + entry);
            }
        }
        return rows;
    }

    @SuppressWarnings("rawtypes")
    private static SerialTableRowData newRow(Class dataClass) {
        if (!SerialTableRowData.class.isAssignableFrom(dataClass)) {
            throw new IllegalArgumentException(dataClass.getName() + " is not a " + SerialTableRowData.class.getName());
        }
        try {
            return (SerialTableRowData) dataClass.getConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            throw new IllegalArgumentException("Cannot create a row of " + dataClass.getName(), e);
        }
    }
}
