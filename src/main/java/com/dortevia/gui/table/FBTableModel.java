/*
 * Adapts a list of RowData rows to Swing's table model using only the non-hidden columns of its
 * settings, so a model column index is a position in the shown list and the column's id picks the
 * cell out of the row's array. The constructor installs the model on its table and a width
 * listener on the table's column model, then applies the settings; setSettings rebuilds the
 * table's columns, sets their widths and installs a sorter or none. Rows are kept in model order
 * and everything the user selected is converted from view order. loadGUISettings has to run after
 * the last setSettings, which resets every width to the settings' value.
 */
package com.dortevia.gui.table;

import com.dortevia.gui.misc.GUIProperties;
import com.dortevia.gui.rowdata.RowData;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

/**
 * The model of an {@link FBTable}: a list of {@link RowData} rows shown in the columns of its
 * {@link FBTableSettings}. The model attaches itself to the table it is made for and also answers
 * which rows the user selected there (in view order when the table is sorted).
 * <p>
 * The cell of a shown column is the row's cell at the column's id. A column of class String shows
 * the text of whatever value its cell holds.
 * <p>
 * A table with a name keeps the column widths the user drags in the session's
 * {@link GUIProperties} (key "tableName.columnName.width"); {@link #loadGUISettings()} applies them.
 */
public class FBTableModel<T extends RowData> extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private final FBTable table;
    private final List<T> rows = new ArrayList<>();
    private List<FBTableColumn> columns = new ArrayList<>();

    public FBTableModel(FBTable table, FBTableSettings settings) {
        this.table = table;
        table.setModel(this);
        // The listener sits on the table's column model, which stays the same object when the
        // columns are rebuilt, so it keeps working across setSettings calls.
        table.getColumnModel().addColumnModelListener(new WidthListener());
        setSettings(settings);
    }

    /**
     * Replaces the columns (the rows stay) and applies the settings' widths, sorting and width
     * behaviour.
     */
    public void setSettings(FBTableSettings settings) {
        List<FBTableColumn> shown = new ArrayList<>();
        for (FBTableColumn column : settings.getColumns()) {
            if (!column.isHidden()) {
                shown.add(column);
            }
        }
        columns = shown;
        // Makes the table drop and rebuild its columns from the new list, so view column i is
        // model column i right after this and the width loop below can pair them by index.
        fireTableStructureChanged();

        TableColumnModel columnModel = table.getColumnModel();
        for (int i = 0; i < columnModel.getColumnCount() && i < columns.size(); i++) {
            setWidth(columnModel.getColumn(i), columns.get(i).getWidth());
        }
        setTableFixedWidth(settings.isFixedWidth());
        // Set after the columns are rebuilt so the sorter covers the new column count; null
        // removes any sorter left from earlier settings.
        table.setRowSorter(settings.isSortable() ? createSorter() : null);
    }

    private TableRowSorter<FBTableModel<T>> createSorter() {
        TableRowSorter<FBTableModel<T>> sorter = new TableRowSorter<>(this);
        List<RowSorter.SortKey> sortKeys = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            sorter.setComparator(i, VALUE_COMPARATOR);
            FBTableColumn.Sort sort = columns.get(i).getSort();
            // Columns marked ASC or DESC become sort keys in column order; with column 0 NONE,
            // column 1 DESC and column 2 ASC, the rows sort by column 1 descending and ties by
            // column 2 ascending.
            if (sort == FBTableColumn.Sort.ASC) {
                sortKeys.add(new RowSorter.SortKey(i, SortOrder.ASCENDING));
            } else if (sort == FBTableColumn.Sort.DESC) {
                sortKeys.add(new RowSorter.SortKey(i, SortOrder.DESCENDING));
            }
        }
        sorter.setSortKeys(sortKeys);
        return sorter;
    }

    /**
     * Compares values of one class by their natural order and anything else by its text, so a
     * column holding values of mixed classes still sorts.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final Comparator<Object> VALUE_COMPARATOR = (a, b) -> {
        // Natural order is used only when both values have the same class, such as Integer 2
        // before Integer 10; an Integer against a String is compared as text, so 2 and "10"
        // compare as "2" and "10", putting "10" first.
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return Collator.getInstance().compare(String.valueOf(a), String.valueOf(b));
    };

    /**
     * @param fixedWidth true to keep the column widths (the table scrolls sideways when they are
     *                   wider than its view); false to have the columns share the view's width
     */
    public void setTableFixedWidth(boolean fixedWidth) {
        // With AUTO_RESIZE_SUBSEQUENT_COLUMNS, dragging one column makes the columns to its right
        // absorb the change, so the total stays at the view width.
        table.setAutoResizeMode(fixedWidth ? JTable.AUTO_RESIZE_OFF : JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    }

    /**
     * Applies the column widths saved for this table (by its name) in the session's GUI properties.
     */
    public void loadGUISettings() {
        String tableName = table.getName();
        // Without a name there is no key to look up, so the widths from the settings stay.
        if (tableName == null) {
            return;
        }
        Properties properties = GUIProperties.getGuiProperties();
        TableColumnModel columnModel = table.getColumnModel();
        // Walks the view columns and maps each to its model column, so a saved width follows its
        // column even after the column was dragged elsewhere.
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            TableColumn tableColumn = columnModel.getColumn(i);
            FBTableColumn column = getColumn(tableColumn.getModelIndex());
            if (column == null) {
                continue;
            }
            // A table named "orders" reads its Name column from "orders.Name.width"; a missing key
            // leaves the width as it is.
            String width = properties.getProperty(widthKey(tableName, column));
            if (width != null) {
                try {
                    setWidth(tableColumn, Integer.parseInt(width));
                } catch (NumberFormatException ignore) {
                    // a damaged entry leaves the column at its width
                }
            }
        }
    }

    /**
     * Sets both the width the table lays the column out with and the one it starts from; a table
     * that keeps its widths uses the column's width as it is.
     */
    private static void setWidth(TableColumn tableColumn, int width) {
        tableColumn.setPreferredWidth(width);
        tableColumn.setWidth(width);
    }

    private static String widthKey(String tableName, FBTableColumn column) {
        // Keys are built from the header text, not the column id, so renaming a column's header
        // leaves its saved width unused.
        return tableName + "." + column.getName() + ".width";
    }

    /**
     * Keeps the width of a column the user drags in the GUI properties.
     */
    private class WidthListener implements TableColumnModelListener {

        @Override
        public void columnMarginChanged(ChangeEvent e) {
            // The header reports a resizing column only while the user drags a column edge; widths
            // set by code, setWidth here included, also fire this event but find no resizing
            // column and are not stored.
            TableColumn resizing = table.getTableHeader() == null ? null : table.getTableHeader().getResizingColumn();
            FBTableColumn column = resizing == null ? null : getColumn(resizing.getModelIndex());
            if (column != null && table.getName() != null) {
                GUIProperties.getGuiProperties().setProperty(widthKey(table.getName(), column),
                        Integer.toString(resizing.getWidth()));
            }
        }

        @Override
        public void columnAdded(TableColumnModelEvent e) {
        }

        @Override
        public void columnRemoved(TableColumnModelEvent e) {
        }

        @Override
        public void columnMoved(TableColumnModelEvent e) {
        }

        @Override
        public void columnSelectionChanged(ListSelectionEvent e) {
        }
    }

    /**
     * The shown column at the given model index; null when there is none.
     */
    FBTableColumn getColumn(int modelColumn) {
        // Gives null for -1 or for an index past the shown columns, so callers can pass a raw
        // model index without checking it.
        return modelColumn >= 0 && modelColumn < columns.size() ? columns.get(modelColumn) : null;
    }

    // ---- rows ----

    /**
     * Replaces the rows.
     */
    public void setTableData(Collection<? extends T> data) {
        // Rows are copied into the model's own list, so later changes to the passed collection do
        // not reach the table; the row objects themselves are shared.
        rows.clear();
        if (data != null) {
            rows.addAll(data);
        }
        fireTableDataChanged();
    }

    /**
     * A copy of the rows, in model order.
     */
    public List<T> getTableData() {
        return new ArrayList<>(rows);
    }

    public void addRow(T row) {
        rows.add(row);
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }

    public void clearData() {
        rows.clear();
        fireTableDataChanged();
    }

    /**
     * The row at the lead of the table's selection; null when no row is selected.
     */
    public T getSelectedRowData() {
        int viewRow = table.getSelectedRow();
        // getSelectedRow gives a view index, which is turned into a model index because sorting
        // may reorder the rows.
        return viewRow < 0 ? null : rows.get(table.convertRowIndexToModel(viewRow));
    }

    /**
     * Every selected row, in the order shown.
     */
    public List<T> getSelectedRowsData() {
        List<T> selected = new ArrayList<>();
        // getSelectedRows lists view indexes in ascending order, so the result follows the order
        // shown.
        for (int viewRow : table.getSelectedRows()) {
            selected.add(rows.get(table.convertRowIndexToModel(viewRow)));
        }
        return selected;
    }

    /**
     * Selects the first row with the given id and scrolls it into view; with no such row nothing
     * stays selected.
     */
    public void setSelectedID(int id) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getID() == id) {
                // convertRowIndexToView gives -1 for a row the sorter leaves out, and the search
                // then goes on to later rows with the same id.
                int viewRow = table.convertRowIndexToView(i);
                if (viewRow >= 0) {
                    selectViewRow(viewRow);
                    return;
                }
            }
        }
        table.clearSelection();
    }

    /**
     * Selects the first row shown, if any.
     */
    public void setSelectedFirstRow() {
        if (table.getRowCount() > 0) {
            selectViewRow(0);
        } else {
            table.clearSelection();
        }
    }

    private void selectViewRow(int viewRow) {
        table.setRowSelectionInterval(viewRow, viewRow);
        table.scrollRectToVisible(table.getCellRect(viewRow, 0, true));
    }

    /**
     * Removes the selected rows.
     */
    public void deleteSelectedRows() {
        int[] viewRows = table.getSelectedRows();
        List<Integer> modelRows = new ArrayList<>();
        for (int viewRow : viewRows) {
            modelRows.add(table.convertRowIndexToModel(viewRow));
        }
        // Removing from the highest model index down keeps the lower indexes valid; removing row 1
        // before row 4 would shift row 4 to 3 and remove the wrong row.
        modelRows.sort(Comparator.reverseOrder());
        for (int modelRow : modelRows) {
            rows.remove(modelRow);
            // One event per removed row, each giving the index that row had at the moment it was
            // removed.
            fireTableRowsDeleted(modelRow, modelRow);
        }
    }

    // ---- TableModel ----

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public String getColumnName(int column) {
        return columns.get(column).getName();
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return columns.get(column).getType();
    }

    @Override
    public Object getValueAt(int row, int column) {
        FBTableColumn tableColumn = columns.get(column);
        Object[] cells = rows.get(row).getRow();
        int index = tableColumn.getColIndex();
        // A row array that is null or shorter than the column id yields an empty cell.
        Object value = cells != null && index >= 0 && index < cells.length ? cells[index] : null;
        // An Integer 42 in a String column comes back as "42", so the table shows it, and the
        // sorter compares it, as text.
        if (value != null && tableColumn.getType() == String.class && !(value instanceof String)) {
            return String.valueOf(value);
        }
        return value;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        FBTableColumn tableColumn = columns.get(column);
        // Both must agree: the column must be EDITABLE and the row must allow its cell, asked by
        // column id.
        return tableColumn.getEditable() == FBTableColumnEditable.EDITABLE
                && rows.get(row).isCellEditable(tableColumn.getColIndex());
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        rows.get(row).setValueAt(columns.get(column).getColIndex(), value);
        fireTableCellUpdated(row, column);
    }
}
