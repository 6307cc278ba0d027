/*
 * Builds one view from six SELECT sources: tags, sales lines, purchase lines, transfer lines twice
 * and manufacture lines. Each source gives the same thirteen columns through row(), most of them
 * the literal 0. UNION ALL stacks the sources, and the outer query sums them per part and location
 * group. Open order quantities come from inPartUom, so every sum is in the part's UOM. A part with
 * no tags and no open lines in a group has no row for that group.
 */
package com.dortevia.dbversioning.views;

/**
 * The inventory quantities of each part per location group, in the part's UOM:
 * <ul>
 * <li>on hand: the quantity on the part's tags in the group's locations; not available: the part
 * of it in locations that do not count as available;</li>
 * <li>sales (orders issued or in progress, status 20/25; lines not yet fulfilled, status below
 * 50): sale lines (10) are allocated, drop-ship lines (12) are drop ship, credit return lines (20)
 * are on order;</li>
 * <li>purchases (orders issued and not finished, status 20 to 55; lines below 50): purchase lines
 * (10) are on order, credit return lines (20) are allocated;</li>
 * <li>transfers (orders issued and not finished, status 20 to 60; lines below 60): allocated in
 * the group shipped from, on order in the group shipped to;</li>
 * <li>manufacture orders (issued or partial, status 20/50; lines entered or partial, status
 * 10/30): raw goods (20) are allocated, finished goods (10) on order.</li>
 * </ul>
 * Open quantities are the line's quantity to fulfill less the quantity fulfilled.
 */
public class QtyInventoryView extends FishbowlView {

    /**
     * The literal for a column a source does not feed, so every source still lists all thirteen
     * columns.
     */
    private static final String ZERO = "0";

    @Override
    public String getViewName() {
        return "qtyinventory";
    }

    @Override
    public String getSelectStatement() {
        // every source below names its order line i and the line's part pa
        String open = inPartUom("(i.qtyToFulfill - i.qtyFulfilled)", "i.uomId", "pa.uomId");
        // The string open is pasted into each order source and evaluated there against that
        // source's i and pa. Example: a sale line with 10 to fulfill and 4 fulfilled, in the
        // part's UOM, adds 6 to qtyAllocatedSo of its order's location group. UNION ALL keeps
        // identical rows from different lines, which UNION would merge and count once. A transfer
        // line appears in two sources, once for each group, and tags with a partId of 0 or below
        // are left out.
        return "SELECT q.partId AS partId, q.locationGroupId AS locationGroupId,"
                + " SUM(q.qtyOnHand) AS qtyOnHand, SUM(q.qtyNotAvailable) AS qtyNotAvailable,"
                + " SUM(q.qtyDropShip) AS qtyDropShip,"
                + " SUM(q.qtyAllocatedPo) AS qtyAllocatedPo, SUM(q.qtyAllocatedSo) AS qtyAllocatedSo,"
                + " SUM(q.qtyAllocatedTo) AS qtyAllocatedTo, SUM(q.qtyAllocatedMo) AS qtyAllocatedMo,"
                + " SUM(q.qtyOnOrderPo) AS qtyOnOrderPo, SUM(q.qtyOnOrderSo) AS qtyOnOrderSo,"
                + " SUM(q.qtyOnOrderTo) AS qtyOnOrderTo, SUM(q.qtyOnOrderMo) AS qtyOnOrderMo"
                + " FROM ("
                // tags
                + row("t.partId", "l.locationGroupId", "t.qty",
                        "(CASE WHEN l.countedAsAvailable = 0 THEN t.qty ELSE 0 END)", ZERO, ZERO, ZERO, ZERO, ZERO, ZERO,
                        ZERO, ZERO, ZERO)
                + " FROM tag t JOIN location l ON l.id = t.locationId WHERE t.partId > 0"
                // sales orders
                + " UNION ALL " + row("p.partId", "so.locationGroupId", ZERO, ZERO,
                        when("i.typeId = 12", open), ZERO, when("i.typeId = 10", open), ZERO, ZERO,
                        ZERO, when("i.typeId = 20", open), ZERO, ZERO)
                + " FROM soitem i JOIN so ON so.id = i.soId JOIN product p ON p.id = i.productId"
                + " JOIN part pa ON pa.id = p.partId"
                + " WHERE so.statusId IN (20, 25) AND i.statusId < 50 AND i.typeId IN (10, 12, 20)"
                // purchase orders
                + " UNION ALL " + row("i.partId", "po.locationGroupId", ZERO, ZERO, ZERO,
                        when("i.typeId = 20", open), ZERO, ZERO, ZERO,
                        when("i.typeId = 10", open), ZERO, ZERO, ZERO)
                + " FROM poitem i JOIN po ON po.id = i.poId JOIN part pa ON pa.id = i.partId"
                + " WHERE po.statusId IN (20, 30, 40, 50, 55) AND i.statusId < 50 AND i.typeId IN (10, 20)"
                // transfer orders, from the group shipped from
                + " UNION ALL " + row("i.partId", "xo.fromLGId", ZERO, ZERO, ZERO, ZERO, ZERO, open, ZERO,
                        ZERO, ZERO, ZERO, ZERO)
                + " FROM xoitem i JOIN xo ON xo.id = i.xoId JOIN part pa ON pa.id = i.partId"
                + " WHERE xo.statusId BETWEEN 20 AND 60 AND i.statusId < 60"
                // transfer orders, to the group shipped to
                + " UNION ALL " + row("i.partId", "xo.shipToLGId", ZERO, ZERO, ZERO, ZERO, ZERO, ZERO, ZERO,
                        ZERO, ZERO, open, ZERO)
                + " FROM xoitem i JOIN xo ON xo.id = i.xoId JOIN part pa ON pa.id = i.partId"
                + " WHERE xo.statusId BETWEEN 20 AND 60 AND i.statusId < 60"
                // manufacture orders
                + " UNION ALL " + row("i.partId", "mo.locationGroupId", ZERO, ZERO, ZERO, ZERO, ZERO, ZERO,
                        when("i.typeId = 20", open), ZERO, ZERO, ZERO, when("i.typeId = 10", open))
                + " FROM moitem i JOIN mo ON mo.id = i.moId JOIN part pa ON pa.id = i.partId"
                + " WHERE mo.statusId IN (20, 50) AND i.statusId IN (10, 30) AND i.typeId IN (10, 20)"
                + ") q GROUP BY q.partId, q.locationGroupId";
    }

    /**
     * @return the SELECT list of one source of the quantities, in the column order of the view
     */
    private static String row(String partId, String locationGroupId, String onHand, String notAvailable,
            String dropShip, String allocatedPo, String allocatedSo, String allocatedTo, String allocatedMo,
            String onOrderPo, String onOrderSo, String onOrderTo, String onOrderMo) {
        // Columns must come in the same order in every source, since UNION matches them by
        // position rather than by alias; building every source through this one helper keeps them
        // aligned.
        return "SELECT " + partId + " AS partId, " + locationGroupId + " AS locationGroupId, "
                + onHand + " AS qtyOnHand, " + notAvailable + " AS qtyNotAvailable, " + dropShip + " AS qtyDropShip, "
                + allocatedPo + " AS qtyAllocatedPo, " + allocatedSo + " AS qtyAllocatedSo, "
                + allocatedTo + " AS qtyAllocatedTo, " + allocatedMo + " AS qtyAllocatedMo, "
                + onOrderPo + " AS qtyOnOrderPo, " + onOrderSo + " AS qtyOnOrderSo, "
                + onOrderTo + " AS qtyOnOrderTo, " + onOrderMo + " AS qtyOnOrderMo";
    }

    /**
     * Gives a line's quantity to the column of its type and 0 to the others, so one source can
     * split its lines by type across several columns of the same row.
     */
    private static String when(String condition, String quantity) {
        return "(CASE WHEN " + condition + " THEN " + quantity + " ELSE 0 END)";
    }
}
