/*
 * Stores one choosable product of a kit item, tied to it by kitItemId, with its own price
 * adjustment, sort order and default flag. A callback stamps dateLastModified with the current
 * time on insert and on update; dateCreated is left to callers.
 */
package com.dortevia.fbdata.product;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Money;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.util.Date;

/**
 * A product that can be chosen for a kit item, with the price adjustment it brings; one option of
 * an item can be the default.
 */
@Entity
@Table(name = "kitoption")
public class KitOptionFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the KitItemFpo this option belongs to; all options of one item share this value.
     */
    @Column(nullable = false)
    private int kitItemId;

    @Column(nullable = false)
    private int productId;

    /**
     * Starts at Money.ZERO, so a new option brings no price change until one is set.
     */
    private Money priceAdjustment = Money.ZERO;

    /**
     * Nothing here clears the flag on an item's other options, so keeping just one default per
     * item is up to the caller.
     */
    @Column(nullable = false)
    private boolean defaultFlag;

    /**
     * Defaults to 0; orders the options of one item.
     */
    @Column(nullable = false)
    private int sortOrder;

    private Date dateCreated;

    private Date dateLastModified;

    public int getKitItemId() {
        return kitItemId;
    }

    public void setKitItemId(int kitItemId) {
        this.kitItemId = kitItemId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public Money getPriceAdjustment() {
        return priceAdjustment;
    }

    public void setPriceAdjustment(Money priceAdjustment) {
        this.priceAdjustment = priceAdjustment;
    }

    public boolean isDefaultFlag() {
        return defaultFlag;
    }

    public void setDefaultFlag(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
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
     * Overwrites any value given to setDateLastModified before each insert and each update.
     */
    @PrePersist
    @PreUpdate
    private void stampLastModified() {
        dateLastModified = new Date();
    }
}
