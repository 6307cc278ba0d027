/*
 * Queries and updates purchase order postings across their life: created in a FOR_ status, listed
 * and counted for export, then switched in bulk to the matching sent status by markAsPosted.
 * resetPostStatusSinceDate switches them back for a re-export. A bill also has a journal entry,
 * tracked by journalPosted and journalTxnId, so a bill can be sent while its journal entry still
 * waits. Postings are linked to the accounting system by extTxnId; several postings can share one
 * transaction, and the NotThisOne lookups find the others.
 */
package com.dortevia.entity.accounting;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.accounting.PostPoFpo;
import com.dortevia.sdk.constants.PostOrderStatusConst;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the purchase order postings (postpo). A posting waits to be sent while its status is one
 * of the FOR_ statuses (bill, item receipt, or the void of a bill or item receipt already sent); a
 * sent bill is BILL and a sent item receipt ITEM_RECEIPT.
 */
@Repository
public class PostPoRepository extends BaseRepository<PostPoFpo> {

    public PostPoRepository() {
        super(PostPoFpo.class);
    }

    /**
     * @return every posting of the purchase order
     */
    public List<PostPoFpo> findAllByPoId(int poId) {
        return find("SELECT p FROM PostPoFpo p WHERE p.poId = ?1 ORDER BY p.id", poId);
    }

    public List<PostPoFpo> findAllByPoId(int poId, int statusId) {
        return find("SELECT p FROM PostPoFpo p WHERE p.poId = ?1 AND p.statusId = ?2 ORDER BY p.id", poId, statusId);
    }

    public List<PostPoFpo> findAllByStatusId(int statusId) {
        // Ordering by postDate hands exports the postings in date order, and id breaks ties.
        return find("SELECT p FROM PostPoFpo p WHERE p.statusId = ?1 ORDER BY p.postDate, p.id", statusId);
    }

    /**
     * @return the bills waiting to be sent, and the bills sent whose journal entry is still to be
     *         sent, by date
     */
    public List<PostPoFpo> findAllByUnpostedBills() {
        // A BILL whose journalPosted is false was sent as a bill, but its journal entry was not,
        // so it keeps coming back here until that entry goes out too.
        return find("SELECT p FROM PostPoFpo p WHERE p.statusId = ?1 OR (p.statusId = ?2 AND p.journalPosted = false)"
                + " ORDER BY p.postDate, p.id", PostOrderStatusConst.FOR_BILL.getId(), PostOrderStatusConst.BILL.getId());
    }

    /**
     * @return the bills waiting to be sent that still carry the item receipt their items were sent
     *         on before they were reconciled
     */
    public List<PostPoFpo> findAllPreviouslyOnItemReceipts() {
        // The test rejects both null and empty transaction ids, so either one counts as no
        // transaction.
        return find("SELECT p FROM PostPoFpo p WHERE p.statusId = ?1 AND p.extTxnId IS NOT NULL AND p.extTxnId <> ''"
                + " ORDER BY p.postDate, p.id", PostOrderStatusConst.FOR_BILL.getId());
    }

    /**
     * @return another posting on the same accounting system transaction, or null
     */
    public PostPoFpo findByExtTxnIDNotThisOne(String extTxnId, int postPoId) {
        return findFirst("SELECT p FROM PostPoFpo p WHERE p.extTxnId = ?1 AND p.id <> ?2 ORDER BY p.id", extTxnId, postPoId);
    }

    /**
     * @return the other postings on the same accounting system transaction
     */
    public List<PostPoFpo> findAllByExtTxnIdNotThisOne(String extTxnId, int postPoId) {
        return find("SELECT p FROM PostPoFpo p WHERE p.extTxnId = ?1 AND p.id <> ?2 ORDER BY p.id", extTxnId, postPoId);
    }

    /**
     * @return the posting of the purchase order in the status for the document with the reference
     *         number (any when refNo is null) dated the same day as postDate, or null
     */
    public PostPoFpo findByPoId(int poId, int statusId, String refNo, Date postDate) {
        // The day runs from midnight to the next midnight in the JVM's default time zone. For
        // example, a postDate at 14:30 matches postings from 00:00 that day up to, but not
        // including, 00:00 the next day.
        Calendar day = Calendar.getInstance();
        day.setTime(postDate);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        Date dayStart = day.getTime();
        // Adding the day through Calendar rolls over month and year ends, so the upper bound is
        // always the following midnight.
        day.add(Calendar.DAY_OF_MONTH, 1);
        Date nextDayStart = day.getTime();
        // A null refNo needs its own query because extRefNumber = NULL in JPQL matches nothing;
        // here null means the reference number is not filtered at all.
        if (refNo == null) {
            return findFirst("SELECT p FROM PostPoFpo p WHERE p.poId = ?1 AND p.statusId = ?2 AND p.postDate >= ?3"
                    + " AND p.postDate < ?4 ORDER BY p.id", poId, statusId, dayStart, nextDayStart);
        }
        return findFirst("SELECT p FROM PostPoFpo p WHERE p.poId = ?1 AND p.statusId = ?2 AND p.postDate >= ?3"
                + " AND p.postDate < ?4 AND p.extRefNumber = ?5 ORDER BY p.id", poId, statusId, dayStart, nextDayStart, refNo);
    }

    /**
     * @return the number of postings waiting to be sent
     */
    public int getCountToBePostedPo() {
        // Four statuses count as waiting, the two voids included; the long count is narrowed to
        // int.
        return (int) count("SELECT COUNT(p) FROM PostPoFpo p WHERE p.statusId IN (?1, ?2, ?3, ?4)",
                PostOrderStatusConst.FOR_BILL.getId(), PostOrderStatusConst.FOR_ITEM_RECEIPT.getId(),
                PostOrderStatusConst.FOR_VOID_BILL.getId(), PostOrderStatusConst.FOR_VOID_ITEM_RECEIPT.getId());
    }

    /**
     * Marks every waiting posting as sent at the date: bills and item receipts (with their journal
     * entries) and the voids of sent ones.
     */
    @Transactional
    public void markAsPosted(Date datePosted) {
        // Each call maps one waiting status to its sent status in its own bulk update. All four
        // run under this method's transaction, so an exception in a later one rolls back the
        // earlier ones.
        markAsPosted(datePosted, PostOrderStatusConst.FOR_BILL, PostOrderStatusConst.BILL);
        markAsPosted(datePosted, PostOrderStatusConst.FOR_ITEM_RECEIPT, PostOrderStatusConst.ITEM_RECEIPT);
        markAsPosted(datePosted, PostOrderStatusConst.FOR_VOID_BILL, PostOrderStatusConst.VOID_BILL);
        markAsPosted(datePosted, PostOrderStatusConst.FOR_VOID_ITEM_RECEIPT, PostOrderStatusConst.VOID_ITEM_RECEIPT);
    }

    private void markAsPosted(Date datePosted, PostOrderStatusConst waiting, PostOrderStatusConst sent) {
        // journalPosted is set true for every kind, voids included. Every posting in the waiting
        // status changes, whatever its date. The datePosted stamped here is what
        // resetPostStatusSinceDate later filters on.
        execute("UPDATE PostPoFpo p SET p.statusId = ?1, p.datePosted = ?2, p.journalPosted = true WHERE p.statusId = ?3",
                sent.getId(), datePosted, waiting.getId());
    }

    /**
     * Puts the bills and item receipts sent between the dates (inclusive) back to waiting, journal
     * entries included and without their accounting system transactions, so that the next export
     * sends them as new documents. The date they were last sent stays, so that the items of these
     * postings can be found and reset as well.
     */
    @Transactional
    public void resetPostStatusSinceDate(Date dateFrom, Date dateTo) {
        // Voids (VOID_BILL, VOID_ITEM_RECEIPT) are left as they are, and only sent bills and item
        // receipts go back. datePosted is not cleared, which
        // PostPoItemRepository.resetPostStatusSinceDate needs in order to find the same postings
        // afterwards. BETWEEN includes both ends, so a posting stamped exactly at dateTo is reset
        // as well.
        execute("UPDATE PostPoFpo p SET p.statusId = ?1, p.journalPosted = false, p.extTxnId = NULL, p.extTxnHash = NULL,"
                + " p.journalTxnId = NULL WHERE p.statusId = ?2 AND p.datePosted BETWEEN ?3 AND ?4",
                PostOrderStatusConst.FOR_BILL.getId(), PostOrderStatusConst.BILL.getId(), dateFrom, dateTo);
        execute("UPDATE PostPoFpo p SET p.statusId = ?1, p.journalPosted = false, p.extTxnId = NULL, p.extTxnHash = NULL,"
                + " p.journalTxnId = NULL WHERE p.statusId = ?2 AND p.datePosted BETWEEN ?3 AND ?4",
                PostOrderStatusConst.FOR_ITEM_RECEIPT.getId(), PostOrderStatusConst.ITEM_RECEIPT.getId(), dateFrom, dateTo);
    }
}
