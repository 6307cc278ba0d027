/*
 * Names the work order statuses and the two search filters, each with an id, a display name and an
 * icon path. getConst reads a stored id back into a constant, and getAllOpenIDs lists the ids that
 * count as open.
 */
package com.dortevia.sdk.constants.wo;

import com.dortevia.sdk.constants.FBConst;

/**
 * Statuses of a work order, stored as wo.statusId. ALL and ALL_OPEN are search filters that no
 * order is stored with.
 */
public enum WOStatusConst implements FBConst {
    ALL(0, "All", "/icon16/status/wo/all.png"),
    ALL_OPEN(5, "All Open", "/icon16/status/wo/allopen.png"),
    ENTERED(10, "Entered", "/icon16/status/wo/entered.png"),
    STARTED(20, "Started", "/icon16/status/wo/started.png"),
    FULFILLED(30, "Fulfilled", "/icon16/status/wo/fulfilled.png");

    private final int id;
    private final String name;
    private final String iconUrl;

    WOStatusConst(int id, String name, String iconUrl) {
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

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Returns the constant with the given id, or null when no constant has it.
     */
    public static WOStatusConst getConst(int id) {
        // Ids 0 and 5 return the filter constants ALL and ALL_OPEN, not null, so a result from
        // getConst does not by itself show that the status was a stored one.
        for (WOStatusConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the ids of the statuses of a work order that is not yet fulfilled.
     */
    public static Integer[] getAllOpenIDs() {
        // Builds a new array of boxed ids on each call, here [10, 20], so a caller may change it
        // without affecting later calls. ALL, ALL_OPEN and FULFILLED are left out.
        return new Integer[] {ENTERED.id, STARTED.id};
    }

    public boolean isFulfilled() {
        return this == FULFILLED;
    }
}
