/*
 * Maps the shipupscartondetails table, whose only own column links a row to a shipping carton by
 * its id. The id is a plain number with no relation object, so the carton itself has to be loaded
 * separately.
 */
package com.dortevia.fbdata.integration;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * The UPS details of a shipping carton sent through the UPS integration; one row per carton.
 */
@Entity
@Table(name = "shipupscartondetails")
public class ShipUpsCartonDetailsFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int shipCartonId;

    public int getShipCartonId() {
        return shipCartonId;
    }

    public void setShipCartonId(int shipCartonId) {
        this.shipCartonId = shipCartonId;
    }
}
