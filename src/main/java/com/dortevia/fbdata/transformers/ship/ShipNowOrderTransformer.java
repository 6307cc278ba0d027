/*
 * Holds one ship now row as twelve values fixed by the constructor and read back unchanged.
 * countMiscItems is a long while the other numbers are ints, so an int count passed in widens
 * without a cast. Nothing here checks statusId or orderType against known values.
 */
package com.dortevia.fbdata.transformers.ship;

import java.io.Serializable;

/**
 * A shipment of an order that is ready to ship, as listed on the ship now list, with the number of
 * its order's service and miscellaneous lines.
 */
public class ShipNowOrderTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String orderType;
    private final String orderNum;
    private final int shipId;
    private final String shipNum;
    private final int statusId;
    private final String shipToName;
    private final String carrierName;
    private final int cartonCount;
    private final String contactName;
    private final String email;
    private final int customerId;
    private final long countMiscItems;

    /**
     * Positional arguments with runs of Strings, such as orderType and orderNum or shipToName,
     * carrierName, contactName and email, so a swapped pair compiles unnoticed. The ints shipId,
     * statusId, cartonCount and customerId are told apart only by position.
     */
    public ShipNowOrderTransformer(String orderType, String orderNum, int shipId, String shipNum,
            int statusId, String shipToName, String carrierName, int cartonCount, String contactName,
            String email, int customerId, long countMiscItems) {
        this.orderType = orderType;
        this.orderNum = orderNum;
        this.shipId = shipId;
        this.shipNum = shipNum;
        this.statusId = statusId;
        this.shipToName = shipToName;
        this.carrierName = carrierName;
        this.cartonCount = cartonCount;
        this.contactName = contactName;
        this.email = email;
        this.customerId = customerId;
        this.countMiscItems = countMiscItems;
    }

    public String getOrderType() {
        return orderType;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public int getShipId() {
        return shipId;
    }

    public String getShipNum() {
        return shipNum;
    }

    public int getStatusId() {
        return statusId;
    }

    public String getShipToName() {
        return shipToName;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public int getCartonCount() {
        return cartonCount;
    }

    public String getContactName() {
        return contactName;
    }

    public String getEmail() {
        return email;
    }

    public int getCustomerId() {
        return customerId;
    }

    /**
     * 0 means the order has no service or miscellaneous lines; the value is passed in, not counted
     * here.
     */
    public long getCountMiscItems() {
        return countMiscItems;
    }
}
