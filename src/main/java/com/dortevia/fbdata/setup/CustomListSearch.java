/*
 * Snapshot of a custom list's id, name and description taken from a CustomListFpo, plus an item
 * list that starts empty and is filled by addItem calls after construction.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.custom.CustomListFpo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A custom field list with its items as kept in the custom list cache. The items are added in the
 * order they should be shown.
 */
public class CustomListSearch implements FBData<CustomListSearch>, Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final String name;
    private final String description;
    /**
     * The list is final but mutable; getItemList returns this same list, so callers see it and can
     * change it.
     */
    private final List<CustomListItemSearch> itemList = new ArrayList<>();

    public CustomListSearch(CustomListFpo list) {
        this.id = list.getId();
        this.name = list.getName();
        this.description = list.getDescription();
    }

    public void addItem(CustomListItemSearch item) {
        // Appends with no check for null or duplicates; call order is the order the items appear
        // in the list.
        itemList.add(item);
    }

    @Override
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<CustomListItemSearch> getItemList() {
        return itemList;
    }
}
