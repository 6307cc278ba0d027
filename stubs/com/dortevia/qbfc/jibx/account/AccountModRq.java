/*
 * Stand-in for com.dortevia.qbfc.jibx.account.AccountModRq, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.account;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to modify an account.
 */
public class AccountModRq extends RequestBase {

    private AccountMod accountMod;

    public void setAccountMod(AccountMod accountMod) {
        this.accountMod = accountMod;
    }
}
