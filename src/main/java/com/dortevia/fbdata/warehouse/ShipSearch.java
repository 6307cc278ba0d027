/*
 * Declares the shape of one shipment row in a search result: shipment and order numbers, order
 * type, ship-to, scheduled and shipped dates, carrier and service, and status. getId comes from
 * FBData, and this interface adds setId so a row can be filled field by field.
 */
package com.dortevia.fbdata.warehouse;

import com.dortevia.fbdata.FBData;

import java.io.Serializable;
import java.util.Date;

/**
 * A shipment as listed in shipping searches.
 */
public interface ShipSearch extends FBData<ShipSearch>, Serializable {

    void setId(int id);

    String getShipNum();

    void setShipNum(String shipNum);

    String getOrderType();

    void setOrderType(String orderType);

    String getOrderNum();

    void setOrderNum(String orderNum);

    /**
     * The ship-to and its number are separate text fields, and nothing here keeps them consistent
     * with each other.
     */
    String getShipTo();

    void setShipTo(String shipTo);

    String getShipToNum();

    void setShipToNum(String shipToNum);

    Date getDateScheduled();

    void setDateScheduled(Date dateScheduled);

    /**
     * This date is separate from the scheduled date, so comparing the two shows whether the
     * shipment went out on time.
     */
    Date getDateShipped();

    void setDateShipped(Date dateShipped);

    String getCarrier();

    void setCarrier(String carrier);

    String getCarrierService();

    void setCarrierService(String carrierService);

    String getStatus();

    void setStatus(String status);
}
