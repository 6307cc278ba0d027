/*
 * Gives one row per open purchase line, with its order, part, location group, both UOM ids, its
 * quantities and its scheduled date.
 */
package com.dortevia.dbversioning.views;

/**
 * The open purchase lines that bring parts in: purchase-type lines (10) not yet fulfilled (line
 * status below 50) of purchase orders that are issued and not finished (status 20 to 55), with the
 * order (order type 10), its location group, the line's quantities in the line's UOM and the
 * part's UOM.
 */
public class NextOrderView extends FishbowlView {

    @Override
    public String getViewName() {
        return "nextorderview";
    }

    @Override
    public String getSelectStatement() {
        // typeId is the constant 10 on every row. Quantities are returned as stored on the line,
        // next to both UOM ids, and the inner joins drop any line whose order or part row is
        // absent.
        return "SELECT i.id AS orderItemId, po.id AS orderId, 10 AS typeId, po.num AS num, i.partId AS partId,"
                + " po.locationGroupId AS locationGroupId, i.uomId AS orderItemUomId, pa.uomId AS partUomId,"
                + " i.qtyToFulfill AS qtyToFulfill, i.qtyFulfilled AS qtyFulfilled,"
                + " i.dateScheduledFulfillment AS dateScheduledFulfillment, i.note AS note"
                + " FROM poitem i"
                + " JOIN po ON po.id = i.poId"
                + " JOIN part pa ON pa.id = i.partId"
                + " WHERE i.typeId = 10 AND i.statusId < 50 AND po.statusId IN (20, 30, 40, 50, 55)";
    }
}
