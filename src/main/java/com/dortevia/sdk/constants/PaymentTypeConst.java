/*
 * Maps payment method type ids to constants. The check and credit card tests work on a constant or
 * on a raw id, so a caller holding only a stored typeId needs no lookup.
 */
package com.dortevia.sdk.constants;

/**
 * Types of a payment method, stored as paymentmethod.typeId.
 */
public enum PaymentTypeConst implements FBConst {
    CASH(10, "Cash"),
    CHECK(20, "Check"),
    CREDIT_CARD(30, "Credit Card"),
    ACH(40, "ACH");

    private final int id;
    private final String name;

    PaymentTypeConst(int id, String name) {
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
    public static PaymentTypeConst getConstant(int id) {
        for (PaymentTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * An identity compare, giving the same answer as isCheck(getId()).
     */
    public boolean isCheck() {
        return this == CHECK;
    }

    /**
     * True when the id is that of the check type.
     */
    public static boolean isCheck(int id) {
        // Compares against CHECK's own id, 20, so the test follows any change to that id in the
        // declaration; any unknown id gives false.
        return id == CHECK.id;
    }

    /**
     * True when the id is that of the credit card type.
     */
    public static boolean isCreditCard(int id) {
        // Id 30 gives true; this test has no instance form.
        return id == CREDIT_CARD.id;
    }
}
