/*
 * Maps the posting status ids of orders to constants. The forward statuses come in pairs, a "For"
 * status followed 10 higher by the done status, and each has a void twin 1000 higher.
 */
package com.dortevia.sdk.constants;

/**
 * Statuses of an order posted to accounting, stored as postso/postpo/postxo.statusId. The void
 * statuses are the matching forward status plus 1000.
 */
public enum PostOrderStatusConst implements FBConst {
    /**
     * 0 is a real id here, so getConstant(0) gives DO_NOTHING rather than null.
     */
    DO_NOTHING(0, "Do Nothing"),
    FOR_ITEM_RECEIPT(10, "For Item Receipt"),
    ITEM_RECEIPT(20, "Item Receipt"),
    FOR_BILL(30, "For Bill"),
    BILL(40, "Bill"),
    FOR_INVOICE(50, "For Invoice"),
    INVOICE(60, "Invoice"),
    FOR_JOURNAL_ENTRY(70, "For Journal Entry"),
    JOURNAL_ENTRY(80, "Journal Entry"),
    FOR_VOID_ITEM_RECEIPT(1010, "For Void Item Receipt"),
    VOID_ITEM_RECEIPT(1020, "Void Item Receipt"),
    FOR_VOID_BILL(1030, "For Void Bill"),
    /**
     * An example of the 1000 offset: BILL is 40 and VOID_BILL is 1040. No method computes the
     * offset, so a new pair must list both ids explicitly.
     */
    VOID_BILL(1040, "Void Bill"),
    FOR_VOID_INVOICE(1050, "For Void Invoice"),
    VOID_INVOICE(1060, "Void Invoice"),
    FOR_VOID_JOURNAL_ENTRY(1070, "For Void Journal Entry"),
    VOID_JOURNAL_ENTRY(1080, "Void Journal Entry");

    private final int id;
    private final String name;

    PostOrderStatusConst(int id, String name) {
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
    public static PostOrderStatusConst getConstant(int id) {
        // A stored id outside the listed ones, such as 1000 or 90, gives null.
        for (PostOrderStatusConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
