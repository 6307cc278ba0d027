/*
 * Holds one pick: header fields such as number, status, type, priority, location group, assigned
 * user and five timestamps, together with its custom fields, item lines and order rows. The item
 * and order list setters turn null into an empty list, so those two getters never return null, and
 * getPickItemByID searches the item list. Getters hand back the live collections, not copies, so
 * changes made through them alter this pick directly.
 */
package com.dortevia.fbo.impl.picking;

import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.picking.PickItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * The {@link Pick} held in plain fields; it travels to clients by serialization.
 */
public class PickImpl implements Pick {

    private static final long serialVersionUID = 1L;

    private int pickId;
    private String pickNum;
    /**
     * Status, type and priority are raw ids; this class never maps them to constants.
     */
    private int statusId;
    private int typeId;
    private int priorityId;
    private int locationGroupId;
    private int userId;
    private String userName;
    private Date dateCreated;
    private Date dateLastModified;
    private Date dateScheduled;
    private Date dateStarted;
    private Date dateFinished;
    /**
     * A TreeMap iterates in ascending key order, but the setter stores whatever map it is given,
     * including an unordered map or null.
     */
    private Map<Integer, JsonCustomField> customFieldMap = new TreeMap<>();
    private ArrayList<PickItem> itemsList = new ArrayList<>();
    /**
     * Each row is an untyped Object array; this class never reads or checks the contents of a row.
     */
    private ArrayList<Object[]> ordersList = new ArrayList<>();

    @Override
    public int getPickID() {
        return pickId;
    }

    @Override
    public void setPickID(int pickID) {
        this.pickId = pickID;
    }

    @Override
    public String getPickNum() {
        return pickNum;
    }

    @Override
    public void setPickNum(String pickNum) {
        this.pickNum = pickNum;
    }

    @Override
    public int getStatusID() {
        return statusId;
    }

    @Override
    public void setStatusID(int statusID) {
        this.statusId = statusID;
    }

    @Override
    public int getTypeID() {
        return typeId;
    }

    @Override
    public void setTypeID(int typeID) {
        this.typeId = typeID;
    }

    @Override
    public int getPriorityID() {
        return priorityId;
    }

    @Override
    public void setPriorityID(int priorityID) {
        this.priorityId = priorityID;
    }

    @Override
    public int getLocationGroupID() {
        return locationGroupId;
    }

    @Override
    public void setLocationGroupID(int locationGroupID) {
        this.locationGroupId = locationGroupID;
    }

    @Override
    public int getUserId() {
        return userId;
    }

    @Override
    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public Date getDateLastModified() {
        return dateLastModified;
    }

    @Override
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @Override
    public Date getDateScheduled() {
        return dateScheduled;
    }

    @Override
    public void setDateScheduled(Date dateScheduled) {
        this.dateScheduled = dateScheduled;
    }

    @Override
    public Date getDateStarted() {
        return dateStarted;
    }

    @Override
    public void setDateStarted(Date dateStarted) {
        this.dateStarted = dateStarted;
    }

    @Override
    public Date getDateFinished() {
        return dateFinished;
    }

    @Override
    public void setDateFinished(Date dateFinished) {
        this.dateFinished = dateFinished;
    }

    @Override
    public Map<Integer, JsonCustomField> getCustomFieldMap() {
        return customFieldMap;
    }

    @Override
    public void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap) {
        // There is no null guard here, unlike the list setters, so getCustomFieldMap returns null
        // after a null is set.
        this.customFieldMap = customFieldMap;
    }

    @Override
    public ArrayList<PickItem> getItemsList() {
        return itemsList;
    }

    @Override
    public void setItemsList(ArrayList<PickItem> itemsList) {
        // Null becomes a new empty list, so getItemsList and getPickItemByID never meet a null
        // list; a non-null list is stored by reference, not copied.
        this.itemsList = itemsList == null ? new ArrayList<>() : itemsList;
    }

    @Override
    public PickItem getPickItemByID(int pickItemID) {
        // Linear scan in list order: with duplicate ids the first match wins, and on a new pick
        // with no items every id gives null.
        for (PickItem pickItem : itemsList) {
            if (pickItem.getPickItemID() == pickItemID) {
                return pickItem;
            }
        }
        return null;
    }

    @Override
    public ArrayList<Object[]> getOrdersList() {
        return ordersList;
    }

    @Override
    public void setOrdersList(ArrayList<Object[]> ordersList) {
        // Same rule as setItemsList: null becomes an empty list, and any other list is kept by
        // reference.
        this.ordersList = ordersList == null ? new ArrayList<>() : ordersList;
    }
}
