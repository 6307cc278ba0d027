/*
 * Maps the customlist table. A list is only a unique name and an optional description. Its items
 * point back to it through their own list id instead of being held here.
 */
package com.dortevia.fbdata.custom;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A list of choices for drop-down custom fields; its items are custom list items. The lists
 * "RMA Issue" and "RMA Resolution" come with a new database and serve the RMA items.
 */
@Entity
@Table(name = "customlist")
public class CustomListFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Unique, so the database refuses a second list with the same name.
     */
    @Column(nullable = false, unique = true)
    private String name;

    @Column(length = 256)
    private String description;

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
