/*
 * Wraps a Tag so it can serve as a list item and a table row. Most getters read through to the
 * wrapped tag or its location on every call, so they reflect that tag's current state. The
 * available quantity is instead copied once at construction and can be replaced with setQty, so
 * the quantity column in getData may differ from the tag's own. ID and value setters and table
 * edits do nothing.
 */
package com.peldatec.common.data.location;

import com.peldatec.util.Quantity;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.tracking.Tracking;
import com.jdc.components.ListItem;
import com.jdc.components.TableRowData;

import java.io.Serializable;
import java.util.Date;

public class TagRowData implements ListItem, Serializable, TableRowData, Cloneable {
    private Tag tag;
    private Quantity qtyAvailable;
    /**
     * Only set through setUomId, and stays 0 until then.
     */
    private int uomId;

    public TagRowData(Tag tag)
    {
        this.tag = tag;
        // A snapshot, which is not refreshed if the tag's quantity later changes.
        this.qtyAvailable = tag.getQuantityAvailable();
    }

    /**
     * Narrows the long tag ID with intValue, keeping only its low 32 bits.
     */
    public int getID() {
        return Long.valueOf(getTagID()).intValue();
    }

    public Object getValue() {
        return getTagNum();
    }

    public String toString() {
        // Concatenation turns the long tag number into text.
        return getTagNum() + "";
    }

    public void setID(int i) {
        //Do Nothing
    }

    public void setValue(Object object) {
        //Do Nothing
    }

    public Object[] getData() {
        // Columns: tag number, stored quantity (not the tag's current one), tag ID.
        Object[] aobj = {tag.getNum(), getQty(), tag.getTagID()};
        return aobj;
    }

    public Object[] getData(int i) {
        return getData();
    }

    public void setValueAt(int i, int j, Object obj) {
        //Do Nothing
    }

    public void setValueAt(int i, Object obj) {
        //Do Nothing
    }

    public Quantity getQty()
    {
        return qtyAvailable;
    }

    public void setQty(Quantity qtyAvailable)
    {
        this.qtyAvailable = qtyAvailable;
    }

    public int getUomId()
    {
        return uomId;
    }

    public void setUomId(int uomId)
    {
        this.uomId = uomId;
    }

    public long getTagID() {
        return tag.getTagID();
    }

    public long getTagNum() {
        return tag.getNum();
    }

    /**
     * This and the other location getters need tag.getLocation() to be non-null.
     */
    public String getLocationName() {
        return tag.getLocation().getName();
    }

    public int getLocationID() {
        return tag.getLocationID();
    }

    public int getLgID() {
        return tag.getLocation().getLocationGroupID();
    }

    public String getLgName() {
        return tag.getLocation().getLocationGroupName();
    }

    public Date getDateCreated() {
        return tag.getDateCreated();
    }

    public Tracking getTracking() {
        return tag.getTracking();
    }

    public int getLocationSortOrder() {
        return tag.getLocation().getSortOrder();
    }

    public Tag getTag() {
        return tag;
    }
}
