package com.dortevia.gui.table;

import java.util.List;

/**
 * How an {@link FBTableModel} (or the list of an {@link com.dortevia.gui.combobox.FBComboBox})
 * shows its rows: the columns, in the order shown, and the table's behaviour.
 */
public interface FBTableSettings {

    /**
     * Every column, hidden ones included, in the order they are shown.
     */
    List<FBTableColumn> getColumns();

    /**
     * Whether the user can sort the rows by clicking a column header.
     */
    boolean isSortable();

    /**
     * Whether the columns keep their widths (the table scrolls sideways when they are wider than
     * its view) rather than sharing the width of the view.
     */
    boolean isFixedWidth();
}
