/*
 * Queries purchase order lines for lookups by order, line number and tax rate, and counts the
 * lines that refer to a part or a unit. It also returns the on-order quantities used for
 * allocation. All allocation methods go through findAlloc, which builds JPQL with numbered
 * parameters from optional filters. findAlloc takes its open and finished status lists from
 * PurchaseOrderRepository, so both repositories use the same rule for what is open. Outsourced
 * lines are matched and joined on outsourcedPartId instead of partId, which is why the part column
 * is passed in as text.
 */
package com.dortevia.entity.purchasing;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.picking.PickItemFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.transformers.OrderAllocTransformer;
import com.dortevia.fbdata.transformers.pick.PurchaseOrderPickItemTransformer;
import com.dortevia.sdk.constants.POItemTypeConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the lines of purchase orders (table poitem).
 */
@Repository
public class PurchaseOrderItemRepository extends BaseRepository<PurchaseOrderItemFpo> {

    public PurchaseOrderItemRepository() {
        super(PurchaseOrderItemFpo.class);
    }

    /**
     * @return the lines of the order in line order
     */
    public List<PurchaseOrderItemFpo> findAllByPOId(int poId) {
        return find("SELECT i FROM PurchaseOrderItemFpo i WHERE i.poId = ?1 ORDER BY i.poLineItem, i.id", poId);
    }

    /**
     * Unboxes the id and delegates to the int overload, so a null poId throws a
     * NullPointerException before any query runs.
     */
    public List<PurchaseOrderItemFpo> findAllByPOId(Integer poId) {
        return findAllByPOId(poId.intValue());
    }

    public PurchaseOrderItemFpo findByPoIdAndLineNum(int poId, int lineNum) {
        return findFirst("SELECT i FROM PurchaseOrderItemFpo i WHERE i.poId = ?1 AND i.poLineItem = ?2 ORDER BY i.id", poId, lineNum);
    }

    public List<PurchaseOrderItemFpo> findAllByTaxRateId(int taxRateId) {
        return find("SELECT i FROM PurchaseOrderItemFpo i WHERE i.taxId = ?1 ORDER BY i.id", taxRateId);
    }

    /**
     * A bulk JPQL delete acts on the table directly. Line entities of that order that are already
     * loaded in the persistence context are not updated or removed by it.
     */
    @Transactional
    public void deleteByPoId(int poId) {
        execute("DELETE FROM PurchaseOrderItemFpo i WHERE i.poId = ?1", poId);
    }

    public int checkPartDependencies(int partId) {
        return (int) count("SELECT COUNT(i) FROM PurchaseOrderItemFpo i WHERE i.partId = ?1", partId);
    }

    public int checkUOMDeleteDependencies(int uomId) {
        return (int) count("SELECT COUNT(i) FROM PurchaseOrderItemFpo i WHERE i.uomId = ?1", uomId);
    }

    /**
     * @return how many lines need the conversion between the two units: lines in one unit whose
     *         part is kept in the other
     */
    public int checkUOMConversionDependencies(int fromUomId, int toUomId) {
        // The pair is checked in both directions. For example, with ids 3 and 5, a line in unit 3
        // whose part is kept in unit 5 counts, and so does a line in unit 5 whose part is kept in
        // unit 3.
        return (int) count("SELECT COUNT(i) FROM PurchaseOrderItemFpo i, PartFpo p WHERE p.id = i.partId"
                + " AND ((i.uomId = ?1 AND p.uomId = ?2) OR (i.uomId = ?2 AND p.uomId = ?1))", fromUomId, toUomId);
    }

    /**
     * @return how many unfinished lines of unfinished orders carry the part
     */
    public int findCountByPartIdAndType(int partId) {
        // A line counts only when both the line and its order are outside their finished lists. An
        // unfinished line on a voided order is therefore left out.
        return (int) count("SELECT COUNT(i) FROM PurchaseOrderItemFpo i, PurchaseOrderFpo o WHERE o.id = i.poId AND i.partId = ?1"
                        + " AND i.statusId NOT IN ?2 AND o.statusId NOT IN ?3",
                partId, PurchaseOrderRepository.finishedItemStatusIds(), PurchaseOrderRepository.finishedStatusIds());
    }

    /**
     * @return true when the part is on an unfinished line of an unfinished order
     */
    public boolean onOpenOrders(int partId) {
        return findCountByPartIdAndType(partId) > 0;
    }

    /**
     * @return the customer a drop ship line is for, or 0
     */
    public int getCustomerFromDropShip(Integer poItemId) {
        // Selects only the customer column instead of loading the entity. An id that matches no
        // line gives 0 instead of null.
        List<Integer> ids = findValues("SELECT i.customerId FROM PurchaseOrderItemFpo i WHERE i.id = ?1", Integer.class, poItemId);
        return ids.isEmpty() ? 0 : ids.get(0);
    }

    /**
     * @return the order and vendor of a picked purchase order line
     */
    public PurchaseOrderPickItemTransformer findPickItemPO(PickItemFpo pickItemFpo) {
        // The LEFT JOIN keeps the row when the order has no matching vendor, leaving the vendor
        // name null. The inner join to the order means that a line without an order returns null.
        List<PurchaseOrderPickItemTransformer> list = findValues("SELECT new com.dortevia.fbdata.transformers.pick.PurchaseOrderPickItemTransformer("
                        + "o.id, i.id, o.num, o.note, i.note, o.vendorId, v.name, i.vendorPartNum)"
                        + " FROM PurchaseOrderItemFpo i JOIN PurchaseOrderFpo o ON o.id = i.poId LEFT JOIN VendorFpo v ON v.id = o.vendorId"
                        + " WHERE i.id = ?1",
                PurchaseOrderPickItemTransformer.class, pickItemFpo.getPoItemId());
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Open lines of the given types on orders that have gone to the vendor, optionally for one part,
     * QuickBooks classes (of the line), location groups and a window of scheduled dates (null
     * leaves a filter out).
     */
    public List<OrderAllocTransformer> getOrderAlloc(int partId, Integer[] typeIds, Integer[] qbClassIds, Integer[] locationGroupIds,
                                                     Date begDate, Date endDate) {
        return findAlloc("i.partId", partId, typeIds, qbClassIds, locationGroupIds, begDate, endDate);
    }

    public List<OrderAllocTransformer> getOrderAlloc(Integer[] typeIds, Integer[] locationGroupIds, Date begDate, Date endDate) {
        // Passes a part id of 0 and a null class filter, so this covers lines for every part and
        // every class.
        return findAlloc("i.partId", 0, typeIds, null, locationGroupIds, begDate, endDate);
    }

    /**
     * Open outsourced lines, counted for the part that is made outside and comes back
     * (outsourcedPartId), with the same filters as getOrderAlloc.
     */
    public List<OrderAllocTransformer> getOnOrderOutsourced(int partId, Integer[] qbClassIds, Integer[] locationGroupIds, Date begDate, Date endDate) {
        // Forces the type filter to outsourced only. Because the part is joined on
        // outsourcedPartId, p.id, p.num and p.uomId in each result describe the outsourced part.
        return findAlloc("i.outsourcedPartId", partId, new Integer[]{POItemTypeConst.OUT_SOURCED.getId()}, qbClassIds, locationGroupIds,
                begDate, endDate);
    }

    public List<OrderAllocTransformer> getOnOrderOutsourced(Integer[] locationGroupIds, Date begDate, Date endDate) {
        return findAlloc("i.outsourcedPartId", 0, new Integer[]{POItemTypeConst.OUT_SOURCED.getId()}, null, locationGroupIds, begDate, endDate);
    }

    /**
     * Builds the query in one pass. Each optional filter first adds its value to params and then
     * uses params.size() as its placeholder number, which keeps every ?n in step with its position
     * in the list. For example, with part id 7, types {10} and no other filters, params becomes
     * [open statuses, finished item statuses, 7, [10]] and the text ends with "AND i.partId = ?3
     * AND i.typeId IN ?4".
     */
    private List<OrderAllocTransformer> findAlloc(String partColumn, int partId, Integer[] typeIds, Integer[] qbClassIds,
                                                  Integer[] locationGroupIds, Date begDate, Date endDate) {
        StringBuilder jpql = new StringBuilder("SELECT new com.dortevia.fbdata.transformers.OrderAllocTransformer("
                + "p.id, p.num, p.uomId, i.uomId, i.qtyToFulfill, i.qtyFulfilled, o.locationGroupId)"
                + " FROM PurchaseOrderItemFpo i, PurchaseOrderFpo o, PartFpo p WHERE o.id = i.poId AND p.id = " + partColumn
                + " AND o.statusId IN ?1 AND i.statusId NOT IN ?2");
        List<Object> params = new ArrayList<>();
        params.add(PurchaseOrderRepository.openStatusIds());
        params.add(PurchaseOrderRepository.finishedItemStatusIds());
        // A part id of 0 or less means all parts. The join on partColumn still applies, so lines
        // whose part column matches no part are still left out.
        if (partId > 0) {
            params.add(partId);
            jpql.append(" AND ").append(partColumn).append(" = ?").append(params.size());
        }
        // The checks stop at the first empty filter array and return an empty list without running
        // a query; an empty filter means no line can match.
        if (!add(jpql, params, "i.typeId", typeIds) || !add(jpql, params, "i.qbClassId", qbClassIds)
                || !add(jpql, params, "o.locationGroupId", locationGroupIds)) {
            return List.of();
        }
        // Both date bounds are inclusive, and either can be null to leave that end of the window
        // open.
        if (begDate != null) {
            params.add(begDate);
            jpql.append(" AND i.dateScheduledFulfillment >= ?").append(params.size());
        }
        if (endDate != null) {
            params.add(endDate);
            jpql.append(" AND i.dateScheduledFulfillment <= ?").append(params.size());
        }
        return findValues(jpql.toString(), OrderAllocTransformer.class, params.toArray());
    }

    /**
     * Adds "column IN (ids)" unless the ids are null; returns false when the list is empty, which
     * matches nothing.
     */
    private static boolean add(StringBuilder jpql, List<Object> params, String column, Integer[] ids) {
        if (ids == null) {
            return true;
        }
        if (ids.length == 0) {
            return false;
        }
        // The array is wrapped as a list because a single JPQL parameter used with IN expects a
        // collection.
        params.add(Arrays.asList(ids));
        jpql.append(" AND ").append(column).append(" IN ?").append(params.size());
        return true;
    }
}
