/*
 * Maps purchase order item types between stored ids and display names, and getFilteredList narrows
 * the types offered for an item to the group of its current type. Part item types (purchase,
 * credit return, out sourced) switch only among themselves, and the misc types only among
 * themselves. Shipping and tax items are offered only their own type.
 */
package com.dortevia.sdk.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Types of a purchase order item, stored as poitem.typeId (also as the default item type of a
 * part).
 */
public enum POItemTypeConst implements FBConst {
    PURCHASE(10, "Purchase"),
    MISC_PURCHASE(11, "Misc. Purchase"),
    CREDIT_RETURN(20, "Credit Return"),
    MISC_CREDIT(21, "Misc. Credit"),
    OUT_SOURCED(30, "Out Sourced"),
    SHIPPING(40, "Shipping"),
    TAX(50, "Tax");

    private final int id;
    private final String name;

    POItemTypeConst(int id, String name) {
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
    public static POItemTypeConst getConstant(int id) {
        for (POItemTypeConst value : values()) {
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
    public static POItemTypeConst getConstantByName(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        for (POItemTypeConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the types an item of the given type may be given instead: a part item may be a
     * purchase, a credit return or out sourced; a miscellaneous item a purchase or a credit;
     * shipping and tax items keep their type.
     */
    public static List<POItemTypeConst> getFilteredList(POItemTypeConst type) {
        // type must not be null, because a switch on a null enum throws NullPointerException.
        switch (type) {
            case PURCHASE:
            case CREDIT_RETURN:
            case OUT_SOURCED:
                // Arrays.asList gives a fixed-size list, so callers can replace entries but cannot
                // add or remove them; a new list is built on each call.
                return Arrays.asList(PURCHASE, CREDIT_RETURN, OUT_SOURCED);
            case MISC_PURCHASE:
            case MISC_CREDIT:
                return Arrays.asList(MISC_PURCHASE, MISC_CREDIT);
            // Covers SHIPPING, TAX and any constant added later that is not listed above, each of
            // which would be offered only itself.
            default:
                // singletonList is immutable, so getFilteredList(TAX) returns just [TAX], and any
                // add to it throws UnsupportedOperationException.
                return Collections.singletonList(type);
        }
    }
}
