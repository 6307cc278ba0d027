/*
 * Queries and updates single postings, each identified by a type id, the record it refers to
 * (refId) and, for some types, an order type and order id. Export code lists waiting postings by
 * type, either filtered by order type or grouped by refId. markAsPosted then moves every ENTERED
 * posting to POSTED at once, and resetPostStatusSinceDate reverses that for a date range. The
 * TYPE_ constants hard-code the two types this class queries on its own.
 */
package com.dortevia.entity.accounting;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.accounting.PostFpo;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PostStatusConst;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the single postings (post) waiting to go to the accounting system or sent already: carton
 * freight (type 20), payments (40), inventory adjustments (50), vendor changes (60) and customer
 * changes (70). A posting waits while its status is PostStatusConst.ENTERED.
 */
@Repository
public class PostRepository extends BaseRepository<PostFpo> {

    /** The type of the postings of payment transactions (refId is the transaction). */
    private static final int TYPE_PAYMENT = 40;

    /** The type of the postings of inventory adjustments (refId is the part). */
    private static final int TYPE_ADJUSTMENT = 50;

    public PostRepository() {
        super(PostFpo.class);
    }

    /**
     * @return true when any posting (such as an inventory adjustment) names the customer
     */
    public boolean existsByCustomerId(int customerId) {
        return count("SELECT COUNT(p) FROM PostFpo p WHERE p.customerId = ?1", customerId) > 0;
    }

    public List<PostFpo> findAllByTypeIdAndRefId(int typeId, int refId) {
        return find("SELECT p FROM PostFpo p WHERE p.typeId = ?1 AND p.refId = ?2 ORDER BY p.id", typeId, refId);
    }

    /**
     * @return the postings of the type and order type in the status, oldest first
     */
    public List<PostFpo> findAllForExport(OrderTypeConst orderType, int typeId, PostStatusConst status) {
        // orderType and status are dereferenced for their ids, so passing null for either throws
        // before the query runs.
        return find("SELECT p FROM PostFpo p WHERE p.orderTypeId = ?1 AND p.typeId = ?2 AND p.statusId = ?3"
                + " ORDER BY p.dateCreated, p.id", orderType.getId(), typeId, status.getId());
    }

    /**
     * @return the postings of the type in the status, oldest first
     */
    public List<PostFpo> findAllForExport(int typeId, PostStatusConst status) {
        return find("SELECT p FROM PostFpo p WHERE p.typeId = ?1 AND p.statusId = ?2 ORDER BY p.dateCreated, p.id",
                typeId, status.getId());
    }

    /**
     * @return the postings of the type in the status, grouped by the record they refer to (for
     *         carton freight, the shipment) and oldest first within each
     */
    public List<PostFpo> findAllForExportGroupBy(int typeId, PostStatusConst status) {
        // Sorting by refId first keeps the postings of one record next to each other, so a caller
        // can walk the list and start a new group whenever refId changes.
        return find("SELECT p FROM PostFpo p WHERE p.typeId = ?1 AND p.statusId = ?2 ORDER BY p.refId, p.dateCreated, p.id",
                typeId, status.getId());
    }

    /**
     * @return the payments waiting to be sent, oldest first
     */
    public List<PostFpo> findAllPaymentsForExport() {
        // Gives the same result as findAllForExport(TYPE_PAYMENT, PostStatusConst.ENTERED).
        return find("SELECT p FROM PostFpo p WHERE p.typeId = ?1 AND p.statusId = ?2 ORDER BY p.dateCreated, p.id",
                TYPE_PAYMENT, PostStatusConst.ENTERED.getId());
    }

    /**
     * @return the payments of the sales order in the status, oldest first
     */
    public List<PostFpo> findAllPaymentsForSoId(int soId, PostStatusConst status) {
        // Restricting to order type SO means payments on other order types that happen to share
        // the orderId are not picked up.
        return find("SELECT p FROM PostFpo p WHERE p.typeId = ?1 AND p.orderTypeId = ?2 AND p.orderId = ?3 AND p.statusId = ?4"
                + " ORDER BY p.dateCreated, p.id", TYPE_PAYMENT, OrderTypeConst.SO.getId(), soId, status.getId());
    }

    public PostFpo findByTypeRefOrder(int typeId, int refId, int orderTypeId, int orderId) {
        // All four keys must match; when several postings do, the lowest id wins.
        return findFirst("SELECT p FROM PostFpo p WHERE p.typeId = ?1 AND p.refId = ?2 AND p.orderTypeId = ?3 AND p.orderId = ?4"
                + " ORDER BY p.id", typeId, refId, orderTypeId, orderId);
    }

    /**
     * @return the waiting posting of the type for the record, or null
     */
    public PostFpo findEnteredByTypeAndRef(int typeId, int refId) {
        return findFirst("SELECT p FROM PostFpo p WHERE p.typeId = ?1 AND p.refId = ?2 AND p.statusId = ?3 ORDER BY p.id",
                typeId, refId, PostStatusConst.ENTERED.getId());
    }

    /**
     * @return the number of postings waiting to be sent
     */
    public int getCountToBePosted() {
        return (int) count("SELECT COUNT(p) FROM PostFpo p WHERE p.statusId = ?1", PostStatusConst.ENTERED.getId());
    }

    /**
     * @return true when an inventory adjustment of the part waits to be sent
     */
    public boolean isPartRefdInUnposted(int partId) {
        // refId holds a part id only for adjustment postings, so the type filter stops, say, a
        // payment whose transaction id equals the part id from being counted.
        return count("SELECT COUNT(p) FROM PostFpo p WHERE p.typeId = ?1 AND p.refId = ?2 AND p.statusId = ?3",
                TYPE_ADJUSTMENT, partId, PostStatusConst.ENTERED.getId()) > 0;
    }

    /**
     * Marks every waiting posting as sent at the date.
     */
    @Transactional
    public void markAsPosted(Date datePosted) {
        // One statement covers every ENTERED posting of all types, whatever its creation date.
        execute("UPDATE PostFpo p SET p.statusId = ?1, p.datePosted = ?2 WHERE p.statusId = ?3",
                PostStatusConst.POSTED.getId(), datePosted, PostStatusConst.ENTERED.getId());
    }

    /**
     * Puts the postings sent between the dates (inclusive) back to waiting, without their
     * accounting system transactions, so that the next export sends them again.
     */
    @Transactional
    public void resetPostStatusSinceDate(Date dateFrom, Date dateTo) {
        // txnId is set to an empty string, unlike txnLineId and editSequence, which become NULL.
        // Only POSTED rows whose datePosted falls in the inclusive range change, and datePosted
        // itself is kept.
        execute("UPDATE PostFpo p SET p.statusId = ?1, p.txnId = '', p.txnLineId = NULL, p.editSequence = NULL"
                + " WHERE p.statusId = ?2 AND p.datePosted BETWEEN ?3 AND ?4",
                PostStatusConst.ENTERED.getId(), PostStatusConst.POSTED.getId(), dateFrom, dateTo);
    }
}
