/*
 * Stand-in for com.dortevia.qbfc.jibx.currency.CurrencyQueryRs, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.currency;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a currency query.
 */
public class CurrencyQueryRs extends ResponseRetCountBase {

    private final List<CurrencyRet> currencyRetList = new ArrayList<>();

    public List<CurrencyRet> getCurrencyRetList() {
        return currencyRetList;
    }
}
