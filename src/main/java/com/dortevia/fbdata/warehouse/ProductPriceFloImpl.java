/*
 * Implements ProductPriceFlo as an immutable value whose fields are all final and set once by the
 * constructor, with no setters. Each getter returns the reference it was given, so a null argument
 * comes back as null. The class does not override equals or hashCode, so two rows with the same id
 * are still distinct objects.
 */
package com.dortevia.fbdata.warehouse;

import com.peldatec.util.Money;

import java.io.Serializable;

/**
 * A product of a pricing rule with its current price, the price the rule gives and the costs and
 * prices the rule can be based on.
 */
public class ProductPriceFloImpl implements ProductPriceFlo, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * getId overrides FBData and returns this value.
     */
    private final int id;
    private final String num;
    private final String description;
    private final Money currentPrice;
    private final Money newPrice;
    private final Money avgCost;
    private final Money defaultVendorsCost;
    private final Money lastCost;
    private final Money stdCost;
    private final Money listPrice;
    private final Money customerLastPrice;

    /**
     * Nine Money arguments sit in a row, so swapping two of them, such as avgCost and lastCost,
     * still compiles and silently puts each value behind the wrong getter. Match the argument
     * order to the field order exactly.
     */
    public ProductPriceFloImpl(int id, String num, String description, Money currentPrice, Money newPrice,
            Money avgCost, Money defaultVendorsCost, Money lastCost, Money stdCost, Money listPrice,
            Money customerLastPrice) {
        this.id = id;
        this.num = num;
        this.description = description;
        this.currentPrice = currentPrice;
        this.newPrice = newPrice;
        this.avgCost = avgCost;
        this.defaultVendorsCost = defaultVendorsCost;
        this.lastCost = lastCost;
        this.stdCost = stdCost;
        this.listPrice = listPrice;
        this.customerLastPrice = customerLastPrice;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getNum() {
        return num;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Money getCurrentPrice() {
        return currentPrice;
    }

    @Override
    public Money getNewPrice() {
        return newPrice;
    }

    @Override
    public Money getAvgCost() {
        return avgCost;
    }

    @Override
    public Money getDefaultVendorsCost() {
        return defaultVendorsCost;
    }

    @Override
    public Money getLastCost() {
        return lastCost;
    }

    @Override
    public Money getStdCost() {
        return stdCost;
    }

    @Override
    public Money getListPrice() {
        return listPrice;
    }

    @Override
    public Money getCustomerLastPrice() {
        return customerLastPrice;
    }
}
