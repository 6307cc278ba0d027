/*
 * Queries manufacture order items by order, parent, sales order item, bill, part and unit, mostly
 * as counts that callers use to decide whether a record may be deleted or changed. Some queries
 * follow links outward: to sales orders to find a customer, to work orders to find open demand for
 * a part, and to finished work orders for build statistics. Item types and statuses are written as
 * BOMItemTypeConst, MOItemStatusConst and WOStatusConst ids, so the queries depend on those ids
 * matching the stored values.
 */
package com.dortevia.entity.manufacturing;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.manufacturing.ManufactureOrderItemFpo;
import com.dortevia.fbdata.transformers.manufacturing.BomStatisticsTransformer;
import com.dortevia.fbdata.transformers.manufacturing.OrderNeededOnPartTransformer;
import com.dortevia.fbo.impl.wo.MOItem;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.sdk.constants.wo.MOItemStatusConst;
import com.dortevia.sdk.constants.wo.WOStatusConst;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the items of manufacture orders (table moitem).
 */
@Repository
public class ManufactureOrderItemRepository extends BaseRepository<ManufactureOrderItemFpo> {

    public ManufactureOrderItemRepository() {
        super(ManufactureOrderItemFpo.class);
    }

    public List<ManufactureOrderItemFpo> findAllByMOId(int moId) {
        return find("SELECT i FROM ManufactureOrderItemFpo i WHERE i.moId = ?1 ORDER BY i.id", moId);
    }

    /**
     * @return the items linked to the sales order item (table soitemtomoitem)
     */
    public List<ManufactureOrderItemFpo> findAllBySoItemId(int soItemId) {
        return find("SELECT i FROM ManufactureOrderItemFpo i, SoItemToMoItemFpo l WHERE l.moItemId = i.id AND l.soItemId = ?1"
                + " ORDER BY i.id", soItemId);
    }

    public List<ManufactureOrderItemFpo> findAllByParentId(int parentId) {
        return find("SELECT i FROM ManufactureOrderItemFpo i WHERE i.parentId = ?1 ORDER BY i.id", parentId);
    }

    /**
     * @return the bill items (type BOM) of the order
     */
    public List<ManufactureOrderItemFpo> findAllBomTypeByMoId(int moId) {
        return find("SELECT i FROM ManufactureOrderItemFpo i WHERE i.moId = ?1 AND i.typeId = ?2 ORDER BY i.id",
                moId, BOMItemTypeConst.BOM.getId());
    }

    /**
     * @return the statuses of the bill items (type BOM) of the order
     */
    public List<Integer> findBomTypeStatusByMo(int moId) {
        // Ordered by item id like findAllBomTypeByMoId, so for the same order the two lists line
        // up by index.
        return findValues("SELECT i.statusId FROM ManufactureOrderItemFpo i WHERE i.moId = ?1 AND i.typeId = ?2 ORDER BY i.id",
                Integer.class, moId, BOMItemTypeConst.BOM.getId());
    }

    public boolean hasChildren(int moItemId) {
        // Items nest through parentId, and this checks one level only.
        return count("SELECT COUNT(i) FROM ManufactureOrderItemFpo i WHERE i.parentId = ?1", moItemId) > 0;
    }

    /**
     * @return for each repair finished good whose parent is one of the given items, a pair of
     *         the parent id and the finished good's id
     */
    public List<Object[]> getRepairFgParentId(List<Integer> parentIds) {
        // Returns before querying, since no parent can match an empty list; the list returned here
        // cannot be modified.
        if (parentIds == null || parentIds.isEmpty()) {
            return List.of();
        }
        // Each row is a two-element array: index 0 holds the parent id and index 1 holds the
        // repair finished good's id.
        return findValues("SELECT i.parentId, i.id FROM ManufactureOrderItemFpo i WHERE i.parentId IN ?1 AND i.typeId = ?2",
                Object[].class, parentIds, BOMItemTypeConst.REPAIR_FG.getId());
    }

    /**
     * @return the customer a work order of the item is made for: the customer of the sales order
     *         the item is linked to, else that of the manufacture order's sales order, else 0
     */
    public int checkForCustomerOnWO(MOItem moItem) {
        // Several linked sales order items would give several rows; the first one is used, and the
        // query sets no order.
        List<Integer> linked = findValues("SELECT s.customerId FROM SoItemToMoItemFpo l, SalesOrderItemFpo si, SalesOrderFpo s"
                + " WHERE l.moItemId = ?1 AND si.id = l.soItemId AND s.id = si.soId", Integer.class, moItem.getID());
        if (!linked.isEmpty()) {
            return linked.get(0);
        }
        // Only reached when the item has no linked sales order item; an order without a sales
        // order joins to nothing and gives 0.
        List<Integer> ordered = findValues("SELECT s.customerId FROM ManufactureOrderItemFpo i, ManufactureOrderFpo m, SalesOrderFpo s"
                + " WHERE i.id = ?1 AND m.id = i.moId AND s.id = m.soId", Integer.class, moItem.getID());
        return ordered.isEmpty() ? 0 : ordered.get(0);
    }

    /**
     * Unlinks the items made from a bill item, so that the bill item can be deleted.
     */
    @Transactional
    public void clearLinkedBomItems(int bomItemId) {
        // A bulk update in the database: the items stay and only their bill item link becomes 0,
        // while item entities that are already loaded keep their old value.
        execute("UPDATE ManufactureOrderItemFpo i SET i.bomItemId = 0 WHERE i.bomItemId = ?1", bomItemId);
    }

    /**
     * @return how many items were made from the bill
     */
    public int getCountOfDependenciesForBomDelete(int bomId) {
        return (int) count("SELECT COUNT(i) FROM ManufactureOrderItemFpo i WHERE i.bomId = ?1", bomId);
    }

    public int findPartDependenciesCount(int partId) {
        return (int) count("SELECT COUNT(i) FROM ManufactureOrderItemFpo i WHERE i.partId = ?1", partId);
    }

    public int findUomDeleteDependenciesCount(int uomId) {
        return (int) count("SELECT COUNT(i) FROM ManufactureOrderItemFpo i WHERE i.uomId = ?1", uomId);
    }

    /**
     * @return how many items need the conversion between the two units: items in one unit whose
     *         part is kept in the other
     */
    public int findUomConversionDependenciesCount(int fromUomId, int toUomId) {
        // Example for units 3 and 5: an item in unit 3 whose part is kept in 5 counts, and so does
        // an item in 5 whose part is in 3. Items in their part's own unit never count, and
        // swapping the two arguments gives the same total.
        return (int) count("SELECT COUNT(i) FROM ManufactureOrderItemFpo i, PartFpo p WHERE p.id = i.partId"
                + " AND ((i.uomId = ?1 AND p.uomId = ?2) OR (i.uomId = ?2 AND p.uomId = ?1))", fromUomId, toUomId);
    }

    /**
     * @return true when the part is on an item that is not yet fulfilled, closed short or void
     */
    public boolean onOpenOrders(int partId) {
        // Only entered and partial items count as open.
        return count("SELECT COUNT(i) FROM ManufactureOrderItemFpo i WHERE i.partId = ?1 AND i.statusId IN ?2",
                partId, Arrays.asList(MOItemStatusConst.ENTERED.getId(), MOItemStatusConst.PARTIAL.getId())) > 0;
    }

    /**
     * Lists the raw goods of the part that open work orders of the location groups still need:
     * one row per work order line, with the work order's number, id and scheduled date and the
     * item's quantities. Only items whose status is at most the given status (not yet fulfilled)
     * are listed.
     */
    public List<OrderNeededOnPartTransformer> findManufactureOrdersNeededOnByPartId(Integer partId, Integer[] locationGroupIds, int maxStatusId) {
        // Returns before querying when no location group is given, since no work order could
        // match.
        if (locationGroupIds == null || locationGroupIds.length == 0) {
            return List.of();
        }
        // An item appears once for each work order line linked to it. The part's own unit is
        // passed next to the item's unit so the caller can convert quantities. maxStatusId is
        // compared as a number, so it relies on status ids rising as items progress. Rows come
        // with the earliest scheduled date first, and by number when dates are equal.
        return findValues("SELECT new com.dortevia.fbdata.transformers.manufacturing.OrderNeededOnPartTransformer("
                        + "w.id, w.num, i.qtyToFulfill, i.qtyFulfilled, i.uomId, p.uomId, u.code, w.dateScheduled)"
                        + " FROM ManufactureOrderItemFpo i, WorkOrderItemFpo wi, WorkOrderFpo w, PartFpo p, UomFpo u"
                        + " WHERE i.partId = ?1 AND i.typeId IN ?2 AND i.statusId <= ?3 AND wi.moItemId = i.id AND w.id = wi.woId"
                        + " AND w.statusId IN ?4 AND w.locationGroupId IN ?5 AND p.id = i.partId AND u.id = i.uomId"
                        + " ORDER BY w.dateScheduled, w.num",
                OrderNeededOnPartTransformer.class, partId,
                Arrays.asList(BOMItemTypeConst.RAW_GOOD.getId(), BOMItemTypeConst.REPAIR.getId()), maxStatusId,
                Arrays.asList(WOStatusConst.ENTERED.getId(), WOStatusConst.STARTED.getId()), Arrays.asList(locationGroupIds));
    }

    /**
     * Build statistics of a bill over the work orders finished between the dates: the quantity
     * built and the shortest, average and longest time from start to finish of one work order,
     * in minutes.
     */
    public BomStatisticsTransformer getBomStatistics(int bomId, Date begDate, Date endDate) {
        // Native SQL is used here for TIMESTAMPDIFF. Each time is the minutes between one work
        // order's start and finish, and the date range includes both ends. COALESCE makes the
        // quantity 0 when nothing was finished, while the three times then come back null.
        Object[] row = (Object[]) getEntityManager().createNativeQuery("SELECT COALESCE(SUM(wo.qtyTarget), 0),"
                        + " AVG(TIMESTAMPDIFF(MINUTE, wo.dateStarted, wo.dateFinished)),"
                        + " MIN(TIMESTAMPDIFF(MINUTE, wo.dateStarted, wo.dateFinished)),"
                        + " MAX(TIMESTAMPDIFF(MINUTE, wo.dateStarted, wo.dateFinished))"
                        + " FROM wo JOIN moitem ON moitem.id = wo.moItemId"
                        + " WHERE moitem.bomId = ?1 AND wo.statusId = ?2 AND wo.dateFinished >= ?3 AND wo.dateFinished <= ?4")
                .setParameter(1, bomId)
                .setParameter(2, WOStatusConst.FULFILLED.getId())
                .setParameter(3, begDate)
                .setParameter(4, endDate)
                .getSingleResult();
        // minutes turns those nulls into 0 and rounds the decimal average.
        return new BomStatisticsTransformer((Number) row[0], minutes(row[1]), minutes(row[2]), minutes(row[3]));
    }

    private static int minutes(Object value) {
        // Example: an average of 90.5 rounds to 91 and one of 90.4 rounds to 90; null means no
        // finished work order matched.
        return value == null ? 0 : (int) Math.round(((Number) value).doubleValue());
    }
}
