/*
 * Stand-in for com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsQueryRs, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.paymentterms;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a date-driven terms query.
 */
public class DateDrivenTermsQueryRs extends ResponseRetCountBase {

    private final List<DateDrivenTermsRet> dateDrivenTermsRetList = new ArrayList<>();

    public List<DateDrivenTermsRet> getDateDrivenTermsRetList() {
        return dateDrivenTermsRetList;
    }
}
