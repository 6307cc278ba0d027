/*
 * Holds a reduced set of part fields for lists. The unit is an int id rather than the UOM object
 * the full Part carries, and the tracking list is reached through getPartTracking rather than
 * Part's getPartTrackingList.
 */
package com.dortevia.fbo.part;

import com.dortevia.fbo.tracking.PartTracking;

import java.io.Serializable;
import java.util.List;

/**
 * A short form of a part for part lists: its number, description, unit, UPC, active flag and
 * tracking.
 */
public interface LightPart extends Serializable {

    int getID();

    void setID(int id);

    String getNum();

    void setNum(String num);

    String getDescription();

    void setDescription(String description);

    String getUPC();

    void setUPC(String uPC);

    int getUomID();

    void setUomID(int uomID);

    boolean isActiveFlag();

    void setActiveFlag(boolean activeFlag);

    List<PartTracking> getPartTracking();

    void setPartTracking(List<PartTracking> partTracking);
}
