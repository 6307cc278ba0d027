/*
 * Pairs each approval status with its stored id (1 to 3) and display name, and maps a stored id
 * back to its status.
 */
package com.dortevia.sdk.constants;

/**
 * Approval statuses of an integrated application, stored as integratedapp.statusId.
 */
public enum IntegratedApplicationStatusConst implements FBConst {
    PENDING(1, "Pending"),
    ACCEPTED(2, "Accepted"),
    DECLINED(3, "Declined");

    private final int id;
    private final String name;

    IntegratedApplicationStatusConst(int id, String name) {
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
    public static IntegratedApplicationStatusConst getConstant(int id) {
        // Linear scan over the three constants; any other id, such as 0, gives null rather than a
        // default status.
        for (IntegratedApplicationStatusConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
