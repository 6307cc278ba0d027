/*
 * Supplies a combo-box filter over a list of SquareLocationRowData rows, matching a row when its
 * value starts with the typed text regardless of case; adding new entries is switched off and
 * createNew always reports -1.
 */
package com.peldatec.eve.modules.logic.payment.data;

import com.dortevia.gui.combobox.FBFilter;

import java.util.List;
import java.util.Locale;

public class SquareLocationFilter extends FBFilter<SquareLocationRowData> {

    private List<SquareLocationRowData> list;

    public SquareLocationFilter(List<SquareLocationRowData> list) {
        setAllowNew(false);
        setDataList(list);
    }

    public void setDataList(List<SquareLocationRowData> list) {
        this.list = list;
    }

    public int createNew(String input) {
        return -1;
    }

    @Override
    protected boolean doesRowMatch(SquareLocationRowData row, String searchString) {
        // Both sides are upper-cased with Locale.US, so the comparison does not depend on the
        // default locale; a row value "Main Street" matches the input "ma".
        return row.getValue().toUpperCase(Locale.US).startsWith(searchString.toUpperCase(Locale.US));
    }

    protected List<SquareLocationRowData> getRawData() {
        return list;
    }
}
