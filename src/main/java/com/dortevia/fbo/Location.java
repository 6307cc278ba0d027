/*
 * Declares a stock location as a serializable bean. It holds the location's identity, its group,
 * type, parent and sort position, its own tag, and flags for default, picking, receiving and
 * counting as available. getDisplayName derives a value and setDefaultValues resets the flags;
 * every other member only holds state.
 */
package com.dortevia.fbo;

import java.io.Serializable;

/**
 * A stock location within a location group, with the tag that stands for the location itself.
 */
public interface Location extends Serializable {

    int getLocationID();

    void setLocationID(int locationID);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    int getLocationGroupID();

    void setLocationGroupID(int locationGroupID);

    String getLocationGroupName();

    void setLocationGroupName(String locationGroupName);

    int getTypeID();

    void setTypeID(int typeID);

    int getParentID();

    void setParentID(int parentID);

    int getSortOrder();

    void setSortOrder(int sortOrder);

    /** The id of the location's own tag; 0 when the location has none. */
    long getTagID();

    void setTagID(long tagID);

    /**
     * The tag number is kept apart from the tag id. Both are long, matching the id and number
     * types on Tag.
     */
    long getTagNumber();

    void setTagNumber(long tagNumber);

    boolean getActive();

    void setActive(boolean active);

    /**
     * isDefault and setDefault form one property. The setter's argument is named defaultFlag
     * because default is a Java keyword.
     */
    boolean isDefault();

    void setDefault(boolean defaultFlag);

    boolean isPickable();

    void setPickable(boolean pickable);

    boolean isReceivable();

    void setReceivable(boolean receivable);

    boolean isCountedAsAvailable();

    void setCountedAsAvailable(boolean countedAsAvailable);

    /**
     * The name as users see it: "group-location" (e.g. "Main-Shelf A") when the group name is
     * known, otherwise the location name alone.
     */
    String getDisplayName();

    /**
     * Resets the flags to those of a new location: active, pickable, receivable and counted as
     * available, not the default of its type and without a parent.
     */
    void setDefaultValues();
}
