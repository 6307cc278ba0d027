/*
 * Finds and deletes record pictures, keyed by the table's name and the record id. Deletes are
 * single JPQL bulk statements.
 */
package com.dortevia.entity.general;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.general.ImageFpo;
import com.dortevia.sdk.constants.TableConst;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the pictures of the records.
 */
@Repository
public class ImageRepository extends BaseRepository<ImageFpo> {

    public ImageRepository() {
        super(ImageFpo.class);
    }

    /**
     * @return the picture of the record (table name and record id), or null when it has none
     */
    public ImageFpo findByTableAndRecordId(String tableName, int recordId) {
        // Ordering by id returns the oldest picture when a record has several.
        return findFirst("SELECT i FROM ImageFpo i WHERE i.tableName = ?1 AND i.recordId = ?2 ORDER BY i.id", tableName, recordId);
    }

    @Transactional
    public void deleteByTableAndRecordId(TableConst table, int recordId) {
        // Pictures store the table name rather than its constant, so the constant is turned into
        // its name.
        execute("DELETE FROM ImageFpo i WHERE i.tableName = ?1 AND i.recordId = ?2", table.getName(), recordId);
    }

    /**
     * Deletes the pictures of the records of the table.
     */
    @Transactional
    public void deleteImages(TableConst table, List<Integer> recordIds) {
        // With no ids there is nothing to delete, so no statement is sent.
        if (recordIds == null || recordIds.isEmpty()) {
            return;
        }
        execute("DELETE FROM ImageFpo i WHERE i.tableName = ?1 AND i.recordId IN ?2", table.getName(), recordIds);
    }
}
