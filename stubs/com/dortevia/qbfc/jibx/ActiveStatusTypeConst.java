/*
 * Stand-in for com.dortevia.qbfc.jibx.ActiveStatusTypeConst, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves. Its constants are values of
 * the qbXML ActiveStatus element.
 */
package com.dortevia.qbfc.jibx;

/**
 * Which list records a query returns by their active flag.
 */
public enum ActiveStatusTypeConst {
    ACTIVE_ONLY("ActiveOnly"),
    /**
     * qbXML also defines InactiveOnly, which this stub has no constant for.
     */
    ALL("All");

    private final String value;

    ActiveStatusTypeConst(String value) {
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
