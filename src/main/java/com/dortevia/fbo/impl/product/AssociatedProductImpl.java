/*
 * Links a parent product, held by id, to another Product object with a note, a sort position and
 * created and modified dates, and can copy itself. The copy is shallow, so the copy and the
 * original share the same Product and Date instances.
 */
package com.dortevia.fbo.impl.product;

import com.dortevia.fbo.product.AssociatedProduct;
import com.dortevia.fbo.product.Product;

import java.util.Date;

/**
 * The {@link AssociatedProduct} held in plain fields; it travels to clients by serialization.
 */
public class AssociatedProductImpl implements AssociatedProduct {

    private static final long serialVersionUID = 1L;

    private int id;
    /**
     * The parent is held only by id, while the associated product is held as a full object.
     */
    private int parentProductID;
    private Product product;
    private String note;
    /**
     * A plain int with no checks; this class never sorts by it.
     */
    private int sortOrder;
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
    public int getParentProductID() {
        return parentProductID;
    }

    @Override
    public void setParentProductID(int parentProductID) {
        this.parentProductID = parentProductID;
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
    public String getNote() {
        return note;
    }

    @Override
    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public int getSortOrder() {
        return sortOrder;
    }

    @Override
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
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

    @Override
    public AssociatedProduct clone() {
        try {
            // Object.clone copies each field as it is, so changing the Product or a Date through
            // the copy also changes the original; replace those objects on a clone rather than
            // modify them.
            return (AssociatedProduct) super.clone();
        } catch (CloneNotSupportedException e) {
            // Object.clone throws CloneNotSupportedException when the class is not Cloneable; it
            // is rethrown unchecked so that callers of clone need no try block.
            throw new IllegalStateException(e);
        }
    }
}
