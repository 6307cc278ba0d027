/*
 * Stand-in for com.dortevia.qbfc.jibx.account.AccountTypeConst, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves. Its constants are the values
 * of the qbXML AccountType element.
 */
package com.dortevia.qbfc.jibx.account;

import com.dortevia.sdk.constants.ASAccountTypeConst;

/**
 * The type of a QuickBooks account. The id of each type is the id of the matching
 * {@link ASAccountTypeConst}, because the program stores it as asaccount.typeId.
 */
public enum AccountTypeConst {
    ACCOUNTS_PAYABLE(ASAccountTypeConst.ACCOUNTSPAYABLE, "AccountsPayable"),
    ACCOUNTS_RECEIVABLE(ASAccountTypeConst.ACCOUNTSRECEIVABLE, "AccountsReceivable"),
    BANK(ASAccountTypeConst.BANK, "Bank"),
    COST_OF_GOODS_SOLD(ASAccountTypeConst.COSTOFGOODSSOLD, "CostOfGoodsSold"),
    CREDIT_CARD(ASAccountTypeConst.CREDITCARD, "CreditCard"),
    EQUITY(ASAccountTypeConst.EQUITY, "Equity"),
    EXPENSE(ASAccountTypeConst.EXPENSE, "Expense"),
    FIXED_ASSET(ASAccountTypeConst.FIXEDASSET, "FixedAsset"),
    INCOME(ASAccountTypeConst.INCOME, "Income"),
    LONG_TERM_LIABILITY(ASAccountTypeConst.LONGTERMLIABILITY, "LongTermLiability"),
    NON_POSTING(ASAccountTypeConst.NONPOSTING, "NonPosting"),
    OTHER_ASSET(ASAccountTypeConst.OTHERASSET, "OtherAsset"),
    OTHER_CURRENT_ASSET(ASAccountTypeConst.OTHERCURRENTASSET, "OtherCurrentAsset"),
    OTHER_CURRENT_LIABILITY(ASAccountTypeConst.OTHERCURRENTLIABILITY, "OtherCurrentLiability"),
    OTHER_EXPENSE(ASAccountTypeConst.OTHEREXPENSE, "OtherExpense"),
    OTHER_INCOME(ASAccountTypeConst.OTHERINCOME, "OtherIncome");

    private final ASAccountTypeConst accountType;
    private final String value;

    AccountTypeConst(ASAccountTypeConst accountType, String value) {
        this.accountType = accountType;
        this.value = value;
    }

    /**
     * The id of the type, the same as that of the matching {@link ASAccountTypeConst}.
     */
    public int getID() {
        return accountType.getId();
    }

    /**
     * The value as qbXML writes it, e.g. "OtherCurrentAsset".
     */
    public String getValue() {
        return value;
    }

    /**
     * The type with the given id, or null when no type has it.
     */
    public static AccountTypeConst getConst(int id) {
        for (AccountTypeConst type : values()) {
            if (type.getID() == id) {
                return type;
            }
        }
        return null;
    }

    /**
     * The name QuickBooks shows for the type, e.g. "Other Current Asset" (the qbXML value is
     * "OtherCurrentAsset").
     */
    @Override
    public String toString() {
        return accountType.getName();
    }
}
