/*
 * Stand-in for com.dortevia.qbfc.jibx.currency.CurrencyModRq, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.currency;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to modify a currency.
 */
public class CurrencyModRq extends RequestBase {

    private CurrencyMod currencyMod;

    public void setCurrencyMod(CurrencyMod currencyMod) {
        this.currencyMod = currencyMod;
    }
}
