/*
 * Pairs each update action with the id stored in the server settings and a display name, and turns
 * a stored id back into its action.
 */
package com.dortevia.sdk.constants;

/**
 * What the server does when an update is available, stored by id in the server settings.
 */
public enum AutoUpdateConst implements FBConst {
    NOTIFY(1, "Notify"),
    DOWNLOAD(2, "Download"),
    APPLY(3, "Download and Apply");

    private final int id;
    private final String name;

    AutoUpdateConst(int id, String name) {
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
    public static AutoUpdateConst getConst(int id) {
        // Ids run from 1 to 3; any other stored value, such as 0, gives null, so callers must
        // supply their own default.
        for (AutoUpdateConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
