/*
 * Maps receipt item status ids to constants. toString returns the display name, so the constants
 * print as "Entered" or "Received", while name() keeps the constant name, such as RECONCILED.
 */
package com.dortevia.sdk.constants;

/**
 * Statuses of a receipt item, stored as receiptitem.statusId.
 */
public enum ReceiptItemStatusConst implements FBConst {
    ENTERED(10, "Entered"),
    RECONCILED(20, "Reconciled"),
    RECEIVED(30, "Received"),
    FULFILLED(40, "Fulfilled");

    private final int id;
    private final String name;

    ReceiptItemStatusConst(int id, String name) {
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
    public static ReceiptItemStatusConst getConstant(int id) {
        // An unknown id, such as 50, returns null rather than throwing, so the result must be
        // checked.
        for (ReceiptItemStatusConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the display name, e.g. "Received".
     */
    @Override
    public String toString() {
        return name;
    }
}
