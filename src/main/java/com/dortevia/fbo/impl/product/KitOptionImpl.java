/*
 * Holds one kit option: the kit item it belongs to, the product it offers, whether it is the
 * preselected choice, and its price adjustment, plus its record dates. Every member is a plain
 * getter or setter over one field, so no call order is needed and no value is checked.
 */
package com.dortevia.fbo.impl.product;

import com.dortevia.fbo.product.KitOption;
import com.dortevia.fbo.product.Product;
import com.peldatec.util.Money;

import java.util.Date;

/**
 * The {@link KitOption} held in plain fields; it travels to clients by serialization.
 */
public class KitOptionImpl implements KitOption {

    /**
     * Kept fixed so serialized copies still read back after a recompile; changing it makes older
     * streams fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private int kitItemID;
    private Product product;
    private boolean defaultFlag;
    /**
     * Starts at Money.ZERO rather than null, so an option built without a price change reports
     * none.
     */
    private Money priceAdjustment = Money.ZERO;
    private Date dateCreated;
    private Date dateModified;

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public int getKitItemID() {
        return kitItemID;
    }

    @Override
    public void setKitItemID(int kitItemID) {
        this.kitItemID = kitItemID;
    }

    @Override
    public Product getProduct() {
        return product;
    }

    @Override
    public void setProduct(Product product) {
        this.product = product;
    }

    @Override
    public boolean isDefault() {
        return defaultFlag;
    }

    @Override
    public void setDefault(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    @Override
    public Money getPriceAdjustment() {
        return priceAdjustment;
    }

    @Override
    public void setPriceAdjustment(Money priceAdjustment) {
        this.priceAdjustment = priceAdjustment;
    }

    @Override
    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public Date getDateModified() {
        return dateModified;
    }

    @Override
    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }
}
