/*
 * Fills a JComboBox from an FBFilter and formats each list entry from its row's cells. setFilter
 * must be called before use: it stores the filter and settings, makes the box editable only when
 * the filter allows new entries, installs the typing search and loads the model. Typed text
 * returns through the editor's getItem into setSelectedItem. That method matches the text by
 * value, or asks the filter to create a record, reloads the rows and selects the new row by id.
 * The list shows the column text, while the editor shows the row's single value.
 */
package com.dortevia.gui.combobox;

import com.dortevia.gui.rowdata.RowData;
import com.dortevia.gui.table.FBTableColumn;
import com.dortevia.gui.table.FBTableSettings;

import java.awt.Component;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * A combo box over the rows of an {@link FBFilter}. Each entry shows the row's cells of the shown
 * columns of the table settings given with the filter. Typing selects the first row the filter
 * finds for the keys typed in quick succession. Where the filter allows new entries the box is
 * editable: text that names no row is handed to the filter to make a new record, which is then
 * selected.
 */
public class FBComboBox<T extends RowData> extends JComboBox<T> {

    private static final long serialVersionUID = 1L;

    /** Keys typed further apart than this start a new search. */
    private static final long SEARCH_DELAY_MILLIS = 1000;

    /**
     * Null until setFilter is called; until then setSelectedItem skips its text handling and acts
     * as the plain combo box.
     */
    private FBFilter<T> filter;
    /**
     * May be null, in which case textOf shows each row's value instead of its columns.
     */
    private FBTableSettings settings;

    public FBComboBox() {
        setRenderer(new RowRenderer());
        // The editor only takes effect once setEditable(true) is called, which setFilter does when
        // the filter allows new entries.
        setEditor(new RowEditor());
    }

    /**
     * Loads the filter's rows (nothing selected) and shows them in the settings' columns.
     */
    public void setFilter(FBFilter<T> filter, FBTableSettings settings) {
        this.filter = filter;
        this.settings = settings;
        setEditable(filter.isAllowNew());
        // Replaces the default first-letter selection with a search through filter.doesRowMatch,
        // so it has to follow the assignment of filter above.
        setKeySelectionManager(new FilterKeySelectionManager());
        reload();
        // DefaultComboBoxModel selects the first row added to it, and this clears that selection
        // so the box starts empty.
        setSelectedIndex(-1);
    }

    private void reload() {
        // A fresh model holding every row (null search text) is swapped in, so any earlier
        // selection is lost and the first row becomes selected.
        DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>();
        for (T row : filter.getFilteredData(null)) {
            model.addElement(row);
        }
        setModel(model);
    }

    /**
     * The selected row; null when none is selected.
     */
    @SuppressWarnings("unchecked")
    public T getSelectedData() {
        Object selected = getSelectedItem();
        // A plain String can be selected when no filter is set, so anything that is not a row
        // counts as no selection.
        return selected instanceof RowData ? (T) selected : null;
    }

    /**
     * The id of the selected row; -1 when none is selected.
     */
    public int getSelectedID() {
        T selected = getSelectedData();
        return selected == null ? -1 : selected.getID();
    }

    /**
     * Text committed in the editable box selects the row whose text it is; text that names no row
     * becomes a new record through the filter. Text that makes nothing leaves the selection as it
     * was.
     */
    @Override
    public void setSelectedItem(Object item) {
        // Rows, null, and anything set before setFilter go to the normal selection. The editor
        // hands back the row itself when its text is unchanged, so only edited text is matched
        // here.
        if (!(item instanceof String) || filter == null) {
            super.setSelectedItem(item);
            return;
        }
        String text = ((String) item).trim();
        // Cleared text clears the selection instead of making a record from an empty string.
        if (text.isEmpty()) {
            super.setSelectedItem(null);
            return;
        }
        // Matched on getValue ignoring case, so "bolt" selects a row whose value is "Bolt"; when
        // values repeat, the first row in the model wins.
        T row = findByValue(text);
        if (row == null && filter.isAllowNew()) {
            int id = filter.createNew(text);
            // createNew returns -1 when it made nothing. A positive id rebuilds the model, so
            // findById finds the new row only if getRawData now includes it.
            if (id > 0) {
                reload();
                row = findById(id);
            }
        }
        if (row != null) {
            super.setSelectedItem(row);
        } else if (getEditor() != null) {
            // Put the text of the current selection back.
            getEditor().setItem(getSelectedItem());
        }
    }

    private T findByValue(String text) {
        ComboBoxModel<T> model = getModel();
        for (int i = 0; i < model.getSize(); i++) {
            T row = model.getElementAt(i);
            if (row != null && text.equalsIgnoreCase(row.getValue())) {
                return row;
            }
        }
        return null;
    }

    private T findById(int id) {
        ComboBoxModel<T> model = getModel();
        for (int i = 0; i < model.getSize(); i++) {
            T row = model.getElementAt(i);
            if (row != null && row.getID() == id) {
                return row;
            }
        }
        return null;
    }

    /**
     * The text of a row: its cells of the shown columns, separated by " - "; its value when there
     * are no settings.
     */
    private String textOf(RowData row) {
        if (settings == null) {
            return row.getValue();
        }
        Object[] cells = row.getRow();
        StringBuilder text = new StringBuilder();
        for (FBTableColumn column : settings.getColumns()) {
            if (column.isHidden()) {
                continue;
            }
            int index = column.getColIndex();
            // A null cell array or a column index past its end shows an empty cell instead of
            // failing.
            Object cell = cells != null && index >= 0 && index < cells.length ? cells[index] : null;
            // Shown columns holding "A100" and "Bolt" give "A100 - Bolt"; a hidden column between
            // them adds nothing, not even a separator.
            if (text.length() > 0) {
                text.append(" - ");
            }
            text.append(cell == null ? "" : cell);
        }
        return text.toString();
    }

    /**
     * Shows the value of the selected row for editing; text left as it is stands for that row.
     */
    private class RowEditor extends BasicComboBoxEditor {

        /**
         * The object last shown, kept so getItem can tell untouched text from new text.
         */
        private Object item;

        @Override
        public void setItem(Object anObject) {
            item = anObject;
            // Shows the row's value rather than the multi-column list text, because getItem
            // compares the text against that same value.
            editor.setText(anObject instanceof RowData ? ((RowData) anObject).getValue()
                    : (anObject == null ? "" : anObject.toString()));
        }

        @Override
        public Object getItem() {
            String text = editor.getText();
            // Unchanged text returns the row, which setSelectedItem keeps. Any edit, even a change
            // of case, returns the String, which is then matched or created.
            if (item instanceof RowData && text.equals(((RowData) item).getValue())) {
                return item;
            }
            return text;
        }
    }

    private class RowRenderer extends DefaultListCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            String text = value instanceof RowData ? textOf((RowData) value) : (value == null ? "" : value.toString());
            // An empty text would collapse the entry; a blank keeps its height.
            return super.getListCellRendererComponent(list, text.isEmpty() ? " " : text, index, isSelected, cellHasFocus);
        }
    }

    /**
     * Selects the first row the filter finds for the keys typed in quick succession.
     */
    private class FilterKeySelectionManager implements KeySelectionManager {

        private final StringBuilder search = new StringBuilder();
        private long lastKeyTime;

        @Override
        @SuppressWarnings("unchecked")
        public int selectionForKey(char key, ComboBoxModel<?> model) {
            long now = System.currentTimeMillis();
            // Keys 'a' then 'b' typed within 1000 ms search for "ab"; a 'b' after a longer pause
            // starts over with "b".
            if (now - lastKeyTime > SEARCH_DELAY_MILLIS) {
                search.setLength(0);
            }
            lastKeyTime = now;
            search.append(key);
            // Returns the first matching index in model order. A return of -1 makes JComboBox
            // leave the selection unchanged.
            for (int i = 0; i < model.getSize(); i++) {
                Object row = model.getElementAt(i);
                // filter is assigned before this manager is installed, and the manager is only
                // made in setFilter, so filter is not null here.
                if (row instanceof RowData && filter.doesRowMatch((T) row, search.toString())) {
                    return i;
                }
            }
            return -1;
        }
    }
}
