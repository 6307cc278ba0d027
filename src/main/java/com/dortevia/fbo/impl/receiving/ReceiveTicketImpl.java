/*
 * Carries the header of a receiving ticket (order number, order type code, vendor name and
 * location group ID) as a mutable bean with no logic, and each setter simply overwrites its field
 * without checks.
 */
package com.dortevia.fbo.impl.receiving;

import com.dortevia.fbo.receiving.ReceiveTicket;

/**
 * The {@link ReceiveTicket} held in plain fields; it travels to clients by serialization.
 */
public class ReceiveTicketImpl implements ReceiveTicket {

    /**
     * Kept at 1, so a serialized ticket reads back only while the field layout stays compatible;
     * change it when fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private String orderNumber;
    /**
     * The order type is an int code: a new ticket reports 0 here and null for the vendor name and
     * order number.
     */
    private int orderType;
    private String vendorName;
    private int locationGroupID;

    @Override
    public String getOrderNumber() {
        return orderNumber;
    }

    @Override
    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    @Override
    public int getOrderType() {
        return orderType;
    }

    @Override
    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    @Override
    public String getVendorName() {
        return vendorName;
    }

    @Override
    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    @Override
    public int getLocationGroupID() {
        return locationGroupID;
    }

    @Override
    public void setLocationGroupID(int locationGroupID) {
        this.locationGroupID = locationGroupID;
    }

}
