/*
 * Pairs one bill id with one part id, set once in the constructor; a bill that makes several parts
 * needs one such pair per part.
 */
package com.dortevia.fbdata.transformers.part;

import java.io.Serializable;

/**
 * A BOM that makes a part (the part is one of its finished goods).
 */
public class BomPartDataTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int bomId;
    private final int partId;

    public BomPartDataTransformer(int bomId, int partId) {
        this.bomId = bomId;
        this.partId = partId;
    }

    public int getBomId() {
        return bomId;
    }

    public int getPartId() {
        return partId;
    }
}
