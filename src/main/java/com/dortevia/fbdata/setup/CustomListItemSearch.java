/*
 * Immutable, serializable snapshot of a custom list item's id, name and description, copied once
 * from a CustomListItemFpo; it implements FBData without a type argument.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.custom.CustomListItemFpo;

import java.io.Serializable;

/**
 * One item of a custom field list as kept in the custom list cache.
 */
public class CustomListItemSearch implements FBData, Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final String name;
    private final String description;

    public CustomListItemSearch(CustomListItemFpo item) {
        // Values are read at construction, so later edits to the item are not reflected; a null
        // item throws NullPointerException.
        this.id = item.getId();
        this.name = item.getName();
        this.description = item.getDescription();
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
}
