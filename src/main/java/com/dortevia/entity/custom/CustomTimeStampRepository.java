/*
 * Finds the one date value row that belongs to a custom field and a record.
 */
package com.dortevia.entity.custom;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.custom.CustomTimeStampFpo;

import org.springframework.stereotype.Repository;

/**
 * Stores the date custom field values kept one row per custom field and record (table
 * customtimestamp).
 */
@Repository
public class CustomTimeStampRepository extends BaseRepository<CustomTimeStampFpo> {

    public CustomTimeStampRepository() {
        super(CustomTimeStampFpo.class);
    }

    /**
     * @return the value of the custom field for the record, or null when it has none
     */
    public CustomTimeStampFpo findByCustomFieldIdAndRecordId(int customFieldId, int recordId) {
        // ORDER BY id makes findFirst return the lowest id if several rows share the field and
        // record.
        return findFirst("SELECT c FROM CustomTimeStampFpo c WHERE c.customFieldId = ?1 AND c.recordId = ?2 ORDER BY c.id",
                customFieldId, recordId);
    }
}
