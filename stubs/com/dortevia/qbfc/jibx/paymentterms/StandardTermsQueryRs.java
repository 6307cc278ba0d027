/*
 * Stand-in for com.dortevia.qbfc.jibx.paymentterms.StandardTermsQueryRs, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.paymentterms;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a standard terms query.
 */
public class StandardTermsQueryRs extends ResponseRetCountBase {

    private final List<StandardTermsRet> standardTermsRetList = new ArrayList<>();

    public List<StandardTermsRet> getStandardTermsRetList() {
        return standardTermsRetList;
    }
}
