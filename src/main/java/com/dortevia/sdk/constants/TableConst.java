/*
 * Maps each table the code refers to onto its SQL table name, so queries and stored references use
 * one spelling; the constants carry no id, and there is no lookup from a name back to a constant.
 */
package com.dortevia.sdk.constants;

/**
 * Database tables that are named in stored data or built queries, e.g. the table an image belongs
 * to. The name is the table name as the SQL of the company database spells it.
 */
public enum TableConst {
    BOM_INSTRUCTION("bominstructionitem"),
    COMPANY("company"),
    CUSTOMER("customer"),
    INTEGRATED_APP("integratedapp"),
    PART("part"),
    PRODUCT("product"),
    SHIP("ship");

    private final String name;

    TableConst(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
