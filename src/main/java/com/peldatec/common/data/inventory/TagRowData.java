/*
 * Builds a table row for one tag from a Tag object and exposes it as ten column values. Work order
 * id and number fall back to the "N/A" text when no positive number is given. The tracking value
 * is turned into text only when getData is called. getID and getAvailable derive values from the
 * stored tag id and quantities.
 */
package com.peldatec.common.data.inventory;

import com.peldatec.util.Quantity;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.tracking.Tracking;
import com.jdc.components.TableRowData;

import java.io.Serializable;
import java.util.Date;

public class TagRowData implements TableRowData, Serializable {
    /**
     * Default text for both work order fields until they are set from a positive number.
     */
    public static final String WO_NA = "N/A";
    private long               tagNum;
    private String             locationName;
    private Quantity           qty;
    private Quantity           committed;
    private Date               created;
    private String             woId = WO_NA;
    private String             woNum = WO_NA;
    private long               tagId;
    private int                locationId;
    private Tracking           tracking;

    /**
     * Copies every shown field from the tag at construction. tag.getLocation() must not return
     * null, or reading its display name throws NullPointerException.
     */
    public TagRowData(Tag tag) {
        setTagNum(tag.getNum());
        setQty(tag.getQuantity());
        setCommitted(tag.getQuantityCommitted());
        tracking = tag.getTracking();
        setCreated(tag.getDateCreated());
        initWoId(tag.getWOID());
        setWoNum(tag.getWONum());
        setTagId(tag.getTagID());
        setLocationId(tag.getLocationID());
        Location location = tag.getLocation();
        setLocationName(location.getDisplayName());
    }

    /**
     * The tracking field must be non-null here, since toString is called on it. woNum is the
     * seventh column and woId the last.
     */
    public Object[] getData() {
        return new Object[] {locationName, tagNum, qty, committed, tracking.toString(), created, woNum, tagId,
                locationId, woId};
    }

    public Object[] getData(int i) {
        return getData();
    }

    /**
     * Narrows the long tag id to int, wrapping ids outside the int range.
     */
    public int getID() {
        return Long.valueOf(tagId).intValue();
    }

    public long getTagNum() {
        return tagNum;
    }

    public void setTagNum(long tagNum) {
        this.tagNum = tagNum;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public Quantity getQty() {
        return qty;
    }

    public void setQty(Quantity qty) {
        this.qty = qty;
    }

    public Quantity getCommitted() {
        return committed;
    }

    public void setCommitted(Quantity commited) {
        this.committed = commited;
    }

    public Tracking getTracking() {
        return tracking;
    }

    public void setTracking(Tracking tracking) {
        this.tracking = tracking;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public long getTagId() {
        return tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public void setValueAt(int i, Object object) {
    }

    public void setValueAt(int i, int i2, Object object) {
    }

    /**
     * Quantity less committed, not clamped: quantity 4 with 6 committed gives -2.
     */
    public Quantity getAvailable() {
        return getQty().subtract(getCommitted());
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

        /**
         * Zero or negative ids become "N/A", e.g. 42 gives "42" and 0 gives "N/A".
         */
        public void initWoId(int woId) {

            if (woId > 0) {

                this.woId = Integer.toString(woId);
            } else {
                this.woId = WO_NA;
            }
        }

        public String getWoId() {
            return woId;
        }

    public String getWoNum() {
        return woNum;
    }

    /**
     * Stores the text as given, with no "N/A" substitution, unlike the int overload below.
     */
    public void setWoNum(String woNum) {
        this.woNum = woNum;
    }

        /**
         * Same rule as initWoId: only positive numbers are kept, as their decimal text.
         */
        public void setWoNum(int woNum) {
            if (woNum > 0) {
                this.woNum = Integer.toString(woNum);
            } else {
                this.woNum = WO_NA;
            }
        }
}
