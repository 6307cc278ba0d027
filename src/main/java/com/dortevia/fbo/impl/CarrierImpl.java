/*
 * Field-backed implementation of Carrier. Each getter returns its field and each setter replaces
 * it, with no checks and no derived values. The service list starts as an empty ArrayList, so a
 * new carrier reports no services rather than null.
 */
package com.dortevia.fbo.impl;

import com.dortevia.fbo.Carrier;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link Carrier} held in plain fields; it travels to clients by serialization.
 */
public class CarrierImpl implements Carrier {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String description;
    private String scac;
    private boolean activeFlag;
    private boolean readOnly;
    /**
     * getCarrierServiceList returns this list itself, so adding to the returned list changes the
     * carrier. setCarrierServiceList keeps the caller's list as given, which may be null.
     */
    private List<CarrierService> carrierServiceList = new ArrayList<>();

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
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
    public String getScac() {
        return scac;
    }

    @Override
    public void setScac(String scac) {
        this.scac = scac;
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
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public List<CarrierService> getCarrierServiceList() {
        return carrierServiceList;
    }

    @Override
    public void setCarrierServiceList(List<CarrierService> carrierServiceList) {
        this.carrierServiceList = carrierServiceList;
    }
}
