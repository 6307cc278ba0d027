/*
 * Describes who ships a UPS shipment: the company name, a contact, the phone number, the account
 * billed and the origin address. It is a serializable bean, so UpsAddress must be Serializable as
 * well.
 */
package com.dortevia.integration.ups;

import java.io.Serializable;

/**
 * The shipper of a UPS shipment: the company, the UPS account the shipment is billed to and the\naddress it is shipped from.
 */
public class Shipper implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String attentionName;
    /**
     * The UPS account number.
     */
    private String shipperNumber;
    private String phone;
    /**
     * The address the shipment leaves from, which UPS uses to rate it.
     */
    private UpsAddress address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAttentionName() {
        return attentionName;
    }

    public void setAttentionName(String attentionName) {
        this.attentionName = attentionName;
    }

    public String getShipperNumber() {
        return shipperNumber;
    }

    public void setShipperNumber(String shipperNumber) {
        this.shipperNumber = shipperNumber;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public UpsAddress getAddress() {
        return address;
    }

    public void setAddress(UpsAddress address) {
        this.address = address;
    }
}
