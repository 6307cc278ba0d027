/*
 * Holds an RMA header together with its custom fields, memos and item lines as one serializable
 * bean. All three collections start empty, so a new RMA can be filled by adding to the returned
 * collections, and the setters replace them by reference. getTableID depends on no field and
 * always gives the RMA record type's id.
 */
package com.dortevia.fbo.impl.rma;

import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbo.Memo;
import com.dortevia.fbo.Memos;
import com.dortevia.fbo.rma.RMA;
import com.dortevia.fbo.rma.RMAItem;
import com.dortevia.sdk.constants.RMAStatusConst;
import com.dortevia.sdk.constants.RecordTypeConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The {@link RMA} held in plain fields; it travels to clients by serialization.
 */
public class RMAImpl implements RMA {

    private static final long serialVersionUID = 1L;

    private int id;
    private String number;
    /**
     * Status is an enum constant and is null until set.
     */
    private RMAStatusConst status;
    private int customerID;
    private String customerName;
    /**
     * The location group is kept as text, not as an ID.
     */
    private String locationGroup;
    /**
     * Dates are java.util.Date objects stored by reference, so a caller who changes a Date later
     * also changes this RMA.
     */
    private Date dateCreated;
    private Date dateExpires;
    private Date dateLastModified;
    /**
     * A TreeMap keeps custom fields in ascending key order while this default map is in use; a map
     * passed to setCustomFieldMap keeps its own ordering.
     */
    private Map<Integer, JsonCustomField> customFieldMap = new TreeMap<>();
    private List<Memo> memoList = new ArrayList<>();
    /**
     * Item lines, each an RMAItem carrying its own links and tracking.
     */
    private ArrayList<RMAItem> rmaItemList = new ArrayList<>();

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public RMAStatusConst getStatus() {
        return status;
    }

    @Override
    public void setStatus(RMAStatusConst status) {
        this.status = status;
    }

    @Override
    public int getCustomerID() {
        return customerID;
    }

    @Override
    public void setCustomerID(int customerID) {
        this.customerID = customerID;
    }

    @Override
    public String getCustomerName() {
        return customerName;
    }

    @Override
    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    @Override
    public String getLocationGroup() {
        return locationGroup;
    }

    @Override
    public void setLocationGroup(String locationGroup) {
        this.locationGroup = locationGroup;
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
    public Date getDateExpires() {
        return dateExpires;
    }

    @Override
    public void setDateExpires(Date dateExpires) {
        this.dateExpires = dateExpires;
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
        return customFieldMap;
    }

    @Override
    public void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap) {
        this.customFieldMap = customFieldMap;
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
    public ArrayList<RMAItem> getRMAItemList() {
        return rmaItemList;
    }

    @Override
    public void setRMAItemList(ArrayList<RMAItem> rmaItemList) {
        this.rmaItemList = rmaItemList;
    }

    /**
     * Memos of an RMA are stored under the RMA record type.
     */
    @Override
    public int getTableID() {
        // Computed from RecordTypeConst on each call and never stored, so it is not part of the
        // serialized state.
        return RecordTypeConst.RMA.getId();
    }
}
