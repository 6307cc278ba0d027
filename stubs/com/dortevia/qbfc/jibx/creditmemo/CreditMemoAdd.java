/*
 * Stand-in for com.dortevia.qbfc.jibx.creditmemo.CreditMemoAdd, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.creditmemo;

import com.dortevia.qbfc.jibx.AddressData;
import com.dortevia.qbfc.jibx.GenericListRef;

import java.util.ArrayList;
import java.util.List;

/**
 * A new credit memo.
 */
public class CreditMemoAdd {

    private GenericListRef customerRef;
    private GenericListRef classRef;
    private GenericListRef ARAccountRef;
    private String txnDate;
    private String refNumber;
    private AddressData billAddress;
    private AddressData shipAddress;
    private String PONumber;
    private GenericListRef termsRef;
    private GenericListRef salesRepRef;
    private String memo;
    private boolean toBePrinted;
    private boolean toBeEmailed;
    private GenericListRef customerSalesTaxCodeRef;
    private GenericListRef itemSalesTaxRef;
    private String other;
    private double exchangeRate;
    private List<Choice> choiceList = new ArrayList<>();

    public void setCustomerRefFullName(String fullName) {
        if (customerRef == null) {
            customerRef = new GenericListRef();
        }
        customerRef.setFullName(fullName);
    }

    public void setCustomerRefListID(String listID) {
        if (customerRef == null) {
            customerRef = new GenericListRef();
        }
        customerRef.setListID(listID);
    }

    public void setClassRefFullName(String fullName) {
        if (classRef == null) {
            classRef = new GenericListRef();
        }
        classRef.setFullName(fullName);
    }

    public void setARAccountRefListID(String listID) {
        if (ARAccountRef == null) {
            ARAccountRef = new GenericListRef();
        }
        ARAccountRef.setListID(listID);
    }

    public void setTxnDate(String txnDate) {
        this.txnDate = txnDate;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public AddressData getBillAddress() {
        return billAddress;
    }

    public void setBillAddress(AddressData billAddress) {
        this.billAddress = billAddress;
    }

    public AddressData getShipAddress() {
        return shipAddress;
    }

    public void setShipAddress(AddressData shipAddress) {
        this.shipAddress = shipAddress;
    }

    public void setPONumber(String PONumber) {
        this.PONumber = PONumber;
    }

    public void setTermsRefFullName(String fullName) {
        if (termsRef == null) {
            termsRef = new GenericListRef();
        }
        termsRef.setFullName(fullName);
    }

    public void setSalesRepRefFullName(String fullName) {
        if (salesRepRef == null) {
            salesRepRef = new GenericListRef();
        }
        salesRepRef.setFullName(fullName);
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setToBePrinted(boolean toBePrinted) {
        this.toBePrinted = toBePrinted;
    }

    public void setToBeEmailed(boolean toBeEmailed) {
        this.toBeEmailed = toBeEmailed;
    }

    public void setCustomerSalesTaxCodeRefFullName(String fullName) {
        if (customerSalesTaxCodeRef == null) {
            customerSalesTaxCodeRef = new GenericListRef();
        }
        customerSalesTaxCodeRef.setFullName(fullName);
    }

    public void setItemSalesTaxRefFullName(String fullName) {
        if (itemSalesTaxRef == null) {
            itemSalesTaxRef = new GenericListRef();
        }
        itemSalesTaxRef.setFullName(fullName);
    }

    public void setOther(String other) {
        this.other = other;
    }

    public void setExchangeRate(double exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public void setChoiceList(List<Choice> choiceList) {
        this.choiceList = choiceList;
    }

    /**
     * A line of the credit memo.
     */
    public static class Choice {

        private CreditMemoLineAdd creditMemoLineAdd;

        public void setCreditMemoLineAdd(CreditMemoLineAdd creditMemoLineAdd) {
            this.creditMemoLineAdd = creditMemoLineAdd;
        }
    }
}
