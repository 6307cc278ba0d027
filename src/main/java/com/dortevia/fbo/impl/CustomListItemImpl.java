/*
 * Holds one custom-list item's id, name and description as plain fields with no checks;
 * CustomListImpl's copying constructor fills these through the setters, one item per cached entry.
 */
package com.dortevia.fbo.impl;

import com.dortevia.fbo.CustomListItem;

/**
 * The {@link CustomListItem} held in plain fields; it travels to clients by serialization.
 */
public class CustomListItemImpl implements CustomListItem {

    private static final long serialVersionUID = 1L;

    /**
     * Stays zero until setID is called.
     */
    private int id;
    private String name;
    private String description;

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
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
}
