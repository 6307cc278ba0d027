/*
 * Carries one row of the ship-now list as a plain serializable bean: whether the user picked it,
 * the order and shipment it refers to, where it goes, how many cartons and which carrier, and the
 * contact to notify. It has no logic, and each setter overwrites its field; ints start at 0,
 * strings at null and shipThis at false. The order type and service flag are display text, while
 * the shipment, customer and status are ids.
 */
package com.dortevia.fbo.impl.shipping;

import java.io.Serializable;

/**
 * An order ready to be shipped at once, as listed for the ship-now dialog: the shipment, where it
 * goes and whom to notify.
 */
public class ShipNowOrder implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts false, so no order is picked until a caller sets it.
     */
    private boolean shipThis;
    private String orderType;
    private String orderNum;
    private String shipToName;
    private int cartonCount;
    private String carrierName;
    private String email;
    private String contactName;
    /**
     * Text rather than boolean, so callers compare against the stored strings.
     */
    private String hasService;
    /**
     * Both the shipment id and the shipment number are kept, and nothing here ties them together.
     */
    private int shipId;
    private int customerId;
    private String shipNum;
    /**
     * Status is held as an id here, not as the text used in shipment search rows.
     */
    private int shipStatusId;

    /** True when the user chose to ship the order. */
    public boolean isShipThis() {
        return shipThis;
    }

    public void setShipThis(boolean shipThis) {
        this.shipThis = shipThis;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getShipToName() {
        return shipToName;
    }

    public void setShipToName(String shipToName) {
        this.shipToName = shipToName;
    }

    public int getCartonCount() {
        return cartonCount;
    }

    public void setCartonCount(int cartonCount) {
        this.cartonCount = cartonCount;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    /** "Yes" when the order has service items, else "No". */
    public String getHasService() {
        return hasService;
    }

    public void setHasService(String hasService) {
        this.hasService = hasService;
    }

    public int getShipId() {
        return shipId;
    }

    public void setShipId(int shipId) {
        this.shipId = shipId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public String getShipNum() {
        return shipNum;
    }

    public void setShipNum(String shipNum) {
        this.shipNum = shipNum;
    }

    public int getShipStatusId() {
        return shipStatusId;
    }

    public void setShipStatusId(int shipStatusId) {
        this.shipStatusId = shipStatusId;
    }
}
