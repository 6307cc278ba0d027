/*
 * Reads the lines of work order postings and clears their accounting system transaction, through
 * the query helpers of BaseRepository. Lines are tied to their posting by postWoId and to a work
 * order item by woItemId. resetPostStatusSinceDate picks lines by the status and datePosted of
 * their posting, so it only works after the postings have been put back to FOR_JOURNAL_ENTRY with
 * datePosted kept, as PostWoRepository does.
 */
package com.dortevia.entity.accounting;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.accounting.PostWoItemFpo;
import com.dortevia.sdk.constants.PostOrderStatusConst;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the lines of the work order postings (postwoitem).
 */
@Repository
public class PostWoItemRepository extends BaseRepository<PostWoItemFpo> {

    public PostWoItemRepository() {
        super(PostWoItemFpo.class);
    }

    public List<PostWoItemFpo> findAllByPostWoId(int postWoId) {
        return find("SELECT i FROM PostWoItemFpo i WHERE i.postWoId = ?1 ORDER BY i.id", postWoId);
    }

    /**
     * @return the latest line of the work order item, or null
     */
    public PostWoItemFpo findByWoItemId(int woItemId) {
        // Ordered by id descending, so when the item has several lines the one with the highest id
        // is returned.
        return findFirst("SELECT i FROM PostWoItemFpo i WHERE i.woItemId = ?1 ORDER BY i.id DESC", woItemId);
    }

    /**
     * Clears the accounting system transaction of the lines whose postings were put back to
     * waiting after being sent between the dates (inclusive).
     */
    @Transactional
    public void resetPostStatusSinceDate(Date dateFrom, Date dateTo) {
        // The subquery matches postings already back in FOR_JOURNAL_ENTRY, not JOURNAL_ENTRY.
        // Called before the postings are reset, it changes no line.
        execute("UPDATE PostWoItemFpo i SET i.extTxnId = NULL, i.extTxnLineId = NULL, i.extTxnHash = NULL"
                + " WHERE i.postWoId IN (SELECT p.id FROM PostWoFpo p WHERE p.statusId = ?1 AND p.datePosted BETWEEN ?2 AND ?3)",
                PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId(), dateFrom, dateTo);
    }
}
