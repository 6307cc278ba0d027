/*
 * Declares the accessors of a location search row on top of FBData, which supplies getId;
 * LocationSearchImpl implements it.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FBData;

/**
 * A location as kept in the location cache and listed in location searches: the location with its
 * group name and the number and id of its location tag. getGroupID and getLocationGroupId give the
 * same group id.
 */
public interface LocationSearch extends FBData<LocationSearch> {

    void setId(int id);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    String getGroup();

    void setGroup(String group);

    /**
     * Reads the same value as getLocationGroupId, so an implementation must back both pairs with
     * one field to keep them in step.
     */
    int getGroupID();

    void setGroupID(int groupID);

    int getLocationGroupId();

    void setLocationGroupId(int locationGroupId);

    /**
     * Tag number and tag id are long, unlike the int ids of the location and its group.
     */
    long getTagNum();

    void setTagNum(long tagNum);

    long getTagID();

    void setTagID(long tagID);

    int getTypeID();

    void setTypeID(int typeID);

    boolean isActive();

    void setActive(boolean active);

    boolean isReceivable();

    void setReceivable(boolean receivable);
}
