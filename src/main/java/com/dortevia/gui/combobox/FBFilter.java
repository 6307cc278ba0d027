/*
 * Holds the data side of FBComboBox. Subclasses supply the rows, the match test and record
 * creation, and this class keeps the allow-new flag and builds filtered lists. FBComboBox reads
 * isAllowNew to decide whether it is editable and whether to create records. It calls createNew
 * for text that matches no row and doesRowMatch as keys are typed.
 */
package com.dortevia.gui.combobox;

import com.dortevia.gui.rowdata.RowData;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows an {@link FBComboBox} offers and how typed text finds them. A filter that allows new
 * entries lets the user type a value that is not offered; {@link #createNew(String)} then makes
 * the record and returns its id.
 */
public abstract class FBFilter<T extends RowData> {

    /**
     * FBComboBox reads this in setFilter to fix editability, and reads it again each time text is
     * committed before calling createNew.
     */
    private boolean allowNew = true;

    public boolean isAllowNew() {
        return allowNew;
    }

    public void setAllowNew(boolean allowNew) {
        this.allowNew = allowNew;
    }

    /**
     * Makes a new record from typed text.
     *
     * @return the id of the new record, found afterwards among {@link #getRawData()}; -1 when none
     *         was made
     */
    public abstract int createNew(String input);

    /**
     * Whether the row answers to the text typed so far.
     */
    protected abstract boolean doesRowMatch(T row, String searchString);

    /**
     * Every row offered.
     */
    protected abstract List<T> getRawData();

    /**
     * The rows that answer to the text; every row for empty text.
     */
    List<T> getFilteredData(String searchString) {
        List<T> rawData = getRawData();
        // A new list is built on each call, so a caller may change it without touching the raw
        // data.
        List<T> filtered = new ArrayList<>();
        // A null list from getRawData counts as no rows rather than failing.
        if (rawData == null) {
            return filtered;
        }
        for (T row : rawData) {
            // Null or empty text bypasses doesRowMatch; FBComboBox passes null this way to load
            // every row.
            if (searchString == null || searchString.isEmpty() || doesRowMatch(row, searchString)) {
                filtered.add(row);
            }
        }
        return filtered;
    }
}
