/*
 * Stand-in for com.dortevia.qbfc.jibx.SalesOrderRet, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

import com.dortevia.qbfc.jibx.bill.BillAddress;
import com.dortevia.qbfc.jibx.txn.TxnFieldsCore;

import java.util.ArrayList;
import java.util.List;

/**
 * A sales order returned by QuickBooks.
 */
public class SalesOrderRet {

    private TxnFieldsCore txnFieldsCore;
    private String refNumber;
    private CustomerRef customerRef;
    private ClassRef classRef;
    private BillAddress billAddress;
    private ShipAddress shipAddress;
    private ShipDate shipDate;
    private ShipMethodRef shipMethodRef;
    private CurrencyRef currencyRef;
    private double exchangeRate;
    private String salesTaxName;
    private boolean manuallyClosed;
    private boolean fullyInvoiced;
    private boolean toBePrinted;
    private boolean toBeEmailed;
    private final List<Choice> choiceList = new ArrayList<>();

    public TxnFieldsCore getTxnFieldsCore() {
        return txnFieldsCore;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public CustomerRef getCustomerRef() {
        return customerRef;
    }

    public ClassRef getClassRef() {
        return classRef;
    }

    public BillAddress getBillAddress() {
        return billAddress;
    }

    public ShipAddress getShipAddress() {
        return shipAddress;
    }

    public ShipDate getShipDate() {
        return shipDate;
    }

    public ShipMethodRef getShipMethodRef() {
        return shipMethodRef;
    }

    public CurrencyRef getCurrencyRef() {
        return currencyRef;
    }

    public double getExchangeRate() {
        return exchangeRate;
    }

    public String getSalesTaxName() {
        return salesTaxName;
    }

    public boolean isManuallyClosed() {
        return manuallyClosed;
    }

    public boolean isFullyInvoiced() {
        return fullyInvoiced;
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
     * The customer of the order.
     */
    public static class CustomerRef {

        private GenericListRef customerListRef;

        public GenericListRef getCustomerListRef() {
            return customerListRef;
        }
    }

    /**
     * The class of the order.
     */
    public static class ClassRef {

        private GenericListRef listRef;

        public GenericListRef getListRef() {
            return listRef;
        }
    }

    /**
     * The ship date of the order.
     */
    public static class ShipDate {

        private String shipDate;

        public String getShipDate() {
            return shipDate;
        }
    }

    /**
     * The ship method of the order.
     */
    public static class ShipMethodRef {

        private GenericListRef shipMethodListRef;

        public GenericListRef getShipMethodListRef() {
            return shipMethodListRef;
        }
    }

    /**
     * The currency of the order.
     */
    public static class CurrencyRef {

        private GenericListRef genericListRef;

        public GenericListRef getGenericListRef() {
            return genericListRef;
        }
    }

    /**
     * A line of the order: a single line or a group line.
     */
    public static class Choice {

        private SalesOrderLineRet salesOrderLineRet;
        private SalesOrderLineGroupRet salesOrderLineGroupRet;

        public SalesOrderLineRet getSalesOrderLineRet() {
            return salesOrderLineRet;
        }

        public SalesOrderLineGroupRet getSalesOrderLineGroupRet() {
            return salesOrderLineGroupRet;
        }
    }
}
