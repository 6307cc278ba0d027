/*
 * Carries one transfer order between layers as a plain data holder: scalar fields for identity,
 * status, carrier and dates, the from and to location groups and addresses, and live collections
 * of line items, memos, history entries and custom fields. Getters hand out the stored objects
 * themselves and setters keep the caller's references, so a list or map changed on either side
 * changes the order. The only behavior beyond storage is addTransferOrderItem, which recreates a
 * null item list before appending, and getTableID, which reports a fixed record type id whatever
 * the order's own fields hold.
 */
package com.dortevia.fbo.impl.orders;

import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.fbo.Memo;
import com.dortevia.fbo.Memos;
import com.dortevia.fbo.OrderHistory;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.orders.TransferOrder;
import com.dortevia.fbo.orders.TransferOrderItem;
import com.dortevia.sdk.constants.RecordTypeConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@link TransferOrder} held in plain fields; it travels to clients by serialization.
 */
public class TransferOrderImpl implements TransferOrder {

    /**
     * Java serialization compares this value, not the field list, when reading an object back, so
     * field changes must stay compatible with copies already on the other side.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Plain int that stays 0 until setID is called; nothing here checks that it is positive or
     * unique.
     */
    private int id;
    private String transferOrderNum;
    private int typeID;
    private int statusID;
    private int revision;
    private String userName;
    private String note;
    /**
     * Written by setOwner and read by isOwnerFrom; false until set.
     */
    private boolean ownerFrom;
    /**
     * The from and to location groups and the two addresses below are stored independently; no
     * setter keeps a group and its address in step.
     */
    private LocationGroup shipFromLG;
    private LocationGroup shipToLG;
    private AddressFpo shipFrom;
    private AddressFpo shipTo;
    /**
     * Written through setMainLocaitonTag; null until set.
     */
    private Tag mainLocationTag;
    /**
     * Carrier and service ids and names are four separate fields, so changing an id does not
     * refresh its name; callers set both.
     */
    private int carrierID;
    private String carrierName;
    private int carrierServiceId;
    private String carrierServiceName;
    /**
     * All dates start null and stay null until their setters run; no ordering between them, such
     * as created before issued, is checked.
     */
    private Date dateCreated;
    private Date dateIssued;
    private Date dateConfirmed;
    private Date dateScheduled;
    private Date dateFirstShipped;
    private Date dateFinished;
    private Date dateLastModified;
    /**
     * Starts as an empty HashMap so a fresh order can be filled without a null check, but
     * setCustomFieldMap can replace it with null.
     */
    private Map<Integer, JsonCustomField> customFieldMap = new HashMap<>();
    /**
     * Starts empty; getItemsList returns this same list, so adding to the returned list adds to
     * the order.
     */
    private List<TransferOrderItem> itemsList = new ArrayList<>();
    private List<Memo> memoList = new ArrayList<>();
    private List<OrderHistory> orderHistoryList = new ArrayList<>();

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public String getTransferOrderNum() {
        return transferOrderNum;
    }

    @Override
    public void setTransferOrderNum(String transferOrderNum) {
        this.transferOrderNum = transferOrderNum;
    }

    @Override
    public int getTypeID() {
        return typeID;
    }

    @Override
    public void setTypeID(int typeID) {
        this.typeID = typeID;
    }

    @Override
    public int getStatusID() {
        return statusID;
    }

    @Override
    public void setStatusID(int statusID) {
        this.statusID = statusID;
    }

    @Override
    public int getRevision() {
        return revision;
    }

    @Override
    public void setRevision(int revision) {
        this.revision = revision;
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
    public String getNote() {
        return note;
    }

    @Override
    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public boolean isOwnerFrom() {
        return ownerFrom;
    }

    @Override
    public void setOwner(boolean ownerFrom) {
        this.ownerFrom = ownerFrom;
    }

    @Override
    public LocationGroup getShipFromLG() {
        return shipFromLG;
    }

    @Override
    public void setShipFromLG(LocationGroup shipFromLG) {
        this.shipFromLG = shipFromLG;
    }

    @Override
    public LocationGroup getShipToLG() {
        return shipToLG;
    }

    @Override
    public void setShipToLG(LocationGroup shipToLG) {
        this.shipToLG = shipToLG;
    }

    @Override
    public AddressFpo getShipFrom() {
        return shipFrom;
    }

    @Override
    public void setShipFrom(AddressFpo shipFrom) {
        this.shipFrom = shipFrom;
    }

    @Override
    public AddressFpo getShipTo() {
        return shipTo;
    }

    @Override
    public void setShipTo(AddressFpo shipTo) {
        this.shipTo = shipTo;
    }

    @Override
    public Tag getMainLocationTag() {
        return mainLocationTag;
    }

    @Override
    public void setMainLocaitonTag(Tag mainLocationTag) {
        this.mainLocationTag = mainLocationTag;
    }

    @Override
    public int getCarrierID() {
        return carrierID;
    }

    @Override
    public void setCarrierID(int carrierID) {
        this.carrierID = carrierID;
    }

    @Override
    public String getCarrierName() {
        return carrierName;
    }

    @Override
    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    @Override
    public int getCarrierServiceId() {
        return carrierServiceId;
    }

    @Override
    public void setCarrierServiceId(int carrierServiceId) {
        this.carrierServiceId = carrierServiceId;
    }

    @Override
    public String getCarrierServiceName() {
        return carrierServiceName;
    }

    @Override
    public void setCarrierServiceName(String carrierServiceName) {
        this.carrierServiceName = carrierServiceName;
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
    public Date getDateIssued() {
        return dateIssued;
    }

    @Override
    public void setDateIssued(Date dateIssued) {
        this.dateIssued = dateIssued;
    }

    @Override
    public Date getDateConfirmed() {
        return dateConfirmed;
    }

    @Override
    public void setDateConfirmed(Date dateConfirmed) {
        this.dateConfirmed = dateConfirmed;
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
    public Date getDateFirstShipped() {
        return dateFirstShipped;
    }

    @Override
    public void setDateFirstShipped(Date dateFirstShipped) {
        this.dateFirstShipped = dateFirstShipped;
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
    public Date getDateLastModified() {
        return dateLastModified;
    }

    @Override
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @Override
    public Map<Integer, JsonCustomField> getCustomFieldMap() {
        // Returns the stored map itself, not a copy.
        return customFieldMap;
    }

    @Override
    public void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap) {
        this.customFieldMap = customFieldMap;
    }

    @Override
    public List<TransferOrderItem> getItemsList() {
        return itemsList;
    }

    @Override
    public void setItemsList(List<TransferOrderItem> itemsList) {
        // Keeps the caller's list by reference, null included; a null list makes getItemsList
        // return null, while addTransferOrderItem replaces it with a new list.
        this.itemsList = itemsList;
    }

    @Override
    public List<Memo> getMemoList() {
        return memoList;
    }

    @Override
    public void setMemoList(List<Memo> memoList) {
        this.memoList = memoList;
    }

    @Override
    public List<OrderHistory> getOrderHistoryList() {
        return orderHistoryList;
    }

    @Override
    public void setOrderHistoryList(List<OrderHistory> orderHistoryList) {
        this.orderHistoryList = orderHistoryList;
    }

    @Override
    public void addTransferOrderItem(TransferOrderItem transferOrderItem) {
        // Covers a prior setItemsList(null): the first add after that starts a new ArrayList
        // instead of throwing NullPointerException.
        if (itemsList == null) {
            itemsList = new ArrayList<>();
        }
        // Appends without checking for duplicates or a null item and assigns no line number; the
        // same item added twice appears twice.
        itemsList.add(transferOrderItem);
    }

    /** Memos of a transfer order are stored under the transfer order record type. */
    @Override
    public int getTableID() {
        // Returns the id of the RecordTypeConst.XO constant on every call, independent of id and
        // typeID, so every transfer order reports the same table id.
        return RecordTypeConst.XO.getId();
    }
}
