/*
 * Maps priorities between stored ids, ranked display names and constants, and picks the most
 * urgent of several. The lookups by id and by name return null on no match, while getTopPriority
 * ignores ALL and falls back to NORMAL.
 */
package com.dortevia.sdk.constants.pick;

import com.dortevia.sdk.constants.FBConst;

import java.util.List;

/**
 * Priorities of orders, picks and work orders, stored as priorityId; a lower id is a higher
 * priority. ALL is a search filter that no record is stored with.
 */
public enum PriorityConst implements FBConst {
    ALL(0, "All"),
    HIGHEST(10, "1-Highest"),
    HIGH(20, "2-High"),
    NORMAL(30, "3-Normal"),
    LOW(40, "4-Low"),
    LOWEST(50, "5-Lowest");

    private final int id;
    private final String name;

    PriorityConst(int id, String name) {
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
    public static PriorityConst getConstant(int id) {
        // Id 0 gives ALL, so a stored 0 reads as the search filter, not as a missing priority.
        for (PriorityConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the priority whose name matches the text, ignoring case, with or without the rank
     * in front of it (e.g. "3-Normal" or "Normal"), or null when none does.
     */
    public static PriorityConst getConstant(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        for (PriorityConst value : values()) {
            // Takes the text after the first '-', e.g. "3-Normal" gives "Normal"; ALL's name has
            // no '-', so indexOf is -1 and the whole name "All" is kept.
            String withoutRank = value.name.substring(value.name.indexOf('-') + 1);
            // So "normal", "3-normal" and " 3-Normal " all give NORMAL, while "3" gives null
            // because the rank alone is never compared.
            if (value.name.equalsIgnoreCase(trimmed) || withoutRank.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the highest priority in the list, NORMAL when the list is null or holds no priority.
     */
    public static PriorityConst getTopPriority(List<PriorityConst> priorities) {
        PriorityConst top = null;
        if (priorities != null) {
            for (PriorityConst priority : priorities) {
                // ALL and null entries are skipped, and a lower id wins, e.g. [LOW, HIGH, ALL]
                // gives HIGH because 20 < 40; the strict < keeps the first of equal priorities.
                if (priority != null && priority != ALL && (top == null || priority.id < top.id)) {
                    top = priority;
                }
            }
        }
        // Also reached when the list holds only ALL or nulls.
        return top == null ? NORMAL : top;
    }
}
