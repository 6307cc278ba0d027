/*
 * Combines one associated price of a product with the name, description, account and taxable flag
 * of its type, so it repeats the fields of AssociatedPriceTypeTransformer, with the type id stored
 * as assocPriceTypeId. All fields are final, and the getters return them as passed.
 */
package com.dortevia.fbdata.transformers.sales;

import com.peldatec.util.Money;

import java.io.Serializable;

/**
 * An associated price of a product together with the name, account and taxability of its price type.
 */
public class AssociatedPriceTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int assocPriceId;
    private final int productId;
    private final int assocPriceTypeId;
    private final String typeName;
    private final String typeDescription;
    private final int accountId;
    /**
     * A primitive boolean read through isTaxableFlag; it cannot be null.
     */
    private final boolean taxableFlag;
    /**
     * The constructor keeps the Money reference it is given and getPrice returns the same object;
     * no copy or rounding happens here.
     */
    private final Money price;

    public AssociatedPriceTransformer(int assocPriceId, int productId, int assocPriceTypeId, String typeName,
            String typeDescription, int accountId, boolean taxableFlag, Money price) {
        this.assocPriceId = assocPriceId;
        this.productId = productId;
        this.assocPriceTypeId = assocPriceTypeId;
        this.typeName = typeName;
        this.typeDescription = typeDescription;
        this.accountId = accountId;
        this.taxableFlag = taxableFlag;
        this.price = price;
    }

    public int getAssocPriceId() {
        return assocPriceId;
    }

    public int getProductId() {
        return productId;
    }

    public int getAssocPriceTypeId() {
        return assocPriceTypeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getTypeDescription() {
        return typeDescription;
    }

    public int getAccountId() {
        return accountId;
    }

    public boolean isTaxableFlag() {
        return taxableFlag;
    }

    public Money getPrice() {
        return price;
    }
}
