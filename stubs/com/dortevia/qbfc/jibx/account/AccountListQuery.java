/*
 * Stand-in for com.dortevia.qbfc.jibx.account.AccountListQuery, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.account;

import java.util.ArrayList;
import java.util.List;

/**
 * What an account query asks for: accounts by list ID or full name, or those that pass a filter.
 */
public class AccountListQuery {

    private final List<String> listIDList = new ArrayList<>();
    private final List<String> fullNameList = new ArrayList<>();
    private AccountListFilter accountListFilter;

    public void addListID(String listID) {
        listIDList.add(listID);
    }

    public void addFullName(String fullName) {
        fullNameList.add(fullName);
    }

    public void setAccountListFilter(AccountListFilter accountListFilter) {
        this.accountListFilter = accountListFilter;
    }
}
