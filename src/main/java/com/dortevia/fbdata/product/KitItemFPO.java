/*
 * Declares the columns of one kit line as plain fields with getters and setters, for KitItemFpo to
 * map onto its table. Its only behaviour is a callback that stamps dateLastModified with the
 * current time each time the row is first saved or later updated. Nothing here checks the
 * quantities, ids or types against each other.
 */
package com.dortevia.fbdata.product;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Lob;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;

import java.util.Date;

/**
 * The stored fields of a kit item (the kititem table); KitItemFpo is the entity.
 */
@MappedSuperclass
public class KitItemFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int kitProductId;

    @Column(nullable = false)
    private int productId;

    @Column(nullable = false)
    private int kitTypeId;

    /**
     * Kind of line (fixed product, choice, discount and so on, per KitItemFpo); for a choice line,
     * the products come from KitOptionFpo rows whose kitItemId is this item's id.
     */
    @Column(nullable = false)
    private int kitItemTypeId;

    @Column(nullable = false)
    private int soItemTypeId;

    @Column(length = 256)
    private String description;

    @Lob
    private String note;

    /**
     * Starts at Quantity.ZERO like minQty and maxQty; the class does not check that it lies
     * between them.
     */
    private Quantity defaultQty = Quantity.ZERO;

    private Quantity minQty = Quantity.ZERO;

    private Quantity maxQty = Quantity.ZERO;

    /**
     * Starts at Money.ZERO, so a new line adds no price adjustment until one is set.
     */
    private Money qtyPriceAdjustment = Money.ZERO;

    /**
     * discountId, taxRateId and uomId are primitive ints in non-null columns, so an unset one is
     * stored as 0.
     */
    @Column(nullable = false)
    private int discountId;

    @Column(nullable = false)
    private int taxRateId;

    @Column(nullable = false)
    private int uomId;

    /**
     * Integer used to order the lines of a kit; it defaults to 0, so lines that were never given
     * one tie.
     */
    @Column(nullable = false)
    private int sortOrder;

    /**
     * No callback in this class fills it, unlike dateLastModified; it must be set through
     * setDateCreated.
     */
    private Date dateCreated;

    private Date dateLastModified;

    public int getKitProductId() {
        return kitProductId;
    }

    public void setKitProductId(int kitProductId) {
        this.kitProductId = kitProductId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getKitTypeId() {
        return kitTypeId;
    }

    public void setKitTypeId(int kitTypeId) {
        this.kitTypeId = kitTypeId;
    }

    public int getKitItemTypeId() {
        return kitItemTypeId;
    }

    public void setKitItemTypeId(int kitItemTypeId) {
        this.kitItemTypeId = kitItemTypeId;
    }

    public int getSoItemTypeId() {
        return soItemTypeId;
    }

    public void setSoItemTypeId(int soItemTypeId) {
        this.soItemTypeId = soItemTypeId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Quantity getDefaultQty() {
        return defaultQty;
    }

    public void setDefaultQty(Quantity defaultQty) {
        this.defaultQty = defaultQty;
    }

    public Quantity getMinQty() {
        return minQty;
    }

    public void setMinQty(Quantity minQty) {
        this.minQty = minQty;
    }

    public Quantity getMaxQty() {
        return maxQty;
    }

    public void setMaxQty(Quantity maxQty) {
        this.maxQty = maxQty;
    }

    public Money getQtyPriceAdjustment() {
        return qtyPriceAdjustment;
    }

    public void setQtyPriceAdjustment(Money qtyPriceAdjustment) {
        this.qtyPriceAdjustment = qtyPriceAdjustment;
    }

    public int getDiscountId() {
        return discountId;
    }

    public void setDiscountId(int discountId) {
        this.discountId = discountId;
    }

    public int getTaxRateId() {
        return taxRateId;
    }

    public void setTaxRateId(int taxRateId) {
        this.taxRateId = taxRateId;
    }

    public int getUomId() {
        return uomId;
    }

    public void setUomId(int uomId) {
        this.uomId = uomId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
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
     * Runs before the first insert and before each update, overwriting whatever
     * setDateLastModified stored with the current time; loading a row alone does not run it.
     */
    @PrePersist
    @PreUpdate
    private void stampLastModified() {
        dateLastModified = new Date();
    }
}
