/*
 * Stand-in for com.dortevia.qbfc.jibx.BillableStatusConst, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves. Its constants are values of the
 * qbXML BillableStatus element.
 */
package com.dortevia.qbfc.jibx;

/**
 * Whether a line that names a customer may be billed to that customer later.
 */
public enum BillableStatusConst {
    NOT_BILLABLE("NotBillable");

    private final String value;

    BillableStatusConst(String value) {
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
