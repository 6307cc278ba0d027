package com.dortevia.fbo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A custom field's list of choices with its items.
 */
public interface CustomList extends Serializable {

    int getID();

    void setID(int id);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    ArrayList<CustomListItem> getCustomListItems();

    void setCustomListItems(ArrayList<CustomListItem> customListItems);
}
