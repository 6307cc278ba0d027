/*
 * Holds a tax rate's fields as plain properties, filled through the setters by the code that loads
 * the cache; the type tells whether rate or amount is the charge. A new instance has id 0, no name
 * or type, a rate of 0.0, a null amount, no order type limit and vendor id 0, and is neither
 * active nor default.
 */
package com.dortevia.fbdata;

import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.peldatec.util.Money;

import java.io.Serializable;

/**
 * A tax rate as kept in the tax rate cache and sent to clients: a percentage rate or a flat
 * amount, its tax code, the agency vendor and whether it applies to one order type only. A new
 * instance is the empty rate that items fall back to when they have none.
 */
public class TaxRateSearch implements FBData<TaxRateSearch>, Serializable {

    private static final long serialVersionUID = 1L;

    private int id;

    private String name;

    private String description;

    private boolean active;

    /**
     * The kind of rate; null until it is set.
     */
    private TaxRateTypeConst type;

    private String taxCode;

    /** The fraction charged by a percentage rate, e.g. 0.0825 for 8.25 %. */
    private double rate;

    /** The amount charged by a flat rate. */
    private Money amount;

    /** The order type the rate is limited to, or null for all order types. */
    private Integer orderTypeID;

    /**
     * Stays 0 until a vendor is set.
     */
    private int vendorId;

    private boolean defaultFlag;

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public TaxRateTypeConst getType() {
        return type;
    }

    public void setType(TaxRateTypeConst type) {
        this.type = type;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public Money getAmount() {
        return amount;
    }

    public void setAmount(Money amount) {
        this.amount = amount;
    }

    public Integer getOrderTypeID() {
        return orderTypeID;
    }

    public void setOrderTypeID(Integer orderTypeID) {
        this.orderTypeID = orderTypeID;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public boolean isDefaultFlag() {
        return defaultFlag;
    }

    public void setDefaultFlag(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }
}
