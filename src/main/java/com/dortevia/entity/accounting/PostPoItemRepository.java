/*
 * Reads and writes the lines of purchase order postings. Each line is tied to its posting
 * (postPoId), the PO item, the receipt item it costs and, once sent, the accounting system
 * transaction and line. Lookups by receipt item follow an item that has moved between postings.
 * The date-range reset depends on PostPoRepository having reset the postings first.
 */
package com.dortevia.entity.accounting;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.accounting.PostPoItemFpo;
import com.dortevia.sdk.constants.PostOrderStatusConst;
import com.peldatec.util.Money;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the lines of the purchase order postings (postpoitem).
 */
@Repository
public class PostPoItemRepository extends BaseRepository<PostPoItemFpo> {

    public PostPoItemRepository() {
        super(PostPoItemFpo.class);
    }

    public List<PostPoItemFpo> findAllByPostPoId(int postPoId) {
        return find("SELECT i FROM PostPoItemFpo i WHERE i.postPoId = ?1 ORDER BY i.id", postPoId);
    }

    public List<PostPoItemFpo> findAllByPoItemId(int poItemId) {
        return find("SELECT i FROM PostPoItemFpo i WHERE i.poItemId = ?1 ORDER BY i.id", poItemId);
    }

    /**
     * @return the lines of other postings that are on the accounting system transaction
     */
    public List<PostPoItemFpo> findAllByTxnIdNotOnPostPoId(String extTxnId, int postPoId) {
        return find("SELECT i FROM PostPoItemFpo i WHERE i.extTxnId = ?1 AND i.postPoId <> ?2 ORDER BY i.id", extTxnId, postPoId);
    }

    /**
     * @return the current line of the receipt item: when the item has moved between postings, the
     *         latest one; null when it has none
     */
    public PostPoItemFpo findByReceiptItemId(int receiptItemId) {
        // With id DESC the highest id wins, so a line added when the item moved to another posting
        // takes precedence over the older one.
        return findFirst("SELECT i FROM PostPoItemFpo i WHERE i.receiptItemId = ?1 ORDER BY i.id DESC", receiptItemId);
    }

    /**
     * @return every line of the receipt item, on any posting
     */
    public List<PostPoItemFpo> findByReceiptItemIdOnly(int receiptItemId) {
        return find("SELECT i FROM PostPoItemFpo i WHERE i.receiptItemId = ?1 ORDER BY i.id", receiptItemId);
    }

    /**
     * @return the total posted cost of the posting's lines; negative for a vendor credit
     */
    public Money getPostPoTotalCost(int postPoId) {
        // Native SQL over the postpoitem table; COALESCE turns the SUM of no rows into 0.
        List<Object> total = findNative("SELECT COALESCE(SUM(postedTotalCost), 0) FROM postpoitem WHERE postPoId = ?1", postPoId);
        if (total.isEmpty() || total.get(0) == null) {
            return Money.ZERO;
        }
        // Whatever numeric type the driver returns goes through toString into a BigDecimal; for
        // example, a sum of 100.25 and 25.25 becomes Money 125.50.
        return new Money(new BigDecimal(total.get(0).toString()));
    }

    @Transactional
    public void deleteAllPostPoId(int postPoId) {
        execute("DELETE FROM PostPoItemFpo i WHERE i.postPoId = ?1", postPoId);
    }

    /**
     * Clears the accounting system transaction of the lines whose postings were put back to
     * waiting after being sent between the dates (inclusive), so that they go out on new
     * documents.
     */
    @Transactional
    public void resetPostStatusSinceDate(Date dateFrom, Date dateTo) {
        // Only postings already back in FOR_BILL or FOR_ITEM_RECEIPT match, so
        // PostPoRepository.resetPostStatusSinceDate must run first for the same dates; it keeps
        // datePosted, which the BETWEEN here filters on. Run in the other order, the sent postings
        // are still BILL or ITEM_RECEIPT and their lines keep the old transaction ids.
        execute("UPDATE PostPoItemFpo i SET i.extTxnId = NULL, i.extTxnLineId = NULL, i.extTxnHash = NULL"
                + " WHERE i.postPoId IN (SELECT p.id FROM PostPoFpo p WHERE p.statusId IN (?1, ?2) AND p.datePosted BETWEEN ?3 AND ?4)",
                PostOrderStatusConst.FOR_BILL.getId(), PostOrderStatusConst.FOR_ITEM_RECEIPT.getId(), dateFrom, dateTo);
    }
}
