/*
 * Finds typed links between records, each stored as a pair of record type id and record id on side
 * 1 and on side 2. Links can be read from either side, optionally narrowed to one record type on
 * the far side, and always come back in id order.
 */
package com.dortevia.entity.misc;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.misc.ObjectToObjectFpo;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the links between records.
 */
@Repository
public class ObjectToObjectRepository extends BaseRepository<ObjectToObjectFpo> {

    public ObjectToObjectRepository() {
        super(ObjectToObjectFpo.class);
    }

    /**
     * @return the links of the type from the record (record type id and record id)
     */
    public List<ObjectToObjectFpo> findByRecord1AndType(int tableId, int recordId, int typeId) {
        // Matches side 1 only; to read the same link from its other end, use findByRecord2AndType.
        return find("SELECT o FROM ObjectToObjectFpo o WHERE o.tableId1 = ?1 AND o.recordId1 = ?2 AND o.typeId = ?3 ORDER BY o.id",
                tableId, recordId, typeId);
    }

    /**
     * @return the links of the type from the record (record type id and record id) to records of
     * the second record type
     */
    public List<ObjectToObjectFpo> findByRecord1Table2AndType(int tableId1, int recordId1, int tableId2, int typeId) {
        // Same as findByRecord1AndType, narrowed to links whose side 2 record is of type tableId2.
        return find("SELECT o FROM ObjectToObjectFpo o WHERE o.tableId1 = ?1 AND o.recordId1 = ?2 AND o.tableId2 = ?3"
                + " AND o.typeId = ?4 ORDER BY o.id", tableId1, recordId1, tableId2, typeId);
    }

    /**
     * @return the links of the type to the record (record type id and record id)
     */
    public List<ObjectToObjectFpo> findByRecord2AndType(int tableId, int recordId, int typeId) {
        // Matches side 2 only, which lets the caller find every record that links to the given
        // one.
        return find("SELECT o FROM ObjectToObjectFpo o WHERE o.tableId2 = ?1 AND o.recordId2 = ?2 AND o.typeId = ?3 ORDER BY o.id",
                tableId, recordId, typeId);
    }
}
