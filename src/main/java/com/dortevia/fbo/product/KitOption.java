/*
 * Holds one kit choice as a bean, linked to its kit item by int id and to its product by object.
 * Nothing here stops two options of the same item from both being marked as the default.
 */
package com.dortevia.fbo.product;

import com.peldatec.util.Money;

import java.io.Serializable;
import java.util.Date;

/**
 * One choice of a kit item: a product, whether it is the default choice and how it changes the
 * price.
 */
public interface KitOption extends Serializable {

    int getID();

    void setID(int id);

    int getKitItemID();

    void setKitItemID(int kitItemID);

    Product getProduct();

    void setProduct(Product product);

    boolean isDefault();

    void setDefault(boolean defaultFlag);

    Money getPriceAdjustment();

    void setPriceAdjustment(Money priceAdjustment);

    Date getDateCreated();

    void setDateCreated(Date dateCreated);

    Date getDateModified();

    void setDateModified(Date dateModified);
}
