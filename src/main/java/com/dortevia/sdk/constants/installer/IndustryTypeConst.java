/*
 * Lists the industries offered for demo data, with only OTHER declared, and a name lookup that
 * ignores case but, unlike the other name lookups, does not trim.
 */
package com.dortevia.sdk.constants.installer;

/**
 * Industries a new company database can be filled with demo data for.
 */
public enum IndustryTypeConst {
    OTHER("Other");

    private final String name;

    IndustryTypeConst(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the industry with the given name, ignoring case, or null when no industry has it.
     */
    public static IndustryTypeConst getConstant(String name) {
        for (IndustryTypeConst value : values()) {
            // A null name makes equalsIgnoreCase return false, so null gives null rather than an
            // exception; " Other" with a space also gives null.
            if (value.name.equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
