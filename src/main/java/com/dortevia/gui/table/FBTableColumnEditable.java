/*
 * Two states that the table model checks before it asks the row about a cell.
 */
package com.dortevia.gui.table;

/**
 * Whether the cells of a column can be edited. For an editable column each row still decides for
 * its own cell ({@link com.dortevia.gui.rowdata.RowData#isCellEditable(int)}).
 */
public enum FBTableColumnEditable {
    NOT_EDITABLE,
    EDITABLE
}
