/*
 * Holds the two statuses with their ids and display names; the enum has no lookup of its own, so
 * matching a stored name such as "Approved" to a constant is left to the caller.
 */
package com.dortevia.sdk.constants;

/**
 * Status given to transactions sent to Xero, stored by name in a system property: approved
 * transactions go to Xero as authorised, any other setting sends them as drafts.
 */
public enum XeroTransactionStatusConst implements FBConst {
    DRAFT(10, "Draft"),
    APPROVED(20, "Approved");

    private final int id;
    private final String name;

    XeroTransactionStatusConst(int id, String name) {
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
