/*
 * Wraps one country for a table or filter list. The id and value come from the country, the row
 * shows its name and code, and getSettings builds the two matching columns. No cell can be edited.
 */
package com.dortevia.row.address.data;

import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.gui.rowdata.RowData;
import com.dortevia.gui.table.FBTableColumn;
import com.dortevia.gui.table.FBTableColumnEditable;
import com.dortevia.gui.table.FBTableColumnSettings;
import com.dortevia.gui.table.FBTableSettings;

/**
 * A read-only row for a country: its name and its code (the two letter abbreviation).
 */
public class CountryRowData implements RowData {

    /**
     * Column id 0 matches index 0 of getRow, the name, and is sorted ascending.
     */
    private static final FBTableColumn COL_NAME = new FBTableColumn(0, "Name", String.class, 200, "",
            FBTableColumnEditable.NOT_EDITABLE, false, FBTableColumn.Sort.ASC);
    /**
     * Column id 1 is the code at index 1 of getRow; it is 50 wide against 200 for the name.
     */
    private static final FBTableColumn COL_CODE = new FBTableColumn(1, "Code", String.class, 50, "",
            FBTableColumnEditable.NOT_EDITABLE, false, FBTableColumn.Sort.NONE);

    private final CountryFpo country;

    public CountryRowData(CountryFpo country) {
        this.country = country;
    }

    /**
     * The country the row stands for.
     */
    public CountryFpo getData() {
        return country;
    }

    @Override
    public int getID() {
        return country.getId();
    }

    @Override
    public String getValue() {
        // The name is the row's value, which FBFilterCountry sorts by.
        return country.getName();
    }

    @Override
    public Object[] getRow() {
        // The order must match the column ids above; swapping the two would show codes under Name.
        return new Object[]{country.getName(), country.getCode()};
    }

    /**
     * Left empty because isCellEditable is false for every column.
     */
    @Override
    public void setValueAt(int columnId, Object value) {
    }

    @Override
    public boolean isCellEditable(int columnId) {
        return false;
    }

    /**
     * The name and code columns.
     */
    public static FBTableSettings getSettings() {
        // Builds a new settings object on each call, so one caller's changes do not reach another.
        FBTableColumnSettings settings = new FBTableColumnSettings(true, true);
        settings.addColumn(COL_NAME);
        settings.addColumn(COL_CODE);
        return settings;
    }
}
