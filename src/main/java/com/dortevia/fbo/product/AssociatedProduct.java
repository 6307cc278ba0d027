/*
 * Links a parent product, given by int id, to another Product object, with a note and a sort
 * order. The type is Cloneable and redeclares clone as a public method returning
 * AssociatedProduct, so callers need no cast.
 */
package com.dortevia.fbo.product;

import java.io.Serializable;
import java.util.Date;

/**
 * A product associated with another (e.g. an accessory offered with it), in its sort order.
 */
public interface AssociatedProduct extends Serializable, Cloneable {

    int getID();

    void setID(int id);

    int getParentProductID();

    void setParentProductID(int parentProductID);

    Product getProduct();

    void setProduct(Product product);

    String getNote();

    void setNote(String note);

    /**
     * Orders the associations under the same parent; this interface does not say how ties are
     * resolved.
     */
    int getSortOrder();

    void setSortOrder(int sortOrder);

    Date getDateCreated();

    void setDateCreated(Date dateCreated);

    Date getDateModified();

    void setDateModified(Date dateModified);

    /** A copy of the association that shares its product. */
    AssociatedProduct clone();
}
