/*
 * Stand-in for com.dortevia.qbfc.jibx.account.AccountAddRs, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.account;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to an account add.
 */
public class AccountAddRs extends ResponseBase {

    private AccountRet accountRet;

    public AccountRet getAccountRet() {
        return accountRet;
    }
}
