/*
 * Implements ConsignmentSearch as a plain mutable holder. All fields start as 0 or null and are
 * filled through the setters; no method holds any logic.
 */
package com.dortevia.fbdata.inventory;

import java.io.Serializable;

/**
 * A consignment location as listed in consignment searches, with the name of its location group.
 */
public class ConsignmentSearchImpl implements ConsignmentSearch, Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String description;
    /**
     * The location group's name as text, not its id.
     */
    private String locationGroup;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getLocationGroup() {
        return locationGroup;
    }

    @Override
    public void setLocationGroup(String locationGroup) {
        this.locationGroup = locationGroup;
    }
}
