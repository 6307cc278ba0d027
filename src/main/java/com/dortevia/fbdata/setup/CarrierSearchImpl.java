/*
 * Immutable, serializable snapshot of a Carrier: the constructor copies every field once and each
 * getter returns the copied value, so later changes to the source carrier are not seen.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.shipping.Carrier;

import java.io.Serializable;

/**
 * A carrier as kept in the carrier cache, copied from a carrier record.
 */
public class CarrierSearchImpl implements CarrierSearch, Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final String name;
    private final String description;
    private final String scac;
    private final boolean activeFlag;
    private final boolean readOnly;

    /**
     * Copies a carrier; the stored carrier (CarrierFpo) is a Carrier too.
     */
    public CarrierSearchImpl(Carrier carrier) {
        // Reads all six values at construction; a null carrier throws NullPointerException here,
        // and a null name or description is kept as null.
        this.id = carrier.getId();
        this.name = carrier.getName();
        this.description = carrier.getDescription();
        this.scac = carrier.getScac();
        this.activeFlag = carrier.isActiveFlag();
        this.readOnly = carrier.isReadOnly();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getScac() {
        return scac;
    }

    @Override
    public boolean isActiveFlag() {
        return activeFlag;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }
}
