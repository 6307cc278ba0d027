/*
 * Implements the vendor summary as plain serializable fields, filled either one by one through the
 * setters or in one step from a stored VendorFpo. The copying constructor renames several values
 * on the way: the vendor's account number becomes number, its active flag becomes active and its
 * currency id becomes currencyDefault. Everything else is a plain getter and setter.
 */
package com.dortevia.fbdata.purchases;

import com.dortevia.fbdata.vendor.VendorFpo;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

/**
 * The serializable VendorSearch that the server fills and sends to clients.
 */
public class VendorSearchImpl implements VendorSearch {

    private static final long serialVersionUID = 1L;

    private int id;

    private String name;

    private String number;

    private boolean active;

    private Money minOrderAmount;

    private int currencyDefault;

    private Quantity currencyRate;

    private int leadTime;

    private int taxRateId;

    /**
     * For callers that fill the summary through the setters; until then the fields stay 0, false
     * or null.
     */
    public VendorSearchImpl() {
    }

    /**
     * Takes the summary from a stored vendor.
     */
    public VendorSearchImpl(VendorFpo vendorFpo) {
        id = vendorFpo.getId();
        name = vendorFpo.getName();
        // number takes the vendor's account number, not its database id, which goes to id.
        number = vendorFpo.getAccountNum();
        active = vendorFpo.isActiveFlag();
        minOrderAmount = vendorFpo.getMinOrderAmount();
        currencyDefault = vendorFpo.getCurrencyId();
        // The vendor's rate is wrapped in a new Quantity. A stored rate of zero therefore arrives
        // as a zero quantity, which readers take to mean that the currency record's rate applies.
        currencyRate = new Quantity(vendorFpo.getCurrencyRate());
        leadTime = vendorFpo.getLeadTime();
        taxRateId = vendorFpo.getTaxRateId();
    }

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
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public Money getMinOrderAmount() {
        return minOrderAmount;
    }

    @Override
    public void setMinOrderAmount(Money minOrderAmount) {
        this.minOrderAmount = minOrderAmount;
    }

    @Override
    public int getCurrencyDefault() {
        return currencyDefault;
    }

    @Override
    public void setCurrencyDefault(int currencyDefault) {
        this.currencyDefault = currencyDefault;
    }

    @Override
    public Quantity getCurrencyRate() {
        return currencyRate;
    }

    @Override
    public void setCurrencyRate(Quantity currencyRate) {
        this.currencyRate = currencyRate;
    }

    @Override
    public int getLeadTime() {
        return leadTime;
    }

    @Override
    public void setLeadTime(int leadTime) {
        this.leadTime = leadTime;
    }

    @Override
    public int getTaxRateId() {
        return taxRateId;
    }

    @Override
    public void setTaxRateId(int taxRateId) {
        this.taxRateId = taxRateId;
    }
}
