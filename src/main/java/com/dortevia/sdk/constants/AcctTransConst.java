/*
 * Each kind pairs a stored id, stepping by 10 from 10 to 50, with a display name, and both are
 * read through the FBConst methods.
 */
package com.dortevia.sdk.constants;

/**
 * The kind of accounting transaction an exported order becomes.
 */
public enum AcctTransConst implements FBConst {
    /**
     * Ids are fixed stored values, so a new kind needs an unused id rather than a renumbering.
     */
    ACCT_TRAN_INVOICE(10, "Invoice"),
    ACCT_TRAN_SALES_RECEIPT(20, "Sales Receipt"),
    ACCT_TRAN_CREDIT_MEMO(30, "Credit Memo"),
    ACCT_TRAN_BILL(40, "Bill"),
    ACCT_TRAN_VENDOR_CREDIT(50, "Vendor Credit");

    private final int id;
    private final String name;

    AcctTransConst(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
