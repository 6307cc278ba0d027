/*
 * Reads and updates sales order lines. It looks lines up by order, line number, kit parent and tax
 * rate, counts the lines that depend on a discount, product, unit or unit conversion, finds open
 * demand for a part, and sets the price lock in bulk. Most queries join lines to their orders,
 * products and parts in JPQL and compare statuses with the shared lists from openStatusIds,
 * finishedStatusIds and finishedItemStatusIds. The demand queries all go through findAlloc, which
 * adds an IN condition for each non-null id array and stops early on an empty one.
 */
package com.dortevia.entity.sales;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.picking.PickItemFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.transformers.OrderAllocTransformer;
import com.dortevia.fbdata.transformers.manufacturing.OrderNeededOnPartTransformer;
import com.dortevia.fbdata.transformers.pick.SalesOrderPickItemTransformer;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the lines of the sales orders (soitem). A line sells a product; its part is the product's
 * part. The components of a kit line are linked to it by objecttoobject rows of type 30 (the
 * component in record 1, the kit line in record 2). Saving a line stamps its last-modified date.
 */
@Repository
public class SalesOrderItemRepository extends BaseRepository<SalesOrderItemFpo> {

    /** The type of the links from a kit component line to its kit line. */
    private static final int LINK_TYPE_KIT = 30;

    /**
     * Passes the entity class to BaseRepository for its generic helpers.
     */
    public SalesOrderItemRepository() {
        super(SalesOrderItemFpo.class);
    }

    @Override
    @Transactional
    public SalesOrderItemFpo save(SalesOrderItemFpo soItemFpo) {
        // Stamps the time on every save; savePriceLocked below updates in bulk without going
        // through here, so it leaves the date unchanged.
        soItemFpo.setDateLastModified(new Date());
        return super.save(soItemFpo);
    }

    /**
     * @return the lines of the order by line number
     */
    public List<SalesOrderItemFpo> findAllBySOId(int soId) {
        // Lines that share a line number are ordered by id.
        return find("SELECT i FROM SalesOrderItemFpo i WHERE i.soId = ?1 ORDER BY i.soLineItem, i.id", soId);
    }

    public SalesOrderItemFpo findBySOIdAndLineNum(int soId, int lineNum) {
        // If a line number appears twice on the order, the lowest id is returned.
        return findFirst("SELECT i FROM SalesOrderItemFpo i WHERE i.soId = ?1 AND i.soLineItem = ?2 ORDER BY i.id", soId, lineNum);
    }

    /**
     * @return the component lines of the kit line, by line number
     */
    public List<SalesOrderItemFpo> findAllByKitParent(int kitSoItemId) {
        // Component lines are the recordId1 side of the kit links whose tableId1 is the soitem
        // table and whose recordId2 is the kit line.
        return find("SELECT i FROM SalesOrderItemFpo i WHERE i.id IN (SELECT o.recordId1 FROM ObjectToObjectFpo o WHERE o.typeId = ?1"
                        + " AND o.tableId1 = ?2 AND o.recordId2 = ?3) ORDER BY i.soLineItem, i.id",
                LINK_TYPE_KIT, RecordTypeConst.SO_ITEM.getId(), kitSoItemId);
    }

    /**
     * @return the lines taxed at the rate
     */
    public List<SalesOrderItemFpo> findAllByTaxRate(TaxRateFpo taxRateFpo) {
        // Only the rate's id is used from the entity.
        return find("SELECT i FROM SalesOrderItemFpo i WHERE i.taxId = ?1 ORDER BY i.id", taxRateFpo.getId());
    }

    /**
     * @return the tax lines that carry the rate, which they name
     */
    public List<SalesOrderItemFpo> findAllLineItemTaxes(TaxRateFpo taxRateFpo) {
        // ?2 is the rate's name, compared with both productNum and description, so a tax line
        // matches on either one.
        return find("SELECT i FROM SalesOrderItemFpo i WHERE i.typeId = ?1 AND (i.productNum = ?2 OR i.description = ?2) ORDER BY i.id",
                SOItemTypeConst.TAX.getId(), taxRateFpo.getName());
    }

    /**
     * @return the number of lines that carry the discount
     */
    public int checkDiscountDeleteDependenciesOnSoItem(int discountId) {
        // count returns a long, which is narrowed to int here; the same holds for the other
        // dependency counts.
        return (int) count("SELECT COUNT(i) FROM SalesOrderItemFpo i WHERE i.itemAdjustId = ?1", discountId);
    }

    /**
     * @return the number of lines that sell the product
     */
    public int checkProductDeleteDependenciesOnSoItem(int productId) {
        return (int) count("SELECT COUNT(i) FROM SalesOrderItemFpo i WHERE i.productId = ?1", productId);
    }

    /**
     * @return the number of lines in the unit
     */
    public int checkUomDeleteDependenciesOnSoItem(int uomId) {
        return (int) count("SELECT COUNT(i) FROM SalesOrderItemFpo i WHERE i.uomId = ?1", uomId);
    }

    /**
     * @return the number of lines that need the conversion between the units: lines in one of them
     *         whose product is in the other
     */
    public int checkUomConversionDeleteDependenciesOnSOItem(int fromUomId, int toUomId) {
        // Both directions count: for units 3 and 7, a line in 3 whose product is in 7 and a line
        // in 7 whose product is in 3 both need the conversion.
        return (int) count("SELECT COUNT(i) FROM SalesOrderItemFpo i, ProductFpo p WHERE p.id = i.productId"
                + " AND ((i.uomId = ?1 AND p.uomId = ?2) OR (i.uomId = ?2 AND p.uomId = ?1))", fromUomId, toUomId);
    }

    /**
     * @return the number of RMA lines that need the conversion between the units: lines in one of
     *         them whose product is in the other
     */
    public int checkUomConversionDeleteDependenciesOnRmaItem(int fromUomId, int toUomId) {
        // The same test as for sales order lines, run against RMA lines and their products.
        return (int) count("SELECT COUNT(i) FROM RmaItemFpo i, ProductFpo p WHERE p.id = i.productId"
                + " AND ((i.uomId = ?1 AND p.uomId = ?2) OR (i.uomId = ?2 AND p.uomId = ?1))", fromUomId, toUomId);
    }

    /**
     * @return how many unfinished lines of unfinished orders sell a product of the part
     */
    public int findCountByPartIdAndType(int partId) {
        // A line counts only when neither its own status nor its order's status is in the finished
        // lists, which are passed as ?2 and ?3.
        return (int) count("SELECT COUNT(i) FROM SalesOrderItemFpo i, SalesOrderFpo s, ProductFpo p WHERE s.id = i.soId"
                        + " AND p.id = i.productId AND p.partId = ?1 AND i.statusId NOT IN ?2 AND s.statusId NOT IN ?3",
                partId, finishedItemStatusIds(), finishedStatusIds());
    }

    /**
     * @return true when a product of the part is on an unfinished line of an unfinished order
     */
    public boolean onOpenOrders(int partId) {
        // Delegates to the count, so it runs the same query.
        return findCountByPartIdAndType(partId) > 0;
    }

    /**
     * @return the order, line and customer of a picked sales order line, or null
     */
    public SalesOrderPickItemTransformer findPickItemSO(PickItemFpo pickItemFpo) {
        // The order is joined with an inner join, so a line without an order gives no row; the
        // customer is a LEFT JOIN, which leaves the name null when the customer is missing.
        List<SalesOrderPickItemTransformer> list = findValues("SELECT new com.dortevia.fbdata.transformers.pick.SalesOrderPickItemTransformer("
                        + "s.id, i.id, s.num, s.note, i.note, s.customerId, c.name, i.customerPartNum)"
                        + " FROM SalesOrderItemFpo i JOIN SalesOrderFpo s ON s.id = i.soId LEFT JOIN CustomerFpo c ON c.id = s.customerId"
                        + " WHERE i.id = ?1", SalesOrderPickItemTransformer.class, pickItemFpo.getSoItemId());
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The sale lines of products of the part on issued or in progress orders of the location
     * groups whose status is at most the given one, with the order's number, the line's
     * quantities and unit and the part's unit, by scheduled date.
     */
    public List<OrderNeededOnPartTransformer> findSalesOrdersNeededOnByPartId(Integer partId, Integer[] locationGroupIds, int maxStatusId) {
        // A null part or no location groups gives an empty list without a query.
        if (partId == null || locationGroupIds == null || locationGroupIds.length == 0) {
            return new ArrayList<>();
        }
        // Only SALE lines count; maxStatusId is compared numerically with the line status id, so
        // the result follows the numeric order of the status ids.
        return findValues("SELECT new com.dortevia.fbdata.transformers.manufacturing.OrderNeededOnPartTransformer("
                        + "s.id, s.num, i.qtyToFulfill, i.qtyFulfilled, i.uomId, t.uomId, u.code, i.dateScheduledFulfillment)"
                        + " FROM SalesOrderItemFpo i, SalesOrderFpo s, ProductFpo p, PartFpo t, UomFpo u WHERE s.id = i.soId"
                        + " AND p.id = i.productId AND t.id = p.partId AND u.id = i.uomId AND t.id = ?1 AND i.typeId = ?2"
                        + " AND i.statusId <= ?3 AND s.statusId IN ?4 AND s.locationGroupId IN ?5 ORDER BY i.dateScheduledFulfillment, s.num",
                OrderNeededOnPartTransformer.class, partId, SOItemTypeConst.SALE.getId(), maxStatusId, openStatusIds(),
                Arrays.asList(locationGroupIds));
    }

    /**
     * The lines of the types and statuses of products of the part on issued or in progress orders,
     * optionally only of the QuickBooks classes (of the line), location groups and scheduled dates
     * (null leaves a filter out).
     */
    public List<OrderAllocTransformer> getAllocatedOrderDemand(int partId, Integer[] typeIds, Integer[] statusIds, Integer[] qbClassIds,
            Integer[] locationGroupIds, Date begDate, Date endDate) {
        return findAlloc(partId, typeIds, statusIds, qbClassIds, locationGroupIds, begDate, endDate);
    }

    /**
     * The lines of the types and statuses on issued or in progress orders of all parts, optionally
     * only of the location groups and scheduled dates (null leaves a filter out).
     */
    public List<OrderAllocTransformer> getAllocatedOrderDemand(Integer[] typeIds, Integer[] statusIds, Integer[] locationGroupIds, Date begDate,
            Date endDate) {
        // A part id of 0 makes findAlloc skip the part condition, and no class filter is passed.
        return findAlloc(0, typeIds, statusIds, null, locationGroupIds, begDate, endDate);
    }

    /**
     * The open drop ship lines of products of the part, optionally only of the QuickBooks classes
     * (byClass) or location groups in idList and of the scheduled dates.
     */
    public List<OrderAllocTransformer> getDropShipQuantities(int partId, boolean byClass, Integer[] idList, Date begDate, Date endDate) {
        // Open drop ship lines are those entered, built, picking, partial or picked; lines in
        // other statuses are left out.
        Integer[] statusIds = {SOItemStatusConst.ENTERED.getId(), SOItemStatusConst.BUILT.getId(), SOItemStatusConst.PICKING.getId(),
                SOItemStatusConst.PARTIAL.getId(), SOItemStatusConst.PICKED.getId()};
        Integer[] typeIds = {SOItemTypeConst.DROP_SHIP.getId()};
        // byClass decides which filter idList feeds: the QuickBooks class filter, or else the
        // location group filter; the other one is passed null and so left out.
        return findAlloc(partId, typeIds, statusIds, byClass ? idList : null, byClass ? null : idList, begDate, endDate);
    }

    /**
     * @return the shipping lines of the order that are not fulfilled yet
     */
    public List<SalesOrderItemFpo> getShippingSoItems(int soId) {
        // A shipping line is left out once its status is in the finished line list.
        return find("SELECT i FROM SalesOrderItemFpo i WHERE i.soId = ?1 AND i.typeId = ?2 AND i.statusId NOT IN ?3"
                + " ORDER BY i.soLineItem, i.id", soId, SOItemTypeConst.SHIPPING.getId(), finishedItemStatusIds());
    }

    /**
     * @return true when the product sells a part of which no stock is kept (a service, labor,
     *         overhead, miscellaneous or non-inventory part)
     */
    public boolean isServiceItem(int productId) {
        // The part types are matched as one IN list; a product with no part row matches none and
        // gives false.
        return count("SELECT COUNT(p) FROM ProductFpo p, PartFpo t WHERE p.id = ?1 AND t.id = p.partId AND t.typeId IN ?2",
                productId, Arrays.asList(PartTypeConst.SERVICE.getId(), PartTypeConst.NON_INVENTORY.getId(), PartTypeConst.LABOR.getId(),
                        PartTypeConst.OVERHEAD.getId(), PartTypeConst.MISC.getId())) > 0;
    }

    /**
     * Locks (or unlocks) the price of the line against repricing.
     */
    @Transactional
    public void savePriceLocked(int soItemId, boolean priceLocked) {
        // This bulk update does not go through save, so dateLastModified is not stamped, and
        // entities already loaded are not refreshed.
        execute("UPDATE SalesOrderItemFpo i SET i.priceLocked = ?1 WHERE i.id = ?2", priceLocked, soItemId);
    }

    private List<OrderAllocTransformer> findAlloc(int partId, Integer[] typeIds, Integer[] statusIds, Integer[] qbClassIds,
            Integer[] locationGroupIds, Date begDate, Date endDate) {
        // The order status is always ?1 (issued or in progress); each later condition numbers its
        // placeholder from params.size() after adding its value.
        StringBuilder jpql = new StringBuilder("SELECT new com.dortevia.fbdata.transformers.OrderAllocTransformer("
                + "t.id, t.num, t.uomId, i.uomId, i.qtyToFulfill, i.qtyFulfilled, s.locationGroupId)"
                + " FROM SalesOrderItemFpo i, SalesOrderFpo s, ProductFpo p, PartFpo t WHERE s.id = i.soId AND p.id = i.productId"
                + " AND t.id = p.partId AND s.statusId IN ?1");
        List<Object> params = new ArrayList<>();
        params.add(openStatusIds());
        // A part id of 0 or less leaves out the part condition, which lists demand for every part.
        if (partId > 0) {
            params.add(partId);
            jpql.append(" AND t.id = ?").append(params.size());
        }
        // The || chain stops at the first empty array and returns no rows without a query, while
        // null arrays add no condition. With typeIds and statusIds given and the rest null, the
        // part id is ?2, the types are ?3 and the statuses are ?4.
        if (!in(jpql, params, "i.typeId", typeIds) || !in(jpql, params, "i.statusId", statusIds) || !in(jpql, params, "i.qbClassId", qbClassIds)
                || !in(jpql, params, "s.locationGroupId", locationGroupIds)) {
            return new ArrayList<>();
        }
        // Each date bound is optional and inclusive.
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
     * Adds "field IN (ids)" unless the ids are null.
     *
     * @return false when the ids are empty, which matches nothing
     */
    private static boolean in(StringBuilder jpql, List<Object> params, String field, Integer[] ids) {
        // Null turns the filter off, so no condition is added and the query goes on.
        if (ids == null) {
            return true;
        }
        if (ids.length == 0) {
            // An empty array would make an empty IN list, so the caller is told to return nothing
            // instead.
            return false;
        }
        params.add(Arrays.asList(ids));
        jpql.append(" AND ").append(field).append(" IN ?").append(params.size());
        return true;
    }

    /**
     * The statuses of orders that are issued and not finished.
     */
    static List<Integer> openStatusIds() {
        // Package-private and static, so code in the same package can use it without an instance.
        return Arrays.asList(SOStatusConst.ISSUED.getId(), SOStatusConst.IN_PROGRESS.getId());
    }

    /**
     * The statuses of orders that are done with.
     */
    static List<Integer> finishedStatusIds() {
        // Used with NOT IN in findCountByPartIdAndType.
        return Arrays.asList(SOStatusConst.FULFILLED.getId(), SOStatusConst.CLOSED_SHORT.getId(), SOStatusConst.VOID.getId(),
                SOStatusConst.CANCELLED.getId(), SOStatusConst.EXPIRED.getId(), SOStatusConst.HISTORICAL.getId());
    }

    /**
     * The statuses of lines that are done with.
     */
    static List<Integer> finishedItemStatusIds() {
        // Used with NOT IN to skip finished lines in the open order count and in the shipping line
        // lookup.
        return Arrays.asList(SOItemStatusConst.FULFILLED.getId(), SOItemStatusConst.CLOSED_SHORT.getId(), SOItemStatusConst.VOID.getId(),
                SOItemStatusConst.HISTORICAL.getId());
    }
}
