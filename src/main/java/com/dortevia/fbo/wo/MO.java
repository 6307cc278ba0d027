/*
 * Declares a manufacture order as serializable paired accessors, plus a few methods that work over
 * its items. The items form a tree through parent item ids: getChildren reads one level of it, and
 * isConfigurationValid checks chosen variable quantities against their bill items. Each work order
 * builds one item of the order, which it names through WO.getMoItemID. The order also implements
 * Memos besides holding a memo list.
 */
package com.dortevia.fbo.wo;

import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.fbo.Memo;
import com.dortevia.fbo.Memos;
import com.dortevia.fbo.impl.wo.MOItem;
import com.dortevia.fbo.orders.SalesOrder;
import com.dortevia.sdk.constants.wo.MOStatusConst;
import com.peldatec.util.Money;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A manufacture order: the tree of items to build, for a sales order or for stock, and the work
 * orders that build it.
 */
public interface MO extends Serializable, Memos {

    int getID();
    void setID(int id);

    String getNum();
    void setNum(String num);

    MOStatusConst getStatus();
    void setStatus(MOStatusConst status);

    int getRevision();
    void setRevision(int revision);

    /** The sales order the order builds for; 0 when built for stock. */
    int getSOID();
    /**
     * Set apart from setSO; nothing declared here keeps the id and the sales order object in step.
     */
    void setSOID(int soId);

    SalesOrder getSO();
    void setSO(SalesOrder so);

    LocationGroup getLocGroup();
    void setLocGroup(LocationGroup locGroup);

    String getNote();
    void setNote(String note);

    String getUrl();
    void setUrl(String url);

    int getQbClassID();
    void setQbClassID(int qbClassID);

    String getQbClass();
    void setQbClass(String qbClass);

    String getUserName();
    void setUserName(String userName);

    Money getCost();
    void setCost(Money cost);

    /** The share of work orders fulfilled, from 0 to 1. */
    double getPercentComplete();
    /**
     * A fraction, not a percent: 3 fulfilled work orders out of 4 give 0.75.
     */
    void setPercentComplete(double percentComplete);

    Date getDateCreated();
    void setDateCreated(Date dateCreated);

    Date getDateIssued();
    void setDateIssued(Date dateIssued);

    Date getDateScheduled();
    void setDateScheduled(Date dateScheduled);

    Date getDateCompleted();
    void setDateCompleted(Date dateCompleted);

    Date getDateLastModified();
    void setDateLastModified(Date dateLastModified);

    Map<Integer, JsonCustomField> getCustomFieldMap();
    void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap);

    /**
     * One list holding every level of the item tree; getChildren picks out the items under a given
     * parent id.
     */
    List<MOItem> getItems();
    void setItems(List<MOItem> items);

    /**
     * Each work order is tied to one of the items through WO.getMoItemID.
     */
    List<WO> getWorkOrders();
    void setWorkOrders(List<WO> workOrders);

    List<Memo> getMemoList();
    void setMemoList(List<Memo> memoList);

    void addAllItems(List<MOItem> items);

    /** The items whose parent is the item with the given id (0 for the top items), in item order. */
    List<MOItem> getChildren(int parentItemId);

    /**
     * True when every variable quantity chosen lies between the minimum and the maximum of its bill
     * item, per unit of the item above it.
     */
    boolean isConfigurationValid();
}
