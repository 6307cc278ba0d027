/*
 * Maps the stored choice for an invoice custom field to the order value that fills it, through
 * getConst.
 */
package com.dortevia.sdk.constants;

/**
 * Which order value an invoice custom field in QuickBooks Online is filled with, stored by id in a
 * system property per custom field; 0 leaves the field out.
 */
public enum QboInvoiceCustomFieldConst implements FBConst {
    SO_NUMBER(1, "SO Number"),
    CUSTOMER_PO(2, "Customer PO"),
    VENDOR_PO(3, "Vendor PO"),
    SALESPERSON(4, "Salesperson"),
    CARRIER(5, "Carrier");

    private final int id;
    private final String name;

    QboInvoiceCustomFieldConst(int id, String name) {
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

    /**
     * Returns the constant with the given id, or null when no constant has it.
     */
    public static QboInvoiceCustomFieldConst getConst(int id) {
        // A stored 0, which leaves the field out, matches no constant and returns null, so "no
        // field" and an unknown id both come back as null.
        for (QboInvoiceCustomFieldConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
