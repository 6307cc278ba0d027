/*
 * Holds one sales order's summary values as a plain serializable row. It is filled field by field
 * through its setters or all at once through the full constructor. Nothing here checks or derives
 * a value: every getter returns exactly what was last stored, and the Date and Money getters hand
 * back the stored objects themselves. A row sent back by a client is read through the same
 * getters, so its schedule, calendar and note values are whatever the client set.
 */
package com.dortevia.fbdata.sales;

import com.dortevia.fbdata.FBData;
import com.peldatec.util.Money;

import java.io.Serializable;
import java.util.Date;

/**
 * A row of the sales order search and calendar lists. The client may change the schedule,
 * calendar and note values of a row and send it back to be saved on its order.
 */
public class SOSearch implements FBData<SOSearch>, Serializable {

    /**
     * Java serialization compares this number with the one recorded in a serialized row, so
     * changing it makes rows written before the change fail to read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The order's id, which is 0 in a row made with the empty constructor, as every int field here
     * is until it is set.
     */
    private int id;
    private String num;
    private int statusId;
    private int typeId;
    private int customerId;
    private String customerName;
    private String customerPO;
    private String vendorPO;
    private String billToName;
    private String shipToName;
    private String salesman;
    private int carrierId;
    private int locationGroupId;
    private int priorityId;
    private Money totalPrice;
    private Date dateCreated;
    private Date dateIssued;
    private Date dateScheduled;
    private Date dateCompleted;
    private Date dateCalStart;
    private Date dateCalEnd;
    private int calCategoryId;
    private String note;

    /**
     * Leaves every int at 0 and every String, Date and Money at null, so callers reading a row
     * built this way must expect nulls.
     */
    public SOSearch() {
    }

    /**
     * Arguments are stored in the order listed, with no checks. Many neighbours share a type (the
     * six Strings from customerName to salesman, the six Dates), so swapping two of them still
     * compiles and silently puts the values in the wrong fields.
     */
    public SOSearch(int id, String num, int statusId, int typeId, int customerId, String customerName,
            String customerPO, String vendorPO, String billToName, String shipToName, String salesman,
            int carrierId, int locationGroupId, int priorityId, Money totalPrice, Date dateCreated,
            Date dateIssued, Date dateScheduled, Date dateCompleted, Date dateCalStart, Date dateCalEnd,
            int calCategoryId, String note) {
        this.id = id;
        this.num = num;
        this.statusId = statusId;
        this.typeId = typeId;
        this.customerId = customerId;
        this.customerName = customerName;
        this.customerPO = customerPO;
        this.vendorPO = vendorPO;
        this.billToName = billToName;
        this.shipToName = shipToName;
        this.salesman = salesman;
        this.carrierId = carrierId;
        this.locationGroupId = locationGroupId;
        this.priorityId = priorityId;
        this.totalPrice = totalPrice;
        this.dateCreated = dateCreated;
        this.dateIssued = dateIssued;
        // The scheduled date, like the other Dates, is kept as the caller's own object, not a
        // copy, so changing that object later changes this row too.
        this.dateScheduled = dateScheduled;
        this.dateCompleted = dateCompleted;
        this.dateCalStart = dateCalStart;
        this.dateCalEnd = dateCalEnd;
        this.calCategoryId = calCategoryId;
        this.note = note;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerPO() {
        return customerPO;
    }

    public void setCustomerPO(String customerPO) {
        this.customerPO = customerPO;
    }

    public String getVendorPO() {
        return vendorPO;
    }

    public void setVendorPO(String vendorPO) {
        this.vendorPO = vendorPO;
    }

    public String getBillToName() {
        return billToName;
    }

    public void setBillToName(String billToName) {
        this.billToName = billToName;
    }

    public String getShipToName() {
        return shipToName;
    }

    public void setShipToName(String shipToName) {
        this.shipToName = shipToName;
    }

    public String getSalesman() {
        return salesman;
    }

    public void setSalesman(String salesman) {
        this.salesman = salesman;
    }

    public int getCarrierId() {
        return carrierId;
    }

    public void setCarrierId(int carrierId) {
        this.carrierId = carrierId;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(int locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public int getPriorityId() {
        return priorityId;
    }

    public void setPriorityId(int priorityId) {
        this.priorityId = priorityId;
    }

    public Money getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(Money totalPrice) {
        this.totalPrice = totalPrice;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateIssued() {
        return dateIssued;
    }

    public void setDateIssued(Date dateIssued) {
        this.dateIssued = dateIssued;
    }

    /**
     * Returns the stored Date itself, so a caller who edits it in place changes the row without
     * calling setDateScheduled.
     */
    public Date getDateScheduled() {
        return dateScheduled;
    }

    public void setDateScheduled(Date dateScheduled) {
        this.dateScheduled = dateScheduled;
    }

    public Date getDateCompleted() {
        return dateCompleted;
    }

    public void setDateCompleted(Date dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    /**
     * dateCalStart and dateCalEnd are set independently, and nothing here requires the start to
     * come before the end or both to be present.
     */
    public Date getDateCalStart() {
        return dateCalStart;
    }

    public void setDateCalStart(Date dateCalStart) {
        this.dateCalStart = dateCalStart;
    }

    public Date getDateCalEnd() {
        return dateCalEnd;
    }

    public void setDateCalEnd(Date dateCalEnd) {
        this.dateCalEnd = dateCalEnd;
    }

    public int getCalCategoryId() {
        return calCategoryId;
    }

    public void setCalCategoryId(int calCategoryId) {
        this.calCategoryId = calCategoryId;
    }

    public String getNote() {
        return note;
    }

    /**
     * Stores the note exactly as given, null included, with no length or content check.
     */
    public void setNote(String note) {
        this.note = note;
    }
}
