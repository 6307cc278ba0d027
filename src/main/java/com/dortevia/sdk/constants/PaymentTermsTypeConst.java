/*
 * Maps payment terms types between stored ids and display names. getPaymentTermsType reads an id
 * and getConstant reads a name, and both return null on a miss.
 */
package com.dortevia.sdk.constants;

/**
 * Types of payment terms, stored as paymentterms.typeId: due a number of days after the order, or
 * on a day of the month.
 */
public enum PaymentTermsTypeConst implements FBConst {
    NET(10, "Net"),
    MONTH(20, "Month");

    private final int id;
    private final String name;

    PaymentTermsTypeConst(int id, String name) {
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
    public static PaymentTermsTypeConst getPaymentTermsType(int id) {
        // The id lookup is named getPaymentTermsType rather than getConstant, so getConstant here
        // takes only a String.
        for (PaymentTermsTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the constant whose name matches the text, ignoring case and surrounding spaces, or
     * null when none does.
     */
    public static PaymentTermsTypeConst getConstant(String name) {
        if (name == null) {
            return null;
        }
        // Surrounding spaces are trimmed, so " NET " matches NET, but a partial name such as "Ne"
        // does not.
        String trimmed = name.trim();
        for (PaymentTermsTypeConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }
}
