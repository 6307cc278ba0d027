/*
 * Lists, counts and moves work order postings between FOR_JOURNAL_ENTRY (waiting) and
 * JOURNAL_ENTRY (sent), using bulk JPQL run through BaseRepository. An export lists the waiting
 * postings with findAllByStatusId, and markAsPosted then stamps them all sent with one date.
 * resetPostStatusSinceDate undoes the sends of a date span, and its item counterpart must run
 * after it.
 */
package com.dortevia.entity.accounting;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.accounting.PostWoFpo;
import com.dortevia.sdk.constants.PostOrderStatusConst;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the work order postings (postwo): journal entries waiting to be sent while
 * FOR_JOURNAL_ENTRY, sent once JOURNAL_ENTRY.
 */
@Repository
public class PostWoRepository extends BaseRepository<PostWoFpo> {

    public PostWoRepository() {
        super(PostWoFpo.class);
    }

    /**
     * Ordered by postDate and then id, so postings with the same date keep a fixed order.
     */
    public List<PostWoFpo> findAllByStatusId(int statusId) {
        return find("SELECT p FROM PostWoFpo p WHERE p.statusId = ?1 ORDER BY p.postDate, p.id", statusId);
    }

    /**
     * @return the number of postings waiting to be sent
     */
    public int getCountToBePostedWO() {
        return (int) count("SELECT COUNT(p) FROM PostWoFpo p WHERE p.statusId = ?1", PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId());
    }

    /**
     * Marks every waiting posting as sent at the date.
     */
    @Transactional
    public void markAsPosted(Date datePosted) {
        // Matches on status alone rather than on ids listed before, so every FOR_JOURNAL_ENTRY row
        // present at this moment becomes sent. All of them get the one datePosted that
        // resetPostStatusSinceDate later matches on.
        execute("UPDATE PostWoFpo p SET p.statusId = ?1, p.datePosted = ?2 WHERE p.statusId = ?3",
                PostOrderStatusConst.JOURNAL_ENTRY.getId(), datePosted, PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId());
    }

    /**
     * Puts the journal entries sent between the dates (inclusive) back to waiting, without their
     * accounting system transactions, so that the next export sends them again. The date they were
     * last sent stays, so that their items can be found and reset as well.
     */
    @Transactional
    public void resetPostStatusSinceDate(Date dateFrom, Date dateTo) {
        // Only JOURNAL_ENTRY rows whose datePosted lies in the span change. datePosted is left
        // set, so PostWoItemRepository.resetPostStatusSinceDate, called afterwards with the same
        // dates, finds their lines by it.
        execute("UPDATE PostWoFpo p SET p.statusId = ?1, p.extTxnId = NULL, p.extTxnHash = NULL WHERE p.statusId = ?2"
                + " AND p.datePosted BETWEEN ?3 AND ?4",
                PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId(), PostOrderStatusConst.JOURNAL_ENTRY.getId(), dateFrom, dateTo);
    }
}
