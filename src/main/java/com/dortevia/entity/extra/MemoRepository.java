/*
 * Saves, lists and bulk-deletes memos tied to a record, which is named by a table id and a record
 * id. Listing builds its ORDER BY from a checked field name and a direction. Deleting runs one
 * JPQL statement for the whole record.
 */
package com.dortevia.entity.extra;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.general.MemoFPO;
import com.dortevia.fbdata.general.MemoFpo;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the memos written on records.
 */
@Repository
public class MemoRepository extends BaseRepository<MemoFpo> {

    /** The memo fields a memo list can be sorted by. */
    private static final Set<String> SORT_FIELDS = Set.of("id", "dateCreated", "userName", "memo");

    public MemoRepository() {
        super(MemoFpo.class);
    }

    /**
     * Stores a memo given as MemoFPO: a memo entity is saved as it is, any other MemoFPO is
     * stored as a new memo with its fields.
     */
    @Transactional
    public MemoFpo save(MemoFPO memo) {
        // A memo that is already a MemoFpo goes straight to the base save. Any other MemoFPO is
        // first copied into a new MemoFpo by that class's constructor, then saved.
        if (memo instanceof MemoFpo memoFpo) {
            return save(memoFpo);
        }
        return save(new MemoFpo(memo));
    }

    /**
     * @param orderBy   the memo field to sort by (id, dateCreated, userName or memo); null sorts by id
     * @param direction "asc" or "desc"; null sorts ascending
     * @return the memos of the record (RecordTypeConst id and record id)
     */
    public List<MemoFpo> findAllByTableIdAndRecordId(int tableId, int recordId, String orderBy, String direction) {
        // orderBy is pasted into the query text, so only names in SORT_FIELDS may get this far.
        // Any other name fails before a query is built.
        if (orderBy != null && !SORT_FIELDS.contains(orderBy)) {
            throw new IllegalArgumentException("Memos cannot be sorted by " + orderBy);
        }
        String field = orderBy == null ? "id" : orderBy;
        // Any direction other than "desc" in any case, null included, sorts ascending. For
        // example, orderBy "dateCreated" with "DESC" gives ORDER BY m.dateCreated DESC, m.id DESC.
        // The id keeps memos with equal values in a fixed order.
        String order = "desc".equalsIgnoreCase(direction) ? "DESC" : "ASC";
        return find("SELECT m FROM MemoFpo m WHERE m.tableId = ?1 AND m.recordId = ?2 ORDER BY m." + field + " " + order
                + ", m.id " + order, tableId, recordId);
    }

    @Transactional
    public void deleteByTableIdAndRecordId(int tableId, int recordId) {
        // One bulk JPQL delete removes every memo of the record inside the database, without
        // loading the memos first.
        execute("DELETE FROM MemoFpo m WHERE m.tableId = ?1 AND m.recordId = ?2", tableId, recordId);
    }
}
