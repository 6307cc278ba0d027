/*
 * Lists the choices for the QuickBooks "Other" fields as id and name pairs. getConst maps a stored
 * id back to a choice and never returns null, because an unknown id falls back to NONE.
 */
package com.dortevia.sdk.constants.quickbooks;

import com.dortevia.sdk.constants.FBConst;

/**
 * What an exported order line writes into the "Other" fields of a QuickBooks order, stored by id
 * in a system property; NONE writes nothing.
 */
public enum QbOtherValueConst implements FBConst {
    NONE(0, "None"),
    NUMBER(10, "Number"),
    DESCRIPTION(20, "Description"),
    UOM_FULL_NAME(30, "UOM Full Name"),
    UOM_ABBREVIATION(40, "UOM Abbreviation");

    private final int id;
    private final String name;

    QbOtherValueConst(int id, String name) {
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
     * Returns the option with the given id, NONE when no option has it (as when the property is
     * not set).
     */
    public static QbOtherValueConst getConst(int id) {
        // Scans values() in declaration order, and the ids are unique, so at most one constant
        // matches; for example, id 30 gives UOM_FULL_NAME and id 35 falls through to NONE.
        for (QbOtherValueConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return NONE;
    }
}
