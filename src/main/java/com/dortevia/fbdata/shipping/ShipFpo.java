/*
 * Maps the shipment record to the ship table as a concrete JPA entity; every stored field and
 * behaviour is inherited from ShipFPO, and the class itself adds only its serialization version.
 */
package com.dortevia.fbdata.shipping;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A shipment: the goods of one order (sales, purchase return or transfer order, told apart by the
 * order type and filled in soId, poId or xoId) that leave together, with the carrier, the ship-to
 * address and the shipping status. Its cartons are ShipCartonFpo rows and their lines ShipItemFpo
 * rows. The last-modified date is stamped on every save; saves check it against the client's copy.
 */
@Entity
@Table(name = "ship")
public class ShipFpo extends ShipFPO {

    private static final long serialVersionUID = 1L;
}
