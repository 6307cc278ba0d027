/*
 * Stand-in for com.dortevia.qbfc.jibx.company.CompanyRet, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.company;

import com.dortevia.qbfc.jibx.Address;

/**
 * The company record of the company file.
 */
public class CompanyRet {

    private String companyName;
    private Address address;
    private String phone;
    private String fax;
    private String email;
    private String companyWebSite;

    public String getCompanyName() {
        return companyName;
    }

    public Address getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getFax() {
        return fax;
    }

    public String getEmail() {
        return email;
    }

    public String getCompanyWebSite() {
        return companyWebSite;
    }
}
