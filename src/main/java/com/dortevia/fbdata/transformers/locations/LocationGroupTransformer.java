/*
 * Immutable location group row built in one constructor call, holding the group's id, name, active
 * flag and class id together with a per-user default flag.
 */
package com.dortevia.fbdata.transformers.locations;

import java.io.Serializable;

/**
 * A row of a location group list. The default flag tells whether the group is the default
 * group of the user the list was made for.
 */
public class LocationGroupTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final String name;
    private final boolean activeFlag;
    /**
     * Class id kept as an int, so it can never be null.
     */
    private final int qbClassId;
    /**
     * Depends on the user the list was built for, so the same group can carry a different flag in
     * another user's list.
     */
    private final boolean defaultFlag;

    public LocationGroupTransformer(int id, String name, boolean activeFlag, int qbClassId, boolean defaultFlag) {
        this.id = id;
        this.name = name;
        this.activeFlag = activeFlag;
        this.qbClassId = qbClassId;
        this.defaultFlag = defaultFlag;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public int getQbClassId() {
        return qbClassId;
    }

    /**
     * Boolean getter with a get prefix, unlike isActiveFlag.
     */
    public boolean getDefaultFlag() {
        return defaultFlag;
    }
}
