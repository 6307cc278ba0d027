/*
 * Keeps one account's values in final fields that the constructor sets once, and sorts accounts by
 * name through compareTo.
 */
package com.dortevia.fbdata.accounting;

import com.dortevia.sdk.constants.ASAccountTypeConst;

/**
 * The cached view of one accounting system account, built from its AsAccountFpo.
 */
public class AccountFBDataImpl implements AccountFBData {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final int id;

    private final ASAccountTypeConst type;

    private final boolean activeFlag;

    private final String accountNumber;

    private final String accountingId;

    public AccountFBDataImpl(String name, int id, ASAccountTypeConst type, boolean activeFlag, String accountNumber,
            String accountingId) {
        this.name = name;
        this.id = id;
        this.type = type;
        this.activeFlag = activeFlag;
        this.accountNumber = accountNumber;
        this.accountingId = accountingId;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ASAccountTypeConst getType() {
        return type;
    }

    @Override
    public boolean isActiveFlag() {
        return activeFlag;
    }

    @Override
    public String getAccountNumber() {
        return accountNumber;
    }

    @Override
    public String getAccountingId() {
        return accountingId;
    }

    /**
     * Orders by name, ignoring case; an account without a name sorts first.
     */
    @Override
    public int compareTo(AccountFBData other) {
        // A null name compares as the empty string, so it sorts before every named account, and
        // names that differ only in case compare as 0. For example, "apple" against "Banana" gives
        // a negative result, because a comes before b once case is ignored.
        String thisName = name == null ? "" : name;
        String otherName = other.getName() == null ? "" : other.getName();
        return String.CASE_INSENSITIVE_ORDER.compare(thisName, otherName);
    }

    @Override
    public String toString() {
        // Returns the name as it is, including null.
        return name;
    }
}
