/*
 * Holds one associated price of a product as a bean. The product is given by int id and the amount
 * as Money. The price type is flattened into its id, name, description, account id and taxable
 * flag rather than held as a type object.
 */
package com.dortevia.fbo.product;

import com.peldatec.util.Money;

import java.io.Serializable;

/**
 * An extra price kept for a product under an associated price type (e.g. a deposit or a fee), with
 * the type's name, description, account and taxable flag.
 */
public interface AssociatedPrice extends Serializable {

    int getID();

    void setID(int id);

    int getProductID();

    void setProductID(int productID);

    Money getPrice();

    void setPrice(Money price);

    int getAssocPriceTypeID();

    void setAssocPriceTypeID(int assocPriceTypeID);

    String getAssocPriceTypeName();

    void setAssocPriceTypeName(String assocPriceTypeName);

    String getAssocPriceTypeDesc();

    void setAssocPriceTypeDesc(String assocPriceTypeDesc);

    int getAssocPriceTypeAccountID();

    void setAssocPriceTypeAccountID(int assocPriceTypeAccountID);

    boolean getAssocPriceTypeTaxable();

    void setAssocPriceTypeTaxable(boolean assocPriceTypeTaxable);
}
