/*
 * Describes a transfer order as a bean: header fields, the two location groups and addresses it
 * moves stock between, carrier details, a run of dates, and lists of lines, memos and history.
 * Through Memos it also takes part in whatever memo handling that interface defines. Lines are
 * kept in a list that can be replaced as a whole with setItemsList or grown with
 * addTransferOrderItem. Type and status are plain int ids, so the type system does not reject a
 * value outside the known constants.
 */
package com.dortevia.fbo.orders;

import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.fbo.Memo;
import com.dortevia.fbo.Memos;
import com.dortevia.fbo.OrderHistory;
import com.dortevia.fbo.Tag;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A transfer order: moves stock from one location group to another (or within one), with its
 * lines, addresses, memos and history.
 */
public interface TransferOrder extends Memos, Serializable {

    int getID();

    void setID(int id);

    String getTransferOrderNum();

    void setTransferOrderNum(String transferOrderNum);

    /** The order type id ({@code TOTypeConst}). */
    int getTypeID();

    void setTypeID(int typeID);

    /** The order status id ({@code TOStatusConst}). */
    int getStatusID();

    void setStatusID(int statusID);

    int getRevision();

    void setRevision(int revision);

    String getUserName();

    void setUserName(String userName);

    String getNote();

    void setNote(String note);

    /** True when the sending location group owns the stock while it is under way. */
    boolean isOwnerFrom();

    /**
     * Under JavaBeans naming this setter is property owner, while isOwnerFrom is property
     * ownerFrom. Tools that pair accessors by property name will therefore not match them, so call
     * setOwner directly.
     */
    void setOwner(boolean ownerFrom);

    /**
     * Location groups and addresses are held separately, and this interface does not derive the
     * addresses from the groups.
     */
    LocationGroup getShipFromLG();

    void setShipFromLG(LocationGroup shipFromLG);

    LocationGroup getShipToLG();

    void setShipToLG(LocationGroup shipToLG);

    AddressFpo getShipFrom();

    void setShipFrom(AddressFpo shipFrom);

    AddressFpo getShipTo();

    void setShipTo(AddressFpo shipTo);

    /** The tag of the location the stock is moved to (the setter keeps its historical spelling). */
    Tag getMainLocationTag();

    void setMainLocaitonTag(Tag mainLocationTag);

    /**
     * The carrier and its service each come as an int id and a name side by side, set
     * independently.
     */
    int getCarrierID();

    void setCarrierID(int carrierID);

    String getCarrierName();

    void setCarrierName(String carrierName);

    int getCarrierServiceId();

    void setCarrierServiceId(int carrierServiceId);

    String getCarrierServiceName();

    void setCarrierServiceName(String carrierServiceName);

    Date getDateCreated();

    void setDateCreated(Date dateCreated);

    Date getDateIssued();

    void setDateIssued(Date dateIssued);

    Date getDateConfirmed();

    void setDateConfirmed(Date dateConfirmed);

    Date getDateScheduled();

    void setDateScheduled(Date dateScheduled);

    Date getDateFirstShipped();

    void setDateFirstShipped(Date dateFirstShipped);

    Date getDateFinished();

    void setDateFinished(Date dateFinished);

    Date getDateLastModified();

    void setDateLastModified(Date dateLastModified);

    Map<Integer, JsonCustomField> getCustomFieldMap();

    void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap);

    List<TransferOrderItem> getItemsList();

    void setItemsList(List<TransferOrderItem> itemsList);

    List<Memo> getMemoList();

    void setMemoList(List<Memo> memoList);

    List<OrderHistory> getOrderHistoryList();

    void setOrderHistoryList(List<OrderHistory> orderHistoryList);

    /** Appends a line to the order. */
    void addTransferOrderItem(TransferOrderItem transferOrderItem);
}
