/*
 * Holds an associated price type's id, name, description, account id and taxable flag as final
 * fields set by the constructor; the same five values appear inside AssociatedPriceTransformer for
 * each price of the type.
 */
package com.dortevia.fbdata.transformers.sales;

import java.io.Serializable;

/**
 * An associated price type, as listed for the prices of a type.
 */
public class AssociatedPriceTypeTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Named plainly id here but assocPriceTypeId in AssociatedPriceTransformer; code matching the
     * two must use those names.
     */
    private final int id;
    private final String name;
    private final String description;
    private final int accountId;
    private final boolean taxableFlag;

    public AssociatedPriceTypeTransformer(int id, String name, String description, int accountId,
            boolean taxableFlag) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.accountId = accountId;
        this.taxableFlag = taxableFlag;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getAccountId() {
        return accountId;
    }

    public boolean isTaxableFlag() {
        return taxableFlag;
    }
}
