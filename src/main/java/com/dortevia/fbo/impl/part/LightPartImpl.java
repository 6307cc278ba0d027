/*
 * Holds a reduced view of a part as plain fields: id, number, description, UPC, a bare
 * unit-of-measure id, an active flag and a list of tracking entries, all read and written by
 * direct getters and setters with no derived values.
 */
package com.dortevia.fbo.impl.part;

import com.dortevia.fbo.part.LightPart;
import com.dortevia.fbo.tracking.PartTracking;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link LightPart} held in plain fields; it travels to clients by serialization.
 */
public class LightPartImpl implements LightPart {

    private static final long serialVersionUID = 1L;

    private int id;
    private String num;
    private String description;
    private String uPC;
    /**
     * Kept as a plain int here, whereas PartImpl derives its uomID from a held UOM object.
     */
    private int uomID;
    private boolean activeFlag;
    /**
     * Starts as an empty list; getPartTracking returns this list itself and setPartTracking stores
     * the caller's reference, null included.
     */
    private List<PartTracking> partTracking = new ArrayList<>();

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public String getNum() {
        return num;
    }

    @Override
    public void setNum(String num) {
        this.num = num;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getUPC() {
        return uPC;
    }

    @Override
    public void setUPC(String uPC) {
        this.uPC = uPC;
    }

    @Override
    public int getUomID() {
        return uomID;
    }

    @Override
    public void setUomID(int uomID) {
        this.uomID = uomID;
    }

    @Override
    public boolean isActiveFlag() {
        return activeFlag;
    }

    @Override
    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    @Override
    public List<PartTracking> getPartTracking() {
        return partTracking;
    }

    @Override
    public void setPartTracking(List<PartTracking> partTracking) {
        this.partTracking = partTracking;
    }
}
