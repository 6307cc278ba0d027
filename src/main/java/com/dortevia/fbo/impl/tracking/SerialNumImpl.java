/*
 * Holds one serial number value with its ids and the part tracking it belongs to. Equality ignores
 * the ids and compares the part tracking id and the value without regard to case. hashCode
 * upper-cases the value so that equal numbers hash alike. SerialBoxImpl relies on both methods
 * when it compares boxes as sets.
 */
package com.dortevia.fbo.impl.tracking;

import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.SerialNum;

import java.util.Locale;

/**
 * The {@link SerialNum} held in plain fields; it travels to clients by serialization.
 */
public class SerialNumImpl implements SerialNum {

    private static final long serialVersionUID = 1L;

    private long id;
    private long serialId;
    private String serialNum;
    private PartTracking partTracking;

    @Override
    public long getID() {
        return id;
    }

    @Override
    public void setID(long id) {
        this.id = id;
    }

    @Override
    public long getSerialID() {
        return serialId;
    }

    @Override
    public void setSerialID(long serialId) {
        this.serialId = serialId;
    }

    @Override
    public String getSerialNum() {
        return serialNum;
    }

    @Override
    public void setSerialNum(String serialNum) {
        this.serialNum = serialNum;
    }

    @Override
    public PartTracking getPartTracking() {
        return partTracking;
    }

    @Override
    public void setPartTracking(PartTracking partTracking) {
        this.partTracking = partTracking;
    }

    @Override
    public int getPartTrackingID() {
        // Without a part tracking the id is 0, which equals and hashCode then use like any other
        // id.
        return partTracking == null ? 0 : partTracking.getID();
    }

    /**
     * Serial numbers are unique per part tracking regardless of case, as they are checked when
     * saved, so equality ignores the ids and the case of the number.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SerialNum)) {
            return false;
        }
        SerialNum other = (SerialNum) obj;
        if (getPartTrackingID() != other.getPartTrackingID()) {
            return false;
        }
        if (serialNum == null) {
            return other.getSerialNum() == null;
        }
        return serialNum.equalsIgnoreCase(other.getSerialNum());
    }

    @Override
    public int hashCode() {
        int hash = getPartTrackingID();
        if (serialNum != null) {
            // Upper-casing makes "ab1" and "AB1" hash alike, as equalsIgnoreCase requires; the
            // fixed US locale keeps the result independent of the default locale's case rules.
            hash = 31 * hash + serialNum.toUpperCase(Locale.US).hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        // Null shows as an empty string, so SerialBoxImpl.toString prints nothing for it rather
        // than "null".
        return serialNum == null ? "" : serialNum;
    }
}
