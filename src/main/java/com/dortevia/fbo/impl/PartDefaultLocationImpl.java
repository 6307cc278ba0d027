/*
 * Pairs one Part with one Location as plain fields; both start null, are stored as given and are
 * returned as the held objects, so changes made through them affect this pairing too.
 */
package com.dortevia.fbo.impl;

import com.dortevia.fbo.Location;
import com.dortevia.fbo.PartDefaultLocation;
import com.dortevia.fbo.part.Part;

/**
 * The {@link PartDefaultLocation} held in plain fields; it travels to clients by serialization.
 */
public class PartDefaultLocationImpl implements PartDefaultLocation {

    private static final long serialVersionUID = 1L;

    private Part part;
    private Location location;

    @Override
    public Part getPart() {
        return part;
    }

    @Override
    public void setPart(Part part) {
        this.part = part;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void setLocation(Location location) {
        this.location = location;
    }
}
