/*
 * Lets code read and replace the custom field values of any record type in the same way.
 * getCustomFieldMap gives the whole map keyed by custom field id, while getCustomField and
 * getCustomFieldByName look up a single value by id or by name.
 */
package com.dortevia.fbdata;

import java.util.Map;

/**
 * A record that carries custom field values. The values are kept per record in a map from the
 * custom field id (customfield.id) to the value.
 *
 * @param <T> the record class
 */
public interface CustomFieldEntityInt<T> extends FBData<T> {

    /**
     * @return the values of the record by custom field id; never null, and changes made to the
     *         returned map are stored with the record
     */
    Map<Integer, JsonCustomField> getCustomFieldMap();

    void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap);

    /**
     * @return the value stored for the custom field, or null when the record has none
     */
    JsonCustomField getCustomField(int customFieldId);

    /**
     * @return the value stored under the custom field name (ignoring case), or null when the
     *         record has none
     */
    JsonCustomField getCustomFieldByName(String name);
}
