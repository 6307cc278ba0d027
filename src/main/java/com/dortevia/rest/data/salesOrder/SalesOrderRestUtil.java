/*
 * Two static helpers for the sales order reply types. getName turns a record id into display text
 * by combining a cached list with a getter chosen by the caller. getCustomFieldList turns a map of
 * custom field values into a list sorted by custom field id. The private constructor prevents
 * instances, and the package-private class can only be used from within this package.
 */
package com.dortevia.rest.data.salesOrder;

import com.peldatec.common.CacheListType;
import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.rest.data.common.CustomFieldRest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Helpers of the reply forms of sales orders: names of the records an order refers to by id, read
 * from the server's cached lists so that a reply names them without reading the database, and the
 * custom field values of a record as a list.
 */
final class SalesOrderRestUtil {

    private SalesOrderRestUtil() {
    }

    /**
     * @return the name of the cached record, or null for an id of 0 or less or an id that is not
     *         in the list
     */
    static <T extends FBData<T>> String getName(CacheListType<T> listType, int id, Function<T, String> name) {
        // An id of 0 or less means no record, so the list is not read at all.
        if (id <= 0) {
            return null;
        }
        T fbData = listType.getFbData(id);
        // The caller's getter decides which text comes back, so the same UOM record can give both
        // its name and its code.
        return fbData == null ? null : name.apply(fbData);
    }

    /**
     * @return the stored custom field values in custom field id order; an empty list when there
     *         are none
     */
    static List<CustomFieldRest> getCustomFieldList(Map<Integer, JsonCustomField> customFieldMap) {
        List<CustomFieldRest> customFieldList = new ArrayList<>();
        // A null map gives a new empty list rather than null, so callers can store the result
        // without a check.
        if (customFieldMap == null) {
            return customFieldList;
        }
        // Copying into a TreeMap sorts the entries by key whatever order the given map keeps; keys
        // 7, 2 and 5 come out as 2, 5, 7. A null key would make this copy throw
        // NullPointerException.
        for (Map.Entry<Integer, JsonCustomField> entry : new TreeMap<>(customFieldMap).entrySet()) {
            JsonCustomField customField = entry.getValue();
            // Entries with a null value are skipped, so the list can be shorter than the map.
            if (customField != null) {
                customFieldList.add(new CustomFieldRest(entry.getKey(), customField.getName(), customField.getValue()));
            }
        }
        return customFieldList;
    }
}
