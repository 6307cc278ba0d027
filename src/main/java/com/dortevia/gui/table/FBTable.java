/*
 * A JTable that fills its viewport and uses a header whose tool tip comes from the FBTableColumn
 * under the mouse, looked up through the table's FBTableModel.
 */
package com.dortevia.gui.table;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * The program's table. Its rows and columns come from an {@link FBTableModel} made for it; the
 * headers show the tool tips of their columns.
 */
public class FBTable extends JTable {

    private static final long serialVersionUID = 1L;

    public FBTable() {
        // Empty space below the rows belongs to the table, so a click there clears the selection
        // and the table's background fills its scroll pane.
        setFillsViewportHeight(true);
    }

    @Override
    protected JTableHeader createDefaultTableHeader() {
        return new JTableHeader(columnModel) {
            private static final long serialVersionUID = 1L;

            @Override
            public String getToolTipText(MouseEvent event) {
                // View index of the header cell under the mouse; -1 when the point lies past the
                // last column.
                int viewColumn = columnAtPoint(event.getPoint());
                if (viewColumn >= 0 && FBTable.this.getModel() instanceof FBTableModel) {
                    FBTableModel<?> model = (FBTableModel<?>) FBTable.this.getModel();
                    // The view index is turned into a model index first because the user may have
                    // dragged columns into another order; view column 0 may be model column 2.
                    FBTableColumn column = model.getColumn(FBTable.this.convertColumnIndexToModel(viewColumn));
                    if (column != null && column.getToolTip() != null && !column.getToolTip().isEmpty()) {
                        return column.getToolTip();
                    }
                }
                // Falls back to the header's default tip when the model is of another kind or the
                // column has no tip.
                return super.getToolTipText(event);
            }
        };
    }
}
