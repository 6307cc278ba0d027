/*
 * Wrapper for the LineItem list that Invoice, CreditNote and BankTransaction each hold; the list
 * is kept by reference and is null until set.
 */
package com.dortevia.integration.xero.objects;

import java.util.List;

/**
 * The lines of an invoice, credit note or bank transaction.
 */
public class ArrayOfLineItem {

    private List<LineItem> lineItemList;

    public List<LineItem> getLineItemList() {
        return lineItemList;
    }

    public void setLineItemList(List<LineItem> lineItemList) {
        this.lineItemList = lineItemList;
    }
}
