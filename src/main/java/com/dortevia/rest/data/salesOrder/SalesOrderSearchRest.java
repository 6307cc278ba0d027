/*
 * Turns one SOSearch result into a row of the search reply. Status, type and priority names come
 * from their constant classes, and the carrier name comes from the cached list. Every other field
 * is copied from the search result. The read-only flag is worked out by the caller and passed in.
 * The no-argument constructor and the setters let a row be built field by field instead.
 */
package com.dortevia.rest.data.salesOrder;

import com.dortevia.fbdata.sales.SOSearch;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SOTypeConst;
import com.dortevia.sdk.constants.pick.PriorityConst;
import com.peldatec.common.CacheListType;
import com.peldatec.util.Money;

import java.io.Serializable;
import java.util.Date;

/**
 * A row of the sales order search. Read only is set when the user may see the order but not change
 * it (the order is in a location group the user cannot write to).
 */
public class SalesOrderSearchRest implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String number;
    private String statusName;
    private String typeName;
    /**
     * Both the id and the name come from the search result, so no cached-list lookup is made for
     * the customer.
     */
    private ReferenceObjectRest customer;
    private String customerPoNumber;
    private String vendorPoNumber;
    private String billToName;
    private String shipToName;
    /**
     * A plain name, with no id.
     */
    private String salesperson;
    /**
     * Id from the search result and a name from the CARRIER cached list.
     */
    private ReferenceObjectRest carrier;
    /**
     * The constructor always leaves the name part null.
     */
    private ReferenceObjectRest locationGroup;
    /**
     * An unknown priority id gives null.
     */
    private String priorityName;
    private Money totalPrice;
    private Date dateCreated;
    private Date dateIssued;
    private Date dateScheduled;
    private Date dateCompleted;
    /**
     * Set only from the constructor argument or the setter; nothing in the search result affects
     * it.
     */
    private boolean readOnly;

    /**
     * Leaves every field at null, 0 or false, so the row can be filled through the setters.
     */
    public SalesOrderSearchRest() {
    }

    /**
     * Nothing in soSearch is used to work out readOnly.
     */
    public SalesOrderSearchRest(SOSearch soSearch, boolean readOnly) {
        this.id = soSearch.getId();
        this.number = soSearch.getNum();
        // getConstant can return null for an unknown id; the row then has a null status name.
        SOStatusConst status = SOStatusConst.getConstant(soSearch.getStatusId());
        this.statusName = status == null ? null : status.getName();
        SOTypeConst type = SOTypeConst.getConstant(soSearch.getTypeId());
        this.typeName = type == null ? null : type.getName();
        // The customer name is taken from the search result, unlike SalesOrderRest, which looks it
        // up in the cached list.
        this.customer = new ReferenceObjectRest(soSearch.getCustomerId(), soSearch.getCustomerName());
        this.customerPoNumber = soSearch.getCustomerPO();
        this.vendorPoNumber = soSearch.getVendorPO();
        this.billToName = soSearch.getBillToName();
        this.shipToName = soSearch.getShipToName();
        this.salesperson = soSearch.getSalesman();
        // Only the carrier name is looked up; an id of 0 or less gives a reference with a null
        // name.
        this.carrier = new ReferenceObjectRest(soSearch.getCarrierId(),
                SalesOrderRestUtil.getName(CacheListType.CARRIER, soSearch.getCarrierId(), CarrierSearch::getName));
        // Location groups are not in the server's cached lists, so the group is sent by id only.
        this.locationGroup = new ReferenceObjectRest(soSearch.getLocationGroupId(), null);
        // A priority id without a PriorityConst constant gives a null name.
        PriorityConst priority = PriorityConst.getConstant(soSearch.getPriorityId());
        this.priorityName = priority == null ? null : priority.getName();
        this.totalPrice = soSearch.getTotalPrice();
        this.dateCreated = soSearch.getDateCreated();
        this.dateIssued = soSearch.getDateIssued();
        this.dateScheduled = soSearch.getDateScheduled();
        this.dateCompleted = soSearch.getDateCompleted();
        this.readOnly = readOnly;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public ReferenceObjectRest getCustomer() {
        return customer;
    }

    public void setCustomer(ReferenceObjectRest customer) {
        this.customer = customer;
    }

    public String getCustomerPoNumber() {
        return customerPoNumber;
    }

    public void setCustomerPoNumber(String customerPoNumber) {
        this.customerPoNumber = customerPoNumber;
    }

    public String getVendorPoNumber() {
        return vendorPoNumber;
    }

    public void setVendorPoNumber(String vendorPoNumber) {
        this.vendorPoNumber = vendorPoNumber;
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

    public String getSalesperson() {
        return salesperson;
    }

    public void setSalesperson(String salesperson) {
        this.salesperson = salesperson;
    }

    public ReferenceObjectRest getCarrier() {
        return carrier;
    }

    public void setCarrier(ReferenceObjectRest carrier) {
        this.carrier = carrier;
    }

    public ReferenceObjectRest getLocationGroup() {
        return locationGroup;
    }

    public void setLocationGroup(ReferenceObjectRest locationGroup) {
        this.locationGroup = locationGroup;
    }

    public String getPriorityName() {
        return priorityName;
    }

    public void setPriorityName(String priorityName) {
        this.priorityName = priorityName;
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
     * Uses the JavaBeans "is" prefix for a boolean, so bean-style tools see the property as
     * readOnly.
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
