/*
 * Collects columns in a list together with two flags fixed at construction; the model reads them
 * through the FBTableSettings interface.
 */
package com.dortevia.gui.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Table settings made of the columns added to them, shown in the order they are added.
 */
public class FBTableColumnSettings implements FBTableSettings {

    private final boolean sortable;
    private final boolean fixedWidth;
    private final List<FBTableColumn> columns = new ArrayList<>();

    /**
     * @param sortable   whether the user can sort the rows by a column
     * @param fixedWidth whether the columns keep their widths (see {@link FBTableSettings#isFixedWidth()})
     */
    public FBTableColumnSettings(boolean sortable, boolean fixedWidth) {
        this.sortable = sortable;
        this.fixedWidth = fixedWidth;
    }

    public void addColumn(FBTableColumn column) {
        // Columns added after a model has read these settings reach it only when the settings are
        // passed to setSettings again.
        columns.add(column);
    }

    @Override
    public List<FBTableColumn> getColumns() {
        // A read-only view of the live list, not a copy: columns added later also show up in views
        // already handed out.
        return Collections.unmodifiableList(columns);
    }

    @Override
    public boolean isSortable() {
        return sortable;
    }

    @Override
    public boolean isFixedWidth() {
        return fixedWidth;
    }
}
