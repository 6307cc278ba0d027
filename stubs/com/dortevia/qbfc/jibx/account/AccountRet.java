/*
 * Stand-in for com.dortevia.qbfc.jibx.account.AccountRet, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.account;

import com.dortevia.qbfc.jibx.ListCore;

/**
 * An account returned by QuickBooks.
 */
public class AccountRet {

    private ListCore listCore;
    private String fullName;
    private boolean active;
    private AccountTypeConst accountType;
    private String accountNumber;
    private String desc;
    private String balance;

    public ListCore getListCore() {
        return listCore;
    }

    public String getFullName() {
        return fullName;
    }

    public boolean isActive() {
        return active;
    }

    public AccountTypeConst getAccountType() {
        return accountType;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getDesc() {
        return desc;
    }

    public String getBalance() {
        return balance;
    }
}
