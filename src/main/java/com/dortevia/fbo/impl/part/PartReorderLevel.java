/*
 * Wraps a stored reorder record with a display name and a delete mark; getID turns the record's id
 * into -1 whenever the record is missing or its id is not positive.
 */
package com.dortevia.fbo.impl.part;

import com.dortevia.fbdata.part.PartReorderFpo;

import java.io.Serializable;

/**
 * One reorder level of a part (reorder point and order-up-to level) for a location group or
 * company wide, with the name shown for it and whether it is to be deleted when saved.
 */
public class PartReorderLevel implements Serializable {

    private static final long serialVersionUID = 1L;

    private PartReorderFpo partReorderFpo;
    private String locationName;
    /**
     * False by default, so a level is not marked for deletion unless setDelete(true) is called.
     */
    private boolean delete;

    /** A new, unsaved level (company wide until a location group is set). */
    public PartReorderLevel() {
        this(new PartReorderFpo(), null);
    }

    public PartReorderLevel(PartReorderFpo partReorderFpo, String locationName) {
        // Stores the given record by reference and accepts null for either argument; a null record
        // makes getID return -1.
        this.partReorderFpo = partReorderFpo;
        this.locationName = locationName;
    }

    public PartReorderFpo getPartReorderFpo() {
        return partReorderFpo;
    }

    public void setPartReorderFpo(PartReorderFpo partReorderFpo) {
        this.partReorderFpo = partReorderFpo;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    /** True when the level is to be deleted when the part is saved. */
    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    /**
     * The id of the stored level, or -1 for a level that has not been saved yet.
     */
    public int getID() {
        // Any id below 1, such as 0 or -3, is reported as -1, as is a null record, so callers
        // compare against a single value.
        if (partReorderFpo == null || partReorderFpo.getId() < 1) {
            return -1;
        }
        return partReorderFpo.getId();
    }
}
