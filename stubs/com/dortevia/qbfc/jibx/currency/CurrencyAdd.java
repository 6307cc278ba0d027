/*
 * Stand-in for com.dortevia.qbfc.jibx.currency.CurrencyAdd, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.currency;

/**
 * A new currency.
 */
public class CurrencyAdd {

    private String name;
    private String currencyCode;
    private boolean active;

    public void setName(String name) {
        this.name = name;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
