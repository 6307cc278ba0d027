/*
 * Stand-in for com.dortevia.qbfc.jibx.company.CompanyQueryRs, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.company;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to a company query.
 */
public class CompanyQueryRs extends ResponseBase {

    private CompanyRet companyRet;

    public CompanyRet getCompanyRet() {
        return companyRet;
    }
}
