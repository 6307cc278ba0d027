/*
 * Describes a pick as a bean of ids, dates, custom fields, its items and the orders it serves.
 * Items and orders use the concrete ArrayList type in both getter and setter, so any replacement
 * list must be an ArrayList. getPickItemByID looks up a single item by its id.
 */
package com.dortevia.fbo.picking;

import com.dortevia.fbdata.JsonCustomField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * A pick: the items to take from stock for one or more orders, with the orders it serves.
 */
public interface Pick extends Serializable {

    int getPickID();
    void setPickID(int pickID);

    String getPickNum();
    void setPickNum(String pickNum);

    int getStatusID();
    void setStatusID(int statusID);

    int getTypeID();
    void setTypeID(int typeID);

    int getPriorityID();
    void setPriorityID(int priorityID);

    int getLocationGroupID();
    void setLocationGroupID(int locationGroupID);

    /** The id of the user the pick is assigned to. */
    int getUserId();
    void setUserId(int userId);

    String getUserName();
    void setUserName(String userName);

    Date getDateCreated();
    void setDateCreated(Date dateCreated);

    Date getDateLastModified();
    void setDateLastModified(Date dateLastModified);

    Date getDateScheduled();
    void setDateScheduled(Date dateScheduled);

    Date getDateStarted();
    void setDateStarted(Date dateStarted);

    Date getDateFinished();
    void setDateFinished(Date dateFinished);

    Map<Integer, JsonCustomField> getCustomFieldMap();
    void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap);

    ArrayList<PickItem> getItemsList();
    void setItemsList(ArrayList<PickItem> itemsList);

    /** The item with the given id; null when the pick has none. */
    PickItem getPickItemByID(int pickItemID);

    /**
     * The orders the pick serves, one row each: order type id, order type name, order number,
     * order note, customer, vendor or route, order id, and customer id, vendor id or bill id.
     */
    ArrayList<Object[]> getOrdersList();
    /**
     * Rows are untyped Object arrays, so readers cast each column by its position. Whoever builds
     * the rows must keep the column order given in the comment above.
     */
    void setOrdersList(ArrayList<Object[]> ordersList);
}
