/*
 * The constants carry no extra text, unlike BankTransactionType, so name() is their only mapping
 * to Xero's code, and renaming a constant changes that code.
 */
package com.dortevia.integration.xero.objects;

/**
 * The type of a Xero account, by its name in the Xero API.
 */
public enum AccountType {
    BANK,
    CURRENT,
    CURRLIAB,
    DEPRECIATN,
    DIRECTCOSTS,
    EQUITY,
    EXPENSE,
    FIXED,
    INVENTORY,
    LIABILITY,
    NONCURRENT,
    OTHERINCOME,
    OVERHEADS,
    PREPAYMENT,
    REVENUE,
    SALES,
    TERMLIAB,
    PAYGLIABILITY,
    SUPERANNUATIONEXPENSE,
    SUPERANNUATIONLIABILITY,
    WAGESEXPENSE
}
