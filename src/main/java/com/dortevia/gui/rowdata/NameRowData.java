/*
 * A RowData holding an id and a name, whose single cell, the name, sits at index 0 to match the
 * one column its settings declare. The name serves as both the row's value and its text, and every
 * edit is refused.
 */
package com.dortevia.gui.rowdata;

import com.dortevia.gui.table.FBTableColumn;
import com.dortevia.gui.table.FBTableColumnEditable;
import com.dortevia.gui.table.FBTableColumnSettings;
import com.dortevia.gui.table.FBTableSettings;

import java.io.Serializable;

/**
 * A read-only row of just an id and a name, for lists of names such as the items of a custom list.
 * Lists of them travel to the clients.
 */
public class NameRowData implements RowData, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Column id 0, 200 wide, no tool tip, shown and not sorted; one instance serves every settings
     * object returned, since a column cannot be changed after it is made.
     */
    private static final FBTableColumn COL_NAME = new FBTableColumn(0, "Name", String.class, 200, "",
            FBTableColumnEditable.NOT_EDITABLE, false, false);

    private final int id;
    private final String name;

    public NameRowData(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public String getValue() {
        return name;
    }

    @Override
    public Object[] getRow() {
        return new Object[]{name};
    }

    /**
     * Does nothing: the column is not editable and isCellEditable is always false, so the table
     * model never passes an edit here.
     */
    @Override
    public void setValueAt(int columnId, Object value) {
    }

    @Override
    public boolean isCellEditable(int columnId) {
        return false;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * One name column. Rows keep the order they are given in, so a blank first entry stays first.
     */
    public static FBTableSettings getSettings() {
        // Not sortable and fixed-width; a new settings object is made on each call, so a caller
        // adding columns changes only its own copy.
        FBTableColumnSettings settings = new FBTableColumnSettings(false, true);
        settings.addColumn(COL_NAME);
        return settings;
    }
}
