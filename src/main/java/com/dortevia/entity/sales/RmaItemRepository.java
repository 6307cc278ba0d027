/*
 * Reads RMA lines, works out the next line number of an RMA, and checks whether any line uses a
 * custom list item.
 */
package com.dortevia.entity.sales;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.sales.RmaItemFpo;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the lines of the RMAs (rmaitem).
 */
@Repository
public class RmaItemRepository extends BaseRepository<RmaItemFpo> {

    public RmaItemRepository() {
        super(RmaItemFpo.class);
    }

    /**
     * @return the lines of the RMA by line number
     */
    public List<RmaItemFpo> findAllByRmaId(int rmaId) {
        return find("SELECT i FROM RmaItemFpo i WHERE i.rmaId = ?1 ORDER BY i.lineNum, i.id", rmaId);
    }

    /**
     * @return the line number after the highest of the RMA (1 for an RMA without lines)
     */
    public int getNextLineNum(int rmaId) {
        List<Integer> max = findValues("SELECT MAX(i.lineNum) FROM RmaItemFpo i WHERE i.rmaId = ?1", Integer.class, rmaId);
        // MAX yields null when the RMA has no lines, so both an empty result and null give 1; a
        // highest line number of 3 gives 4.
        return max.isEmpty() || max.get(0) == null ? 1 : max.get(0) + 1;
    }

    /**
     * @return true when a line names the custom list item as its issue or its resolution
     */
    public boolean isListItemUsed(int customListItemId) {
        // ?1 is bound once and compared with both columns.
        return count("SELECT COUNT(i) FROM RmaItemFpo i WHERE i.issueId = ?1 OR i.resolutionId = ?1", customListItemId) > 0;
    }
}
