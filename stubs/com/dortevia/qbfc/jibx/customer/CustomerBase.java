/*
 * Stand-in for com.dortevia.qbfc.jibx.customer.CustomerBase, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.customer;

import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.ShipAddress;
import com.dortevia.qbfc.jibx.TermsRef;
import com.dortevia.qbfc.jibx.bill.BillAddress;

/**
 * The common part of new and modified customers.
 */
public abstract class CustomerBase {

    private String name;
    private GenericListRef parentRef;
    private String companyName;
    private BillAddress billAddress;
    private ShipAddress shipAddress;
    private String phone;
    private String altPhone;
    private String fax;
    private String email;
    private GenericListRef salesRepRef;
    private TermsRef termsRef;
    private GenericListRef salesTaxCodeRef;
    private GenericListRef itemSalesTaxRef;
    private String resaleNumber;
    private String creditLimit;
    private GenericListRef currencyRef;

    public void setName(String name) {
        this.name = name;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setBillAddress(BillAddress billAddress) {
        this.billAddress = billAddress;
    }

    public void setShipAddress(ShipAddress shipAddress) {
        this.shipAddress = shipAddress;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAltPhone(String altPhone) {
        this.altPhone = altPhone;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setTermsRef(TermsRef termsRef) {
        this.termsRef = termsRef;
    }

    public void setItemSalesTaxRef(GenericListRef itemSalesTaxRef) {
        this.itemSalesTaxRef = itemSalesTaxRef;
    }

    public void setResaleNumber(String resaleNumber) {
        this.resaleNumber = resaleNumber;
    }

    public void setCreditLimit(String creditLimit) {
        this.creditLimit = creditLimit;
    }

    public void setCurrencyRef(GenericListRef currencyRef) {
        this.currencyRef = currencyRef;
    }

    public void setParentRefID(String listID) {
        if (parentRef == null) {
            parentRef = new GenericListRef();
        }
        parentRef.setListID(listID);
    }

    public void setParentRefName(String fullName) {
        if (parentRef == null) {
            parentRef = new GenericListRef();
        }
        parentRef.setFullName(fullName);
    }

    public void setSalesRepName(String fullName) {
        if (salesRepRef == null) {
            salesRepRef = new GenericListRef();
        }
        salesRepRef.setFullName(fullName);
    }

    public void setSalesTaxCodeRefName(String fullName) {
        if (salesTaxCodeRef == null) {
            salesTaxCodeRef = new GenericListRef();
        }
        salesTaxCodeRef.setFullName(fullName);
    }
}
