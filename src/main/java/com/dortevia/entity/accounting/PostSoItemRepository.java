/*
 * Reads the lines of sales order postings. Each line ties a sales order item to its posting and to
 * the shipment item or receipt item it came from, and carries the quantity, posted cost, prices
 * and tax. Most lookups join to the sales order, shipment or receipt item tables to pick lines by
 * where they came from. Two queries find sent lines whose source cost has changed since.
 * findAllByPostSoIdGroupByItem builds per-item totals in memory.
 */
package com.dortevia.entity.accounting;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.accounting.PostSoItemFpo;
import com.dortevia.sdk.constants.PostOrderStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Stores the lines of the sales order postings (postsoitem).
 */
@Repository
public class PostSoItemRepository extends BaseRepository<PostSoItemFpo> {

    public PostSoItemRepository() {
        super(PostSoItemFpo.class);
    }

    /**
     * @return true when the sales order item is on any posting
     */
    public boolean existsBySoItemId(int soItemId) {
        return count("SELECT COUNT(i) FROM PostSoItemFpo i WHERE i.soItemId = ?1", soItemId) > 0;
    }

    public List<PostSoItemFpo> findAllByPostSoId(int postSoId) {
        return find("SELECT i FROM PostSoItemFpo i WHERE i.postSoId = ?1 ORDER BY i.id", postSoId);
    }

    public List<PostSoItemFpo> findAllByPostSoIdAndSoItemId(int postSoId, int soItemId) {
        return find("SELECT i FROM PostSoItemFpo i WHERE i.postSoId = ?1 AND i.soItemId = ?2 ORDER BY i.id", postSoId, soItemId);
    }

    /**
     * @return the lines of the posting whose sales order items are shipping lines
     */
    public List<PostSoItemFpo> findAllByPostSOIdAndShipTypeItems(int postSoId) {
        // This is an implicit inner join, so lines whose soItemId has no SalesOrderItemFpo row are
        // left out.
        return find("SELECT i FROM PostSoItemFpo i, SalesOrderItemFpo s WHERE s.id = i.soItemId AND i.postSoId = ?1"
                + " AND s.typeId = ?2 ORDER BY i.id", postSoId, SOItemTypeConst.SHIPPING.getId());
    }

    /**
     * Sums the lines of the posting per sales order item: each result carries the item's total
     * quantity, cost, price and tax, and the shipment or receipt item of its first line. The
     * results are new objects, not stored lines.
     */
    public List<PostSoItemFpo> findAllByPostSoIdGroupByItem(int postSoId) {
        // LinkedHashMap keeps the order in which items first appear, and with the query's sort the
        // results come out by soItemId ascending.
        Map<Integer, PostSoItemFpo> grouped = new LinkedHashMap<>();
        for (PostSoItemFpo item : find("SELECT i FROM PostSoItemFpo i WHERE i.postSoId = ?1 ORDER BY i.soItemId, i.id", postSoId)) {
            PostSoItemFpo sum = grouped.get(item.getSoItemId());
            if (sum == null) {
                sum = new PostSoItemFpo();
                sum.setPostSOId(item.getPostSOId());
                sum.setSoItemId(item.getSoItemId());
                // The shipment and receipt item ids, adjustPercent and dateCreated come from the
                // item's first line (lowest id); later lines never change them.
                sum.setShipItemId(item.getShipItemId());
                sum.setReceiptItemId(item.getReceiptItemId());
                sum.setQty(item.getQty());
                sum.setPostedTotalCost(item.getPostedTotalCost());
                sum.setTotalPrice(item.getTotalPrice());
                sum.setTotalPriceMc(item.getTotalPriceMc());
                sum.setTotalTax(item.getTotalTax());
                sum.setAdjustPercent(item.getAdjustPercent());
                sum.setDateCreated(item.getDateCreated());
                grouped.put(item.getSoItemId(), sum);
            } else {
                // For example, two lines of one item with qty 2 and 3 and posted cost 10 and 15
                // give one result with qty 5 and cost 25.
                sum.setQty(sum.getQty().add(item.getQty()));
                sum.setPostedTotalCost(sum.getPostedTotalCost().add(item.getPostedTotalCost()));
                sum.setTotalPrice(sum.getTotalPrice().add(item.getTotalPrice()));
                sum.setTotalPriceMc(sum.getTotalPriceMc().add(item.getTotalPriceMc()));
                sum.setTotalTax(sum.getTotalTax().add(item.getTotalTax()));
            }
        }
        // The values are copied into a new ArrayList, so the caller gets a list apart from the
        // map.
        return new ArrayList<>(grouped.values());
    }

    /**
     * @return the lines of the shipment's items
     */
    public List<PostSoItemFpo> findAllByShipId(int shipId) {
        // Lines without a shipment item, such as receipt-based ones, have no matching ShipItemFpo
        // and drop out of the join.
        return find("SELECT i FROM PostSoItemFpo i, ShipItemFpo s WHERE s.id = i.shipItemId AND s.shipId = ?1 ORDER BY i.id", shipId);
    }

    /**
     * @return the drop ship lines already sent whose receipt item has been reconciled since, at a
     *         landed cost other than the one sent
     */
    public List<PostSoItemFpo> findAllReconciledDropShips() {
        // A line matches when its posting is INVOICE, its receipt item is reconciled at a landed
        // cost other than the posted cost, and either the line was never modified or the receipt
        // item changed after it. Once the line's dateLastModified is later than the receipt
        // item's, it is no longer returned, even if the costs still differ.
        return find("SELECT i FROM PostSoItemFpo i, PostSoFpo p, ReceiptItemFpo r WHERE p.id = i.postSoId AND r.id = i.receiptItemId"
                + " AND p.statusId = ?1 AND r.dateReconciled IS NOT NULL AND r.landedTotalCost <> i.postedTotalCost"
                + " AND (i.dateLastModified IS NULL OR r.dateLastModified > i.dateLastModified) ORDER BY i.id",
                PostOrderStatusConst.INVOICE.getId());
    }

    /**
     * @return the shipped lines already sent whose shipment item of the order type now costs other
     *         than the cost sent
     */
    public List<PostSoItemFpo> findAllUpdatedSincePost(int orderTypeId) {
        // Unlike findAllReconciledDropShips, there is no modification-date check, so a line stays
        // in this result until its postedTotalCost equals the shipment item's totalCost.
        return find("SELECT i FROM PostSoItemFpo i, PostSoFpo p, ShipItemFpo s WHERE p.id = i.postSoId AND s.id = i.shipItemId"
                + " AND p.statusId = ?1 AND s.orderTypeId = ?2 AND s.totalCost <> i.postedTotalCost ORDER BY i.id",
                PostOrderStatusConst.INVOICE.getId(), orderTypeId);
    }

    public PostSoItemFpo findByPostSOAndSOItem(int postSoId, int soItemId) {
        return findFirst("SELECT i FROM PostSoItemFpo i WHERE i.postSoId = ?1 AND i.soItemId = ?2 ORDER BY i.id", postSoId, soItemId);
    }

    /**
     * @return the latest line of the sales order item for the receipt item, or null
     */
    public PostSoItemFpo findByReceiptItemIdAndSoItemId(int receiptItemId, int soItemId) {
        // With id DESC the highest-id line wins when the pair has several.
        return findFirst("SELECT i FROM PostSoItemFpo i WHERE i.receiptItemId = ?1 AND i.soItemId = ?2 ORDER BY i.id DESC",
                receiptItemId, soItemId);
    }

    /**
     * @return the latest line of the sales order item for the shipment item, or null
     */
    public PostSoItemFpo findByShipItemIdAndSoItemId(int shipItemId, int soItemId) {
        // Same tie-break as the receipt lookup: the line with the highest id wins.
        return findFirst("SELECT i FROM PostSoItemFpo i WHERE i.shipItemId = ?1 AND i.soItemId = ?2 ORDER BY i.id DESC",
                shipItemId, soItemId);
    }
}
