/*
 * Holds one custom list and its items as plain fields, filled either through the setters or in one
 * pass from a cached CustomListSearch. The copying constructor builds a fresh CustomListItemImpl
 * for each cached item and keeps the cache's item order. The no-argument constructor starts with
 * an empty item list.
 */
package com.dortevia.fbo.impl;

import com.dortevia.fbdata.setup.CustomListItemSearch;
import com.dortevia.fbdata.setup.CustomListSearch;
import com.dortevia.fbo.CustomList;
import com.dortevia.fbo.CustomListItem;

import java.util.ArrayList;

/**
 * The {@link CustomList} held in plain fields; it travels to clients by serialization.
 */
public class CustomListImpl implements CustomList {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String description;
    /**
     * Starts empty so a list made with the no-argument constructor can be read or added to at
     * once; setCustomListItems replaces this reference.
     */
    private ArrayList<CustomListItem> customListItems = new ArrayList<>();

    public CustomListImpl() {
    }

    /**
     * Copies a cached list with its items, in the order the cache holds them.
     */
    public CustomListImpl(CustomListSearch customListSearch) {
        this.id = customListSearch.getId();
        this.name = customListSearch.getName();
        this.description = customListSearch.getDescription();
        // Each item gets only its id, name and description; an empty cached item list leaves
        // customListItems empty.
        for (CustomListItemSearch itemSearch : customListSearch.getItemList()) {
            CustomListItem item = new CustomListItemImpl();
            item.setID(itemSearch.getId());
            item.setName(itemSearch.getName());
            item.setDescription(itemSearch.getDescription());
            customListItems.add(item);
        }
    }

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

    @Override
    public ArrayList<CustomListItem> getCustomListItems() {
        // Returns the held list itself, so items a caller adds or removes change this custom list.
        return customListItems;
    }

    @Override
    public void setCustomListItems(ArrayList<CustomListItem> customListItems) {
        this.customListItems = customListItems;
    }
}
