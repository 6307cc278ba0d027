/*
 * Stand-in for com.dortevia.qbfc.jibx.account.AccountAddRq, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.account;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add an account.
 */
public class AccountAddRq extends RequestBase {

    private AccountAdd accountAdd;

    public void setAccountAdd(AccountAdd accountAdd) {
        this.accountAdd = accountAdd;
    }
}
