/*
 * Stand-in for DefaultTableRowArray of the outside component library (com.jdc.components), which
 * is not available. Only the members the program uses.
 */
package com.jdc.components;

import java.io.Serializable;

/**
 * A table row made of a plain array of cells, shown alike in every view. Edits are stored into the
 * array. Rows travel to the client, so the cells must be serializable.
 */
public class DefaultTableRowArray implements TableRowData, Serializable {

    private static final long serialVersionUID = 1L;

    private final Object[] data;
    private final int id;

    /**
     * A row with no record id (-1).
     */
    public DefaultTableRowArray(Object[] data) {
        this(data, -1);
    }

    public DefaultTableRowArray(Object[] data, int id) {
        this.data = data;
        this.id = id;
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public Object[] getData() {
        return data;
    }

    @Override
    public Object[] getData(int view) {
        return data;
    }

    @Override
    public void setValueAt(int column, Object value) {
        data[column] = value;
    }

    @Override
    public void setValueAt(int view, int column, Object value) {
        data[column] = value;
    }
}
