/*
 * Reads and deletes the lines of transfer order postings, tied to a posting by postXoId and to a
 * receipt item by recordId. findByRecordIdUnposted joins each line to its posting and keeps only
 * postings still in FOR_JOURNAL_ENTRY, so a receipt item whose entry was already sent is not
 * found.
 */
package com.dortevia.entity.accounting;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.accounting.PostXoItemFpo;
import com.dortevia.sdk.constants.PostOrderStatusConst;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the lines of the transfer order postings (postxoitem); the record id of a line is the
 * receipt item it was received on.
 */
@Repository
public class PostXoItemRepository extends BaseRepository<PostXoItemFpo> {

    public PostXoItemRepository() {
        super(PostXoItemFpo.class);
    }

    public List<PostXoItemFpo> findAllByPostXOId(int postXoId) {
        return find("SELECT i FROM PostXoItemFpo i WHERE i.postXoId = ?1 ORDER BY i.id", postXoId);
    }

    /**
     * @return the line of the receipt item on a journal entry still waiting to be sent, or null
     */
    public PostXoItemFpo findByRecordIdUnposted(int receiptItemId) {
        // When several waiting lines carry the receipt item, the one with the lowest id is
        // returned.
        return findFirst("SELECT i FROM PostXoItemFpo i, PostXoFpo p WHERE p.id = i.postXoId AND i.recordId = ?1 AND p.statusId = ?2"
                + " ORDER BY i.id", receiptItemId, PostOrderStatusConst.FOR_JOURNAL_ENTRY.getId());
    }

    @Transactional
    public void deleteAllByPostXoId(int postXoId) {
        // Removes every line of the posting in one bulk statement; the posting row itself stays.
        execute("DELETE FROM PostXoItemFpo i WHERE i.postXoId = ?1", postXoId);
    }
}
