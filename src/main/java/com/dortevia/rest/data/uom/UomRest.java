/*
 * Holds a unit of measure: name, abbreviation, description, a type name and two flags. None of
 * these are checked here.
 */
package com.dortevia.rest.data.uom;

import java.io.Serializable;

/**
 * A unit of measure in a REST body; the type is a unit type name (such as "Count" or "Weight").
 */
public class UomRest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String abbreviation;
    private String description;
    /**
     * A type name as text, not a reference; nothing here checks it against the known unit types.
     */
    private String type;
    /**
     * Starts true, so a body that leaves active out yields an active unit.
     */
    private boolean active = true;
    /**
     * Starts false, as a primitive boolean does, so readOnly stays false unless the body sets it.
     */
    private boolean readOnly;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
