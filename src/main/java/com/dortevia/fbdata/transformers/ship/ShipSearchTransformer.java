/*
 * Holds one shipment search row in which the so, po and xo groups of fields sit side by side after
 * the shipment and carrier values. Every value is set once by the constructor and read back
 * unchanged. Nothing here ties orderTypeName to the group that holds values, so a reader choosing
 * between soNum, poNum and xoNum must test for null itself.
 */
package com.dortevia.fbdata.transformers.ship;

import java.io.Serializable;
import java.util.Date;

/**
 * A row of the shipment search list: the shipment and the order it ships (so, po or xo values,
 * the others null).
 */
public class ShipSearchTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int shipId;
    private final String shipNum;
    private final String orderTypeName;
    private final String shipStatusName;
    private final String carrierName;
    private final String carrierService;
    private final Date shipDateShipped;
    private final String soNum;
    private final String soShipToName;
    private final String soCustomerPo;
    /**
     * Each group has its own date: soDateFirstShip, poDateFirstShip and xoDateScheduled. A reader
     * sorting rows of mixed order types by date must pick whichever of the three is non-null.
     */
    private final Date soDateFirstShip;
    private final String poNum;
    private final String poRemitToName;
    private final String poVendorSo;
    private final Date poDateFirstShip;
    private final String xoNum;
    private final String xoShipToName;
    private final Date xoDateScheduled;
    /**
     * A primitive boolean, so unlike the group fields it is never null; it is always true or
     * false, whatever fromLgName and toLgName hold.
     */
    private final boolean ownerIsFrom;
    private final String fromLgName;
    private final String toLgName;

    /**
     * Twenty-one positional arguments with long runs of Strings and several Dates, so swapping,
     * for example, soShipToName with soCustomerPo, or poRemitToName with poVendorSo, compiles
     * without warning; this order binds every caller.
     */
    public ShipSearchTransformer(int shipId, String shipNum, String orderTypeName, String shipStatusName,
            String carrierName, String carrierService, Date shipDateShipped, String soNum,
            String soShipToName, String soCustomerPo, Date soDateFirstShip, String poNum,
            String poRemitToName, String poVendorSo, Date poDateFirstShip, String xoNum, String xoShipToName,
            Date xoDateScheduled, boolean ownerIsFrom, String fromLgName, String toLgName) {
        this.shipId = shipId;
        this.shipNum = shipNum;
        this.orderTypeName = orderTypeName;
        this.shipStatusName = shipStatusName;
        this.carrierName = carrierName;
        this.carrierService = carrierService;
        this.shipDateShipped = shipDateShipped;
        this.soNum = soNum;
        this.soShipToName = soShipToName;
        this.soCustomerPo = soCustomerPo;
        this.soDateFirstShip = soDateFirstShip;
        this.poNum = poNum;
        this.poRemitToName = poRemitToName;
        this.poVendorSo = poVendorSo;
        this.poDateFirstShip = poDateFirstShip;
        this.xoNum = xoNum;
        this.xoShipToName = xoShipToName;
        this.xoDateScheduled = xoDateScheduled;
        this.ownerIsFrom = ownerIsFrom;
        this.fromLgName = fromLgName;
        this.toLgName = toLgName;
    }

    public int getShipId() {
        return shipId;
    }

    public String getShipNum() {
        return shipNum;
    }

    public String getOrderTypeName() {
        return orderTypeName;
    }

    public String getShipStatusName() {
        return shipStatusName;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public String getCarrierService() {
        return carrierService;
    }

    /**
     * Returns the Date instance given to the constructor, not a copy, as do the other Date
     * getters, so changing it changes this row.
     */
    public Date getShipDateShipped() {
        return shipDateShipped;
    }

    public String getSoNum() {
        return soNum;
    }

    public String getSoShipToName() {
        return soShipToName;
    }

    public String getSoCustomerPo() {
        return soCustomerPo;
    }

    public Date getSoDateFirstShip() {
        return soDateFirstShip;
    }

    public String getPoNum() {
        return poNum;
    }

    public String getPoRemitToName() {
        return poRemitToName;
    }

    public String getPoVendorSo() {
        return poVendorSo;
    }

    public Date getPoDateFirstShip() {
        return poDateFirstShip;
    }

    public String getXoNum() {
        return xoNum;
    }

    public String getXoShipToName() {
        return xoShipToName;
    }

    public Date getXoDateScheduled() {
        return xoDateScheduled;
    }

    public boolean isOwnerIsFrom() {
        return ownerIsFrom;
    }

    public String getFromLgName() {
        return fromLgName;
    }

    public String getToLgName() {
        return toLgName;
    }
}
