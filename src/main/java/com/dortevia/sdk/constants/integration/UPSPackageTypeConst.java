/*
 * Maps the carrier's package types between their codes and constants. The codes are not
 * consecutive, jumping from 4 to 21, 24, 25 and 30, so they cannot serve as indexes into values().
 */
package com.dortevia.sdk.constants.integration;

import com.dortevia.sdk.constants.FBConst;

/**
 * UPS package types of a carton, stored as shipcarton.packageTypeId; the ids are the UPS package
 * type codes.
 */
public enum UPSPackageTypeConst implements FBConst {
    LETTER(1, "UPS Letter"),
    PACKAGE(2, "Package"),
    TUBE(3, "Tube"),
    PAK(4, "PAK"),
    EXPRESS_BOX(21, "UPS Express Box"),
    BOX_25KG(24, "UPS 25KG Box"),
    BOX_10KG(25, "UPS 10KG Box"),
    PALLET(30, "Pallet");

    private final int id;
    private final String name;

    UPSPackageTypeConst(int id, String name) {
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
    public static UPSPackageTypeConst getConst(int id) {
        // E.g. code 24 gives BOX_25KG, while 22 or 0 gives null.
        for (UPSPackageTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
