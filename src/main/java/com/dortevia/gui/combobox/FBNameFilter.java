/*
 * Filters a fixed list of names for FBComboBox by case-insensitive prefix. The constructor turns
 * off new entries, so the box is not editable and createNew is never reached through it.
 */
package com.dortevia.gui.combobox;

import com.dortevia.gui.rowdata.NameRowData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Offers a fixed list of names; typed text finds the names that start with it, whatever the case.
 * New names cannot be entered.
 */
public class FBNameFilter extends FBFilter<NameRowData> {

    private final List<NameRowData> names;

    public FBNameFilter(List<NameRowData> names) {
        // A null list becomes an empty one, so getRawData never returns null. A given list is
        // kept, not copied, so later changes to it show on the next reload.
        this.names = names == null ? new ArrayList<>() : names;
        setAllowNew(false);
    }

    /**
     * Returns -1 because new names are not allowed.
     */
    @Override
    public int createNew(String input) {
        return -1;
    }

    @Override
    protected boolean doesRowMatch(NameRowData row, String searchString) {
        // A row with no value matches only an empty prefix.
        String name = row.getValue() == null ? "" : row.getValue();
        // Locale.US keeps case folding the same whatever the default locale; "ab" matches "Abbey".
        return name.toUpperCase(Locale.US).startsWith(searchString.toUpperCase(Locale.US));
    }

    @Override
    protected List<NameRowData> getRawData() {
        return names;
    }
}
