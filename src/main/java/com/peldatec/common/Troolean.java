package com.peldatec.common;

/**
 * A three-state flag: true, false, or not set. Used where a yes/no answer does not apply to every
 * entry, e.g. report tree folders in a group's report rights, which carry no right of their own.
 */
public enum Troolean {
    TRUE,
    FALSE,
    UNSET;

    /**
     * The set state for a plain boolean; never UNSET.
     */
    public static Troolean getTroolean(boolean value) {
        return value ? TRUE : FALSE;
    }
}
