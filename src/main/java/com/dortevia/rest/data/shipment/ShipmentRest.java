/*
 * Carries a shipment change as a plain serializable bean. Every field is a reference or value
 * object with a getter and a setter. No method checks, combines or copies the values, so the bean
 * accepts any mix of set and null fields.
 */
package com.dortevia.rest.data.shipment;

import com.dortevia.rest.data.address.OrderAddressRest;
import com.dortevia.rest.data.carrier.CarrierRest;
import com.dortevia.rest.data.common.CustomFieldRest;
import com.dortevia.rest.data.common.ReferenceObjectDateRest;
import com.dortevia.rest.data.common.ReferenceObjectRest;

import java.io.Serializable;
import java.util.List;

/**
 * The changes to a shipment in a REST body; a field left out (null) keeps the stored value. The
 * last-modified date must be the one the caller read, or the change is refused.
 */
public class ShipmentRest implements Serializable {

    /**
     * Fixed serial version, so serialized instances stay compatible only while the field set stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private ReferenceObjectDateRest lastModified;
    private ReferenceObjectRest locationGroup;
    private String note;
    private String contact;
    /**
     * The carrier and the ship-to address are whole nested objects, not references by id.
     */
    private CarrierRest carrier;
    private OrderAddressRest shipToAddress;
    /**
     * The setter stores the caller's list itself rather than a copy, so later changes to that list
     * show through the getter.
     */
    private List<CustomFieldRest> customFieldList;

    public ReferenceObjectDateRest getLastModified() {
        return lastModified;
    }

    public void setLastModified(ReferenceObjectDateRest lastModified) {
        this.lastModified = lastModified;
    }

    public ReferenceObjectRest getLocationGroup() {
        return locationGroup;
    }

    public void setLocationGroup(ReferenceObjectRest locationGroup) {
        this.locationGroup = locationGroup;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public CarrierRest getCarrier() {
        return carrier;
    }

    public void setCarrier(CarrierRest carrier) {
        this.carrier = carrier;
    }

    public OrderAddressRest getShipToAddress() {
        return shipToAddress;
    }

    public void setShipToAddress(OrderAddressRest shipToAddress) {
        this.shipToAddress = shipToAddress;
    }

    public List<CustomFieldRest> getCustomFieldList() {
        return customFieldList;
    }

    public void setCustomFieldList(List<CustomFieldRest> customFieldList) {
        this.customFieldList = customFieldList;
    }
}
