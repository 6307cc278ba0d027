/*
 * Sorts report parameters by value type. getConstant maps the declared class name to a constant,
 * and enum constants compare by their declaration order.
 */
package com.dortevia.sdk.constants;

/**
 * Value types of a report parameter, by the Java class the report declares for it. The order of
 * the constants is the order parameter types sort in.
 */
public enum ParamTypeConst {
    /**
     * className is null here and equals(null) is false, so the loop never picks OTHER; it is
     * reached only through the fallback.
     */
    OTHER(null),
    BOOLEAN("java.lang.Boolean"),
    DATE("java.util.Date"),
    TIMESTAMP("java.sql.Timestamp"),
    BIG_DECIMAL("java.math.BigDecimal"),
    DOUBLE("java.lang.Double"),
    LONG("java.lang.Long"),
    INTEGER("java.lang.Integer"),
    STRING("java.lang.String");

    private final String className;

    ParamTypeConst(String className) {
        this.className = className;
    }

    /**
     * Returns the type for the class name; OTHER for a class none of the types has, so that every
     * parameter has a type to sort by.
     */
    public static ParamTypeConst getConstant(String className) {
        if (className != null) {
            for (ParamTypeConst value : values()) {
                // The match is exact and case-sensitive on the fully qualified name, so "String"
                // or the primitive "int" gives OTHER.
                if (className.equals(value.className)) {
                    return value;
                }
            }
        }
        return OTHER;
    }
}
