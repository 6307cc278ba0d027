/*
 * Holds one custom field's value for a REST body, naming the field by id or by name and keeping
 * the value as text.
 */
package com.dortevia.rest.data.common;

import java.io.Serializable;

/**
 * The value of one custom field in a REST body. The field is named by its id, or by its name when
 * the id is 0 or less; the value is text as the field's type reads it (a checkbox "true" or
 * "false").
 */
public class CustomFieldRest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An int defaulting to 0, so a body that leaves the id out names the field by its name
     * instead.
     */
    private int id;
    private String name;
    private String value;

    public CustomFieldRest() {
    }

    public CustomFieldRest(int id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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
}
