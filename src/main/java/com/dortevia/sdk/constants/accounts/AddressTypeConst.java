/*
 * Maps address types between stored ids and constants, and gives each type two labels: a short
 * name for the type and the default name that a new address of that type receives.
 */
package com.dortevia.sdk.constants.accounts;

import com.dortevia.sdk.constants.FBConst;

/**
 * Types of an address, stored as address.typeId. The address name is the name a new address of the
 * type is given.
 */
public enum AddressTypeConst implements FBConst {
    SHIPPING(10, "Ship To", "Shipping address"),
    BILLING(20, "Bill To", "Billing address"),
    REMIT(30, "Remit To", "Remit to address"),
    HOME(40, "Home", "Home address"),
    MAIN_OFFICE(50, "Main Office", "Main address");

    private final int id;
    private final String name;
    /**
     * Distinct from name: SHIPPING's name is "Ship To", but a new shipping address is called
     * "Shipping address".
     */
    private final String addressName;

    AddressTypeConst(int id, String name, String addressName) {
        this.id = id;
        this.name = name;
        this.addressName = addressName;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAddressName() {
        return addressName;
    }

    /**
     * Returns the constant with the given id, or null when no constant has it.
     */
    public static AddressTypeConst getConstant(int id) {
        // E.g. id 20 gives BILLING; an id outside 10 to 50 in steps of ten gives null.
        for (AddressTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
