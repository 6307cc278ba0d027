/*
 * Holds a unit's id with its display text, both fixed by the constructor.
 */
package com.dortevia.fbdata.transformers.uom;

import java.io.Serializable;

/**
 * A unit of measure as an entry of a unit combo box: its id and "Name (code)".
 */
public class UomComboTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;
    /**
     * Arrives already formatted; this class neither builds nor parses the name and code inside it.
     */
    private final String codeName;

    public UomComboTransformer(int id, String codeName) {
        this.id = id;
        this.codeName = codeName;
    }

    public int getId() {
        return id;
    }

    public String getCodeName() {
        return codeName;
    }
}
