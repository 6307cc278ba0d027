package com.dortevia.sdk.constants;

/**
 * A table of constant ids and their display names, read through an instance so that callers can
 * hold any such table.
 */
public interface ConstRef {

    /**
     * Returns the display name for the id, or null when the id is not in the table.
     */
    String getString(int id);
}
