/*
 * Carries a whole transfer order in a REST body: the header fields, the two location groups with a
 * flag for the owner, carrier and addresses, dates, custom fields and the list of item beans. Type
 * and status are plain strings rather than references, so matching them to stored values happens
 * outside this bean. The bean checks nothing and copies nothing. Setters store the objects and
 * lists they are given, so a caller that changes a list after setting it changes the bean too.
 * Each item carries its own id and line number, so the items are read as a set of lines, not by
 * their position in the list.
 */
package com.dortevia.rest.data.transferOrder;

import com.dortevia.rest.data.address.OrderAddressRest;
import com.dortevia.rest.data.carrier.CarrierRest;
import com.dortevia.rest.data.common.CustomFieldRest;
import com.dortevia.rest.data.common.ReferenceObjectDateRest;
import com.dortevia.rest.data.common.ReferenceObjectRest;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A transfer order in a REST body: its type and status by name, the location groups it moves stock
 * from and to, which of them owns it, and for a ship order the carrier and both addresses.
 */
public class TransferOrderRest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The order number as text, so leading zeros or letters pass through unchanged.
     */
    private String number;
    /**
     * Type and status are names; an unknown name is not caught here.
     */
    private String type;
    private String status;
    private ReferenceObjectRest fromLocationGroup;
    private ReferenceObjectRest toLocationGroup;
    /**
     * Boxed, so null (left out) stays distinct from false, which names the other location group as
     * owner.
     */
    private Boolean ownerIsFrom;
    /**
     * The carrier and both addresses matter for a ship order; the bean itself stores them for any
     * type.
     */
    private CarrierRest carrier;
    private OrderAddressRest shipFromAddress;
    private OrderAddressRest shipToAddress;
    /**
     * Both dates are java.util.Date instants; dateConfirmed stays null until it is set.
     */
    private Date dateScheduled;
    private Date dateConfirmed;
    private String note;
    /**
     * The date reference to send back with the order; the bean makes no comparison itself.
     */
    private ReferenceObjectDateRest lastModified;
    private List<CustomFieldRest> customFieldList;
    /**
     * Items keep the order the body gives. Because each item holds its own line number, list
     * position and line number can differ.
     */
    private List<TransferOrderItemRest> toItemList;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ReferenceObjectRest getFromLocationGroup() {
        return fromLocationGroup;
    }

    public void setFromLocationGroup(ReferenceObjectRest fromLocationGroup) {
        this.fromLocationGroup = fromLocationGroup;
    }

    public ReferenceObjectRest getToLocationGroup() {
        return toLocationGroup;
    }

    public void setToLocationGroup(ReferenceObjectRest toLocationGroup) {
        this.toLocationGroup = toLocationGroup;
    }

    public Boolean getOwnerIsFrom() {
        return ownerIsFrom;
    }

    public void setOwnerIsFrom(Boolean ownerIsFrom) {
        this.ownerIsFrom = ownerIsFrom;
    }

    public CarrierRest getCarrier() {
        return carrier;
    }

    public void setCarrier(CarrierRest carrier) {
        this.carrier = carrier;
    }

    public OrderAddressRest getShipFromAddress() {
        return shipFromAddress;
    }

    public void setShipFromAddress(OrderAddressRest shipFromAddress) {
        this.shipFromAddress = shipFromAddress;
    }

    public OrderAddressRest getShipToAddress() {
        return shipToAddress;
    }

    public void setShipToAddress(OrderAddressRest shipToAddress) {
        this.shipToAddress = shipToAddress;
    }

    public Date getDateScheduled() {
        return dateScheduled;
    }

    public void setDateScheduled(Date dateScheduled) {
        this.dateScheduled = dateScheduled;
    }

    public Date getDateConfirmed() {
        return dateConfirmed;
    }

    public void setDateConfirmed(Date dateConfirmed) {
        this.dateConfirmed = dateConfirmed;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public ReferenceObjectDateRest getLastModified() {
        return lastModified;
    }

    public void setLastModified(ReferenceObjectDateRest lastModified) {
        this.lastModified = lastModified;
    }

    public List<CustomFieldRest> getCustomFieldList() {
        return customFieldList;
    }

    public void setCustomFieldList(List<CustomFieldRest> customFieldList) {
        this.customFieldList = customFieldList;
    }

    public List<TransferOrderItemRest> getToItemList() {
        return toItemList;
    }

    public void setToItemList(List<TransferOrderItemRest> toItemList) {
        this.toItemList = toItemList;
    }
}
