/*
 * Read-only carrier view giving name, description, SCAC code and active and read-only flags, typed
 * to itself through FBData.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FBData;

/**
 * The carrier fields kept in the carrier cache of the server and the clients.
 */
public interface CarrierSearch extends FBData<CarrierSearch> {

    String getName();

    String getDescription();

    String getScac();

    boolean isActiveFlag();

    boolean isReadOnly();
}
