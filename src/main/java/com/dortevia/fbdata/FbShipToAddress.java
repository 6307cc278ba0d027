/*
 * Exposes a ship-to address through getters and setters, with the state and country held by id.
 * Any record type that implements it can then have its whole address copied through the same
 * calls.
 */
package com.dortevia.fbdata;

/**
 * A record that carries its own ship-to address (sales orders, purchase orders, shipments), so
 * that the address can be copied between such records and address book entries.
 */
public interface FbShipToAddress {

    String getShipToName();

    void setShipToName(String shipToName);

    String getShipToAddress();

    void setShipToAddress(String shipToAddress);

    String getShipToCity();

    void setShipToCity(String shipToCity);

    int getShipToStateId();

    void setShipToStateId(int shipToStateId);

    String getShipToZip();

    void setShipToZip(String shipToZip);

    int getShipToCountryId();

    void setShipToCountryId(int shipToCountryId);

    boolean isShipToResidential();

    void setShipToResidential(boolean shipToResidential);
}
