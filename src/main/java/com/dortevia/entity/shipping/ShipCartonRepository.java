/*
 * Reads the cartons of shipments by shipment, order, carton number or carrier, and counts them.
 * Order lookups match the order id together with the order type, because a carton's orderId alone
 * does not say which kind of order it names.
 */
package com.dortevia.entity.shipping;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.shipping.ShipCartonFpo;
import com.dortevia.sdk.constants.ShipStatusConst;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the cartons of the shipments (shipcarton). A carton names its shipment and, like it, the
 * order and order type it ships.
 */
@Repository
public class ShipCartonRepository extends BaseRepository<ShipCartonFpo> {

    public ShipCartonRepository() {
        super(ShipCartonFpo.class);
    }

    /**
     * @return the number of cartons of the shipment
     */
    public int countCartons(int shipId) {
        // COUNT yields a long, which is narrowed to int for callers.
        return (int) count("SELECT COUNT(c) FROM ShipCartonFpo c WHERE c.shipId = ?1", shipId);
    }

    /**
     * @return the cartons of the order's shipments that are in the status, by shipment and
     *         carton number
     */
    public List<ShipCartonFpo> findAll(int orderId, int orderTypeId, ShipStatusConst status) {
        // Each carton's shipment is joined only to filter on the shipment's status; the order
        // itself is matched on the carton's own order fields.
        return find("SELECT c FROM ShipCartonFpo c, ShipFpo s WHERE s.id = c.shipId AND c.orderId = ?1 AND c.orderTypeId = ?2"
                + " AND s.statusId = ?3 ORDER BY c.shipId, c.cartonNum, c.id", orderId, orderTypeId, status.getId());
    }

    /**
     * @return the cartons of all shipments of the order
     */
    public List<ShipCartonFpo> findAllByOrderTypeAndId(int orderId, int orderTypeId) {
        // Sorting by shipment, then carton number, then id keeps each shipment's cartons together
        // and in number order.
        return find("SELECT c FROM ShipCartonFpo c WHERE c.orderId = ?1 AND c.orderTypeId = ?2 ORDER BY c.shipId, c.cartonNum, c.id",
                orderId, orderTypeId);
    }

    /**
     * @return the cartons of the shipment by carton number
     */
    public List<ShipCartonFpo> findAllByShipId(int shipId) {
        return find("SELECT c FROM ShipCartonFpo c WHERE c.shipId = ?1 ORDER BY c.cartonNum, c.id", shipId);
    }

    /**
     * @return the carton of the shipment with the number, or null
     */
    public ShipCartonFpo findAllByShipIdAndCartonNum(int shipId, int cartonNum) {
        // Returns a single carton; if a number repeats within the shipment, the lowest id wins.
        return findFirst("SELECT c FROM ShipCartonFpo c WHERE c.shipId = ?1 AND c.cartonNum = ?2 ORDER BY c.id", shipId, cartonNum);
    }

    /**
     * @return true when a carton was sent with the carrier
     */
    public boolean findShipCartonCarrierDependencies(int carrierId) {
        // Any carton naming the carrier makes this true, which marks the carrier as still in use.
        return count("SELECT COUNT(c) FROM ShipCartonFpo c WHERE c.carrierId = ?1", carrierId) > 0;
    }
}
