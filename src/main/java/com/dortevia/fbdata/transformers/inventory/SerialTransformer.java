/*
 * Immutable row pairing a serial number with the number of the tag that holds it and the id of the
 * part tracking it is recorded under.
 */
package com.dortevia.fbdata.transformers.inventory;

import java.io.Serializable;

/**
 * A serial number of a part with the number of the tag that holds it.
 */
public class SerialTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The tag's number, not its id.
     */
    private final long num;
    /**
     * Id of the part tracking the serial number is recorded under.
     */
    private final int partTrackingId;
    private final String serialNum;

    public SerialTransformer(long num, int partTrackingId, String serialNum) {
        this.num = num;
        this.partTrackingId = partTrackingId;
        this.serialNum = serialNum;
    }

    public long getNum() {
        return num;
    }

    public int getPartTrackingId() {
        return partTrackingId;
    }

    public String getSerialNum() {
        return serialNum;
    }
}
