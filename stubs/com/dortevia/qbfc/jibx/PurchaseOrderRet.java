/*
 * Stand-in for com.dortevia.qbfc.jibx.PurchaseOrderRet, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

import java.util.ArrayList;
import java.util.List;

/**
 * A purchase order returned by QuickBooks.
 */
public class PurchaseOrderRet {

    private String refNumber;
    private GenericListRef vendorRef;
    private GenericListRef classRef;
    private AddressData vendorAddress;
    private AddressData shipAddress;
    private GenericListRef termsRef;
    private ExpectedDate expectedDate;
    private GenericListRef shipMethodRef;
    private String FOB;
    private GenericListRef currencyRef;
    private double exchangeRate;
    private boolean manuallyClosed;
    private boolean fullyReceived;
    private final List<Choice> choiceList = new ArrayList<>();

    public String getRefNumber() {
        return refNumber;
    }

    public GenericListRef getVendorRef() {
        return vendorRef;
    }

    public GenericListRef getClassRef() {
        return classRef;
    }

    public AddressData getVendorAddress() {
        return vendorAddress;
    }

    public AddressData getShipAddress() {
        return shipAddress;
    }

    public GenericListRef getTermsRef() {
        return termsRef;
    }

    public ExpectedDate getExpectedDate() {
        return expectedDate;
    }

    public GenericListRef getShipMethodRef() {
        return shipMethodRef;
    }

    public String getFOB() {
        return FOB;
    }

    public GenericListRef getCurrencyRef() {
        return currencyRef;
    }

    public double getExchangeRate() {
        return exchangeRate;
    }

    public boolean isManuallyClosed() {
        return manuallyClosed;
    }

    public boolean isFullyReceived() {
        return fullyReceived;
    }

    public List<Choice> getChoiceList() {
        return choiceList;
    }

    /**
     * The date the order is expected.
     */
    public static class ExpectedDate {

        private String expectedDate;

        public String getExpectedDate() {
            return expectedDate;
        }
    }

    /**
     * A line of the order: a single line or a group line.
     */
    public static class Choice {

        private PurchaseOrderLineRet purchaseOrderLineRet;
        private PurchaseOrderLineGroupRet purchaseOrderLineGroupRet;

        public PurchaseOrderLineRet getPurchaseOrderLineRet() {
            return purchaseOrderLineRet;
        }

        public PurchaseOrderLineGroupRet getPurchaseOrderLineGroupRet() {
            return purchaseOrderLineGroupRet;
        }
    }
}
