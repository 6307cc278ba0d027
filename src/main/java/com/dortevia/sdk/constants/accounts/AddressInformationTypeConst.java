/*
 * Maps the kinds of contact detail an address can hold, such as phone numbers, email or web,
 * between stored ids and constants. Ids step by ten, and getConstant returns null for any other
 * value.
 */
package com.dortevia.sdk.constants.accounts;

import com.dortevia.sdk.constants.FBConst;

/**
 * Types of a piece of contact information of an address, stored as addressinformation.typeId.
 */
public enum AddressInformationTypeConst implements FBConst {
    HOME(10, "Home"),
    WORK(20, "Work"),
    MOBILE(30, "Mobile"),
    FAX(40, "Fax"),
    EMAIL(50, "Email"),
    PAGER(60, "Pager"),
    WEB(70, "Web"),
    OTHER(80, "Other"),
    MAIN(90, "Main");

    private final int id;
    private final String name;

    AddressInformationTypeConst(int id, String name) {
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
    public static AddressInformationTypeConst getConstant(int id) {
        // A linear scan over all nine constants; e.g. id 50 gives EMAIL, while 55 or 0 gives null.
        for (AddressInformationTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
