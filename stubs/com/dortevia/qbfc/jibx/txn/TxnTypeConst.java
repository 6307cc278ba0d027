/*
 * Stand-in for com.dortevia.qbfc.jibx.txn.TxnTypeConst, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves. Its constants are values of the
 * qbXML TxnDelType element.
 */
package com.dortevia.qbfc.jibx.txn;

/**
 * The kind of a QuickBooks transaction that a delete request removes.
 */
public enum TxnTypeConst {
    BILL("Bill"),
    CREDIT_MEMO("CreditMemo"),
    INVOICE("Invoice"),
    ITEM_RECEIPT("ItemReceipt"),
    JOURNAL_ENTRY("JournalEntry"),
    SALES_RECEIPT("SalesReceipt");

    private final String value;

    TxnTypeConst(String value) {
        this.value = value;
    }

    /**
     * The value as qbXML writes it.
     */
    @Override
    public String toString() {
        return value;
    }
}
