package com.dortevia.fbdata.shipping;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A carton (package) of a shipment, numbered from 1 within the shipment. It carries the carrier
 * tracking number, freight weight and cost, declared value, size, package type and delivery
 * confirmation; its contents are the ShipItemFpo rows that name it.
 */
@Entity
@Table(name = "shipcarton")
public class ShipCartonFpo extends ShipCartonFPO {

    private static final long serialVersionUID = 1L;
}
