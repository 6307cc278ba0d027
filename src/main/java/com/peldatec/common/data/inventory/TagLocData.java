/*
 * Describes one tag and the location it sits in, for use as a list item. The tag number is the
 * item's value, handled as a String and parsed back into a long. The tag id is its int ID.
 * getFullLocName joins the group and location names for display.
 */
package com.peldatec.common.data.inventory;

import com.dortevia.util.logging.FBLogger;
import com.jdc.components.ListItem;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TagLocData implements Serializable, ListItem {
    private static final Logger LOGGER = FBLogger.getLogger(TagLocData.class);

    private long   tagNum;
    private long   tagId;
    private String locName;
    private String locGrpName;
    private int    locId;

    public long getTagNum() {
        return tagNum;
    }

    public void setTagNum(long tagNum) {
        this.tagNum = tagNum;
    }

    public long getTagId() {
        return tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public String getLocName() {
        return locName;
    }

    public void setLocName(String locName) {
        this.locName = locName;
    }

    public int getLocId() {
        return locId;
    }

    public void setLocId(int locId) {
        this.locId = locId;
    }

    /**
     * Narrows the long tag id to int. An id outside the int range wraps to its low 32 bits.
     */
    public int getID() {
        return Long.valueOf(getTagId()).intValue();
    }

    public Object getValue() {
        return String.valueOf(getTagNum());
    }

    public void setID(int id) {
        setTagId(id);
    }

    /**
     * A non-numeric or null String is logged and leaves tagNum unchanged. A value that is not a
     * String throws ClassCastException, which is not caught here.
     */
    public void setValue(Object value) {
        try {
            setTagNum(Long.parseLong((String)value));
        } catch (NumberFormatException e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
        }
    }

    public String toString() {
        return String.valueOf(getTagNum());
    }

    public String getLocGrpName() {
        return locGrpName;
    }

    public void setLocGrpName(String locGroupName) {
        this.locGrpName = locGroupName;
    }

    /**
     * Group and location joined by a hyphen, e.g. "Main" and "A1" give "Main-A1". A null part
     * appears as the text "null".
     */
    public String getFullLocName() {
        return (getLocGrpName() + "-" + getLocName());
    }
}
