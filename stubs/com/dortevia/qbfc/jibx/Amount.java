/*
 * Stand-in for com.dortevia.qbfc.jibx.Amount, one of the qbXML message objects of the QuickBooks
 * desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * An amount as qbXML returns it.
 */
public class Amount {

    private String amount;

    public String getAmount() {
        return amount;
    }
}
