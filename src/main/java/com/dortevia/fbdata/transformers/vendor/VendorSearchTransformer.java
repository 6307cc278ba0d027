/*
 * Holds one vendor search row as five values fixed by the constructor and read back unchanged;
 * activeFlag is a primitive, so it is always true or false.
 */
package com.dortevia.fbdata.transformers.vendor;

import com.peldatec.util.Money;

import java.io.Serializable;

/**
 * One row of the vendor search.
 */
public class VendorSearchTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int vendorId;

    private final String vendorName;

    /**
     * Kept as passed, with no null check. VendorFPO starts its minOrderAmount at Money.ZERO, but a
     * row built here carries whatever the caller gave, null included.
     */
    private final Money minOrderAmount;

    private final String accountNumber;

    private final boolean activeFlag;

    public VendorSearchTransformer(int vendorId, String vendorName, Money minOrderAmount, String accountNumber,
            boolean activeFlag) {
        this.vendorId = vendorId;
        this.vendorName = vendorName;
        this.minOrderAmount = minOrderAmount;
        this.accountNumber = accountNumber;
        this.activeFlag = activeFlag;
    }

    public int getVendorId() {
        return vendorId;
    }

    public String getVendorName() {
        return vendorName;
    }

    public Money getMinOrderAmount() {
        return minOrderAmount;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }
}
