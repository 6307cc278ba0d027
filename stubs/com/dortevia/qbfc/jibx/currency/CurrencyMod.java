/*
 * Stand-in for com.dortevia.qbfc.jibx.currency.CurrencyMod, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.currency;

import com.dortevia.qbfc.jibx.ListCore;

/**
 * Changes to a currency.
 */
public class CurrencyMod {

    private ListCore listCore;
    private boolean active;

    public void setListCore(ListCore listCore) {
        this.listCore = listCore;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
