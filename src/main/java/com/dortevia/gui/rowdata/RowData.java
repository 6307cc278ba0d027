/*
 * Defines what a row must supply to a table model or combo box.
 */
package com.dortevia.gui.rowdata;

/**
 * One row of an {@link com.dortevia.gui.table.FBTableModel} or of an
 * {@link com.dortevia.gui.combobox.FBComboBox}: the record's id, the text that stands for it (what a
 * combo box shows and searches) and its cells.
 * <p>
 * The cells are addressed by column id ({@link com.dortevia.gui.table.FBTableColumn#getColIndex()}):
 * {@link #getRow()} holds the cell of column id n at index n, whatever order the columns are shown
 * in.
 */
public interface RowData {

    /**
     * FBTableModel.setSelectedID compares this id to find the row to select.
     */
    int getID();

    String getValue();

    Object[] getRow();

    /**
     * Stores a value edited in the cell of the given column id.
     */
    void setValueAt(int columnId, Object value);

    /**
     * Asked only for columns marked EDITABLE; for other columns the table model refuses the edit
     * without calling this.
     */
    boolean isCellEditable(int columnId);
}
