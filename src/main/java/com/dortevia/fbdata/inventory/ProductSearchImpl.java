/*
 * Holds a product in a flat, serializable form for the product cache and search lists, pairing the
 * product's own fields with those of its part. It is built empty and filled by setters, or copied
 * from another instance. Nothing is derived, and compareTo orders products by number. The
 * accessors store and return values directly.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FBData;
import com.dortevia.sdk.constants.PartTypeConst;
import com.peldatec.util.Money;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * A product as kept in the product cache and listed in product searches: the product's number,
 * description, UOM and flags with the number, description and type of its part, and the
 * customer part numbers of the product (customer id to customer part number).
 */
public class ProductSearchImpl implements FBData<ProductSearchImpl>, Serializable, Comparable<ProductSearchImpl> {

    private static final long serialVersionUID = 1L;

    private int id;
    private String productNum;
    private String productDesc;
    private String productSKU;
    private String productUPC;
    private String productUOM;
    private int productUOMID;
    private boolean productUOMIsIntegral;
    /**
     * New products default to active, to showOnSO true and to an active part; the other flags
     * start false and the ids at 0.
     */
    private boolean active = true;
    private boolean showOnSO = true;
    private boolean kitFlag;
    /**
     * Price starts at Money.ZERO, so a product filled without a price shows zero rather than null.
     */
    private Money price = Money.ZERO;
    private int qbClassId;
    private int taxId;
    private boolean taxable;
    private int partID;
    private String partNum;
    private String partDesc;
    private String partUOM;
    private boolean partActive = true;
    /**
     * No default: productType stays null until set, so callers must allow for a null type.
     */
    private PartTypeConst productType;
    private boolean configurable;
    /**
     * A plain boolean here, unlike the Boolean in PartSearchImpl, so hasBOM() needs no null check.
     */
    private boolean hasBOM;
    /**
     * Maps a customer id to that customer's part number for this product, for example customer 5
     * to "C-5-100"; the map starts empty.
     */
    private Map<Integer,String> customerPartNums = new HashMap<>();

    public ProductSearchImpl() {
    }

    /**
     * A copy of another product search; the customer part numbers are copied into a map of their
     * own.
     */
    public ProductSearchImpl(ProductSearchImpl other) {
        // Copies every field. The customer map is copied into a new HashMap holding the same
        // Integer and String objects, so each copy can gain or lose entries on its own. The
        // other's map must not be null, since new HashMap of null throws NullPointerException.
        id = other.id;
        productNum = other.productNum;
        productDesc = other.productDesc;
        productSKU = other.productSKU;
        productUPC = other.productUPC;
        productUOM = other.productUOM;
        productUOMID = other.productUOMID;
        productUOMIsIntegral = other.productUOMIsIntegral;
        active = other.active;
        showOnSO = other.showOnSO;
        kitFlag = other.kitFlag;
        price = other.price;
        qbClassId = other.qbClassId;
        taxId = other.taxId;
        taxable = other.taxable;
        partID = other.partID;
        partNum = other.partNum;
        partDesc = other.partDesc;
        partUOM = other.partUOM;
        partActive = other.partActive;
        productType = other.productType;
        configurable = other.configurable;
        hasBOM = other.hasBOM;
        customerPartNums = new HashMap<>(other.customerPartNums);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProductNum() {
        return productNum;
    }

    public void setProductNum(String productNum) {
        this.productNum = productNum;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public String getProductSKU() {
        return productSKU;
    }

    public void setProductSKU(String productSKU) {
        this.productSKU = productSKU;
    }

    public String getProductUPC() {
        return productUPC;
    }

    public void setProductUPC(String productUPC) {
        this.productUPC = productUPC;
    }

    public String getProductUOM() {
        return productUOM;
    }

    public void setProductUOM(String productUOM) {
        this.productUOM = productUOM;
    }

    public int getProductUOMID() {
        return productUOMID;
    }

    public void setProductUOMID(int productUOMID) {
        this.productUOMID = productUOMID;
    }

    public boolean isProductUOMIsIntegral() {
        return productUOMIsIntegral;
    }

    public void setProductUOMIsIntegral(boolean productUOMIsIntegral) {
        this.productUOMIsIntegral = productUOMIsIntegral;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isShowOnSO() {
        return showOnSO;
    }

    public void setShowOnSO(boolean showOnSO) {
        this.showOnSO = showOnSO;
    }

    /**
     * The getter is named isKit while the setter is setKitFlag; both use kitFlag.
     */
    public boolean isKit() {
        return kitFlag;
    }

    public void setKitFlag(boolean kitFlag) {
        this.kitFlag = kitFlag;
    }

    public Money getPrice() {
        return price;
    }

    public void setPrice(Money price) {
        this.price = price;
    }

    public int getQbClassId() {
        return qbClassId;
    }

    public void setQbClassId(int qbClassId) {
        this.qbClassId = qbClassId;
    }

    public int getTaxId() {
        return taxId;
    }

    public void setTaxId(int taxId) {
        this.taxId = taxId;
    }

    public boolean isTaxable() {
        return taxable;
    }

    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }

    /**
     * partID, partNum, partDesc, partUOM and partActive describe the product's part and are set
     * separately from the product fields; nothing here keeps them in step with the part.
     */
    public int getPartID() {
        return partID;
    }

    public void setPartID(int partID) {
        this.partID = partID;
    }

    public String getPartNum() {
        return partNum;
    }

    public void setPartNum(String partNum) {
        this.partNum = partNum;
    }

    public String getPartDesc() {
        return partDesc;
    }

    public void setPartDesc(String partDesc) {
        this.partDesc = partDesc;
    }

    public String getPartUOM() {
        return partUOM;
    }

    public void setPartUOM(String partUOM) {
        this.partUOM = partUOM;
    }

    public boolean isPartActive() {
        return partActive;
    }

    public void setPartActive(boolean partActive) {
        this.partActive = partActive;
    }

    public PartTypeConst getProductType() {
        return productType;
    }

    public void setProductType(PartTypeConst productType) {
        this.productType = productType;
    }

    public boolean isConfigurable() {
        return configurable;
    }

    public void setConfigurable(boolean configurable) {
        this.configurable = configurable;
    }

    public boolean hasBOM() {
        return hasBOM;
    }

    public void setHasBOM(boolean hasBOM) {
        this.hasBOM = hasBOM;
    }

    /**
     * Returns the live map, so a caller's changes show in this product.
     */
    public Map<Integer,String> getCustomerPartNums() {
        return customerPartNums;
    }

    /**
     * Stores the map as passed, sharing it with the caller. A null is kept as null, so
     * getCustomerPartNums then returns null and copying this product throws NullPointerException.
     */
    public void setCustomerPartNums(Map<Integer,String> customerPartNums) {
        this.customerPartNums = customerPartNums;
    }

    /**
     * Products sort by their number, e.g. in the part and product renaming export.
     */
    @Override
    public int compareTo(ProductSearchImpl other) {
        // Same order as PartSearchImpl: null numbers first, then case-sensitive String order, so
        // "P-10" sorts before "P-2" and "Z1" before "a1".
        return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(getProductNum(), other.getProductNum());
    }
}
