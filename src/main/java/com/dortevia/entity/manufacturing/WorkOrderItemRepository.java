/*
 * Queries the lines of work orders by work order, manufacture order item, part and unit of
 * measure, and totals what open work orders will make or use. Open means a status in
 * WorkOrderRepository.openStatusIds, and both the counting and the quantity queries use that same
 * list. The four quantity methods all go through findQty, which builds its JPQL from QTY_SELECT
 * and numbers each parameter as it appends it. Finished goods and repair finished goods count as
 * made; raw goods and repairs count as used.
 */
package com.dortevia.entity.manufacturing;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.manufacturing.WorkOrderItemFpo;
import com.dortevia.fbdata.picking.PickItemFpo;
import com.dortevia.fbdata.transformers.manufacturing.WoItemQtyOnOrderTransformer;
import com.dortevia.fbdata.transformers.pick.WorkOrderPickItemTransformer;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the lines of work orders (table woitem).
 */
@Repository
public class WorkOrderItemRepository extends BaseRepository<WorkOrderItemFpo> {

    /**
     * Joins each line to its work order and its part, and builds one WoItemQtyOnOrderTransformer
     * per row from the part's unit of measure, the line's unit of measure, the work order's
     * location group and the line's target quantity. findQty appends every further condition after
     * this WHERE.
     */
    private static final String QTY_SELECT = "SELECT new com.dortevia.fbdata.transformers.manufacturing.WoItemQtyOnOrderTransformer("
            + "p.id, p.num, p.uomId, i.uomId, w.locationGroupId, i.qtyTarget)"
            + " FROM WorkOrderItemFpo i, WorkOrderFpo w, PartFpo p WHERE w.id = i.woId AND p.id = i.partId";

    public WorkOrderItemRepository() {
        super(WorkOrderItemFpo.class);
    }

    public List<WorkOrderItemFpo> findAllByWorkOrderId(int woId) {
        return find("SELECT i FROM WorkOrderItemFpo i WHERE i.woId = ?1 ORDER BY i.sortId, i.id", woId);
    }

    /**
     * @return the finished goods (and repair finished goods) the work order makes
     */
    public List<WorkOrderItemFpo> findAllFinishedGoodsByWOId(int woId) {
        // Both finished good types are bound together as one list parameter for the IN clause.
        return find("SELECT i FROM WorkOrderItemFpo i WHERE i.woId = ?1 AND i.typeId IN ?2 ORDER BY i.id", woId,
                Arrays.asList(BOMItemTypeConst.FINISHED_GOOD.getId(), BOMItemTypeConst.REPAIR_FG.getId()));
    }

    public List<WorkOrderItemFpo> findAllByMOItem(int moItemId) {
        return find("SELECT i FROM WorkOrderItemFpo i WHERE i.moItemId = ?1 ORDER BY i.id", moItemId);
    }

    public WorkOrderItemFpo findByWOAndMOItem(int woId, int moItemId) {
        return findFirst("SELECT i FROM WorkOrderItemFpo i WHERE i.woId = ?1 AND i.moItemId = ?2 ORDER BY i.id", woId, moItemId);
    }

    /**
     * @return the work order lines made from the given manufacture order items, by part id
     */
    public Map<Integer, List<WorkOrderItemFpo>> findAllByMoItemIdsGroupedByPartId(List<Integer> moItemIds) {
        Map<Integer, List<WorkOrderItemFpo>> byPart = new LinkedHashMap<>();
        // An empty id list returns an empty map rather than running an IN clause that has no
        // values.
        if (moItemIds == null || moItemIds.isEmpty()) {
            return byPart;
        }
        for (WorkOrderItemFpo item : find("SELECT i FROM WorkOrderItemFpo i WHERE i.moItemId IN ?1 ORDER BY i.id", moItemIds)) {
            // Rows come in line id order and the map is a LinkedHashMap, so parts appear in the
            // order of their first line and each list stays in id order.
            byPart.computeIfAbsent(item.getPartId(), partId -> new ArrayList<>()).add(item);
        }
        return byPart;
    }

    @Transactional
    public void deleteAllByWorkOrderId(int woId) {
        execute("DELETE FROM WorkOrderItemFpo i WHERE i.woId = ?1", woId);
    }

    public int checkWoItemForUomDependecies(int uomId) {
        // Counts the lines that use the unit of measure, so a caller can tell whether it is still
        // referenced.
        return (int) count("SELECT COUNT(i) FROM WorkOrderItemFpo i WHERE i.uomId = ?1", uomId);
    }

    /**
     * @return true when the part is on a line of an open work order
     */
    public boolean onOpenOrders(int partId) {
        return findCountByPartIdAndType(partId) > 0;
    }

    /**
     * @return how many lines of open work orders carry the part
     */
    public int findCountByPartIdAndType(int partId) {
        // Only lines whose work order has an open status are counted.
        return (int) count("SELECT COUNT(i) FROM WorkOrderItemFpo i, WorkOrderFpo w WHERE w.id = i.woId AND i.partId = ?1 AND w.statusId IN ?2",
                partId, WorkOrderRepository.openStatusIds());
    }

    /**
     * @return the work order of a picked work order line
     */
    public WorkOrderPickItemTransformer findPickItemWO(PickItemFpo pickItemFpo) {
        // Joins the picked line to its work order, and that work order to its manufacture order
        // item for the description and bill id. A line id that matches nothing gives null.
        List<WorkOrderPickItemTransformer> list = findValues("SELECT new com.dortevia.fbdata.transformers.pick.WorkOrderPickItemTransformer("
                        + "w.id, i.id, w.num, w.note, m.description, m.bomId)"
                        + " FROM WorkOrderItemFpo i, WorkOrderFpo w, ManufactureOrderItemFpo m WHERE i.id = ?1 AND w.id = i.woId AND m.id = w.moItemId",
                WorkOrderPickItemTransformer.class, pickItemFpo.getWoItemId());
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Finished goods that open work orders will make, optionally for one part, QuickBooks classes,
     * location groups and a window of scheduled finish dates (null leaves a filter out).
     */
    public List<WoItemQtyOnOrderTransformer> findQtyOnOrder(int partId, Integer[] classIds, Integer[] locationGroupIds, Date beginDate, Date endDate) {
        return findQty(partId, classIds, locationGroupIds, beginDate, endDate, true);
    }

    public List<WoItemQtyOnOrderTransformer> findQtyOnOrder(Integer[] locationGroupIds, Date beginDate, Date endDate) {
        // A part id of 0 and null classes both leave those filters out in findQty.
        return findQty(0, null, locationGroupIds, beginDate, endDate, true);
    }

    /**
     * Raw goods that open work orders will use, with the same filters as findQtyOnOrder; the
     * window is on the scheduled start date (the finish date when no start is scheduled).
     */
    public List<WoItemQtyOnOrderTransformer> getQtyAllocated(int partId, Integer[] classIds, Integer[] locationGroupIds, Date beginDate, Date endDate) {
        return findQty(partId, classIds, locationGroupIds, beginDate, endDate, false);
    }

    public List<WoItemQtyOnOrderTransformer> getQtyAllocated(Integer[] locationGroupIds, Date beginDate, Date endDate) {
        // Same as the short findQtyOnOrder, but for raw goods and repairs.
        return findQty(0, null, locationGroupIds, beginDate, endDate, false);
    }

    private List<WoItemQtyOnOrderTransformer> findQty(int partId, Integer[] classIds, Integer[] locationGroupIds, Date beginDate, Date endDate,
                                                      boolean finishedGoods) {
        StringBuilder jpql = new StringBuilder(QTY_SELECT);
        List<Object> params = new ArrayList<>();
        // Parameter 1 is always the item type list and parameter 2 the open status list, so the
        // optional conditions below start at ?3.
        params.add(finishedGoods
                ? Arrays.asList(BOMItemTypeConst.FINISHED_GOOD.getId(), BOMItemTypeConst.REPAIR_FG.getId())
                : Arrays.asList(BOMItemTypeConst.RAW_GOOD.getId(), BOMItemTypeConst.REPAIR.getId()));
        jpql.append(" AND i.typeId IN ?1");
        params.add(WorkOrderRepository.openStatusIds());
        jpql.append(" AND w.statusId IN ?2");
        if (partId > 0) {
            params.add(partId);
            // Each optional condition adds its value first and then takes params.size() as its
            // number. For example, part 5, no classes, location groups {3} and a begin date give
            // i.partId = ?3, w.locationGroupId IN ?4 and the date >= ?5.
            jpql.append(" AND i.partId = ?").append(params.size());
        }
        if (classIds != null) {
            // A non-null but empty array means nothing can match, so the query is skipped; null
            // means no filter at all.
            if (classIds.length == 0) {
                return List.of();
            }
            params.add(Arrays.asList(classIds));
            jpql.append(" AND w.qbClassId IN ?").append(params.size());
        }
        if (locationGroupIds != null) {
            if (locationGroupIds.length == 0) {
                return List.of();
            }
            params.add(Arrays.asList(locationGroupIds));
            jpql.append(" AND w.locationGroupId IN ?").append(params.size());
        }
        // Finished goods are filtered on the scheduled finish date. Used goods are filtered on the
        // scheduled start date, falling back to the finish date when no start is set.
        String date = finishedGoods ? "w.dateScheduled" : "COALESCE(w.dateScheduledToStart, w.dateScheduled)";
        // Both bounds are inclusive, and either one may be null for a window that is open at that
        // end.
        if (beginDate != null) {
            params.add(beginDate);
            jpql.append(" AND ").append(date).append(" >= ?").append(params.size());
        }
        if (endDate != null) {
            params.add(endDate);
            jpql.append(" AND ").append(date).append(" <= ?").append(params.size());
        }
        return findValues(jpql.toString(), WoItemQtyOnOrderTransformer.class, params.toArray());
    }
}
