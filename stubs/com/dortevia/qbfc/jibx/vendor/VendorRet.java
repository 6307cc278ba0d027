/*
 * Stand-in for com.dortevia.qbfc.jibx.vendor.VendorRet, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.vendor;

import com.dortevia.qbfc.jibx.AddressData;
import com.dortevia.qbfc.jibx.CommInfo;
import com.dortevia.qbfc.jibx.DataExtRet;
import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.ListCore;
import com.dortevia.qbfc.jibx.PersonName;
import com.dortevia.qbfc.jibx.TermsRef;

import java.util.ArrayList;
import java.util.List;

/**
 * A vendor returned by QuickBooks.
 */
public class VendorRet {

    private ListCore listCore;
    private String name;
    private String companyName;
    private PersonName personName;
    private AddressData vendorAddress;
    private CommInfo commInfo;
    private TermsRef termsRef;
    private GenericListRef currencyRef;
    private String notes;
    private final List<DataExtRet> dataExtRetList = new ArrayList<>();

    public ListCore getListCore() {
        return listCore;
    }

    public String getName() {
        return name;
    }

    public String getCompanyName() {
        return companyName;
    }

    public PersonName getPersonName() {
        return personName;
    }

    public AddressData getVendorAddress() {
        return vendorAddress;
    }

    public CommInfo getCommInfo() {
        return commInfo;
    }

    public TermsRef getTermsRef() {
        return termsRef;
    }

    public GenericListRef getCurrencyRef() {
        return currencyRef;
    }

    public String getNotes() {
        return notes;
    }

    public List<DataExtRet> getDataExtRetList() {
        return dataExtRetList;
    }
}
