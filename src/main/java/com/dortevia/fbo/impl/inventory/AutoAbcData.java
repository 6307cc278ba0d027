/*
 * Carries one part's figures in an ABC analysis, from the code that computes them to whoever shows
 * or applies them. It works nothing out itself, so the share, total and codes are whatever the
 * caller set.
 */
package com.dortevia.fbo.impl.inventory;

import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * One part's line of an ABC analysis: how much of it moved, its share of the total, and the ABC
 * code it had and would get.
 */
public class AutoAbcData implements Serializable {

    private static final long serialVersionUID = 1L;

    private int partId;
    private String partNum;
    private String partDesc;
    private int partUomId;
    /**
     * Both quantities start at Quantity.ZERO, so a line that was never filled reads as zero
     * instead of null. percent is stored beside them, not derived from them, so it only matches
     * them if the caller sets all three together.
     */
    private Quantity partQty = Quantity.ZERO;
    private Quantity totalQty = Quantity.ZERO;
    private double percent;
    /**
     * Both codes start null until set; comparing the old code with the new one shows whether the
     * line changes the part's code.
     */
    private String oldAbcCode;
    private String newAbcCode;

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

    public int getPartUomId() {
        return partUomId;
    }

    public void setPartUomId(int partUomId) {
        this.partUomId = partUomId;
    }

    public Quantity getPartQty() {
        return partQty;
    }

    public void setPartQty(Quantity partQty) {
        this.partQty = partQty;
    }

    public Quantity getTotalQty() {
        return totalQty;
    }

    public void setTotalQty(Quantity totalQty) {
        this.totalQty = totalQty;
    }

    /** The part's share of the total quantity. */
    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public String getOldAbcCode() {
        return oldAbcCode;
    }

    public void setOldAbcCode(String oldAbcCode) {
        this.oldAbcCode = oldAbcCode;
    }

    public String getNewAbcCode() {
        return newAbcCode;
    }

    public void setNewAbcCode(String newAbcCode) {
        this.newAbcCode = newAbcCode;
    }
}
