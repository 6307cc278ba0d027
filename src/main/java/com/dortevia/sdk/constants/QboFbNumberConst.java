/*
 * Two placement choices with ids 1 and 2; the enum has no static lookup and offers only getId and
 * getName.
 */
package com.dortevia.sdk.constants;

/**
 * Where the order number is written on an invoice sent to QuickBooks Online, stored in a system
 * property.
 */
public enum QboFbNumberConst implements FBConst {
    INVOICE(1, "Invoice"),
    STATEMENT(2, "Statement");

    private final int id;
    private final String name;

    QboFbNumberConst(int id, String name) {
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
