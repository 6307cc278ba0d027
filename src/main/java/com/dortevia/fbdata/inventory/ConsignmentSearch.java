/*
 * Defines a consignment list row as an id, name, description and location group name, with setters
 * so that a query can fill an implementing object.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FBData;

import java.io.Serializable;

/**
 * A consignment location as listed in consignment searches, with the name of its location group.
 */
public interface ConsignmentSearch extends FBData<ConsignmentSearch>, Serializable {

    void setId(int id);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    String getLocationGroup();

    void setLocationGroup(String locationGroup);
}
