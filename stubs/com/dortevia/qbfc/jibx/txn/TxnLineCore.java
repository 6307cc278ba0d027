/*
 * Stand-in for com.dortevia.qbfc.jibx.txn.TxnLineCore, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.txn;

import com.dortevia.qbfc.jibx.Amount;
import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.Quantity;

/**
 * The common part of the lines of a returned sales order or invoice.
 */
public class TxnLineCore {

    private ItemRef itemRef;
    private String desc;
    private Quantity quantity;
    private String unitOfMeasure;
    private Choice choice;
    private Amount amount;
    private ClassRef classRef;
    private GenericListRef salesTaxCodeRef;

    public ItemRef getItemRef() {
        return itemRef;
    }

    public String getDesc() {
        return desc;
    }

    public Quantity getQuantity() {
        return quantity;
    }

    public String getUnitOfMeasure() {
        return unitOfMeasure;
    }

    public Choice getChoice() {
        return choice;
    }

    public Amount getAmount() {
        return amount;
    }

    public ClassRef getClassRef() {
        return classRef;
    }

    public GenericListRef getSalesTaxCodeRef() {
        return salesTaxCodeRef;
    }

    /**
     * The item of the line.
     */
    public static class ItemRef {

        private GenericListRef genericListRef;

        public GenericListRef getGenericListRef() {
            return genericListRef;
        }
    }

    /**
     * The class of the line.
     */
    public static class ClassRef {

        private GenericListRef listRef;

        public GenericListRef getListRef() {
            return listRef;
        }
    }

    /**
     * The rate of the line: an amount or a percentage.
     */
    public static class Choice {

        private RatePercent ratePercent;

        public RatePercent getRatePercent() {
            return ratePercent;
        }
    }

    /**
     * A rate percentage.
     */
    public static class RatePercent {

        private String ratePercent;

        public String getRatePercent() {
            return ratePercent;
        }
    }
}
