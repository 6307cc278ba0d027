/*
 * Adapts data export results to a table that cannot be edited: each row object holds an id and its
 * list of values, which it returns as cells, and the static method builds column settings from the
 * result's headers and types.
 */
package com.peldatec.eve;

import com.dortevia.fbo.impl.dataexport.DataExportResult;
import com.dortevia.gui.rowdata.RowData;
import com.dortevia.gui.table.FBTableColumn;
import com.dortevia.gui.table.FBTableColumnEditable;
import com.dortevia.gui.table.FBTableColumnSettings;

import java.io.Serializable;
import java.util.List;

/**
 * Read-only table row wrapping one result row of a data export. Its cells come straight from the
 * list, in header order.
 */
public class DataExportResultRowData implements RowData {

    private int id;
    private List<Serializable> row;

    public DataExportResultRowData(final int id, final List<Serializable> row) {
        this.id = id;
        this.row = row;
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public String getValue() {
        return "";
    }

    @Override
    public Object[] getRow() {
        return row.toArray();
    }

    /**
     * Does nothing, in line with isCellEditable returning false for every column.
     */
    @Override
    public void setValueAt(final int columnId, final Object value) {
    }

    @Override
    public boolean isCellEditable(final int columnId) {
        return false;
    }

    @SuppressWarnings( { "BooleanParameter", "rawtypes", "unchecked" })
    public static FBTableColumnSettings getSettings(final DataExportResult result, final boolean showRawData, final boolean sortFirstColumn) {
        final FBTableColumnSettings settings = new FBTableColumnSettings(true, false);
        Class colClass;
        // Columns follow the header list, so getTypes needs an entry for each header; a shorter
        // type list throws here.
        for (int i = 0; i < result.getHeaders().size(); i++) {
            colClass = (Class) result.getTypes().get(i);
            // In raw mode every column is typed String, whatever type the result reports.
            if (showRawData) {
                colClass = String.class;
            }
            // Only column 0 passes true as the last argument, and only when sortFirstColumn is
            // set.
            settings.addColumn(new FBTableColumn(i, result.getHeaders().get(i), colClass, 100, "", FBTableColumnEditable.NOT_EDITABLE, false, sortFirstColumn && i == 0));
        }
        return settings;
    }
}
