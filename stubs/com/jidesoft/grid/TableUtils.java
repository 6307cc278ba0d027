/*
 * Stand-in for TableUtils of the commercial JIDE Grids library, which is not available. Only the
 * members the program uses.
 */
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public final class TableUtils {

    /** Room left on either side of the widest text of a column. */
    private static final int MARGIN = 4;

    private TableUtils() {
    }

    /**
     * Sets each column of the table to the width of its widest content: the header and every row,
     * as their renderers draw them.
     *
     * @return the new width of each column, in view order
     */
    public static int[] autoResizeAllColumns(JTable table) {
        int columnCount = table.getColumnCount();
        int[] widths = new int[columnCount];
        for (int col = 0; col < columnCount; col++) {
            TableColumn column = table.getColumnModel().getColumn(col);
            int width = 0;

            TableCellRenderer headerRenderer = column.getHeaderRenderer();
            if (headerRenderer == null && table.getTableHeader() != null) {
                headerRenderer = table.getTableHeader().getDefaultRenderer();
            }
            if (headerRenderer != null) {
                Component header = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col);
                width = header.getPreferredSize().width;
            }

            for (int row = 0; row < table.getRowCount(); row++) {
                Component cell = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
                width = Math.max(width, cell.getPreferredSize().width);
            }

            width += 2 * MARGIN + table.getIntercellSpacing().width;
            column.setPreferredWidth(width);
            widths[col] = width;
        }
        return widths;
    }
}
