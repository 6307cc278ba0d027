/*
 * Plain data holder for a cost rule that ties a unit cost and a quantity to a vendor and a part.
 * Its only computed value is the total, which is worked out again on each call and never stored.
 */
package com.dortevia.fbo.impl;

import com.dortevia.fbo.VendorCostRule;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

/**
 * The {@link VendorCostRule} held in plain fields; it travels to clients by serialization.
 */
public class VendorCostRuleImpl implements VendorCostRule {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String desc;
    private int vendorID;
    /**
     * A bare ID; no part object is held or looked up here.
     */
    private int partId;
    /**
     * Must be set before calculateTotalCost is called, as must unitCost; both start null.
     */
    private Quantity qty;
    private Money unitCost;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    @Override
    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public int getVendorID() {
        return vendorID;
    }

    @Override
    public void setVendorID(int vendorID) {
        this.vendorID = vendorID;
    }

    @Override
    public int getPartId() {
        return partId;
    }

    @Override
    public void setPartId(int partId) {
        this.partId = partId;
    }

    @Override
    public Quantity getQty() {
        return qty;
    }

    @Override
    public void setQty(Quantity qty) {
        this.qty = qty;
    }

    @Override
    public Money getUnitCost() {
        return unitCost;
    }

    @Override
    public void setUnitCost(Money unitCost) {
        this.unitCost = unitCost;
    }

    @Override
    public Money calculateTotalCost() {
        // Calls multiply on unitCost with qty, so changing either field through its setter changes
        // the next result.
        return unitCost.multiply(qty);
    }
}
