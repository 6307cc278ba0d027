/*
 * Carries one part's reorder suggestion from the calculation to the screen or update that uses it.
 * The current levels arrive as ready-made text, while the new levels and the usage rate behind
 * them are quantities.
 */
package com.dortevia.fbo.impl.inventory;

import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * One suggested reorder level of a part: the current reorder point and order-up-to level and the
 * new ones worked out from usage per day, for a location group or company wide.
 */
public class AutoRopData implements Serializable {

    private static final long serialVersionUID = 1L;

    private int partId;
    private String partNum;
    private String partDesc;
    /**
     * partReorderId and locationGroupId are primitive ints, so an unset value reads as 0.
     */
    private int partReorderId;
    private int locationGroupId;
    private String locationGroupName;
    /**
     * current is display text only. Setting rop or oul does not rewrite it, so it keeps showing
     * the old levels after the new ones are set.
     */
    private String current;
    /**
     * rop, oul and unitsPerDay start at Quantity.ZERO, so a row whose new levels were never set
     * shows zero rather than null.
     */
    private Quantity rop = Quantity.ZERO;
    private Quantity oul = Quantity.ZERO;
    private Quantity unitsPerDay = Quantity.ZERO;

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public String getPartNum() {
        return partNum;
    }

    public void setPartNum(String partNum) {
        this.partNum = partNum;
    }

    public String getPartDesc() {
        return partDesc;
    }

    public void setPartDesc(String partDesc) {
        this.partDesc = partDesc;
    }

    public int getPartReorderId() {
        return partReorderId;
    }

    public void setPartReorderId(int partReorderId) {
        this.partReorderId = partReorderId;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(int locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public String getLocationGroupName() {
        return locationGroupName;
    }

    public void setLocationGroupName(String locationGroupName) {
        this.locationGroupName = locationGroupName;
    }

    /** The current levels as "reorder point / order-up-to level". */
    public String getCurrent() {
        return current;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public Quantity getRop() {
        return rop;
    }

    public void setRop(Quantity rop) {
        this.rop = rop;
    }

    public Quantity getOul() {
        return oul;
    }

    public void setOul(Quantity oul) {
        this.oul = oul;
    }

    public Quantity getUnitsPerDay() {
        return unitsPerDay;
    }

    public void setUnitsPerDay(Quantity unitsPerDay) {
        this.unitsPerDay = unitsPerDay;
    }
}
