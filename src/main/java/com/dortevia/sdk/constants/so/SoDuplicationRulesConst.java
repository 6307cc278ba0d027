/*
 * Names the salesperson rules for duplicated sales orders with ids 0 to 2. getConst reads the
 * stored property id back into a rule and always returns one.
 */
package com.dortevia.sdk.constants.so;

import com.dortevia.sdk.constants.FBConst;

/**
 * Who a duplicated sales order is credited to, stored by id in the "SO Duplication Rule" system
 * property (default 0): the salesperson of the order it was copied from, the user making the copy,
 * or the customer's default salesperson.
 */
public enum SoDuplicationRulesConst implements FBConst {
    SO_SALESPERSON(0, "Salesperson of the Original Order"),
    USER_AS_SALESPERSON(1, "User Duplicating the Order"),
    CUSTOMER_SALESPERSON(2, "Default Salesperson of the Customer");

    private final int id;
    private final String name;

    SoDuplicationRulesConst(int id, String name) {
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
     * Returns the rule with the given id. An unknown id gives SO_SALESPERSON, the rule of the
     * property's default value, so a duplicate keeps the original order's salesperson.
     */
    public static SoDuplicationRulesConst getConst(int id) {
        // Scans by id: 1 gives USER_AS_SALESPERSON, while 3 or -1 fall through to the default
        // below.
        for (SoDuplicationRulesConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return SO_SALESPERSON;
    }
}
