/*
 * Holds one product row, joined with the part it sells, as values the constructor fixes and the
 * getters return unchanged. Product values use primitives and are always present. Every part
 * value, and qbClassId, taxId and taxable, use wrapper types and can be null. Nothing here
 * converts, checks or derives a value.
 */
package com.dortevia.fbdata.transformers.sales;

import com.peldatec.util.Money;

import java.io.Serializable;

/**
 * A row of the product search and product cache lists: the product with its unit, and the part
 * it sells (part values are null for a product without a part).
 */
public class ProductSearchTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int productId;
    private final String productNumber;
    private final String productDescription;
    private final String sku;
    private final String upc;
    private final boolean productActiveFlag;
    private final boolean showSoComboFlag;
    private final boolean kitFlag;
    private final Money price;
    private final int productUomId;
    private final String productUomCode;
    private final boolean productUomIntegral;
    /**
     * Integer rather than int, so it can be null; code that unboxes it into an int throws
     * NullPointerException on a row with no part, and the same holds for partTypeId, partBomId,
     * qbClassId and taxId.
     */
    private final Integer partId;
    private final String partNumber;
    private final String partDescription;
    private final Integer partTypeId;
    private final String partUomCode;
    private final Integer partBomId;
    /**
     * This Boolean and partActiveFlag can be null, so a test like if (row.isPartConfigurable())
     * throws NullPointerException on a partless row, while
     * Boolean.TRUE.equals(row.isPartConfigurable()) yields false there.
     */
    private final Boolean partConfigurable;
    private final Boolean partActiveFlag;
    private final Integer qbClassId;
    private final Integer taxId;
    private final Boolean taxable;

    /**
     * Twenty-three positional arguments with runs of one type, such as three booleans after upc
     * and several Strings and Integers among the part values, so a swapped pair still compiles;
     * this order binds every caller.
     */
    public ProductSearchTransformer(int productId, String productNumber, String productDescription,
            String sku, String upc, boolean productActiveFlag, boolean showSoComboFlag, boolean kitFlag,
            Money price, int productUomId, String productUomCode, boolean productUomIntegral, Integer partId,
            String partNumber, String partDescription, Integer partTypeId, String partUomCode,
            Integer partBomId, Boolean partConfigurable, Boolean partActiveFlag, Integer qbClassId,
            Integer taxId, Boolean taxable) {
        this.productId = productId;
        this.productNumber = productNumber;
        this.productDescription = productDescription;
        this.sku = sku;
        this.upc = upc;
        this.productActiveFlag = productActiveFlag;
        this.showSoComboFlag = showSoComboFlag;
        this.kitFlag = kitFlag;
        this.price = price;
        this.productUomId = productUomId;
        this.productUomCode = productUomCode;
        this.productUomIntegral = productUomIntegral;
        this.partId = partId;
        this.partNumber = partNumber;
        this.partDescription = partDescription;
        this.partTypeId = partTypeId;
        this.partUomCode = partUomCode;
        this.partBomId = partBomId;
        this.partConfigurable = partConfigurable;
        this.partActiveFlag = partActiveFlag;
        this.qbClassId = qbClassId;
        this.taxId = taxId;
        this.taxable = taxable;
    }

    public int getProductId() {
        return productId;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public String getSku() {
        return sku;
    }

    public String getUpc() {
        return upc;
    }

    public boolean isProductActiveFlag() {
        return productActiveFlag;
    }

    public boolean isShowSoComboFlag() {
        return showSoComboFlag;
    }

    public boolean isKitFlag() {
        return kitFlag;
    }

    public Money getPrice() {
        return price;
    }

    public int getProductUomId() {
        return productUomId;
    }

    public String getProductUomCode() {
        return productUomCode;
    }

    public boolean isProductUomIntegral() {
        return productUomIntegral;
    }

    public Integer getPartId() {
        return partId;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public String getPartDescription() {
        return partDescription;
    }

    public Integer getPartTypeId() {
        return partTypeId;
    }

    public String getPartUomCode() {
        return partUomCode;
    }

    public Integer getPartBomId() {
        return partBomId;
    }

    /**
     * Named with "is" but returns a Boolean. The JavaBeans convention keeps "is" for primitive
     * boolean, so bean tools may not see this as a property, and the value can be null.
     */
    public Boolean isPartConfigurable() {
        return partConfigurable;
    }

    public Boolean isPartActiveFlag() {
        return partActiveFlag;
    }

    public Integer getQbClassId() {
        return qbClassId;
    }

    public Integer getTaxId() {
        return taxId;
    }

    /**
     * Like isPartConfigurable, this may return null, so unboxing it directly into a boolean can
     * throw.
     */
    public Boolean isTaxable() {
        return taxable;
    }
}
