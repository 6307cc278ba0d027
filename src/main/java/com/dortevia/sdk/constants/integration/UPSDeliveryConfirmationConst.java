/*
 * Declares a single option, NONE with id 0, and offers no lookup, so no other stored id has a
 * constant here.
 */
package com.dortevia.sdk.constants.integration;

import com.dortevia.sdk.constants.FBConst;

/**
 * UPS delivery confirmation options of a carton, stored as shipcarton.deliveryConfirmationId.
 */
public enum UPSDeliveryConfirmationConst implements FBConst {
    NONE(0, "None");

    private final int id;
    private final String name;

    UPSDeliveryConfirmationConst(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
