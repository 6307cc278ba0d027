/*
 * Maps the customlistitem table. An item names its list only through the int listId, with no
 * mapped relation, so a list's items are found by querying on that id.
 */
package com.dortevia.fbdata.custom;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A choice of a custom list; its name is unique within the list. Records store the chosen item's
 * name, so renaming an item rewrites the stored values.
 */
@Entity
@Table(name = "customlistitem")
public class CustomListItemFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the owning custom list; required, but not checked here against existing lists.
     */
    @Column(nullable = false)
    private int listId;

    @Column(nullable = false)
    private String name;

    @Column(length = 256)
    private String description;

    /**
     * Makes this a new item without a description.
     */
    public void setDefaultValues() {
        // Only the description is set, to an empty string rather than null. The list id and name
        // stay as they are.
        description = "";
    }

    public int getListId() {
        return listId;
    }

    public void setListId(int listId) {
        this.listId = listId;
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
