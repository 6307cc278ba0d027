/*
 * Stand-in for com.dortevia.qbfc.jibx.bill.BillBase, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.bill;

import com.dortevia.qbfc.jibx.GenericListRef;

/**
 * The common part of new bills.
 */
public abstract class BillBase {

    private GenericListRef APAccountRef;
    private double exchangeRate;

    public GenericListRef getAPAccountRef() {
        return APAccountRef;
    }

    public void setAPAccountRef(GenericListRef APAccountRef) {
        this.APAccountRef = APAccountRef;
    }

    public double getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(double exchangeRate) {
        this.exchangeRate = exchangeRate;
    }
}
