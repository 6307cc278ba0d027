/*
 * Maps BI report access levels between stored ids, names and constants. The id lookup returns null
 * for an unknown id, while the name lookup never returns null and falls back to NONE.
 */
package com.dortevia.sdk.constants.bi;

import com.dortevia.sdk.constants.FBConst;

/**
 * A user group's access to a BI report, stored as bireportaccess.accessLevelId. Default access
 * lists name the level, e.g. "Manager-VIEW".
 */
public enum AccessLevelConst implements FBConst {
    NONE(0, "None"),
    VIEW(10, "View");

    private final int id;
    private final String name;

    AccessLevelConst(int id, String name) {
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
    public static AccessLevelConst getConst(int id) {
        for (AccessLevelConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the access level with the given name, ignoring case; NONE when no level has it, so
     * that an unknown name grants nothing.
     */
    public static AccessLevelConst getConst(String name) {
        if (name != null) {
            String trimmed = name.trim();
            for (AccessLevelConst value : values()) {
                // Tests both the display name and the constant name, so "View", "view" and "VIEW"
                // all give VIEW; the second test only matters if a display name stops matching its
                // constant name.
                if (value.name.equalsIgnoreCase(trimmed) || value.name().equalsIgnoreCase(trimmed)) {
                    return value;
                }
            }
        }
        // Reached for null, empty or unknown text, e.g. "Edit" gives NONE.
        return NONE;
    }
}
