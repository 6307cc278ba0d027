/*
 * Stand-in for com.dortevia.qbfc.jibx.invoice.InvoiceRet, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.invoice;

import com.dortevia.qbfc.jibx.AddressData;
import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.txn.TxnCore;

import java.util.ArrayList;
import java.util.List;

/**
 * An invoice returned by QuickBooks.
 */
public class InvoiceRet {

    private TxnCore txnCore;
    private String refNumber;
    private GenericListRef customerRef;
    private GenericListRef classRef;
    private AddressData billAddress;
    private AddressData shipAddress;
    private String PONumber;
    private GenericListRef termsRef;
    private String shipDate;
    private GenericListRef salesRepRef;
    private String FOB;
    private GenericListRef shipMethodRef;
    private GenericListRef currencyRef;
    private String exchangeRate;
    private String salesTaxName;
    private boolean paid;
    private boolean toBePrinted;
    private boolean toBeEmailed;
    private final List<Choice> choiceList = new ArrayList<>();

    public TxnCore getTxnCore() {
        return txnCore;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public GenericListRef getCustomerRef() {
        return customerRef;
    }

    public GenericListRef getClassRef() {
        return classRef;
    }

    public AddressData getBillAddress() {
        return billAddress;
    }

    public AddressData getShipAddress() {
        return shipAddress;
    }

    public String getPONumber() {
        return PONumber;
    }

    public GenericListRef getTermsRef() {
        return termsRef;
    }

    public String getShipDate() {
        return shipDate;
    }

    public GenericListRef getSalesRepRef() {
        return salesRepRef;
    }

    public String getFOB() {
        return FOB;
    }

    public GenericListRef getShipMethodRef() {
        return shipMethodRef;
    }

    public GenericListRef getCurrencyRef() {
        return currencyRef;
    }

    public String getExchangeRate() {
        return exchangeRate;
    }

    public String getSalesTaxName() {
        return salesTaxName;
    }

    public boolean isPaid() {
        return paid;
    }

    public boolean isToBePrinted() {
        return toBePrinted;
    }

    public boolean isToBeEmailed() {
        return toBeEmailed;
    }

    public List<Choice> getChoiceList() {
        return choiceList;
    }

    /**
     * A line of the invoice: a single line or a group line.
     */
    public static class Choice {

        private InvoiceLineRet invoiceLineRet;
        private InvoiceLineGroupRet invoiceLineGroupRet;

        public InvoiceLineRet getInvoiceLineRet() {
            return invoiceLineRet;
        }

        public InvoiceLineGroupRet getInvoiceLineGroupRet() {
            return invoiceLineGroupRet;
        }
    }
}
