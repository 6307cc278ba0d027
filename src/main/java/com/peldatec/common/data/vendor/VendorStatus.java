/*
 * Maps the five vendor status codes to display labels, with lookup by code and an ordered list of
 * code-label pairs for static and instance callers.
 */
package com.peldatec.common.data.vendor;

import java.util.Map;

public class VendorStatus implements com.dortevia.sdk.constants.ConstRef   {

    public static final int ENTERED = 10;
    public static final int PREFERRED = 20;
    public static final int PO_HOLD = 30;
    public static final int SHIPMENT_HOLD = 40;
    public static final int ALL_HOLD = 50;

    private static Map<Integer, String> constants;

    static {
        // A TreeMap keeps the codes sorted, so getList yields them ascending: 10, 20, 30, 40, 50.
        constants = new java.util.TreeMap<Integer, String>();
        constants.put(ENTERED, "Normal");
        constants.put(PREFERRED, "Preferred");
        constants.put(PO_HOLD, "Hold PO");
        constants.put(SHIPMENT_HOLD, "Hold Receipt");
        constants.put(ALL_HOLD, "Hold All");
    }

    /**
     * Returns null for any code other than the five defined.
     */
    public static String getConstant(int id) {
        return constants.get(id);
    }

    public String getString(int id) {
        return getConstant(id);
    }


    /**
     * Builds a new list on each call; each element is a two-item array holding the Integer code,
     * then its label.
     */
    public static java.util.ArrayList<Object[]> getList() {
        java.util.ArrayList<Object[]> list = new java.util.ArrayList<Object[]>();
        for (Map.Entry<Integer, String> integerStringEntry : constants
            .entrySet()) {
            list.add(new Object[]{integerStringEntry.getKey(),
                    integerStringEntry.getValue()});
        }

        return list;
    }
}
