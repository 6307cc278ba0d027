/*
 * Maps BI script types between stored ids, lower-case names and constants, and builds from those
 * names the regular expression that recognises an include line. Because the pattern is assembled
 * from the constants, adding a type also makes it includable without editing the pattern.
 */
package com.dortevia.sdk.constants.bi;

import com.dortevia.sdk.constants.FBConst;

/**
 * Types of a BI script, stored as biscript.typeId. A page pulls other scripts in with an include
 * line "#include <type> <name>", e.g. "#include script charts".
 */
public enum BiScriptTypeConst implements FBConst {
    PAGE(10, "page"),
    SCRIPT(20, "script"),
    STYLE(30, "style");

    private final int id;
    private final String name;

    BiScriptTypeConst(int id, String name) {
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
    public static BiScriptTypeConst getConst(int id) {
        for (BiScriptTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the constant whose name matches the text, ignoring case and surrounding spaces, or
     * null when none does.
     */
    public static BiScriptTypeConst getConst(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        for (BiScriptTypeConst value : values()) {
            if (value.name.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the pattern of an include line: "#include", a script type and a script name,
     * separated by single spaces.
     */
    public static String getRegex() {
        // Joins the names with '|' in declaration order, giving "page|script|style"; the names go
        // in unescaped, so a name with regex metacharacters would change the pattern.
        StringBuilder types = new StringBuilder();
        for (BiScriptTypeConst value : values()) {
            if (types.length() > 0) {
                types.append('|');
            }
            types.append(value.name);
        }
        // Yields "#include (page|script|style) \S+" with the type as group 1. The script name is
        // one run of non-space characters, so "#include script charts" matches whole, while a name
        // containing spaces is cut at the first space. The pattern is not anchored and is
        // case-sensitive unless the caller adds flags.
        return "#include (" + types + ") \\S+";
    }
}
