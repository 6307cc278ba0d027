/*
 * Stand-in for com.dortevia.qbfc.jibx.account.AccountQueryRq, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.account;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The query of accounts.
 */
public class AccountQueryRq extends RequestBase {

    private AccountListQuery accountListQuery;

    public void setAccountListQuery(AccountListQuery accountListQuery) {
        this.accountListQuery = accountListQuery;
    }
}
