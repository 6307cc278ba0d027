/*
 * Maps link type ids stored on objecttoobject rows to constants and back. getConstant reads a
 * stored id, and getInt writes one, falling back to NONE so that a row never gets an id that no
 * constant has.
 */
package com.dortevia.sdk.constants;

/**
 * Types of a link between two records, stored as objecttoobject.typeId.
 */
public enum ObjectToObjectTypeConst implements FBConst {
    NONE(1, "None"),
    DROP_SHIP(10, "Drop Ship"),
    RMA(20, "RMA"),
    KIT(30, "Kit");

    private final int id;
    private final String name;

    ObjectToObjectTypeConst(int id, String name) {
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
    public static ObjectToObjectTypeConst getConstant(int id) {
        for (ObjectToObjectTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the id of the link type, that of NONE when no type is given.
     */
    public static int getInt(ObjectToObjectTypeConst type) {
        // A null type stores NONE's id 1, so getConstant(getInt(null)) yields NONE rather than
        // null.
        return type == null ? NONE.id : type.id;
    }
}
