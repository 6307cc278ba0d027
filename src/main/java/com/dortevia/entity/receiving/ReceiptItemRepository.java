/*
 * Queries receipt items by receipt, status, type and the order line they belong to, and sums their
 * quantities. An item's order line sits in one of three columns, so itemColumn maps the order type
 * to a column name, and that name is spliced into both JPQL and native SQL. Status and type
 * numbers from the class comment appear as literals in the queries. Quantity sums run as native
 * SQL with COALESCE so that an empty set gives 0. toQuantity then turns the database's numeric
 * result into a Quantity.
 */
package com.dortevia.entity.receiving;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.receiving.ReceiptItemFpo;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.peldatec.util.Quantity;

import jakarta.persistence.Query;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the items of receipts (table receiptitem). Status: 10 entered, 20 reconciled,
 * 30 received, 40 fulfilled. Type: 1 none, 10 stock rework, 20 reject return, 30 scrapped or lost.
 * An item points at its order line through poItemId, soItemId or xoItemId, as its orderTypeId
 * tells.
 */
@Repository
public class ReceiptItemRepository extends BaseRepository<ReceiptItemFpo> {

    public ReceiptItemRepository() {
        super(ReceiptItemFpo.class);
    }

    /**
     * @return the receipt item column that holds the order line id for an order type
     */
    private static String itemColumn(int orderTypeId) {
        // Only SO and TO pick their own columns; every other type uses poItemId. For example, the
        // TO type gives xoItemId, so findByOrderItemId then compares i.xoItemId.
        OrderTypeConst orderType = OrderTypeConst.getConstant(orderTypeId);
        if (orderType == OrderTypeConst.SO) {
            return "soItemId";
        }
        if (orderType == OrderTypeConst.TO) {
            return "xoItemId";
        }
        return "poItemId";
    }

    public List<ReceiptItemFpo> findByReceiptId(int receiptId) {
        return find("SELECT i FROM ReceiptItemFpo i WHERE i.receiptId = ?1 ORDER BY i.id", receiptId);
    }

    public List<ReceiptItemFpo> findAllByReceiptId(int receiptId) {
        // Another name for findByReceiptId.
        return findByReceiptId(receiptId);
    }

    public List<ReceiptItemFpo> findByStatusAndReceiptId(int statusId, int receiptId) {
        return find("SELECT i FROM ReceiptItemFpo i WHERE i.statusId = ?1 AND i.receiptId = ?2 ORDER BY i.id", statusId, receiptId);
    }

    /**
     * @return the items of the receipt for one order line
     */
    public List<ReceiptItemFpo> findByOrderItemId(int orderItemId, int receiptId, int orderTypeId) {
        // The order item id is compared in the column that itemColumn picks. Passing the wrong
        // order type therefore searches the wrong column.
        return find("SELECT i FROM ReceiptItemFpo i WHERE i." + itemColumn(orderTypeId) + " = ?1 AND i.receiptId = ?2 ORDER BY i.id",
                orderItemId, receiptId);
    }

    public List<ReceiptItemFpo> findByStatusReceiptIdAndItemNum(int statusId, int receiptId, int orderItemId, int orderTypeId) {
        return find("SELECT i FROM ReceiptItemFpo i WHERE i.statusId = ?1 AND i.receiptId = ?2 AND i." + itemColumn(orderTypeId) + " = ?3"
                + " ORDER BY i.id", statusId, receiptId, orderItemId);
    }

    public List<ReceiptItemFpo> findByStatusTypeReceiptIdAndItemNum(int statusId, int typeId, int receiptId, int orderItemId, int orderTypeId) {
        return find("SELECT i FROM ReceiptItemFpo i WHERE i.statusId = ?1 AND i.typeId = ?2 AND i.receiptId = ?3"
                + " AND i." + itemColumn(orderTypeId) + " = ?4 ORDER BY i.id", statusId, typeId, receiptId, orderItemId);
    }

    /**
     * @return the first item of the receipt for the order line with the status, or null
     */
    public ReceiptItemFpo findByStatusOrderItemAndReceiptId(int statusId, int orderItemId, int receiptId, int orderTypeId) {
        return findFirst("SELECT i FROM ReceiptItemFpo i WHERE i.statusId = ?1 AND i." + itemColumn(orderTypeId) + " = ?2"
                + " AND i.receiptId = ?3 ORDER BY i.id", statusId, orderItemId, receiptId);
    }

    /**
     * @return the entered item of the receipt for the order line that is not tied to a shipment,
     *         or null
     */
    public ReceiptItemFpo findNotShippedItem(int orderItemId, int receiptId, int orderTypeId) {
        // Status 10 means entered, and a shipItemId of 0 marks an item that is not tied to a
        // shipment.
        return findFirst("SELECT i FROM ReceiptItemFpo i WHERE i." + itemColumn(orderTypeId) + " = ?1 AND i.receiptId = ?2"
                + " AND i.statusId = 10 AND i.shipItemId = 0 ORDER BY i.id", orderItemId, receiptId);
    }

    public List<ReceiptItemFpo> findByShipItem(int shipItemId) {
        return find("SELECT i FROM ReceiptItemFpo i WHERE i.shipItemId = ?1 ORDER BY i.id", shipItemId);
    }

    public List<ReceiptItemFpo> findAllByTaxRateId(int taxRateId) {
        return find("SELECT i FROM ReceiptItemFpo i WHERE i.taxId = ?1 ORDER BY i.id", taxRateId);
    }

    /**
     * @return the items of the purchase order line that are past entered
     */
    public List<ReceiptItemFpo> checkForPoItemDependencies(int poItemId) {
        // Any status above 10 counts, which covers reconciled, received and fulfilled items.
        return find("SELECT i FROM ReceiptItemFpo i WHERE i.poItemId = ?1 AND i.statusId > 10 ORDER BY i.id", poItemId);
    }

    /**
     * @return the items of the part that are reconciled but not yet received
     */
    public List<ReceiptItemFpo> isOnlyReconciledReceiptsForPart(int partId) {
        // Returns the matching rows rather than a boolean. Status 20 means reconciled.
        return find("SELECT i FROM ReceiptItemFpo i WHERE i.partId = ?1 AND i.statusId = 20 ORDER BY i.id", partId);
    }

    /**
     * @return true when the part is on a receipt item that is not yet fulfilled
     */
    public boolean isOnReceipt(int partId) {
        // Statuses 10 to 30 count; fulfilled items, at 40, do not.
        return count("SELECT COUNT(i) FROM ReceiptItemFpo i WHERE i.partId = ?1 AND i.statusId < 40", partId) > 0;
    }

    public int checkCarrierDependencies(int carrierId) {
        return (int) count("SELECT COUNT(i) FROM ReceiptItemFpo i WHERE i.carrierId = ?1", carrierId);
    }

    public int checkUomDeleteDependencies(int uomId) {
        return (int) count("SELECT COUNT(i) FROM ReceiptItemFpo i WHERE i.uomId = ?1", uomId);
    }

    /**
     * @return true when the item has been posted to the accounting system: the posting it belongs
     *         to (of a purchase order, a sales order or a transfer order) has a posted date
     */
    public boolean postedToQB(int receiptItemId, int orderTypeId) {
        // Each order type has its own posting tables. Transfer order items are matched on
        // recordId, while the other two types are matched on receiptItemId. Any type other than SO
        // or TO is checked against purchase order postings.
        OrderTypeConst orderType = OrderTypeConst.getConstant(orderTypeId);
        String jpql;
        if (orderType == OrderTypeConst.SO) {
            jpql = "SELECT COUNT(pi) FROM PostSoItemFpo pi, PostSoFpo p WHERE p.id = pi.postSoId AND pi.receiptItemId = ?1"
                    + " AND p.datePosted IS NOT NULL";
        } else if (orderType == OrderTypeConst.TO) {
            jpql = "SELECT COUNT(pi) FROM PostXoItemFpo pi, PostXoFpo p WHERE p.id = pi.postXoId AND pi.recordId = ?1"
                    + " AND p.datePosted IS NOT NULL";
        } else {
            jpql = "SELECT COUNT(pi) FROM PostPoItemFpo pi, PostPoFpo p WHERE p.id = pi.postPoId AND pi.receiptItemId = ?1"
                    + " AND p.datePosted IS NOT NULL";
        }
        return count(jpql, receiptItemId) > 0;
    }

    /**
     * @return the quantity on items of the order line with the status
     */
    public Quantity getQtyByStatus(int statusId, int orderItemId, int orderTypeId) {
        // statusId is bound as ?3 through the extra arguments of sumQty.
        return sumQty("statusId = ?3", orderItemId, orderTypeId, statusId);
    }

    /**
     * @return the quantity on items of the order line past entered (received, reconciled or
     *         fulfilled)
     */
    public Quantity getQtyNotEntered(int orderItemId, int orderTypeId) {
        // For example, if one item with quantity 5 is entered and another with quantity 3 is
        // received, the result is 3.
        return sumQty("statusId <> 10", orderItemId, orderTypeId);
    }

    /**
     * @return the quantity on items of the order line that have been reconciled
     */
    public Quantity getQtyReconciled(int orderItemId, int orderTypeId) {
        // Tests the reconciled date instead of the status, so an item counts whatever its status,
        // as long as that date is set.
        return sumQty("dateReconciled IS NOT NULL", orderItemId, orderTypeId);
    }

    /**
     * @return the quantity of the order line already on its receipt, rejected items left out
     */
    public Quantity getReceivableQty(int orderItemId, int orderTypeId) {
        // Type 20 is reject return. Items of every status are included in the sum.
        return sumQty("typeId <> 20", orderItemId, orderTypeId);
    }

    /**
     * @return the quantity received or fulfilled from one shipment
     */
    public Quantity getQtyReceived(int orderTypeId, int shipItemId) {
        // Filters only on order type and shipment, not on an order line column. Statuses 30
        // (received) and 40 (fulfilled) count.
        return toQuantity(getEntityManager().createNativeQuery("SELECT COALESCE(SUM(qty), 0) FROM receiptitem WHERE orderTypeId = ?1"
                        + " AND shipItemId = ?2 AND statusId IN (30, 40)")
                .setParameter(1, orderTypeId)
                .setParameter(2, shipItemId)
                .getSingleResult());
    }

    /**
     * Sums the quantity of the order line's items that meet the condition; the condition's own
     * parameters are numbered from ?3.
     */
    private Quantity sumQty(String condition, int orderItemId, int orderTypeId, Object... conditionParams) {
        // Besides the column that itemColumn picks, the row's orderTypeId must also match, so rows
        // of other order types are not summed.
        Query query = getEntityManager().createNativeQuery("SELECT COALESCE(SUM(qty), 0) FROM receiptitem WHERE "
                + itemColumn(orderTypeId) + " = ?1 AND orderTypeId = ?2 AND " + condition);
        query.setParameter(1, orderItemId);
        query.setParameter(2, orderTypeId);
        // Placeholders 1 and 2 are already taken, so the i-th extra value is bound to ?(i+3). A
        // condition must number its own placeholders from ?3 in argument order.
        for (int i = 0; i < conditionParams.length; i++) {
            query.setParameter(i + 3, conditionParams[i]);
        }
        return toQuantity(query.getSingleResult());
    }

    private static Quantity toQuantity(Object sum) {
        // A native SUM can come back as BigDecimal, as another Number, or as null. A BigDecimal
        // keeps its full precision, and any other number is converted through double.
        if (sum instanceof BigDecimal) {
            return new Quantity((BigDecimal) sum);
        }
        return sum == null ? Quantity.ZERO : new Quantity(((Number) sum).doubleValue());
    }
}
