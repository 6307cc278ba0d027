/*
 * Finds receipts through the order they were made for, and searches them for the receiving list.
 * Every order-based finder splices the column chosen by orderColumn into its JPQL and also binds
 * the order type as ?1, so a receipt matches only when both its type and its id column agree.
 * receivingSearch builds a native SQL WHERE clause and its positional parameter list side by side.
 * It numbers each placeholder from the list's size before adding the value, then runs the same
 * clause twice: once to count all matches and once to fetch a page of rows.
 */
package com.dortevia.entity.receiving;

import com.dortevia.entity.BaseRepository;
import com.dortevia.entity.manufacturing.SearchSql;
import com.dortevia.entity.part.ItemSearchSql;
import com.dortevia.fbdata.receiving.ReceiptFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.receiving.ReceiptSearchTransformer;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;

import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores receipts (table receipt). A receipt points at its order through poId, soId or xoId,
 * as its orderTypeId tells.
 */
@Repository
public class ReceiptRepository extends BaseRepository<ReceiptFpo> {

    public ReceiptRepository() {
        super(ReceiptFpo.class);
    }

    /**
     * @return the receipt column that holds the order id for an order type
     */
    static String orderColumn(int orderTypeId) {
        // Sales orders keep their id in soId and transfer orders in xoId; every other constant,
        // and whatever getConstant gives for an unknown id, falls through to poId. The result is
        // pasted into query text, so it must stay one of these three fixed names.
        OrderTypeConst orderType = OrderTypeConst.getConstant(orderTypeId);
        if (orderType == OrderTypeConst.SO) {
            return "soId";
        }
        if (orderType == OrderTypeConst.TO) {
            return "xoId";
        }
        return "poId";
    }

    public List<ReceiptFpo> findAllByOrderId(int orderId, int orderTypeId) {
        // Ordering by id lists the receipts of the order lowest id first; an order with no receipt
        // gives an empty list.
        return find("SELECT r FROM ReceiptFpo r WHERE r.orderTypeId = ?1 AND r." + orderColumn(orderTypeId) + " = ?2 ORDER BY r.id",
                orderTypeId, orderId);
    }

    /**
     * @return the first receipt of the order, or null
     */
    public ReceiptFpo findByOrderId(int orderId, int orderTypeId) {
        // With several receipts for one order, the one with the lowest id wins.
        return findFirst("SELECT r FROM ReceiptFpo r WHERE r.orderTypeId = ?1 AND r." + orderColumn(orderTypeId) + " = ?2 ORDER BY r.id",
                orderTypeId, orderId);
    }

    /**
     * @return the receipt of the order in the location group (a transfer order has one for each
     *         side), or null
     */
    public ReceiptFpo findByOrderIdLocGroup(int orderId, int orderTypeId, int locationGroupId) {
        // The location group is bound as ?3; if several receipts still match, the lowest id wins.
        return findFirst("SELECT r FROM ReceiptFpo r WHERE r.orderTypeId = ?1 AND r." + orderColumn(orderTypeId) + " = ?2"
                + " AND r.locationGroupId = ?3 ORDER BY r.id", orderTypeId, orderId, locationGroupId);
    }

    /**
     * @return the receipt of the order that the order line belongs to, or null
     */
    public ReceiptFpo findByOrderItemAndType(int orderItemId, int orderTypeId) {
        // The order id is not passed in, so a subquery on the line table of the same order type
        // looks it up from the line id; the subquery holds ?2, which is why the item id is bound
        // second.
        OrderTypeConst orderType = OrderTypeConst.getConstant(orderTypeId);
        String orderOfItem;
        if (orderType == OrderTypeConst.SO) {
            orderOfItem = "SELECT si.soId FROM SalesOrderItemFpo si WHERE si.id = ?2";
        } else if (orderType == OrderTypeConst.TO) {
            orderOfItem = "SELECT xi.xoId FROM XoItemFpo xi WHERE xi.id = ?2";
        } else {
            orderOfItem = "SELECT pi.poId FROM PurchaseOrderItemFpo pi WHERE pi.id = ?2";
        }
        return findFirst("SELECT r FROM ReceiptFpo r WHERE r.orderTypeId = ?1 AND r." + orderColumn(orderTypeId) + " IN (" + orderOfItem
                + ") ORDER BY r.id", orderTypeId, orderItemId);
    }

    /**
     * @return the receipt of the order with the number, in the location group when one above 0 is
     *         given, or null
     */
    public ReceiptFpo findByOrderNum(String orderNum, int orderTypeId, int locationGroupId) {
        // The number is looked up only in the order table of the given type, and IN lets several
        // orders that share the number match, with the lowest receipt id winning.
        OrderTypeConst orderType = OrderTypeConst.getConstant(orderTypeId);
        String orderWithNum;
        if (orderType == OrderTypeConst.SO) {
            orderWithNum = "SELECT s.id FROM SalesOrderFpo s WHERE s.num = ?2";
        } else if (orderType == OrderTypeConst.TO) {
            orderWithNum = "SELECT x.id FROM XoFpo x WHERE x.num = ?2";
        } else {
            orderWithNum = "SELECT o.id FROM PurchaseOrderFpo o WHERE o.num = ?2";
        }
        String jpql = "SELECT r FROM ReceiptFpo r WHERE r.orderTypeId = ?1 AND r." + orderColumn(orderTypeId) + " IN (" + orderWithNum + ")";
        // A group id of 0 or below writes no ?3 at all, so the second call binds only the two
        // parameters its text uses.
        if (locationGroupId > 0) {
            return findFirst(jpql + " AND r.locationGroupId = ?3 ORDER BY r.id", orderTypeId, orderNum, locationGroupId);
        }
        return findFirst(jpql + " ORDER BY r.id", orderTypeId, orderNum);
    }

    /**
     * @return how many items of the receipt are past entered (and so would be voided)
     */
    public int getVoidableItemCount(int receiptId) {
        // Counts through JPQL on the entity and casts the count to int; items with a status id of
        // 10 or below are left out.
        return (int) count("SELECT COUNT(i) FROM ReceiptItemFpo i WHERE i.receiptId = ?1 AND i.statusId > 10", receiptId);
    }

    /**
     * @return how many items of the receipt past entered carry landed cost (a landed cost that
     *         differs from the billed cost)
     */
    public int getLandedItemCount(int receiptId) {
        // Native SQL on the receiptitem table; the driver decides the numeric type of COUNT(*), so
        // the result goes through Number before intValue. Rows where either cost is NULL fail the
        // <> test in SQL and are not counted.
        return ((Number) getEntityManager().createNativeQuery("SELECT COUNT(*) FROM receiptitem WHERE receiptId = ?1 AND statusId > 10"
                        + " AND landedTotalCost <> billedTotalCost")
                .setParameter(1, receiptId)
                .getSingleResult()).intValue();
    }

    /**
     * Searches receipts page by page, most recent first. The order number matches anywhere in
     * the order's number; an order type or status of 0 or less leaves that filter out. Issued and
     * fulfilled dates are those of the order; received and reconciled dates, part number and
     * description are those of the receipt's items. The RMA number keeps receipts of orders with
     * a line made for an item of a matching RMA, and the vendor name matches the vendor of a
     * purchase order. Only receipts of the given location groups are listed, and of one of them
     * when an id above 0 is given.
     */
    public SearchResultsTransformer<ReceiptSearchTransformer> receivingSearch(int startRecord, int recordCount, String orderNum, int orderTypeId,
                                                                           int receiptStatus, Date dateIssuedBegin, Date dateIssuedEnd,
                                                                           Date dateFulfilledBegin, Date dateFulfilledEnd, Date dateReceivedBegin,
                                                                           Date dateReceivedEnd, Date dateReconciledBegin, Date dateReconciledEnd,
                                                                           String partNum, String partDesc, int locGroupId, String rmaNum,
                                                                           String vendorName, Integer[] locationGroupIds) {
        // The always-true start lets every filter below begin with AND, whichever of them apply.
        StringBuilder where = new StringBuilder(" WHERE 1 = 1");
        // Parameters are positional: each filter writes ?n with n = params.size() + 1 (and up)
        // before adding its values, so the n-th list entry fills ?n. Example: with an order number
        // set, the pattern fills ?1 to ?3, and an order type filter then becomes ?4.
        List<Object> params = new ArrayList<>();
        if (!ItemSearchSql.isBlank(orderNum)) {
            String pattern = ItemSearchSql.likePattern(orderNum);
            where.append(" AND (po.num LIKE ?").append(params.size() + 1).append(" OR so.num LIKE ?").append(params.size() + 2)
                    .append(" OR xo.num LIKE ?").append(params.size() + 3).append(")");
            // The same pattern is added three times because each placeholder needs its own entry.
            params.add(pattern);
            params.add(pattern);
            params.add(pattern);
        }
        // An order type of 0 or less means any type; the same holds for the status just below.
        if (orderTypeId > 0) {
            where.append(" AND receipt.orderTypeId = ?").append(params.size() + 1);
            params.add(orderTypeId);
        }
        if (receiptStatus > 0) {
            where.append(" AND receipt.statusId = ?").append(params.size() + 1);
            params.add(receiptStatus);
        }
        // Issued and fulfilled dates live on the order, so they are read from whichever of po, so
        // and xo the receipt is joined to.
        issuedOrFulfilled(where, params, "dateIssued", dateIssuedBegin, dateIssuedEnd);
        issuedOrFulfilled(where, params, "dateCompleted", dateFulfilledBegin, dateFulfilledEnd);

        // Item filters are gathered apart so they all land in one EXISTS subquery: a single
        // receipt item must meet every item filter at once, and a receipt without items never
        // matches when any item filter is given. Their values still go into the shared params
        // list, so the numbering carries on.
        StringBuilder itemWhere = new StringBuilder();
        SearchSql.between(itemWhere, params, "receiptitem.dateReceived", dateReceivedBegin, dateReceivedEnd);
        SearchSql.between(itemWhere, params, "receiptitem.dateReconciled", dateReconciledBegin, dateReconciledEnd);
        SearchSql.like(itemWhere, params, "part.num", partNum);
        SearchSql.like(itemWhere, params, "part.description", partDesc);
        // The left join on part keeps items without a part, so the date filters still see them.
        if (itemWhere.length() > 0) {
            where.append(" AND EXISTS (SELECT 1 FROM receiptitem LEFT JOIN part ON part.id = receiptitem.partId"
                    + " WHERE receiptitem.receiptId = receipt.id").append(itemWhere).append(")");
        }
        // The link row must start at an item of a matching RMA and end at a line of this receipt's
        // own sales order or purchase order. Receipts of transfer orders have no branch here, so
        // they never match.
        if (!ItemSearchSql.isBlank(rmaNum)) {
            // An RMA item is linked (link type 20) to the sales order or purchase order line made
            // for it.
            where.append(" AND EXISTS (SELECT 1 FROM rma JOIN rmaitem ON rmaitem.rmaId = rma.id"
                    + " JOIN objecttoobject link ON link.recordId1 = rmaitem.id AND link.tableId1 = ?").append(params.size() + 1)
                    .append(" AND link.typeId = 20 WHERE rma.num LIKE ?").append(params.size() + 2)
                    .append(" AND ((link.tableId2 = ?").append(params.size() + 3)
                    .append(" AND link.recordId2 IN (SELECT soitem.id FROM soitem WHERE soitem.soId = receipt.soId))")
                    .append(" OR (link.tableId2 = ?").append(params.size() + 4)
                    .append(" AND link.recordId2 IN (SELECT poitem.id FROM poitem WHERE poitem.poId = receipt.poId))))");
            // These four values follow the order of the four placeholders written above: RMA item
            // table, pattern, sales order line table, purchase order line table.
            params.add(RecordTypeConst.RMA_ITEM.getId());
            params.add(ItemSearchSql.likePattern(rmaNum));
            params.add(RecordTypeConst.SO_ITEM.getId());
            params.add(RecordTypeConst.PO_ITEM.getId());
        }
        // Vendors are joined only through po, so for sales and transfer receipts vendor.name is
        // NULL, and a vendor name filter leaves them out.
        SearchSql.like(where, params, "vendor.name", vendorName);
        // Both location filters can apply at once: a given group id must also be in the allowed
        // list, or nothing matches.
        if (locGroupId > 0) {
            where.append(" AND receipt.locationGroupId = ?").append(params.size() + 1);
            params.add(locGroupId);
        }
        // Arrays.asList needs a non-null array, so callers must pass one.
        SearchSql.in(where, params, "receipt.locationGroupId", Arrays.asList(locationGroupIds));

        // Left joins keep every receipt whatever its order type, since only one of poId, soId and
        // xoId points at a row. The count and the page query share this text and the params list,
        // so the total agrees with the rows paged through.
        String from = " FROM receipt LEFT JOIN po ON po.id = receipt.poId LEFT JOIN vendor ON vendor.id = po.vendorId"
                + " LEFT JOIN so ON so.id = receipt.soId LEFT JOIN customer ON customer.id = so.customerId"
                + " LEFT JOIN xo ON xo.id = receipt.xoId" + where;
        // The total counts all matches before paging.
        int total = ((Number) SearchSql.bind(getEntityManager().createNativeQuery("SELECT COUNT(*)" + from), params).getSingleResult()).intValue();

        // Descending id gives the most recent first; the eight columns feed the transformer in
        // this order.
        Query query = SearchSql.bind(getEntityManager().createNativeQuery("SELECT receipt.id, receipt.orderTypeId, receipt.statusId,"
                + " po.num, vendor.name, so.num, customer.name, xo.num" + from + " ORDER BY receipt.id DESC"), params);
        // Paging is applied only to this query, not to the count.
        SearchSql.page(query, startRecord, recordCount);
        List<ReceiptSearchTransformer> list = new ArrayList<>();
        // Each row is an Object[] in select order; toInt turns the id columns into int from the
        // numeric type the driver returns.
        for (Object row : query.getResultList()) {
            Object[] values = (Object[]) row;
            list.add(new ReceiptSearchTransformer(ItemSearchSql.toInt(values[0]), ItemSearchSql.toInt(values[1]), ItemSearchSql.toInt(values[2]),
                    (String) values[3], (String) values[4], (String) values[5], (String) values[6], (String) values[7]));
        }
        return new SearchResultsTransformer<>(total, list);
    }

    /**
     * Filters on a date of the receipt's order, whichever kind of order it is.
     */
    private static void issuedOrFulfilled(StringBuilder where, List<Object> params, String column, Date from, Date to) {
        // With neither bound set, the order date is not filtered at all.
        if (from == null && to == null) {
            return;
        }
        where.append(" AND COALESCE(po.").append(column).append(", so.").append(column).append(", xo.").append(column).append(") IS NOT NULL");
        SearchSql.between(where, params, "COALESCE(po." + column + ", so." + column + ", xo." + column + ")", from, to);
    }
}
