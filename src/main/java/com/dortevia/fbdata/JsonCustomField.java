/*
 * Holds one custom field value as three strings and compares values by all three, so one stored
 * map of these values can be checked against another for changes.
 */
package com.dortevia.fbdata;

import java.io.Serializable;
import java.util.Objects;

/**
 * The value of one custom field on a record, as kept in the record's custom field map: the field's
 * name and type name (a CustomFieldTypeConst name) at the time it was stored, and the value as
 * text. A checkbox holds "true" or "false", a date the text of date format 4.
 */
public class JsonCustomField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String value;

    private String type;

    /**
     * Builds an empty value whose fields stay null until they are set.
     */
    public JsonCustomField() {
    }

    public JsonCustomField(String name, String value, String type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Two values are equal when name, value and type are; the records compare their stored maps
     * this way to see whether a custom field changed.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof JsonCustomField other)) {
            return false;
        }
        // Objects.equals counts two nulls as equal, so two entries that both lack value text
        // match, while the same value text under a different name does not.
        return Objects.equals(name, other.name) && Objects.equals(value, other.value) && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal values give equal hashes in
        // a map or set.
        return Objects.hash(name, value, type);
    }
}
