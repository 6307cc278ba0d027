/*
 * Stand-in for com.dortevia.qbfc.jibx.customer.CustomerRet, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.customer;

import com.dortevia.qbfc.jibx.CommInfo;
import com.dortevia.qbfc.jibx.DataExtRet;
import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.ListCore;
import com.dortevia.qbfc.jibx.PersonName;
import com.dortevia.qbfc.jibx.ShipAddress;
import com.dortevia.qbfc.jibx.TermsRef;
import com.dortevia.qbfc.jibx.bill.BillAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * A customer returned by QuickBooks.
 */
public class CustomerRet {

    private ListCore listCore;
    private String name;
    private String fullName;
    private GenericListRef parentRef;
    private String companyName;
    private PersonName personName;
    private BillAddress billAddress;
    private ShipAddress shipAddress;
    private CommInfo commInfo;
    private GenericListRef salesRepRef;
    private TermsRef termsRef;
    private GenericListRef salesTaxCodeRef;
    private GenericListRef itemSalesTaxRef;
    private String resaleNumber;
    private String balance;
    private String creditLimit;
    private GenericListRef currencyRef;
    private String notes;
    private final List<DataExtRet> dataExtRetList = new ArrayList<>();

    public ListCore getListCore() {
        return listCore;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public GenericListRef getParentRef() {
        return parentRef;
    }

    public String getCompanyName() {
        return companyName;
    }

    public PersonName getPersonName() {
        return personName;
    }

    public BillAddress getBillAddress() {
        return billAddress;
    }

    public ShipAddress getShipAddress() {
        return shipAddress;
    }

    public CommInfo getCommInfo() {
        return commInfo;
    }

    public GenericListRef getSalesRepRef() {
        return salesRepRef;
    }

    public TermsRef getTermsRef() {
        return termsRef;
    }

    public GenericListRef getSalesTaxCodeRef() {
        return salesTaxCodeRef;
    }

    public GenericListRef getItemSalesTaxRef() {
        return itemSalesTaxRef;
    }

    public String getResaleNumber() {
        return resaleNumber;
    }

    public String getBalance() {
        return balance;
    }

    public String getCreditLimit() {
        return creditLimit;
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
