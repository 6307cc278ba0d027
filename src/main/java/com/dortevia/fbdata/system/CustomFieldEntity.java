/*
 * Gives entities a custom field map that is stored as one JSON text column and converted by
 * CustomFieldMapConverter on load and save. The map is a TreeMap keyed by custom field id, so it
 * iterates in ascending id order. The getters never hand back a null map, because a null field is
 * replaced lazily with an empty one. Lookups by id go straight to the map; lookups by name scan
 * its values.
 */
package com.dortevia.fbdata.system;

import com.dortevia.fbdata.CustomFieldEntityInt;
import com.dortevia.fbdata.FbEntity;
import com.dortevia.fbdata.JsonCustomField;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Lob;
import jakarta.persistence.MappedSuperclass;

import java.util.Map;
import java.util.TreeMap;

/**
 * Base of the records that carry custom fields. The values live in the record's own table, in the
 * text column <code>customFields</code>, as the JSON object that {@link CustomFieldMapConverter}
 * describes: keyed by customfield.id, each value holding the field name, the value text and the
 * type name. Changes made to the map returned by {@link #getCustomFieldMap()} are stored when the
 * record is saved.
 * <p>
 * A record class with custom fields extends this class (or, when it needs another base, declares
 * the same column the same way and implements {@link CustomFieldEntityInt}).
 */
@MappedSuperclass
public abstract class CustomFieldEntity<T> extends FbEntity<T> implements CustomFieldEntityInt<T> {

    private static final long serialVersionUID = 1L;

    @Lob
    @Column(name = "customFields")
    @Convert(converter = CustomFieldMapConverter.class)
    private TreeMap<Integer, JsonCustomField> customFields = new TreeMap<>();

    @Override
    public Map<Integer, JsonCustomField> getCustomFieldMap() {
        // Lazily replaces a null field with an empty map and returns the live field, so entries a
        // caller puts into the result are the ones saved.
        if (customFields == null) {
            customFields = new TreeMap<>();
        }
        return customFields;
    }

    /**
     * Replaces the values of the record; null clears them.
     */
    @Override
    public void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap) {
        if (customFieldMap == null) {
            customFields = new TreeMap<>();
        } else if (customFieldMap instanceof TreeMap<Integer, JsonCustomField> treeMap) {
            customFields = treeMap;
        } else {
            // Any other map is copied and sorted by id, so later changes to the caller's map do
            // not reach the record; a null key in it makes the TreeMap constructor throw
            // NullPointerException.
            customFields = new TreeMap<>(customFieldMap);
        }
    }

    @Override
    public JsonCustomField getCustomField(int customFieldId) {
        // Returns null both when the id has no entry and when its entry holds null.
        return getCustomFieldMap().get(customFieldId);
    }

    @Override
    public JsonCustomField getCustomFieldByName(String name) {
        if (name == null) {
            return null;
        }
        // Linear scan in ascending id order with a case-insensitive name match; if fields 3 and 7
        // are named "Color" and "color", field 3 is returned.
        for (JsonCustomField customField : getCustomFieldMap().values()) {
            // Null entries and entries with a null name are skipped, since equalsIgnoreCase
            // returns false for a null argument.
            if (customField != null && name.equalsIgnoreCase(customField.getName())) {
                return customField;
            }
        }
        return null;
    }
}
