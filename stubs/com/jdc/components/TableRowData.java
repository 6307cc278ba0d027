/*
 * Stand-in for TableRowData of the outside component library (com.jdc.components), which is not
 * available: the row contract of its tables. Only the members the program uses.
 */
package com.jdc.components;

/**
 * One row of a table: an id and the cell values. A row may offer different cells for different
 * views of the same data (a view number chosen by the table that shows it).
 */
public interface TableRowData {

    /**
     * The id of the record the row shows.
     */
    int getID();

    /**
     * The cells of the row, in column order.
     */
    Object[] getData();

    /**
     * The cells of the row for the given view.
     */
    Object[] getData(int view);

    /**
     * The cells of the row for the library's second table kind; the plain cells unless a row
     * offers others.
     */
    default Object[] getJTable2Data() {
        return getData();
    }

    /**
     * Stores an edited cell.
     */
    void setValueAt(int column, Object value);

    /**
     * Stores an edited cell of the given view.
     */
    void setValueAt(int view, int column, Object value);
}
