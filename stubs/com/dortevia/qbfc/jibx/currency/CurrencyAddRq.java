/*
 * Stand-in for com.dortevia.qbfc.jibx.currency.CurrencyAddRq, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.currency;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add a currency.
 */
public class CurrencyAddRq extends RequestBase {

    private CurrencyAdd currencyAdd;

    public void setCurrencyAdd(CurrencyAdd currencyAdd) {
        this.currencyAdd = currencyAdd;
    }
}
