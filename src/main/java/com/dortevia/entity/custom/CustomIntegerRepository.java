/*
 * Finds the one integer value row that belongs to a custom field and a record.
 */
package com.dortevia.entity.custom;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.custom.CustomIntegerFpo;

import org.springframework.stereotype.Repository;

/**
 * Stores the whole-number and checkbox custom field values kept one row per custom field and record (table
 * custominteger).
 */
@Repository
public class CustomIntegerRepository extends BaseRepository<CustomIntegerFpo> {

    public CustomIntegerRepository() {
        super(CustomIntegerFpo.class);
    }

    /**
     * @return the value of the custom field for the record, or null when it has none
     */
    public CustomIntegerFpo findByCustomFieldIdAndRecordId(int customFieldId, int recordId) {
        // ORDER BY id makes findFirst return the lowest id if several rows share the field and
        // record.
        return findFirst("SELECT c FROM CustomIntegerFpo c WHERE c.customFieldId = ?1 AND c.recordId = ?2 ORDER BY c.id",
                customFieldId, recordId);
    }
}
