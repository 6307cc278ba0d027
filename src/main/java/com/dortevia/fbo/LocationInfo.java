/*
 * Pairs a location's identity, group and sort order with the tags held there, as a serializable
 * bean. Unlike Location, it names the location through getLocationName and exposes its tags as an
 * ArrayList of Tag.
 */
package com.dortevia.fbo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A location with the tags that can be picked from it, as the pick screens list them.
 */
public interface LocationInfo extends Serializable {

    int getLocationID();

    void setLocationID(int locationID);

    String getLocationName();

    void setLocationName(String locationName);

    int getLocationGroupID();

    void setLocationGroupID(int locationGroupID);

    String getLocationGroupName();

    void setLocationGroupName(String locationGroupName);

    int getSortOrder();

    void setSortOrder(int sortOrder);

    long getTagID();

    void setTagID(long tagID);

    ArrayList<Tag> getTagList();

    void setTagList(ArrayList<Tag> tagList);
}
