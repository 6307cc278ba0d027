/*
 * Maps pick item statuses between stored ids and constants, pairing each with a display name and
 * an icon resource path. The ids are ordered so that numeric comparisons carry meaning, and the
 * helpers answer whether an item is entered or finished, from a constant or from a raw id.
 */
package com.dortevia.sdk.constants.pick;

import com.dortevia.sdk.constants.FBConst;

/**
 * Statuses of a pick item, stored as pickitem.statusId. Committed, Started and Finished have the
 * ids of the pick statuses of those names. Short and newly entered items lie below Entered, so
 * that an item found below Entered is one still to be assigned a location; Short and Hold lie
 * below Committed, so that neither counts as committed.
 */
public enum PickItemStatusConst implements FBConst {
    /**
     * Id 5 keeps ENTERED_NEW below ENTERED, yet isEntered treats both as entered.
     */
    ENTERED_NEW(5, "New", "/icon16/status/pickitem/new.png"),
    SHORT(8, "Short", "/icon16/status/pickitem/short.png"),
    ENTERED(10, "Entered", "/icon16/status/pickitem/entered.png"),
    /**
     * At 15, Hold sits between Entered and Committed, so a test of id < 20 counts it as not
     * committed, while isEntered still reports false for it.
     */
    HOLD(15, "Hold", "/icon16/status/pickitem/hold.png"),
    COMMITTED(20, "Committed", "/icon16/status/pickitem/committed.png"),
    STARTED(30, "Started", "/icon16/status/pickitem/started.png"),
    FINISHED(40, "Finished", "/icon16/status/pickitem/finished.png");

    private final int id;
    private final String name;
    /**
     * Resource path of the status icon; every path here begins with '/' and ends in .png.
     */
    private final String iconUrl;

    PickItemStatusConst(int id, String name, String iconUrl) {
        this.id = id;
        this.name = name;
        this.iconUrl = iconUrl;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getIconURL() {
        return iconUrl;
    }

    /**
     * Returns the constant with the given id, or null when no constant has it.
     */
    public static PickItemStatusConst getConst(int id) {
        for (PickItemStatusConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * True for an item that waits to be picked: entered, or newly entered and not yet given a
     * location.
     */
    public boolean isEntered() {
        return this == ENTERED || this == ENTERED_NEW;
    }

    public boolean isFinished() {
        // Only FINISHED counts; STARTED and COMMITTED items are still open.
        return this == FINISHED;
    }

    /**
     * True when the status id is an entered status; see {@link #isEntered()}.
     */
    public static boolean isEntered(int id) {
        // E.g. id 5 gives ENTERED_NEW and true, 8 gives SHORT and false, and an unknown id such as
        // 99 gives null and false instead of an exception.
        PickItemStatusConst status = getConst(id);
        return status != null && status.isEntered();
    }
}
