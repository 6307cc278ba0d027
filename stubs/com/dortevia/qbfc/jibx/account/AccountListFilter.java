/*
 * Stand-in for com.dortevia.qbfc.jibx.account.AccountListFilter, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.account;

import com.dortevia.qbfc.jibx.ListFilter;
import com.dortevia.qbfc.jibx.currency.CurrencyFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Limits an account query by account type, currency and the common list filter.
 */
public class AccountListFilter {

    private List<AccountTypeConst> accountTypeList = new ArrayList<>();
    private CurrencyFilter currencyFilter;
    private ListFilter listFilter;

    public void setAccountTypeList(List<AccountTypeConst> accountTypeList) {
        this.accountTypeList = accountTypeList;
    }

    public void setCurrencyFilter(CurrencyFilter currencyFilter) {
        this.currencyFilter = currencyFilter;
    }

    public void setListFilter(ListFilter listFilter) {
        this.listFilter = listFilter;
    }
}
