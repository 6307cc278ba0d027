/*
 * Reads and saves the lines packed into shipping cartons. save stamps the modification date before
 * delegating, and the finders look lines up by carton, shipment or order item. The remaining
 * queries answer questions for other parts of the program: whether a product, part or unit is
 * still on a shipment, how much of a transfer order line has shipped, and which tracking numbers
 * belong to a sales order line. orderTypeId decides whether itemId names a product or a part.
 */
package com.dortevia.entity.shipping;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.shipping.ShipItemFpo;
import com.dortevia.fbdata.transformers.ship.ShipmentTrackingTransformer;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.ShipStatusConst;
import com.peldatec.util.Quantity;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the lines of the shipping cartons (shipitem). A line of a sales order shipment ships a
 * product (itemId) for a sales order item; a line of a purchase or transfer order shipment ships
 * a part for a purchase or transfer order item. Saving a line stamps its last-modified date.
 */
@Repository
public class ShipItemRepository extends BaseRepository<ShipItemFpo> {

    public ShipItemRepository() {
        super(ShipItemFpo.class);
    }

    @Override
    @Transactional
    public ShipItemFpo save(ShipItemFpo shipItemFpo) {
        // The date is set before the base save so the stored row carries it; every save of a line,
        // new or changed, gets a fresh stamp.
        shipItemFpo.setDateLastModified(new Date());
        return super.save(shipItemFpo);
    }

    /**
     * @return the number of lines in the carton
     */
    public int countShipItems(int shipCartonId) {
        return (int) count("SELECT COUNT(i) FROM ShipItemFpo i WHERE i.shipCartonId = ?1", shipCartonId);
    }

    public boolean existsByCartonId(int shipCartonId) {
        // Reuses the count query; any line in the carton makes this true.
        return countShipItems(shipCartonId) > 0;
    }

    /**
     * @return true when the product is on a sales order shipment that has not shipped yet
     */
    public boolean existsOnOpenShipmentByProductId(int productId) {
        // Only sales order lines are checked, because only on them does itemId hold a product id.
        // Any shipment status other than shipped counts as open.
        return count("SELECT COUNT(i) FROM ShipItemFpo i, ShipFpo s WHERE s.id = i.shipId AND i.orderTypeId = ?1 AND i.itemId = ?2"
                + " AND s.statusId <> ?3", OrderTypeConst.SO.getId(), productId, ShipStatusConst.SHIPPED.getId()) > 0;
    }

    public List<ShipItemFpo> findAllByPoItemId(int poItemId) {
        return find("SELECT i FROM ShipItemFpo i WHERE i.poItemId = ?1 ORDER BY i.id", poItemId);
    }

    public List<ShipItemFpo> findAllBySoItemId(int soItemId) {
        return find("SELECT i FROM ShipItemFpo i WHERE i.soItemId = ?1 ORDER BY i.id", soItemId);
    }

    public List<ShipItemFpo> findAllByXoItemId(int xoItemId) {
        return find("SELECT i FROM ShipItemFpo i WHERE i.xoItemId = ?1 ORDER BY i.id", xoItemId);
    }

    public List<ShipItemFpo> findAllByShipCartonId(int shipCartonId) {
        return find("SELECT i FROM ShipItemFpo i WHERE i.shipCartonId = ?1 ORDER BY i.id", shipCartonId);
    }

    public List<ShipItemFpo> findAllByShipId(int shipId) {
        return find("SELECT i FROM ShipItemFpo i WHERE i.shipId = ?1 ORDER BY i.shipCartonId, i.id", shipId);
    }

    /**
     * The line of the shipment that already holds the same item from the same tag for the same
     * order item, which a further quantity is added to; null when there is none. An order item id
     * that is null (or 0) matches lines without that order item.
     */
    public ShipItemFpo findExistingShipItem(int shipId, long tagId, int itemId, Integer soItemId, Integer poItemId, Integer xoItemId) {
        // COALESCE turns null order item ids in the table into 0, and orZero does the same for the
        // arguments, because = never matches NULL. For example, a null soItemId finds lines whose
        // soItemId is null or 0.
        return findFirst("SELECT i FROM ShipItemFpo i WHERE i.shipId = ?1 AND i.tagId = ?2 AND i.itemId = ?3"
                        + " AND COALESCE(i.soItemId, 0) = ?4 AND COALESCE(i.poItemId, 0) = ?5 AND COALESCE(i.xoItemId, 0) = ?6 ORDER BY i.id",
                shipId, tagId, itemId, orZero(soItemId), orZero(poItemId), orZero(xoItemId));
    }

    /**
     * @return the carrier and tracking number of each carton that a line of the sales order item
     *         was shipped in and that has a tracking number
     */
    public List<ShipmentTrackingTransformer> findShipmentWithTracking(int soItemId) {
        // DISTINCT removes repeats when several lines of the order item share a carton. Cartons
        // whose tracking number is null or empty are left out.
        return findValues("SELECT DISTINCT new com.dortevia.fbdata.transformers.ship.ShipmentTrackingTransformer(r.name, c.trackingNum)"
                        + " FROM ShipItemFpo i, ShipCartonFpo c, CarrierFpo r WHERE i.soItemId = ?1 AND c.id = i.shipCartonId"
                        + " AND r.id = c.carrierId AND c.trackingNum IS NOT NULL AND c.trackingNum <> ''",
                ShipmentTrackingTransformer.class, soItemId);
    }

    /**
     * @return the number of lines shipped in the unit, which then may not be deleted
     */
    public int findUomDeleteDependencies(int uomId) {
        return (int) count("SELECT COUNT(i) FROM ShipItemFpo i WHERE i.uomId = ?1", uomId);
    }

    /**
     * @return the line number on its order of the order item that the line ships, or null when the
     *         line or its order item is not found
     */
    public Integer getOrderLineNumber(int shipItemId, int orderTypeId) {
        String jpql;
        // Each order type has its own item entity, link field on the line and line-number field,
        // so the query text is chosen here. Any other type returns null without a query.
        switch (OrderTypeConst.getConstant(orderTypeId)) {
            case SO:
                jpql = "SELECT o.soLineItem FROM ShipItemFpo i, SalesOrderItemFpo o WHERE i.id = ?1 AND o.id = i.soItemId";
                break;
            case PO:
                jpql = "SELECT o.poLineItem FROM ShipItemFpo i, PurchaseOrderItemFpo o WHERE i.id = ?1 AND o.id = i.poItemId";
                break;
            case TO:
                jpql = "SELECT o.lineItem FROM ShipItemFpo i, XoItemFpo o WHERE i.id = ?1 AND o.id = i.xoItemId";
                break;
            default:
                return null;
        }
        List<Integer> lines = findValues(jpql, Integer.class, shipItemId);
        // A line id names one line, so at most one row is expected; an empty result means the line
        // or its order item was not found.
        return lines.isEmpty() ? null : lines.get(0);
    }

    /**
     * @return the quantity of the transfer order item on shipments that have shipped
     */
    public Quantity getSumQtyShippedByXoItem(int xoItemId) {
        List<Quantity> quantities = findValues("SELECT i.qtyShipped FROM ShipItemFpo i, ShipFpo s WHERE s.id = i.shipId"
                + " AND i.xoItemId = ?1 AND s.statusId = ?2", Quantity.class, xoItemId, ShipStatusConst.SHIPPED.getId());
        // Summing starts at ZERO, so an item that never shipped gives ZERO rather than null, and
        // null quantities are skipped. For example, 2, null and 3 give 5.
        Quantity total = Quantity.ZERO;
        for (Quantity qty : quantities) {
            if (qty != null) {
                total = total.add(qty);
            }
        }
        return total;
    }

    /**
     * @return true when the part is on a shipment: as the part of a purchase or transfer order
     *         line, or as the part of the product of a sales order line
     */
    public boolean isOnShip(int partId) {
        // For sales order lines itemId is a product, so the subquery maps the part to its
        // products; for other order types itemId is the part itself. Both ?1 and ?2 are used
        // twice.
        return count("SELECT COUNT(i) FROM ShipItemFpo i WHERE (i.orderTypeId <> ?1 AND i.itemId = ?2)"
                        + " OR (i.orderTypeId = ?1 AND i.itemId IN (SELECT p.id FROM ProductFpo p WHERE p.partId = ?2))",
                OrderTypeConst.SO.getId(), partId) > 0;
    }

    private static int orZero(Integer id) {
        // Null becomes 0 so it can be bound as a plain parameter against the COALESCE in
        // findExistingShipItem.
        return id == null ? 0 : id;
    }
}
