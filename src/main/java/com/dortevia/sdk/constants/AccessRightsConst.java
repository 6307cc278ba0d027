/*
 * Each constant carries one fixed suffix that already includes the leading hyphen, which getRight
 * returns for appending to a module name.
 */
package com.dortevia.sdk.constants;

/**
 * Suffixes that name the standard view, edit and delete rights of a module; a right is the module
 * name followed by its suffix, e.g. "Setup-View".
 */
public enum AccessRightsConst {
    VIEW("-View"),
    EDIT("-Edit"),
    DELETE("-Delete");

    private final String right;

    AccessRightsConst(String right) {
        this.right = right;
    }

    public String getRight() {
        return right;
    }
}
