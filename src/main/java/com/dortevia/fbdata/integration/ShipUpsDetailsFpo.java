/*
 * Maps the shipupsdetails table, whose only own column links a row to a shipment by its id, stored
 * as a plain number with no relation object.
 */
package com.dortevia.fbdata.integration;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * The UPS details of a shipment sent through the UPS integration; one row per shipment.
 */
@Entity
@Table(name = "shipupsdetails")
public class ShipUpsDetailsFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int shipId;

    public int getShipId() {
        return shipId;
    }

    public void setShipId(int shipId) {
        this.shipId = shipId;
    }
}
