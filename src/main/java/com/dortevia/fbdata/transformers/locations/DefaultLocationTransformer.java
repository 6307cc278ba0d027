/*
 * Immutable row naming a part's default location in a location group; it is filled by the
 * constructor and read through getters.
 */
package com.dortevia.fbdata.transformers.locations;

import java.io.Serializable;

/**
 * The default location of a part within a location group, by part number, part description
 * and location name.
 */
public class DefaultLocationTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String partNum;
    private final String partDescription;
    /**
     * Name of the default location, not of the part.
     */
    private final String name;

    public DefaultLocationTransformer(String partNum, String partDescription, String name) {
        this.partNum = partNum;
        this.partDescription = partDescription;
        this.name = name;
    }

    public String getPartNum() {
        return partNum;
    }

    public String getPartDescription() {
        return partDescription;
    }

    public String getName() {
        return name;
    }
}
