/*
 * Converts between the costing-method text kept in a system property and the constant, matching by
 * display name rather than by id.
 */
package com.dortevia.sdk.constants;

/**
 * Inventory costing methods. The name is stored in the ACCOUNTING_COSTING_METHOD system property,
 * e.g. "Average Costing".
 */
public enum CostingMethodConst {
    CM_AVG("Average Costing"),
    CM_FIFO("FIFO Costing"),
    CM_LIFO("LIFO Costing"),
    CM_STANDARD("Standard Costing");

    private final String name;

    CostingMethodConst(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the costing method with the stored name, ignoring case. A company database is
     * created with average costing, so a missing or unknown name gives CM_AVG.
     */
    public static CostingMethodConst getCostingMethodConst(String name) {
        // Trimming first lets ' fifo costing ' match CM_FIFO; null, blank or unknown text, such as
        // 'FIFO' alone, falls through to CM_AVG.
        if (name != null) {
            String trimmed = name.trim();
            for (CostingMethodConst value : values()) {
                if (value.name.equalsIgnoreCase(trimmed)) {
                    return value;
                }
            }
        }
        return CM_AVG;
    }
}
