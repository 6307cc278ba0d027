/*
 * Builds a Location from a LocationSearch result. It creates a LocationImpl and sets its defaults
 * first. It then overwrites the ID, name, description, group, type, tag, active and receivable
 * fields, so every other field keeps its default.
 */
package com.peldatec.common.data.location;

import com.dortevia.fbdata.setup.LocationSearch;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.impl.LocationImpl;

/**
 * <p>Title: LocationUtil.java</p>
 * <p>Description: Util class for location</p>
 */
public class LocationUtil {

    public static Location getLocationFromLocationSearch(LocationSearch ls) {
        Location loc = new LocationImpl();
        // Defaults must come before the copies below, or they would overwrite the searched values.
        loc.setDefaultValues();
        loc.setLocationID(ls.getId());
        loc.setName(ls.getName());
        loc.setDescription(ls.getDescription());
        loc.setLocationGroupID(ls.getGroupID());
        loc.setLocationGroupName(ls.getGroup());
        loc.setTypeID(ls.getTypeID());
        loc.setTagID(ls.getTagID());
        loc.setActive(ls.isActive());
        loc.setReceivable(ls.isReceivable());
        return loc;
    }
}
