/*
 * Stand-in for com.dortevia.qbfc.jibx.account.AccountAdd, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.account;

/**
 * A new account.
 */
public class AccountAdd {

    private String name;
    private boolean active;
    private AccountTypeConst accountType;
    private String desc;

    public void setName(String name) {
        this.name = name;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setAccountType(AccountTypeConst accountType) {
        this.accountType = accountType;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
