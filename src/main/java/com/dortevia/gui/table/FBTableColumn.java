/*
 * Immutable description of one column, built through three constructors that each pass on to the
 * last one. The shorter ones fill defaults: no tool tip, not editable, shown and unsorted, or a
 * boolean that picks ascending or no sorting. The full constructor replaces a null type with
 * Object, a null editability with NOT_EDITABLE and a null sort with NONE, so the getters for these
 * never return null.
 */
package com.dortevia.gui.table;

/**
 * A column of an {@link FBTableModel}: its id (the index of its cell in
 * {@link com.dortevia.gui.rowdata.RowData#getRow()}), header, value class, starting width, header
 * tool tip, editability, whether it is hidden and the order the table is first sorted in by it.
 */
public class FBTableColumn {

    /**
     * The order a table starts sorted in by a column; NONE leaves the column unsorted.
     */
    public enum Sort {
        ASC,
        DESC,
        NONE
    }

    /**
     * Position of this column's cell in the row's array, not its place on screen; hidden columns
     * keep their ids, so shown columns may have gaps, such as ids 0 and 2 with 1 hidden.
     */
    private final int colIndex;
    private final String name;
    private final Class<?> type;
    private final int width;
    private final String toolTip;
    private final FBTableColumnEditable editable;
    private final boolean hidden;
    /**
     * Only shown columns take part; the sort keys follow the column order, so the first sorted
     * column has the highest priority.
     */
    private final Sort sort;

    /**
     * A shown, read-only, unsorted column without a tool tip.
     */
    public FBTableColumn(int colIndex, String name, Class<?> type, int width) {
        this(colIndex, name, type, width, "", FBTableColumnEditable.NOT_EDITABLE, false, Sort.NONE);
    }

    /**
     * @param sort true to start the table sorted ascending by this column
     */
    public FBTableColumn(int colIndex, String name, Class<?> type, int width, String toolTip,
                         FBTableColumnEditable editable, boolean hidden, boolean sort) {
        this(colIndex, name, type, width, toolTip, editable, hidden, sort ? Sort.ASC : Sort.NONE);
    }

    public FBTableColumn(int colIndex, String name, Class<?> type, int width, String toolTip,
                         FBTableColumnEditable editable, boolean hidden, Sort sort) {
        this.colIndex = colIndex;
        this.name = name;
        this.type = type == null ? Object.class : type;
        this.width = width;
        this.toolTip = toolTip;
        this.editable = editable == null ? FBTableColumnEditable.NOT_EDITABLE : editable;
        this.hidden = hidden;
        this.sort = sort == null ? Sort.NONE : sort;
    }

    public int getColIndex() {
        return colIndex;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    /**
     * The header's tool tip; null or empty for none.
     */
    public String getToolTip() {
        return toolTip;
    }

    public FBTableColumnEditable getEditable() {
        return editable;
    }

    public boolean isHidden() {
        return hidden;
    }

    public Sort getSort() {
        return sort;
    }
}
