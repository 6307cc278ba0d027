/*
 * Declares a work order as serializable paired accessors, with read-only views over its items.
 * Items are set as a list, added one at a time, or read whole. The derived methods split the items
 * into finished and raw goods, pick out the raw goods to pick, total the cost of the finished
 * goods and gather what the raw goods consume. isConfigurationValid checks the item quantities
 * before a save.
 */
package com.dortevia.fbo.wo;

import com.dortevia.fbo.Location;
import com.dortevia.fbo.Memo;
import com.dortevia.fbo.Memos;
import com.dortevia.fbo.User;
import com.dortevia.fbo.impl.wo.ConsumeItem;
import com.dortevia.sdk.constants.wo.WOStatusConst;
import com.peldatec.util.Money;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A work order: the building of one stage of a manufacture order, with its finished and raw goods.
 */
public interface WO extends Serializable, Memos {

    int getID();
    void setID(int id);

    String getNum();
    void setNum(String num);

    WOStatusConst getStatus();
    void setStatus(WOStatusConst status);

    /** The manufacture order item the work order builds. */
    int getMoItemID();
    /**
     * Ties the work order to one item of MO.getItems; each WOItem carries the same kind of link
     * for its own line.
     */
    void setMoItemID(int moItemID);

    /** The location the work is done at. */
    Location getLocation();
    void setLocation(Location location);

    int getCustomerID();
    void setCustomerID(int customerID);

    int getPriorityID();
    void setPriorityID(int priorityID);

    int getCalCategoryId();
    void setCalCategoryId(int calCategoryId);

    int getQbClassID();
    void setQbClassID(int qbClassID);

    String getQbClass();
    void setQbClass(String qbClass);

    int getQtyOrdered();
    /**
     * The order-level quantities are whole numbers, unlike the Quantity values of the items.
     */
    void setQtyOrdered(int qtyOrdered);

    int getQtyTarget();
    void setQtyTarget(int qtyTarget);

    int getQtyScrapped();
    void setQtyScrapped(int qtyScrapped);

    Money getCost();
    void setCost(Money cost);

    String getNote();
    void setNote(String note);

    User getUser();
    void setUser(User user);

    List<User> getAssignedUsers();
    void setAssignedUsers(List<User> assignedUsers);

    Date getDateCreated();
    void setDateCreated(Date dateCreated);

    Date getDateScheduled();
    void setDateScheduled(Date dateScheduled);

    Date getDateScheduledToStart();
    void setDateScheduledToStart(Date dateScheduledToStart);

    Date getDateStarted();
    void setDateStarted(Date dateStarted);

    Date getDateFinished();
    void setDateFinished(Date dateFinished);

    Date getDateLastModified();
    void setDateLastModified(Date dateLastModified);

    /**
     * The finished and raw good lists, the pickable items, the cost total and the consume items
     * declared below all describe these items.
     */
    List<WOItem> getItems();

    List<Memo> getMemoList();
    void setMemoList(List<Memo> memoList);

    /** Sets the items; null leaves the order without items. */
    void setItems(List<WOItem> items);

    void addItem(WOItem item);

    /** The id of the work location; 0 without a location. */
    int getLocationID();

    /** The location group of the work location; 0 without a location. */
    int getLocationGroupId();

    /** The finished goods, also of a repair. */
    List<WOItem> getItemsFinishedGoods();

    /** The raw goods, also those to repair. */
    List<WOItem> getItemsRawGoods();

    /** The raw goods of a part that is picked for the order. */
    List<WOItem> getPickableItems();

    /** The cost of all finished goods together. */
    Money getTotalCostFG();

    /** What the raw goods consume, item by item. */
    List<ConsumeItem> getConsumeItems();

    /**
     * True when the items can be saved: no quantity to fulfill, used or scrapped is negative,
     * and quantities in a unit counted in whole numbers are whole.
     */
    boolean isConfigurationValid();
}
