/*
 * Binds the carrier fields to the carrier table. Everything but the serialization version is
 * inherited from Carrier.
 */
package com.dortevia.fbdata.shipping;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A shipping carrier (a company or a way of delivering, such as a pick-up at the counter). Orders,
 * shipments and cartons refer to it by id; its services are CarrierServiceFpo rows. A read-only
 * carrier is one the program itself relies on and may not be renamed or removed.
 */
@Entity
@Table(name = "carrier")
public class CarrierFpo extends Carrier {

    private static final long serialVersionUID = 1L;
}
