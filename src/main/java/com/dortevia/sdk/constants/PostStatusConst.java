/*
 * Maps post record status ids, 10 for entered and 20 for posted, to constants; getConstant returns
 * null for any other id, including 0.
 */
package com.dortevia.sdk.constants;

/**
 * Statuses of a posting record, stored as post.statusId.
 */
public enum PostStatusConst implements FBConst {
    ENTERED(10, "Entered"),
    POSTED(20, "Posted");

    private final int id;
    private final String name;

    PostStatusConst(int id, String name) {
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
    public static PostStatusConst getConstant(int id) {
        for (PostStatusConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
