/*
 * Deletes serial number rows by the record they were tracked for. The only custom operation is one
 * bulk delete in a transaction, reaching the serial numbers through their tracking rows by record
 * type id and record id.
 */
package com.dortevia.entity.inventory;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.inventory.TrackingInfoSnFpo;
import com.dortevia.sdk.constants.RecordTypeConst;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the serial numbers recorded with the tracking of order lines and other records
 * (trackinginfosn); each row belongs to a trackinginfo row.
 */
@Repository
public class TrackingInfoSnRepository extends BaseRepository<TrackingInfoSnFpo> {

    public TrackingInfoSnRepository() {
        super(TrackingInfoSnFpo.class);
    }

    /**
     * Deletes the serial numbers recorded for the record.
     */
    @Transactional
    public void deleteAllByTableAndRecord(RecordTypeConst recordType, int recordId) {
        // Serial rows hold only trackingInfoId, so the subquery finds the tracking rows of the
        // record and the delete takes every serial row under them. The tracking rows themselves
        // stay in place, and a record with no tracking deletes nothing.
        execute("DELETE FROM TrackingInfoSnFpo n WHERE n.trackingInfoId IN"
                + " (SELECT i.id FROM TrackingInfoFpo i WHERE i.tableId = ?1 AND i.recordId = ?2)", recordType.getId(), recordId);
    }
}
