/*
 * Queries and updates sales order postings. Lookups find the waiting (FOR_INVOICE) posting of a
 * sales order, shipment or receipt. They tell postings apart by reference number and by whether
 * their lines came from shipments (shipItemId above zero) or receipts (receiptItemId above zero).
 * markAsPosted moves every waiting posting to INVOICE, and resetPostStatusSinceDate moves sent
 * ones back for a date range.
 */
package com.dortevia.entity.accounting;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.accounting.PostSoFpo;
import com.dortevia.sdk.constants.PostOrderStatusConst;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the sales order postings (postso). A posting waits to be sent while its status is
 * FOR_INVOICE and has been sent once it is INVOICE. Its lines (postsoitem) name the shipment items
 * or, for drop ships and credit returns, the receipt items they come from.
 */
@Repository
public class PostSoRepository extends BaseRepository<PostSoFpo> {

    public PostSoRepository() {
        super(PostSoFpo.class);
    }

    public List<PostSoFpo> findAllByStatusId(int statusId) {
        // postDate and then id gives exports the postings in date order, with a stable tie-break.
        return find("SELECT p FROM PostSoFpo p WHERE p.statusId = ?1 ORDER BY p.postDate, p.id", statusId);
    }

    /**
     * @return the postings waiting to be sent as invoices, by date
     */
    public List<PostSoFpo> findAllByUnpostedInvoices() {
        return findAllByStatusId(PostOrderStatusConst.FOR_INVOICE.getId());
    }

    /**
     * @return the posting of the sales order in the status with the reference number (any
     *         reference number when refNo is null), or null
     */
    public PostSoFpo findBySoId(int soId, int statusId, String refNo) {
        // A separate query is needed because extRefNumber = NULL in JPQL matches nothing; null
        // here means the reference number is ignored.
        if (refNo == null) {
            return findFirst("SELECT p FROM PostSoFpo p WHERE p.soId = ?1 AND p.statusId = ?2"
                    + " ORDER BY p.id", soId, statusId);
        }
        return findFirst("SELECT p FROM PostSoFpo p WHERE p.soId = ?1 AND p.statusId = ?2"
                + " AND p.extRefNumber = ?3 ORDER BY p.id", soId, statusId, refNo);
    }

    /**
     * @return the first invoice of the sales order that has been sent, or null
     */
    public PostSoFpo findPostedBySoId(int soId) {
        return findFirst("SELECT p FROM PostSoFpo p WHERE p.soId = ?1 AND p.statusId = ?2 ORDER BY p.id",
                soId, PostOrderStatusConst.INVOICE.getId());
    }

    /**
     * @return the waiting posting of the sales order, or null
     */
    public PostSoFpo findUnPostedBySoId(int soId) {
        return findFirst("SELECT p FROM PostSoFpo p WHERE p.soId = ?1 AND p.statusId = ?2 ORDER BY p.id",
                soId, PostOrderStatusConst.FOR_INVOICE.getId());
    }

    /**
     * @return the waiting posting that holds items of the shipment, or null
     */
    public PostSoFpo findUnPostedByShipId(int shipId) {
        // EXISTS matches a posting once, however many of its lines come from the shipment, so no
        // posting is returned twice; when several postings match, the lowest id wins.
        return findFirst("SELECT p FROM PostSoFpo p WHERE p.statusId = ?1 AND EXISTS (SELECT i FROM PostSoItemFpo i, ShipItemFpo s"
                + " WHERE i.postSoId = p.id AND s.id = i.shipItemId AND s.shipId = ?2) ORDER BY p.id",
                PostOrderStatusConst.FOR_INVOICE.getId(), shipId);
    }

    /**
     * @return the waiting posting that holds items of the receipt and has the reference number
     *         (any when refNo is null), or null
     */
    public PostSoFpo findUnPostedByReceiptId(int receiptId, String refNo) {
        // The ?3 condition is appended only when refNo is given, which keeps the numbered
        // placeholders in step with the values passed.
        String jpql = "SELECT p FROM PostSoFpo p WHERE p.statusId = ?1 AND EXISTS (SELECT i FROM PostSoItemFpo i, ReceiptItemFpo r"
                + " WHERE i.postSoId = p.id AND r.id = i.receiptItemId AND r.receiptId = ?2)";
        if (refNo == null) {
            return findFirst(jpql + " ORDER BY p.id", PostOrderStatusConst.FOR_INVOICE.getId(), receiptId);
        }
        return findFirst(jpql + " AND p.extRefNumber = ?3 ORDER BY p.id", PostOrderStatusConst.FOR_INVOICE.getId(), receiptId, refNo);
    }

    /**
     * @return the waiting posting of the sales order that holds received items (drop ships, credit
     *         returns) and has the reference number (any when refNo is null), or null
     */
    public PostSoFpo findUnPostedWithReceipt(int soId, String refNo) {
        // receiptItemId > 0 treats zero as no receipt item. A posting holding both shipped and
        // received lines matches here and in findUnPostedWithShipment.
        String jpql = "SELECT p FROM PostSoFpo p WHERE p.soId = ?1 AND p.statusId = ?2"
                + " AND EXISTS (SELECT i FROM PostSoItemFpo i WHERE i.postSoId = p.id AND i.receiptItemId > 0)";
        if (refNo == null) {
            return findFirst(jpql + " ORDER BY p.id", soId, PostOrderStatusConst.FOR_INVOICE.getId());
        }
        return findFirst(jpql + " AND p.extRefNumber = ?3 ORDER BY p.id", soId, PostOrderStatusConst.FOR_INVOICE.getId(), refNo);
    }

    /**
     * @return the waiting posting of the sales order that holds shipped items, or null
     */
    public PostSoFpo findUnPostedWithShipment(int soId) {
        return findFirst("SELECT p FROM PostSoFpo p WHERE p.soId = ?1 AND p.statusId = ?2"
                + " AND EXISTS (SELECT i FROM PostSoItemFpo i WHERE i.postSoId = p.id AND i.shipItemId > 0) ORDER BY p.id",
                soId, PostOrderStatusConst.FOR_INVOICE.getId());
    }

    /**
     * @return the waiting posting of the sales order that holds no shipped item, or null
     */
    public PostSoFpo findUnPostedNoShipment(int soId) {
        // The opposite of findUnPostedWithShipment: a waiting posting with no lines at all also
        // matches, since NOT EXISTS holds when there is nothing to find.
        return findFirst("SELECT p FROM PostSoFpo p WHERE p.soId = ?1 AND p.statusId = ?2"
                + " AND NOT EXISTS (SELECT i FROM PostSoItemFpo i WHERE i.postSoId = p.id AND i.shipItemId > 0) ORDER BY p.id",
                soId, PostOrderStatusConst.FOR_INVOICE.getId());
    }

    /**
     * @return true when a posting of the sales order is in the status (e.g. sent as an invoice)
     */
    public boolean hasSomethingBeenPosted(int soId, int statusId) {
        return count("SELECT COUNT(p) FROM PostSoFpo p WHERE p.soId = ?1 AND p.statusId = ?2", soId, statusId) > 0;
    }

    /**
     * @return the number of postings waiting to be sent
     */
    public int getCountToBePostedSO() {
        return (int) count("SELECT COUNT(p) FROM PostSoFpo p WHERE p.statusId = ?1", PostOrderStatusConst.FOR_INVOICE.getId());
    }

    /**
     * Marks every waiting posting (and its journal entry) as sent at the date.
     */
    @Transactional
    public void markAsPosted(Date datePosted) {
        // journalPosted changes together with the status, unlike purchase order bills, where a
        // sent BILL can still have journalPosted false.
        execute("UPDATE PostSoFpo p SET p.statusId = ?1, p.datePosted = ?2, p.journalPosted = true WHERE p.statusId = ?3",
                PostOrderStatusConst.INVOICE.getId(), datePosted, PostOrderStatusConst.FOR_INVOICE.getId());
    }

    /**
     * Puts the invoices sent between the dates (inclusive) back to waiting, journal entry
     * included and without their accounting system transactions, so that the next export sends
     * them as new documents.
     */
    @Transactional
    public void resetPostStatusSinceDate(Date dateFrom, Date dateTo) {
        // datePosted is kept, and BETWEEN includes both ends, so an invoice sent exactly at dateTo
        // is reset too. This statement leaves the posting lines in postsoitem as they are.
        execute("UPDATE PostSoFpo p SET p.statusId = ?1, p.journalPosted = false, p.extTxnId = NULL, p.extTxnHash = NULL,"
                + " p.journalTxnId = NULL WHERE p.statusId = ?2 AND p.datePosted BETWEEN ?3 AND ?4",
                PostOrderStatusConst.FOR_INVOICE.getId(), PostOrderStatusConst.INVOICE.getId(), dateFrom, dateTo);
    }
}
