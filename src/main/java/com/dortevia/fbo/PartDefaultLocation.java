/*
 * Links a Part to the Location used by default for it, holding both as whole objects rather than
 * ids.
 */
package com.dortevia.fbo;

import com.dortevia.fbo.part.Part;

import java.io.Serializable;

/**
 * The default location of a part within one location group.
 */
public interface PartDefaultLocation extends Serializable {

    Part getPart();

    void setPart(Part part);

    Location getLocation();

    void setLocation(Location location);
}
