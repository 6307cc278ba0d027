/*
 * Stand-in for com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsAddRs, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.paymentterms;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to a date-driven terms add.
 */
public class DateDrivenTermsAddRs extends ResponseBase {

    private DateDrivenTermsRet dateDrivenTermsRet;

    public DateDrivenTermsRet getDateDrivenTermsRet() {
        return dateDrivenTermsRet;
    }
}
