/*
 * Stand-in for com.dortevia.qbfc.jibx.currency.CurrencyRet, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.currency;

import com.dortevia.qbfc.jibx.ListCore;

/**
 * A currency returned by QuickBooks.
 */
public class CurrencyRet {

    private ListCore listCore;
    private String name;
    private boolean active;
    private String currencyCode;
    private double exchangeRate;

    public ListCore getListCore() {
        return listCore;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public double getExchangeRate() {
        return exchangeRate;
    }
}
