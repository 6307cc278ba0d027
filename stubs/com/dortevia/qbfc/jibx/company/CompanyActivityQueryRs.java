/*
 * Stand-in for com.dortevia.qbfc.jibx.company.CompanyActivityQueryRs, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.company;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to a company activity query.
 */
public class CompanyActivityQueryRs extends ResponseBase {

    private CompanyActivityRet companyActivityRet;

    public CompanyActivityRet getCompanyActivityRet() {
        return companyActivityRet;
    }

    /**
     * The activity of the company file.
     */
    public static class CompanyActivityRet {

        private String lastRestoreTime;

        public String getLastRestoreTime() {
            return lastRestoreTime;
        }
    }
}
