/*
 * Declares every stored column of a product, with getters and setters, on top of the custom field
 * support of CustomFieldEntity, which it parametrises with ProductFpo. Field initialisers give a
 * new product zero price, size, weight and carton count, and switch on the active, taxable, price,
 * sales order list and other-UOM flags. setDefaultValues puts those same values back on an
 * existing object. A persist and update callback keeps dateLastModified at the time of the last
 * write, while dateCreated is left to callers.
 */
package com.dortevia.fbdata.product;

import com.dortevia.fbdata.system.CustomFieldEntity;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Lob;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;

import java.util.Date;

/**
 * The stored fields of a product (the product table). ProductFpo is the entity; this class also
 * serves the callers that still name the product record ProductFPO.
 */
@MappedSuperclass
public class ProductFPO extends CustomFieldEntity<ProductFpo> {

    private static final long serialVersionUID = 1L;

    /**
     * Product number, up to 70 characters; nothing in this class requires it to be set.
     */
    @Column(length = 70)
    private String num;

    @Column(length = 252)
    private String description;

    /**
     * A large object, so the long details have no length limit, unlike the 252-character
     * description.
     */
    @Lob
    private String details;

    /**
     * Part sold by this product. ProductFpo says a kit product has no part of its own, yet this
     * primitive column cannot be null, so such a product still stores a number here.
     */
    @Column(nullable = false)
    private int partId;

    @Column(nullable = false)
    private int uomId;

    /**
     * Starts at Money.ZERO rather than null; setDefaultValues resets it to zero too.
     */
    private Money price = Money.ZERO;

    /**
     * activeFlag, taxableFlag, usePriceFlag, showSoComboFlag and sellableInOtherUoms default to
     * true, both here and in setDefaultValues; kitFlag and kitGroupedFlag are the two that start
     * false.
     */
    @Column(nullable = false)
    private boolean activeFlag = true;

    @Column(nullable = false)
    private boolean taxableFlag = true;

    /**
     * A plain boolean, so an unset value is false: a product is not a kit until this is set, and
     * setDefaultValues clears it and kitGroupedFlag.
     */
    @Column(nullable = false)
    private boolean kitFlag;

    @Column(nullable = false)
    private boolean kitGroupedFlag;

    @Column(nullable = false)
    private boolean usePriceFlag = true;

    @Column(nullable = false)
    private boolean showSoComboFlag = true;

    /**
     * Unlike the other flags it has no Flag suffix, so its getter is isSellableInOtherUoms.
     */
    @Column(nullable = false)
    private boolean sellableInOtherUoms = true;

    /**
     * sku and upc are each limited to 31 characters; nothing in this class checks their format.
     */
    @Column(length = 31)
    private String sku;

    @Column(length = 31)
    private String upc;

    @Column(length = 256)
    private String url;

    /**
     * Large text with no length limit; setDefaultValues leaves it as it is.
     */
    @Lob
    private String alertNote;

    /**
     * Starts at Quantity.ZERO; setDefaultValues also zeroes it, while defaultCartonTypeId is left
     * alone.
     */
    private Quantity cartonCount = Quantity.ZERO;

    @Column(nullable = false)
    private int defaultCartonTypeId;

    @Column(nullable = false)
    private int defaultSoItemType;

    @Column(nullable = false)
    private int displayTypeId;

    /**
     * incomeAccountId, qbClassId and taxId are primitive ints in non-null columns, so an unset
     * link is stored as 0.
     */
    @Column(nullable = false)
    private int incomeAccountId;

    @Column(nullable = false)
    private int qbClassId;

    @Column(nullable = false)
    private int taxId;

    /**
     * len, width, height and weight all start at Quantity.ZERO; setDefaultValues zeroes them again
     * but leaves sizeUomId and weightUomId as they were.
     */
    private Quantity len = Quantity.ZERO;

    private Quantity width = Quantity.ZERO;

    private Quantity height = Quantity.ZERO;

    private Quantity weight = Quantity.ZERO;

    @Column(nullable = false)
    private int sizeUomId;

    @Column(nullable = false)
    private int weightUomId;

    /**
     * accountingId (up to 36 characters) and accountingHash (up to 30) are plain stored strings;
     * nothing here fills or compares them.
     */
    @Column(length = 36)
    private String accountingId;

    @Column(length = 30)
    private String accountingHash;

    /**
     * No callback fills this, unlike dateLastModified; it has to be set through setDateCreated.
     */
    private Date dateCreated;

    private Date dateLastModified;

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public int getUomId() {
        return uomId;
    }

    public void setUomId(int uomId) {
        this.uomId = uomId;
    }

    public Money getPrice() {
        return price;
    }

    public void setPrice(Money price) {
        this.price = price;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    public boolean isTaxableFlag() {
        return taxableFlag;
    }

    public void setTaxableFlag(boolean taxableFlag) {
        this.taxableFlag = taxableFlag;
    }

    public boolean isKitFlag() {
        return kitFlag;
    }

    public void setKitFlag(boolean kitFlag) {
        this.kitFlag = kitFlag;
    }

    public boolean isKitGroupedFlag() {
        return kitGroupedFlag;
    }

    public void setKitGroupedFlag(boolean kitGroupedFlag) {
        this.kitGroupedFlag = kitGroupedFlag;
    }

    public boolean isUsePriceFlag() {
        return usePriceFlag;
    }

    public void setUsePriceFlag(boolean usePriceFlag) {
        this.usePriceFlag = usePriceFlag;
    }

    public boolean isShowSoComboFlag() {
        return showSoComboFlag;
    }

    public void setShowSoComboFlag(boolean showSoComboFlag) {
        this.showSoComboFlag = showSoComboFlag;
    }

    public boolean isSellableInOtherUoms() {
        return sellableInOtherUoms;
    }

    public void setSellableInOtherUoms(boolean sellableInOtherUoms) {
        this.sellableInOtherUoms = sellableInOtherUoms;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getUpc() {
        return upc;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAlertNote() {
        return alertNote;
    }

    public void setAlertNote(String alertNote) {
        this.alertNote = alertNote;
    }

    public Quantity getCartonCount() {
        return cartonCount;
    }

    public void setCartonCount(Quantity cartonCount) {
        this.cartonCount = cartonCount;
    }

    public int getDefaultCartonTypeId() {
        return defaultCartonTypeId;
    }

    public void setDefaultCartonTypeId(int defaultCartonTypeId) {
        this.defaultCartonTypeId = defaultCartonTypeId;
    }

    public int getDefaultSoItemType() {
        return defaultSoItemType;
    }

    public void setDefaultSoItemType(int defaultSoItemType) {
        this.defaultSoItemType = defaultSoItemType;
    }

    public int getDisplayTypeId() {
        return displayTypeId;
    }

    public void setDisplayTypeId(int displayTypeId) {
        this.displayTypeId = displayTypeId;
    }

    public int getIncomeAccountId() {
        return incomeAccountId;
    }

    public void setIncomeAccountId(int incomeAccountId) {
        this.incomeAccountId = incomeAccountId;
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

    public Quantity getLen() {
        return len;
    }

    public void setLen(Quantity len) {
        this.len = len;
    }

    public Quantity getWidth() {
        return width;
    }

    public void setWidth(Quantity width) {
        this.width = width;
    }

    public Quantity getHeight() {
        return height;
    }

    public void setHeight(Quantity height) {
        this.height = height;
    }

    public Quantity getWeight() {
        return weight;
    }

    public void setWeight(Quantity weight) {
        this.weight = weight;
    }

    public int getSizeUomId() {
        return sizeUomId;
    }

    public void setSizeUomId(int sizeUomId) {
        this.sizeUomId = sizeUomId;
    }

    public int getWeightUomId() {
        return weightUomId;
    }

    public void setWeightUomId(int weightUomId) {
        this.weightUomId = weightUomId;
    }

    public String getAccountingId() {
        return accountingId;
    }

    public void setAccountingId(String accountingId) {
        this.accountingId = accountingId;
    }

    public String getAccountingHash() {
        return accountingHash;
    }

    public void setAccountingHash(String accountingHash) {
        this.accountingHash = accountingHash;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    /**
     * Resets the product to the values of a new product: active, taxable, shown on the sales
     * order list, priced by its own price and not a kit.
     */
    public void setDefaultValues() {
        // Only the flags, price, carton count and sizes are reset. Number, descriptions, part,
        // UOMs, links, codes, notes and dates keep their values, so the method can be called on a
        // filled-in product without losing its identity.
        activeFlag = true;
        taxableFlag = true;
        showSoComboFlag = true;
        usePriceFlag = true;
        sellableInOtherUoms = true;
        // Both kit flags go false here, so a kit product reset this way stops being flagged as a
        // kit, and nothing in this method removes its kit items.
        kitFlag = false;
        kitGroupedFlag = false;
        price = Money.ZERO;
        cartonCount = Quantity.ZERO;
        len = Quantity.ZERO;
        width = Quantity.ZERO;
        height = Quantity.ZERO;
        weight = Quantity.ZERO;
    }

    /**
     * Runs before insert and before each update, replacing whatever setDateLastModified stored
     * with the current time.
     */
    @PrePersist
    @PreUpdate
    private void stampLastModified() {
        dateLastModified = new Date();
    }
}
