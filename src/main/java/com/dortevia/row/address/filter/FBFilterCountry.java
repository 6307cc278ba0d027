/*
 * Feeds a combo box filter with country rows built from the cache and decides which rows match the
 * typed text. Creating new countries is switched off.
 */
package com.dortevia.row.address.filter;

import com.peldatec.common.CacheListType;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.gui.combobox.FBFilter;
import com.dortevia.row.address.data.CountryRowData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Offers the countries of the cached country list, by name; typed text finds the countries whose
 * name or code starts with it, whatever the case. New countries cannot be entered.
 */
public class FBFilterCountry extends FBFilter<CountryRowData> {

    public FBFilterCountry() {
        // Turns off new entries in the filter; createNew matches this by returning -1.
        setAllowNew(false);
    }

    /**
     * Returns -1 because new countries are not allowed.
     */
    @Override
    public int createNew(String input) {
        return -1;
    }

    @Override
    protected boolean doesRowMatch(CountryRowData row, String searchString) {
        // Both sides are uppercased with Locale.US so matching does not shift with the default
        // locale. For example, "de" matches "Denmark" by name and a code "DE".
        String search = searchString.toUpperCase(Locale.US);
        CountryFpo country = row.getData();
        // A null name or code is skipped rather than matched; a match on either is enough.
        return (country.getName() != null && country.getName().toUpperCase(Locale.US).startsWith(search))
                || (country.getCode() != null && country.getCode().toUpperCase(Locale.US).startsWith(search));
    }

    /**
     * The cached countries, read each time so the list follows the cache, sorted by name.
     */
    @Override
    protected List<CountryRowData> getRawData() {
        List<CountryRowData> rows = new ArrayList<>();
        // The rows are built fresh from the cache on each call.
        for (CountryFpo country : CacheListType.COUNTRY.getList()) {
            rows.add(new CountryRowData(country));
        }
        // Sorted by name ignoring case, with null names placed first instead of throwing.
        rows.sort(Comparator.comparing(CountryRowData::getValue, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
        return rows;
    }
}
