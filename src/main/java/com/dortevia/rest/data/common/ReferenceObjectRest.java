/*
 * Base of the REST reference types, holding id, name and description, with setters so a JSON
 * reader can fill an object made by the no-argument constructor.
 */
package com.dortevia.rest.data.common;

import java.io.Serializable;

/**
 * A reference to another record in a REST body: its id and, where known, its name and description.
 * A request names the record by id (0 or less means none; some fields also take the name); a reply
 * gives the name as well.
 */
public class ReferenceObjectRest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An int defaulting to 0, so a body that omits the id refers to no record by id.
     */
    private int id;
    private String name;
    private String description;

    public ReferenceObjectRest() {
    }

    public ReferenceObjectRest(int id, String name) {
        // Chains to the full constructor with a null description, so both build paths set the
        // fields in one place.
        this(id, name, null);
    }

    public ReferenceObjectRest(int id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
