/*
 * Wraps a location as a one-column, read-only table row. getRow shows only the location's name,
 * getValue returns the same name, and getSettings describes the one matching non-editable column
 * at index 0.
 */
package com.peldatec.eve.modules.logic.payment.data;

import com.dortevia.gui.rowdata.RowData;
import com.dortevia.gui.table.FBTableColumn;
import com.dortevia.gui.table.FBTableColumnEditable;
import com.dortevia.gui.table.FBTableColumnSettings;
import com.dortevia.gui.table.FBTableSettings;
import com.squareup.connect.models.Location;

public class SquareLocationRowData implements RowData {
    private int id;
    private Location location;

    public SquareLocationRowData(int id, Location location) {
        this.id = id;
        this.location = location;
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public String getValue() {
        return location.getName();
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public Object[] getRow() {
        return new Object[]{
                location.getName()
        };
    }

    /**
     * Edits are ignored, because isCellEditable returns false for every column.
     */
    @Override
    public void setValueAt(int id, Object value) {
    }

    @Override
    public boolean isCellEditable(int id) {
        return false;
    }

    public static FBTableSettings getSettings() {
        // Column index 0 lines up with the single element that getRow returns, so the column and
        // the row data stay in step.
        FBTableColumn colName = new FBTableColumn(0, "Name", String.class, 400, "", FBTableColumnEditable.NOT_EDITABLE, false, true);

        FBTableColumnSettings settings = new FBTableColumnSettings(false, true);
        settings.addColumn(colName);

        return settings;
    }
}
