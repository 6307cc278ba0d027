/*
 * Holds one row of the shipment search result as display values: ids and numbers, order type,
 * carrier and service names, scheduled and shipped dates, ship-to name and number, and status
 * name.
 */
package com.dortevia.fbo.shipping;

import java.io.Serializable;
import java.util.Date;

/**
 * A row of the shipment search.
 */
public interface ShipSearchItem extends Serializable {

    int getId();
    /**
     * Named getId here, where Shipment uses getID.
     */
    void setId(int id);

    String getShipNum();
    void setShipNum(String shipNum);

    String getOrderNum();
    void setOrderNum(String orderNum);

    String getOrderType();
    void setOrderType(String orderType);

    String getCarrier();
    void setCarrier(String carrier);

    String getCarrierService();
    void setCarrierService(String carrierService);

    Date getDateScheduled();
    void setDateScheduled(Date dateScheduled);

    Date getDateShipped();
    void setDateShipped(Date dateShipped);

    /** The name shipped to. */
    String getShipTo();
    void setShipTo(String shipTo);

    /** The customer's own order number for the shipment. */
    String getShipToNum();
    void setShipToNum(String shipToNum);

    /** The name of the ship status. */
    String getStatus();
    /**
     * The status arrives as a name string, where Shipment holds a numeric status id.
     */
    void setStatus(String status);
}
