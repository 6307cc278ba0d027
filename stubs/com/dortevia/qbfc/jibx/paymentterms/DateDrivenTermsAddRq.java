/*
 * Stand-in for com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsAddRq, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.paymentterms;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add date-driven terms.
 */
public class DateDrivenTermsAddRq extends RequestBase {

    private DateDrivenTermsAdd dateDrivenTermsAdd;

    public void setDateDrivenTermsAdd(DateDrivenTermsAdd dateDrivenTermsAdd) {
        this.dateDrivenTermsAdd = dateDrivenTermsAdd;
    }
}
