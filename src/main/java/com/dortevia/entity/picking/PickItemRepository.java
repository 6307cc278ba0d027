/*
 * Reads and writes pick items, the per-order lines that picks group together. Finders select by
 * pick, by order, by the order-item field of one order type, by shipment or by part, always in
 * ascending id; the order finders sort by pick first. Several checks count items by status and
 * treat committed, started and finished as worked. Saving stamps the last-modified date before
 * delegating to BaseRepository, and two readers gather data from the related work order, bill and
 * location tables.
 */
package com.dortevia.entity.picking;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.picking.PickItemFpo;
import com.dortevia.fbdata.transformers.pick.PickAvailableLocationTransformer;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.peldatec.util.Quantity;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the lines of the picks (pickitem). A pick item names its order by id and type and its
 * order item in the field of that type (soItemId, poItemId, xoItemId or woItemId).
 */
@Repository
public class PickItemRepository extends BaseRepository<PickItemFpo> {

    public PickItemRepository() {
        super(PickItemFpo.class);
    }

    @Override
    @Transactional
    public PickItemFpo save(PickItemFpo pickItemFpo) {
        // Every save through this repository stamps the modification time, so callers need not set
        // it.
        pickItemFpo.setDateLastModified(new Date());
        return super.save(pickItemFpo);
    }

    /**
     * @return true when nothing has been committed, started or finished on the order's pick items
     */
    public boolean allPickItemsEntered(int orderId, OrderTypeConst orderType) {
        // Counts the items in committed, started or finished status; zero gives true, which also
        // holds for an order with no pick items at all.
        return count("SELECT COUNT(i) FROM PickItemFpo i WHERE i.orderId = ?1 AND i.orderTypeId = ?2 AND i.statusId IN ?3",
                orderId, orderType.getId(), workedStatusIds()) == 0;
    }

    /**
     * Deletes all pick items of the order.
     */
    @Transactional
    public void deleteAllByOrderIdAndOrderTypeId(int orderId, OrderTypeConst orderType) {
        // This statement touches only pick items; picks left with no items stay until
        // PickRepository.deleteEmptyPicks removes them.
        execute("DELETE FROM PickItemFpo i WHERE i.orderId = ?1 AND i.orderTypeId = ?2", orderId, orderType.getId());
    }

    public boolean existsByPickId(int pickId) {
        return count("SELECT COUNT(i) FROM PickItemFpo i WHERE i.pickId = ?1", pickId) > 0;
    }

    /**
     * @return true when the order has a pick item in the status that is not built to order
     */
    public boolean existsByOrderIdAndOrderTypeIdAndStatusAndNotBto(int orderId, OrderTypeConst orderType, PickItemStatusConst status) {
        // BTO items are excluded by type, so an order whose only items in the status are
        // build-to-order gives false.
        return count("SELECT COUNT(i) FROM PickItemFpo i WHERE i.orderId = ?1 AND i.orderTypeId = ?2 AND i.statusId = ?3"
                + " AND i.typeId <> ?4", orderId, orderType.getId(), status.getId(), PickItemTypeConst.BTO.getId()) > 0;
    }

    public List<PickItemFpo> findAllByOrderIdAndOrderTypeId(int orderId, OrderTypeConst orderType) {
        return findAllByOrderIdAndOrderTypeId(orderId, orderType.getId());
    }

    public List<PickItemFpo> findAllByOrderIdAndOrderTypeId(int orderId, int orderTypeId) {
        // Sorted by pick id, then item id, so the items of one pick come together.
        return find("SELECT i FROM PickItemFpo i WHERE i.orderId = ?1 AND i.orderTypeId = ?2 ORDER BY i.pickId, i.id", orderId, orderTypeId);
    }

    public List<PickItemFpo> findAllByPickId(int pickId) {
        return find("SELECT i FROM PickItemFpo i WHERE i.pickId = ?1 ORDER BY i.id", pickId);
    }

    public List<PickItemFpo> findAllByPoItemId(int poItemId) {
        return find("SELECT i FROM PickItemFpo i WHERE i.poItemId = ?1 ORDER BY i.id", poItemId);
    }

    public List<PickItemFpo> findAllBySoItemId(int soItemId) {
        return find("SELECT i FROM PickItemFpo i WHERE i.soItemId = ?1 ORDER BY i.id", soItemId);
    }

    public List<PickItemFpo> findAllByWoItemId(int woItemId) {
        return find("SELECT i FROM PickItemFpo i WHERE i.woItemId = ?1 ORDER BY i.id", woItemId);
    }

    public List<PickItemFpo> findAllByXoItemId(int xoItemId) {
        return find("SELECT i FROM PickItemFpo i WHERE i.xoItemId = ?1 ORDER BY i.id", xoItemId);
    }

    /**
     * @return the pick items packed into the shipment
     */
    public List<PickItemFpo> findAllByShipId(int shipId) {
        return find("SELECT i FROM PickItemFpo i WHERE i.shipId = ?1 ORDER BY i.id", shipId);
    }

    /**
     * @return the order's pick items that are not finished
     */
    public List<PickItemFpo> findAllNoneFulfilledByOrderId(int orderId, int orderTypeId) {
        // Keeps every status other than finished; an order whose items are all finished gives an
        // empty list.
        return find("SELECT i FROM PickItemFpo i WHERE i.orderId = ?1 AND i.orderTypeId = ?2 AND i.statusId <> ?3 ORDER BY i.id",
                orderId, orderTypeId, PickItemStatusConst.FINISHED.getId());
    }

    /**
     * @return the pick's items that are not finished
     */
    public List<PickItemFpo> findAllNoneFulfilledByPickId(int pickId) {
        return find("SELECT i FROM PickItemFpo i WHERE i.pickId = ?1 AND i.statusId <> ?2 ORDER BY i.id",
                pickId, PickItemStatusConst.FINISHED.getId());
    }

    /**
     * @return the build-to-order pick items of the sales order items that the manufacture order
     *         item builds
     */
    public List<PickItemFpo> getBtoPickItemsForSo(int moItemId) {
        // Follows the SoItemToMoItemFpo links of the manufacture order item to its sales order
        // items, then keeps their BTO pick items on sales orders.
        return find("SELECT i FROM PickItemFpo i WHERE i.typeId = ?1 AND i.orderTypeId = ?2 AND i.soItemId IN"
                        + " (SELECT l.soItemId FROM SoItemToMoItemFpo l WHERE l.moItemId = ?3) ORDER BY i.id",
                PickItemTypeConst.BTO.getId(), OrderTypeConst.SO.getId(), moItemId);
    }

    /**
     * @return the build-to-order pick items of the work order items that use what the manufacture
     *         order item builds
     */
    public List<PickItemFpo> getBtoPickItemsForMo(int moItemId) {
        // Takes the work order items made for the manufacture order item and keeps their BTO pick
        // items on work orders.
        return find("SELECT i FROM PickItemFpo i WHERE i.typeId = ?1 AND i.orderTypeId = ?2 AND i.woItemId IN"
                        + " (SELECT w.id FROM WorkOrderItemFpo w WHERE w.moItemId = ?3) ORDER BY i.id",
                PickItemTypeConst.BTO.getId(), OrderTypeConst.WO.getId(), moItemId);
    }

    /**
     * Where the work order pick item may be picked from: whether its bill restricts picking to a
     * location, the work order's location and the location set for the bill item in the work
     * order's location group (null when there is none).
     *
     * @return the locations, or null when the pick item is not a work order item
     */
    public PickAvailableLocationTransformer getPickItemLocationData(int pickItemId) {
        // Joins the pick item through its work order item to the work order, the manufacture order
        // item and its bill, and the order type condition makes any non-work-order item yield no
        // row. The columns are the pick-from flag, the work order location, the bill item id and
        // the work order location group.
        List<Object[]> rows = findValues("SELECT b.pickFromLocation, w.locationId, mi.bomItemId, w.locationGroupId"
                        + " FROM PickItemFpo i, WorkOrderItemFpo wi, WorkOrderFpo w, ManufactureOrderItemFpo mi, BomFpo b"
                        + " WHERE i.id = ?1 AND i.orderTypeId = ?2 AND wi.id = i.woItemId AND w.id = wi.woId AND mi.id = wi.moItemId"
                        + " AND b.id = mi.bomId", Object[].class, pickItemId, OrderTypeConst.WO.getId());
        if (rows.isEmpty()) {
            return null;
        }
        Object[] row = rows.get(0);
        // A missing or non-positive location id becomes null, so a location id of 0 reads as no
        // location.
        Integer woLocationId = row[1] instanceof Number number && number.intValue() > 0 ? number.intValue() : null;
        // Looks up the bill item's location within the work order's location group; when several
        // rows match, the one with the lowest id is used.
        List<Integer> bomLocations = findValues("SELECT l.locationId FROM BomItemToLocationFpo l WHERE l.bomItemId = ?1"
                + " AND l.locationGroupId = ?2 ORDER BY l.id", Integer.class, row[2], row[3]);
        Integer bomLocationId = bomLocations.isEmpty() ? null : bomLocations.get(0);
        // row[0] is passed through as a Boolean, so a null pick-from flag stays null.
        return new PickAvailableLocationTransformer((Boolean) row[0], woLocationId, bomLocationId);
    }

    /**
     * @return the quantity on all pick items of the order item
     */
    public Quantity getTotalOnPickItems(int orderTypeId, int orderItemId) {
        String field;
        // Picks the order-item column for the type: purchase, transfer and work orders have their
        // own, while sales orders and any other type use soItemId. The column name comes only from
        // these four literals before it is joined into the query.
        switch (OrderTypeConst.getConstant(orderTypeId)) {
            case PO:
                field = "poItemId";
                break;
            case TO:
                field = "xoItemId";
                break;
            case WO:
                field = "woItemId";
                break;
            case SO:
            default:
                field = "soItemId";
                break;
        }
        // Reads every quantity and adds them here; for example, 2, null and 3.5 give 5.5, and no
        // rows give Quantity.ZERO.
        List<Quantity> quantities = findValues("SELECT i.qty FROM PickItemFpo i WHERE i.orderTypeId = ?1 AND i." + field + " = ?2",
                Quantity.class, orderTypeId, orderItemId);
        Quantity total = Quantity.ZERO;
        for (Quantity qty : quantities) {
            // Null quantities are skipped rather than passed to add.
            if (qty != null) {
                total = total.add(qty);
            }
        }
        return total;
    }

    /**
     * @return true when the order has a pick item in the status
     */
    public boolean hasPickItemInStatus(int orderId, OrderTypeConst orderType, PickItemStatusConst status) {
        return count("SELECT COUNT(i) FROM PickItemFpo i WHERE i.orderId = ?1 AND i.orderTypeId = ?2 AND i.statusId = ?3",
                orderId, orderType.getId(), status.getId()) > 0;
    }

    /**
     * @return true when the part is on a pick item that is not finished
     */
    public boolean isOnPick(int partId) {
        // Matches any pick item of the part that is not finished, whatever its order type.
        return count("SELECT COUNT(i) FROM PickItemFpo i WHERE i.partId = ?1 AND i.statusId <> ?2", partId,
                PickItemStatusConst.FINISHED.getId()) > 0;
    }

    /**
     * @return true when a sales order line of the product is on a pick item that is not finished
     */
    public boolean isProductsOnOpenPicks(int productId) {
        // Joins only sales order items, so picks of other order types never count toward the
        // product.
        return count("SELECT COUNT(i) FROM PickItemFpo i, SalesOrderItemFpo s WHERE s.id = i.soItemId AND i.orderTypeId = ?1"
                + " AND s.productId = ?2 AND i.statusId <> ?3", OrderTypeConst.SO.getId(), productId, PickItemStatusConst.FINISHED.getId()) > 0;
    }

    /**
     * The statuses of pick items that stock has been committed to or taken for.
     */
    private static List<Integer> workedStatusIds() {
        // Used by allPickItemsEntered as the IN list of worked statuses.
        return Arrays.asList(PickItemStatusConst.COMMITTED.getId(), PickItemStatusConst.STARTED.getId(),
                PickItemStatusConst.FINISHED.getId());
    }
}
