/*
 * Holds what a pricing rule needs about one product: its identity, its price, four unit ids, and
 * the costs and last price to weigh against each other. The constructor fixes every value. The
 * product and unit fields are final, while the standard, average, vendor last and default vendor
 * last costs can be replaced later through their setters. Each Money and String is kept as passed,
 * with no null check, so an absent cost stays null and reaches the reader as null.
 */
package com.dortevia.fbdata.transformers.sales;

import com.peldatec.util.Money;

import java.io.Serializable;

/**
 * The prices and costs of a product that a pricing rule is worked out from: the product price,
 * the part's standard and average cost, the last cost from a vendor and from the default vendor
 * (each in its vendor part's unit) and the customer's last price of the product.
 */
public class PricingRuleInfoTransformer implements Serializable {

    /**
     * Fixed at 1, so serialized instances stay readable while the class changes in compatible
     * ways; an incompatible change to the fields needs a new value here.
     */
    private static final long serialVersionUID = 1L;

    private final int productId;
    private final String productNum;
    private final String productDescription;
    private final Money productPrice;
    private final int productUomId;
    private final int partUomId;
    /**
     * The first of the four cost fields left non-final; these four are the only state that can
     * change after construction.
     */
    private Money partStdCost;
    private Money partAvgCost;
    private Money vendorPartLastCost;
    private final int vendorPartUomId;
    private Money defaultVendorPartLastCost;
    private final int defaultVendorPartUomId;
    private final Money customerPartLastPrice;

    /**
     * Thirteen positional arguments with runs of one type, such as productUomId and partUomId or
     * partStdCost and partAvgCost, so a caller that swaps a pair still compiles and silently mixes
     * the values; every caller must follow this order.
     */
    public PricingRuleInfoTransformer(int productId, String productNum, String productDescription,
            Money productPrice, int productUomId, int partUomId, Money partStdCost, Money partAvgCost,
            Money vendorPartLastCost, int vendorPartUomId, Money defaultVendorPartLastCost,
            int defaultVendorPartUomId, Money customerPartLastPrice) {
        this.productId = productId;
        this.productNum = productNum;
        this.productDescription = productDescription;
        this.productPrice = productPrice;
        this.productUomId = productUomId;
        this.partUomId = partUomId;
        this.partStdCost = partStdCost;
        this.partAvgCost = partAvgCost;
        this.vendorPartLastCost = vendorPartLastCost;
        this.vendorPartUomId = vendorPartUomId;
        this.defaultVendorPartLastCost = defaultVendorPartLastCost;
        this.defaultVendorPartUomId = defaultVendorPartUomId;
        this.customerPartLastPrice = customerPartLastPrice;
    }

    public int getProductId() {
        return productId;
    }

    public String getProductNum() {
        return productNum;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public Money getProductPrice() {
        return productPrice;
    }

    public int getProductUomId() {
        return productUomId;
    }

    public int getPartUomId() {
        return partUomId;
    }

    public Money getPartStdCost() {
        return partStdCost;
    }

    public void setPartStdCost(Money partStdCost) {
        this.partStdCost = partStdCost;
    }

    public Money getPartAvgCost() {
        return partAvgCost;
    }

    public void setPartAvgCost(Money partAvgCost) {
        this.partAvgCost = partAvgCost;
    }

    public Money getVendorPartLastCost() {
        return vendorPartLastCost;
    }

    /**
     * Replaces only the cost: vendorPartUomId keeps the unit given to the constructor, so a value
     * set here is read against that unchanged unit id.
     */
    public void setVendorPartLastCost(Money vendorPartLastCost) {
        this.vendorPartLastCost = vendorPartLastCost;
    }

    public int getVendorPartUomId() {
        return vendorPartUomId;
    }

    public Money getDefaultVendorPartLastCost() {
        return defaultVendorPartLastCost;
    }

    public void setDefaultVendorPartLastCost(Money defaultVendorPartLastCost) {
        this.defaultVendorPartLastCost = defaultVendorPartLastCost;
    }

    public int getDefaultVendorPartUomId() {
        return defaultVendorPartUomId;
    }

    public Money getCustomerPartLastPrice() {
        return customerPartLastPrice;
    }
}
