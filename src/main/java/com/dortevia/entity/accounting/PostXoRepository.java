/*
 * Lists, counts and moves transfer order postings through their statuses with JPQL run by
 * BaseRepository. There are two waiting statuses: FOR_JOURNAL_ENTRY for a new entry and
 * FOR_VOID_JOURNAL_ENTRY for voiding one already sent. markAsPosted moves each to its own sent
 * status, JOURNAL_ENTRY or VOID_JOURNAL_ENTRY. resetPostStatusSinceDate returns sent entries of a
 * date span to waiting.
 */
package com.dortevia.entity.accounting;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.accounting.PostXoFpo;
import com.dortevia.sdk.constants.PostOrderStatusConst;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the transfer order postings (postxo): journal entries waiting to be sent while
 * FOR_JOURNAL_ENTRY (or FOR_VOID_JOURNAL_ENTRY for the void of one sent), sent once JOURNAL_ENTRY.
 */
@Repository
public class PostXoRepository extends BaseRepository<PostXoFpo> {

    public PostXoRepository() {
        super(PostXoFpo.class);
    }

    public List<PostXoFpo> findAllByStatusId(int statusId) {
        return find("SELECT p FROM PostXoFpo p WHERE p.statusId = ?1 ORDER BY p.postDate, p.id", statusId);
    }

    /**
     * Lists the postings of the transfer order in the status by id. findByXOId returns the first
     * row of the same query.
     */
    public List<PostXoFpo> findAllByXOId(int xoId, int statusId) {
        return find("SELECT p FROM PostXoFpo p WHERE p.xoId = ?1 AND p.statusId = ?2 ORDER BY p.id", xoId, statusId);
    }

    public PostXoFpo findByXOId(int xoId, int statusId) {
        return findFirst("SELECT p FROM PostXoFpo p WHERE p.xoId = ?1 AND p.statusId = ?2 ORDER BY p.id", xoId, statusId);
    }

    /**
     * @return the waiting journal entry of the transfer order, or null
     */
    public PostXoFpo findUnPostedByXOId(int xoId) {
        // Only FOR_JOURNAL_ENTRY counts here, so a waiting void is not returned.
        return findByXOId(xoId, PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId());
    }

    /**
     * @return the number of postings waiting to be sent
     */
    public int getCountToBePostedTO() {
        // Counts both waiting statuses, so a pending void adds to the number just as a new entry
        // does.
        return (int) count("SELECT COUNT(p) FROM PostXoFpo p WHERE p.statusId IN (?1, ?2)",
                PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId(), PostOrderStatusConst.FOR_VOID_JOURNAL_ENTRY.getId());
    }

    /**
     * Marks every waiting posting as sent at the date: journal entries and the voids of sent ones.
     */
    @Transactional
    public void markAsPosted(Date datePosted) {
        // Both updates run in one transaction. Each moves one waiting status to its own sent
        // status, and both stamp the same datePosted.
        execute("UPDATE PostXoFpo p SET p.statusId = ?1, p.datePosted = ?2 WHERE p.statusId = ?3",
                PostOrderStatusConst.JOURNAL_ENTRY.getId(), datePosted, PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId());
        execute("UPDATE PostXoFpo p SET p.statusId = ?1, p.datePosted = ?2 WHERE p.statusId = ?3",
                PostOrderStatusConst.VOID_JOURNAL_ENTRY.getId(), datePosted, PostOrderStatusConst.FOR_VOID_JOURNAL_ENTRY.getId());
    }

    /**
     * Puts the journal entries sent between the dates (inclusive) back to waiting, without their
     * accounting system transactions, so that the next export sends them again.
     */
    @Transactional
    public void resetPostStatusSinceDate(Date dateFrom, Date dateTo) {
        // Only JOURNAL_ENTRY rows are reset. VOID_JOURNAL_ENTRY rows keep their status even when
        // posted in the span.
        execute("UPDATE PostXoFpo p SET p.statusId = ?1, p.extTxnId = NULL, p.extTxnHash = NULL WHERE p.statusId = ?2"
                + " AND p.datePosted BETWEEN ?3 AND ?4",
                PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId(), PostOrderStatusConst.JOURNAL_ENTRY.getId(), dateFrom, dateTo);
    }
}
