/*
 * Lists bank account types for electronic check payments, with a full list, a gateway-specific
 * subset and a name lookup that defaults rather than returning null.
 */
package com.dortevia.sdk.constants.payment;

import com.dortevia.sdk.constants.FBConst;

import java.util.Arrays;
import java.util.List;

/**
 * Types of a bank account paid from by electronic check. The name, turned to camel case, is the
 * account type Authorize.Net takes.
 */
public enum BankAccountType implements FBConst {
    CHECKING(1, "Checking"),
    SAVINGS(2, "Savings"),
    BUSINESS_CHECKING(3, "Business Checking"),
    BUSINESS_SAVINGS(4, "Business Savings");

    private final int id;
    private final String name;

    BankAccountType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns every account type.
     */
    public static List<BankAccountType> getList() {
        // values() returns a fresh array on each call, so the list cannot alter the enum; it is
        // fixed-size, and adding to or removing from it throws UnsupportedOperationException.
        return Arrays.asList(values());
    }

    /**
     * Returns the account types Authorize.Net accepts; it has no business savings accounts.
     */
    public static List<BankAccountType> getAuthDotNetList() {
        // Omits BUSINESS_SAVINGS; like getList's result, the returned list is fixed-size.
        return Arrays.asList(CHECKING, SAVINGS, BUSINESS_CHECKING);
    }

    /**
     * Returns the account type with the given name, ignoring case; business checking, the type
     * gateways fall back to, when no type has it.
     */
    public static BankAccountType getConst(String name) {
        if (name != null) {
            String trimmed = name.trim();
            for (BankAccountType value : values()) {
                if (value.name.equalsIgnoreCase(trimmed)) {
                    return value;
                }
            }
        }
        // Null, empty or unknown text such as "Money Market" ends here, so a caller cannot tell a
        // real match from the fallback.
        return BUSINESS_CHECKING;
    }
}
