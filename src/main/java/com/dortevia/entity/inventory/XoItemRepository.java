/*
 * Queries transfer order lines for picking, for dependency checks before a part, unit or
 * conversion is removed, and for the allocated and on-order stock reports. The report methods
 * share one pattern. allocatedWhere or onOrderWhere starts the WHERE text with the order and line
 * status lists at ?1 and ?2, the caller may add the part id, and addFilters appends the group and
 * date conditions. Each placeholder number is read from params.size() right after its value is
 * added, which keeps text and list in step. An empty group list returns an empty result without
 * any query.
 */
package com.dortevia.entity.inventory;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.inventory.XoItemFpo;
import com.dortevia.fbdata.picking.PickItemFpo;
import com.dortevia.fbdata.transformers.OrderAllocTransformer;
import com.dortevia.fbdata.transformers.inventory.XoPartTransformer;
import com.dortevia.fbdata.transformers.pick.XoPickItemTransformer;
import com.dortevia.sdk.constants.to.TOItemStatusConst;
import com.dortevia.sdk.constants.to.TOItemTypeConst;
import com.dortevia.sdk.constants.to.TOStatusConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the lines of transfer orders (xoitem). A send line (TOItemTypeConst.DATA_SEND) takes
 * stock from the order's from group to its ship-to group; any other line goes the other way.
 *
 * A line's stock is allocated in the group it leaves until it ships, and on order in the group
 * it goes to until it is received; the quantities are the line's quantity to fulfill and quantity
 * fulfilled (received) in the line's UOM. Location group lists narrow the lines to those groups
 * (null means no narrowing, an empty list matches nothing), and the dates to lines scheduled
 * within them (null leaves that end open).
 */
@Repository
public class XoItemRepository extends BaseRepository<XoItemFpo> {

    public XoItemRepository() {
        super(XoItemFpo.class);
    }

    /**
     * The lines of the transfer order, by line number.
     */
    public List<XoItemFpo> findAllByXOId(int xoId) {
        // Id breaks ties between lines that share a line number.
        return find("SELECT i FROM XoItemFpo i WHERE i.xoId = ?1 ORDER BY i.lineItem, i.id", xoId);
    }

    /**
     * @return the transfer order, line and location group names of a picked transfer order line, or
     *         null
     */
    public XoPickItemTransformer findPickItemXO(PickItemFpo pickItemFpo) {
        // The inner joins to the order and both location groups mean a line whose order or group
        // row is missing gives no row, and so null.
        List<XoPickItemTransformer> list = findValues("SELECT new com.dortevia.fbdata.transformers.pick.XoPickItemTransformer("
                        + "x.id, i.id, x.num, x.note, i.note, i.typeId, lf.name, lt.name)"
                        + " FROM XoItemFpo i, XoFpo x, LocationGroupFpo lf, LocationGroupFpo lt"
                        + " WHERE i.id = ?1 AND x.id = i.xoId AND lf.id = x.fromLGId AND lt.id = x.shipToLGId",
                XoPickItemTransformer.class, pickItemFpo.getXoItemId());
        // Only the first row is used; no row gives null.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * @return the number of transfer order lines of the part
     */
    public int checkPartDependencies(int partId) {
        // Counts lines on orders of every status, finished ones included, unlike
        // findCountByPartIdAndType.
        return (int) count("SELECT COUNT(i) FROM XoItemFpo i WHERE i.partId = ?1", partId);
    }

    /**
     * @return the number of lines of open transfer orders that carry the part
     */
    public int findCountByPartIdAndType(int partId) {
        // The order is joined only to test its status; line status is not checked, so a void line
        // on an open order still counts.
        return (int) count("SELECT COUNT(i) FROM XoItemFpo i, XoFpo x WHERE x.id = i.xoId AND i.partId = ?1 AND x.statusId IN ?2",
                partId, XoRepository.openStatusIds());
    }

    /**
     * Counts the transfer order lines entered in the unit, whatever unit their part is kept in.
     */
    public int checkUomDeleteDependencies(int uomId) {
        return (int) count("SELECT COUNT(i) FROM XoItemFpo i WHERE i.uomId = ?1", uomId);
    }

    /**
     * @return how many transfer order lines need the conversion between the two units: lines in
     *         one unit whose part is kept in the other
     */
    public int checkUomConversionDependencies(int fromUomId, int toUomId) {
        // Example: from 3 and to 7 counts lines in unit 3 whose part is kept in 7, and lines in 7
        // whose part is in 3. Swapping the two ids gives the same count.
        return (int) count("SELECT COUNT(i) FROM XoItemFpo i, PartFpo p WHERE p.id = i.partId"
                + " AND ((i.uomId = ?1 AND p.uomId = ?2) OR (i.uomId = ?2 AND p.uomId = ?1))", fromUomId, toUomId);
    }

    /**
     * The unshipped lines of issued transfer orders that take the part from the location groups,
     * each with the group it takes the stock from.
     */
    public List<OrderAllocTransformer> getQtyAllocated(int partId, Integer[] locationGroupIds, Date begDate, Date endDate) {
        List<Object> params = new ArrayList<>();
        // The status lists take ?1 and ?2, so the part id becomes ?3.
        StringBuilder where = allocatedWhere(params);
        params.add(partId);
        where.append(" AND i.partId = ?").append(params.size());
        // Send lines leave the from group and other lines leave the ship-to group, so those are
        // the group columns matched.
        if (!addFilters(where, params, "x.fromLGId", "x.shipToLGId", locationGroupIds, begDate, endDate)) {
            return new ArrayList<>();
        }
        // The send type is added again even when addFilters already added it, giving the CASE its
        // own placeholder.
        params.add(TOItemTypeConst.DATA_SEND.getId());
        // Picks the group the stock leaves for each line. With no group or date filter this
        // placeholder is ?4; with groups and both dates it is ?8.
        String sourceGroup = "CASE WHEN i.typeId = ?" + params.size() + " THEN x.fromLGId ELSE x.shipToLGId END";
        // Both quantities and both unit ids come back as stored; no subtraction or unit conversion
        // happens here.
        return findValues("SELECT new com.dortevia.fbdata.transformers.OrderAllocTransformer("
                + "p.id, p.num, p.uomId, i.uomId, i.qtyToFulfill, i.qtyFulfilled, " + sourceGroup + ")"
                + " FROM XoItemFpo i, XoFpo x, PartFpo p" + where, OrderAllocTransformer.class, params.toArray());
    }

    /**
     * The unshipped lines of issued transfer orders that take stock from the location groups, for
     * all parts.
     */
    public List<XoPartTransformer> getQtyAllocated(Integer[] locationGroupIds, Date begDate, Date endDate) {
        List<Object> params = new ArrayList<>();
        // With no part filter, the placeholders added by addFilters start at ?3.
        StringBuilder where = allocatedWhere(params);
        if (!addFilters(where, params, "x.fromLGId", "x.shipToLGId", locationGroupIds, begDate, endDate)) {
            return new ArrayList<>();
        }
        // Rows carry the line type and both groups rather than one chosen source group.
        return findValues(XO_PART_SELECT + where, XoPartTransformer.class, params.toArray());
    }

    /**
     * The unreceived lines of issued transfer orders that bring the part to the location groups.
     */
    public List<XoPartTransformer> getQtyOnOrder(int partId, Integer[] locationGroupIds, Date begDate, Date endDate) {
        List<Object> params = new ArrayList<>();
        // The status lists take ?1 and ?2 here too, so the part id is ?3.
        StringBuilder where = onOrderWhere(params);
        params.add(partId);
        where.append(" AND i.partId = ?").append(params.size());
        // The group columns are swapped compared with allocation, because a send line arrives at
        // the ship-to group and any other line arrives at the from group.
        if (!addFilters(where, params, "x.shipToLGId", "x.fromLGId", locationGroupIds, begDate, endDate)) {
            return new ArrayList<>();
        }
        return findValues(XO_PART_SELECT + where, XoPartTransformer.class, params.toArray());
    }

    /**
     * The unreceived lines of issued transfer orders that bring stock to the location groups, for
     * all parts.
     */
    public List<XoPartTransformer> getQtyOnOrder(Integer[] locationGroupIds, Date begDate, Date endDate) {
        List<Object> params = new ArrayList<>();
        // The all-parts variant, so the group and date placeholders start at ?3.
        StringBuilder where = onOrderWhere(params);
        if (!addFilters(where, params, "x.shipToLGId", "x.fromLGId", locationGroupIds, begDate, endDate)) {
            return new ArrayList<>();
        }
        return findValues(XO_PART_SELECT + where, XoPartTransformer.class, params.toArray());
    }

    /**
     * The shared projection keeps the type and both groups, so which group applies is left to
     * whoever reads the rows.
     */
    private static final String XO_PART_SELECT = "SELECT new com.dortevia.fbdata.transformers.inventory.XoPartTransformer("
            + "p.id, p.num, p.uomId, i.typeId, i.uomId, i.qtyToFulfill, i.qtyFulfilled, x.fromLGId, x.shipToLGId)"
            + " FROM XoItemFpo i, XoFpo x, PartFpo p";

    /**
     * Lines of orders that are issued and not yet shipped, whose own stock has not left: entered,
     * picking, picked or partly picked lines.
     */
    private static StringBuilder allocatedWhere(List<Object> params) {
        // ?1 lists the issued, picking, partial and picked order statuses; a shipped order drops
        // out of the allocation.
        params.add(Arrays.asList(TOStatusConst.ISSUED.getId(), TOStatusConst.PICKING.getId(), TOStatusConst.PARTIAL.getId(),
                TOStatusConst.PICKED.getId()));
        // ?2 lists the line statuses taken as still holding stock in the group they leave.
        params.add(Arrays.asList(TOItemStatusConst.ENTERED.getId(), TOItemStatusConst.PICKING.getId(),
                TOItemStatusConst.PARTIAL.getId(), TOItemStatusConst.PICKED.getId()));
        // The numbers 1 and 2 are written into the text, so these two lists must be the first
        // entries in params; every caller passes an empty list.
        return new StringBuilder(" WHERE x.id = i.xoId AND p.id = i.partId AND x.statusId IN ?1 AND i.statusId IN ?2");
    }

    /**
     * Lines of orders that are issued and not yet finished, whose stock has not all been received:
     * any line that is not fulfilled, closed short or void.
     */
    private static StringBuilder onOrderWhere(List<Object> params) {
        // Unlike allocation, shipped orders are included, since their stock has left but has not
        // been received.
        params.add(Arrays.asList(TOStatusConst.ISSUED.getId(), TOStatusConst.PICKING.getId(), TOStatusConst.PARTIAL.getId(),
                TOStatusConst.PICKED.getId(), TOStatusConst.SHIPPED.getId()));
        // These statuses are excluded with NOT IN, so any line status not listed here counts as on
        // order.
        params.add(Arrays.asList(TOItemStatusConst.FULFILLED.getId(), TOItemStatusConst.CLOSED_SHORT.getId(),
                TOItemStatusConst.VOID.getId()));
        // As in allocatedWhere, ?1 and ?2 are fixed and need an empty params list.
        return new StringBuilder(" WHERE x.id = i.xoId AND p.id = i.partId AND x.statusId IN ?1 AND i.statusId NOT IN ?2");
    }

    /**
     * Adds the location group and date filters. The group is the order's sendGroupColumn for send
     * lines and its otherGroupColumn for the other lines.
     *
     * @return false when the group list is empty, which matches nothing
     */
    private static boolean addFilters(StringBuilder where, List<Object> params, String sendGroupColumn, String otherGroupColumn,
                                      Integer[] locationGroupIds, Date begDate, Date endDate) {
        // Null skips the group condition entirely.
        if (locationGroupIds != null) {
            if (locationGroupIds.length == 0) {
                // Returning false lets the caller return an empty list, and no IN with an empty
                // list is ever built.
                return false;
            }
            // The send type and the group list are added once each and referenced twice by number
            // in the text.
            params.add(TOItemTypeConst.DATA_SEND.getId());
            // Read right after the add, so it is the 1-based position of that value.
            int send = params.size();
            params.add(Arrays.asList(locationGroupIds));
            // Example: after the status lists and a part id (3 entries), send is ?4 and groups is
            // ?5.
            int groups = params.size();
            where.append(" AND ((i.typeId = ?").append(send).append(" AND ").append(sendGroupColumn).append(" IN ?").append(groups)
                    .append(") OR (i.typeId <> ?").append(send).append(" AND ").append(otherGroupColumn).append(" IN ?").append(groups)
                    .append("))");
        }
        // Both ends are inclusive, through >= and <=, and each is applied on its own.
        if (begDate != null) {
            params.add(begDate);
            where.append(" AND i.dateScheduledFulfillment >= ?").append(params.size());
        }
        if (endDate != null) {
            params.add(endDate);
            where.append(" AND i.dateScheduledFulfillment <= ?").append(params.size());
        }
        return true;
    }
}
