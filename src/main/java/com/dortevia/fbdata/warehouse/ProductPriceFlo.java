/*
 * Declares the read-only view of one product under a pricing rule. It holds the product number and
 * description, the current price, the new price the rule gives, and the cost and price figures the
 * rule can start from. There are only getters, and getId comes from FBData.
 */
package com.dortevia.fbdata.warehouse;

import com.dortevia.fbdata.FBData;
import com.peldatec.util.Money;

import java.io.Serializable;

/**
 * A product of a pricing rule with its current price, the price the rule gives and the costs and
 * prices the rule can be based on.
 */
public interface ProductPriceFlo extends FBData<ProductPriceFlo>, Serializable {

    String getNum();

    String getDescription();

    Money getCurrentPrice();

    Money getNewPrice();

    Money getAvgCost();

    /**
     * The cost from the product's default vendor, one of the figures the rule can start from.
     */
    Money getDefaultVendorsCost();

    Money getLastCost();

    Money getStdCost();

    Money getListPrice();

    Money getCustomerLastPrice();
}
