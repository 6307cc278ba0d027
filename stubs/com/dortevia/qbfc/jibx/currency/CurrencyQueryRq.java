/*
 * Stand-in for com.dortevia.qbfc.jibx.currency.CurrencyQueryRq, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.currency;

import com.dortevia.qbfc.jibx.ActiveStatusTypeConst;
import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The query of currencies.
 */
public class CurrencyQueryRq extends RequestBase {

    private ActiveStatusTypeConst activeStatus;
    private String fullName;

    public void setActiveStatus(ActiveStatusTypeConst activeStatus) {
        this.activeStatus = activeStatus;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
