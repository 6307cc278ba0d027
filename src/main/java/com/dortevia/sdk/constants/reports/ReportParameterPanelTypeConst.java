/*
 * Works out a report parameter's kind in getConstant, which prefers a name match over a class
 * match, so an Integer parameter named "customerID" gets CUSTOMER_ID rather than INTEGER. Each
 * constant carries at most one of a name prefix and a value class name, which keeps the two
 * lookups apart. The sort id is the only value each constant keeps for storage.
 */
package com.dortevia.sdk.constants.reports;

/**
 * Kinds of report parameter, which decide how a parameter is shown to the user and how its value
 * is turned into what the report receives. A parameter's kind comes from its name in the report
 * when the name starts with one of the names below (e.g. "partNum" or "dateRange1" followed by a
 * label), and otherwise from its value class. The sort id is the panel type stored with a report
 * parameter: the hundreds give the value class (100 BigDecimal, 200 Boolean, 300 Byte, 400 Date,
 * 500 Double, 600 Float, 800 Integer, 900 Long, 1100 Short, 1200 String, 1400 Timestamp) and the
 * units the kind within it; 0 marks a parameter that is not shown.
 */
public enum ReportParameterPanelTypeConst {
    /**
     * Has neither a name nor a class, so neither lookup can match it; it is reached only as the
     * final fallback.
     */
    DO_NOT_DISPLAY(null, null, 0),
    /**
     * These name-matched kinds share sort id 0 with DO_NOT_DISPLAY, so the sort id alone cannot
     * tell them apart.
     */
    PATH("path", null, 0),
    FBI_HELPER("FBI_Helper", null, 0),
    SORT_NONE("sortNone", null, 0),
    DATE_RANGE_NONE("dateRangeNone", null, 0),
    DATE_RANGE_NONE_STRING("dateRangeString", null, 0),
    DATE_RANGE_DEFAULT("dateRangeDefault", null, 0),
    DATE_RANGE_2("dateRange2", null, 0),
    BIG_DECIMAL(null, "java.math.BigDecimal", 100),
    BOOLEAN(null, "java.lang.Boolean", 200),
    CHECK_BOX("checkBox", null, 201),
    BYTE(null, "java.lang.Byte", 300),
    DATE(null, "java.util.Date", 400),
    SQL_DATE(null, "java.sql.Date", 401),
    DATE_RANGE_1("dateRange1", null, 410),
    SQL_DATE_RANGE_1("dateRange3", null, 412),
    SQL_DATE_RANGE_2("dateRange4", null, 413),
    DATE_RANGE_AUTO("dateRange7", null, 414),
    SQL_DATE_RANGE_AUTO("dateRange8", null, 415),
    DOUBLE(null, "java.lang.Double", 500),
    FLOAT(null, "java.lang.Float", 600),
    INTEGER(null, "java.lang.Integer", 800),
    ACCOUNT_ID("accountID", null, 801),
    CUSTOMER_ID("customerID", null, 802),
    LOCATION_ID("locationID", null, 803),
    RECEIPT_ID("receiptID", null, 804),
    SHIP_ID("shipID", null, 805),
    VENDOR_ID("vendorID", null, 806),
    QB_CLASS_ID("qbClassID", null, 807),
    PAYMENT_METHOD("paymentMethod", null, 808),
    LOCATION_GROUP_ID("locationGroupID", null, 809),
    CUSTOMER_GROUP_ID("customerGroupID", null, 810),
    CUSTOM_FIELD("customField", null, 820),
    LONG(null, "java.lang.Long", 900),
    SHORT(null, "java.lang.Short", 1100),
    STRING(null, "java.lang.String", 1200),
    COMBO_BOX("comboBox", null, 1201),
    /**
     * A name that starts with "sortNone" also starts with "sort". getConstant keeps the longer
     * prefix, so such a parameter becomes SORT_NONE, not SORT.
     */
    SORT("sort", null, 1202),
    PART_NUM("partNum", null, 1203),
    PRODUCT_NUM("productNum", null, 1204),
    KIT_NUM("kitNum", null, 1205),
    SO_NUM("soNum", null, 1206),
    PO_NUM("poNum", null, 1207),
    TO_NUM("toNum", null, 1208),
    WO_NUM("woNum", null, 1209),
    MO_NUM("moNum", null, 1210),
    BOM_NUM("bomNum", null, 1211),
    PICK_NUM("pickNum", null, 1212),
    RMA_NUM("rmaNum", null, 1213),
    ORDER_NUMBERS("orderNumbers", null, 1214),
    SALES_PERSON("salesPerson", null, 1215),
    CARRIER("carrier", null, 1216),
    PRODUCT_TREE_1("productTree1", null, 1220),
    PRODUCT_TREE_2("productTree2", null, 1221),
    TRACKING_1("tracking1", null, 1230),
    TRACKING_2("tracking2", null, 1231),
    TRACKING_3("tracking3", null, 1232),
    TIMESTAMP(null, "java.sql.Timestamp", 1400),
    TIMESTAMP_RANGE_1("dateRange5", null, 1401),
    TIMESTAMP_RANGE_2("dateRange6", null, 1402);

    private final String name;
    /**
     * Fully qualified class name compared exactly with the parameter's value class; null for kinds
     * found by name.
     */
    private final String className;
    private final int sortId;

    ReportParameterPanelTypeConst(String name, String className, int sortId) {
        this.name = name;
        this.className = className;
        this.sortId = sortId;
    }

    /**
     * The parameter name, or name prefix, that marks this kind; null for kinds given by the value
     * class alone.
     */
    public String getName() {
        return name;
    }

    public int getSortId() {
        return sortId;
    }

    /**
     * Returns the kind of a parameter from its name and value class name: the kind whose name is
     * the longest start of the parameter name, else the kind of the value class, else
     * DO_NOT_DISPLAY.
     */
    public static ReportParameterPanelTypeConst getConstant(String parameterName, String className) {
        ReportParameterPanelTypeConst match = null;
        // A null name skips straight to the class lookup.
        if (parameterName != null) {
            for (ReportParameterPanelTypeConst value : values()) {
                // startsWith is case-sensitive, so "PartNum" does not match "partNum". The strict
                // greater-than keeps the first of two equally long matches in declaration order,
                // though all names here are distinct.
                if (value.name != null && parameterName.startsWith(value.name)
                        && (match == null || value.name.length() > match.name.length())) {
                    match = value;
                }
            }
        }
        // A name match wins even when the class disagrees; for example, "checkBox" with a String
        // value still gives CHECK_BOX.
        if (match != null) {
            return match;
        }
        if (className != null) {
            for (ReportParameterPanelTypeConst value : values()) {
                // className.equals(null) is false, so name-only kinds never match here. Each class
                // name appears on one constant only, so the first match is the only one.
                if (className.equals(value.className)) {
                    return value;
                }
            }
        }
        // Reached when the class is null or not listed and no name matched, for example
        // java.lang.Character.
        return DO_NOT_DISPLAY;
    }
}
