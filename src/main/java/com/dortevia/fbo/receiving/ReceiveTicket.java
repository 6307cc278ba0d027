/*
 * Describes an order waiting to be received as a small bean: its number, numeric order type, the
 * party name shown for it and the id of its location group.
 */
package com.dortevia.fbo.receiving;

import java.io.Serializable;

/**
 * An order that has items to receive, as listed for receiving.
 */
public interface ReceiveTicket extends Serializable {

    String getOrderNumber();
    void setOrderNumber(String orderNumber);

    /** The id of the order type. */
    int getOrderType();
    void setOrderType(int orderType);

    /** The vendor, customer or source of the order. */
    String getVendorName();
    void setVendorName(String vendorName);

    int getLocationGroupID();
    void setLocationGroupID(int locationGroupID);
}
