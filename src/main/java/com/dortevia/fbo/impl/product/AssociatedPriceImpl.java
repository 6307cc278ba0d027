/*
 * Holds one extra price attached to a product, together with the details of its price type. The
 * type's id, name, description, account id and taxable flag sit directly on this object rather
 * than in a separate type object. The price starts at Money.ZERO, and every other field starts at
 * 0, null or false until it is set.
 */
package com.dortevia.fbo.impl.product;

import com.dortevia.fbo.product.AssociatedPrice;
import com.peldatec.util.Money;

/**
 * The {@link AssociatedPrice} held in plain fields; it travels to clients by serialization.
 */
public class AssociatedPriceImpl implements AssociatedPrice {

    private static final long serialVersionUID = 1L;

    private int id;
    private int productID;
    /**
     * A new price reads as zero instead of null; setPrice still accepts null.
     */
    private Money price = Money.ZERO;
    /**
     * Setting the type id never updates the name, description, account id or taxable flag below,
     * so a caller who changes the type must set all five together.
     */
    private int assocPriceTypeID;
    private String assocPriceTypeName;
    private String assocPriceTypeDesc;
    private int assocPriceTypeAccountID;
    private boolean assocPriceTypeTaxable;

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public int getProductID() {
        return productID;
    }

    @Override
    public void setProductID(int productID) {
        this.productID = productID;
    }

    @Override
    public Money getPrice() {
        return price;
    }

    @Override
    public void setPrice(Money price) {
        this.price = price;
    }

    @Override
    public int getAssocPriceTypeID() {
        return assocPriceTypeID;
    }

    @Override
    public void setAssocPriceTypeID(int assocPriceTypeID) {
        this.assocPriceTypeID = assocPriceTypeID;
    }

    @Override
    public String getAssocPriceTypeName() {
        return assocPriceTypeName;
    }

    @Override
    public void setAssocPriceTypeName(String assocPriceTypeName) {
        this.assocPriceTypeName = assocPriceTypeName;
    }

    @Override
    public String getAssocPriceTypeDesc() {
        return assocPriceTypeDesc;
    }

    @Override
    public void setAssocPriceTypeDesc(String assocPriceTypeDesc) {
        this.assocPriceTypeDesc = assocPriceTypeDesc;
    }

    @Override
    public int getAssocPriceTypeAccountID() {
        return assocPriceTypeAccountID;
    }

    @Override
    public void setAssocPriceTypeAccountID(int assocPriceTypeAccountID) {
        this.assocPriceTypeAccountID = assocPriceTypeAccountID;
    }

    @Override
    public boolean getAssocPriceTypeTaxable() {
        return assocPriceTypeTaxable;
    }

    @Override
    public void setAssocPriceTypeTaxable(boolean assocPriceTypeTaxable) {
        this.assocPriceTypeTaxable = assocPriceTypeTaxable;
    }
}
