/*
 * Stand-in for com.dortevia.qbfc.jibx.currency.CurrencyFilter, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.currency;

import java.util.ArrayList;
import java.util.List;

/**
 * Limits an account query to accounts in the named currencies.
 */
public class CurrencyFilter {

    private final List<String> fullNameList = new ArrayList<>();

    public void addFullName(String fullName) {
        fullNameList.add(fullName);
    }
}
