/*
 * Stand-in for com.dortevia.qbfc.jibx.CommInfo, one of the qbXML message objects of the QuickBooks
 * desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * The phone numbers, e-mail address and contact names of a customer or vendor.
 */
public class CommInfo {

    private String phone;
    private String altPhone;
    private String fax;
    private String email;
    private String contact;
    private String altContact;

    public String getPhone() {
        return phone;
    }

    public String getAltPhone() {
        return altPhone;
    }

    public String getFax() {
        return fax;
    }

    public String getEmail() {
        return email;
    }

    public String getContact() {
        return contact;
    }

    public String getAltContact() {
        return altContact;
    }
}
