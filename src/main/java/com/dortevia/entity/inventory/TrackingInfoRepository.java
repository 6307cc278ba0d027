/*
 * Reads, searches and deletes tracking values stored against any record, keyed by table id and
 * record id. The two find methods load raw rows joined to their part tracking. They fill the
 * shared tracking fields through partTracking and then copy in the value or serial columns.
 * findRecordIdByTracking turns each TrackingItem into a set of matching record ids with
 * findRecordIds, which picks the value column by tracking type. It intersects those sets, so a
 * record must match every item that has a value.
 */
package com.dortevia.entity.inventory;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.inventory.TrackingInfoFpo;
import com.dortevia.fbdata.transformers.part.PartTrackingInfoTransformer;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the tracking values recorded for order lines and other records (trackinginfo), named by
 * table (a RecordTypeConst id) and record id. Text values are in info, dates in infoDate, counts and
 * check boxes (1/0) in infoInteger, quantities and money in infoDouble; a serial number tracking
 * has one row per serial box with its numbers in trackinginfosn.
 */
@Repository
public class TrackingInfoRepository extends BaseRepository<TrackingInfoFpo> {

    public TrackingInfoRepository() {
        super(TrackingInfoFpo.class);
    }

    /**
     * Deletes the tracking values recorded for the record (their serial numbers are deleted by the
     * serial number repository).
     */
    @Transactional
    public void deleteAllByRecordTypeAndRecordId(RecordTypeConst recordType, int recordId) {
        // A bulk delete on the value rows only, run in its own transaction.
        execute("DELETE FROM TrackingInfoFpo i WHERE i.tableId = ?1 AND i.recordId = ?2", recordType.getId(), recordId);
    }

    /**
     * The tracking values recorded for the record, each with its part tracking, in the tracking's
     * sort order.
     */
    public List<PartTrackingInfoTransformer> findTrackingInfoByTableAndRecord(int recordId, int tableId) {
        // The method takes recordId first but binds tableId as ?1 and recordId as ?2.
        List<Object[]> rows = findValues("SELECT t.id, t.name, t.abbr, t.description, t.sortOrder, t.typeId, t.activeFlag,"
                + " i.info, i.infoDate, i.infoDouble, i.infoInteger FROM TrackingInfoFpo i, PartTrackingFpo t"
                + " WHERE t.id = i.partTrackingId AND i.tableId = ?1 AND i.recordId = ?2 ORDER BY t.sortOrder, t.id, i.id",
                Object[].class, tableId, recordId);
        List<PartTrackingInfoTransformer> list = new ArrayList<>();
        for (Object[] row : rows) {
            // Columns 0 to 6 hold the part tracking fields that partTracking reads; the value
            // columns follow at 7 to 10.
            PartTrackingInfoTransformer info = partTracking(row);
            // Each cast assumes the mapped Java type of its column; a column that is null in this
            // row is set as null.
            info.setTrackingInfoInfo((String) row[7]);
            info.setTrackingInfoDate((Date) row[8]);
            info.setTrackingInfoInfoDouble((Double) row[9]);
            info.setTrackingInfoInfoInteger((Integer) row[10]);
            list.add(info);
        }
        return list;
    }

    /**
     * The serial numbers recorded for the record, each with its part tracking, grouped by serial box
     * (the trackinginfo row they belong to).
     */
    public List<PartTrackingInfoTransformer> findTrackingInfoSnByTableAndRecord(int recordId, int tableId) {
        // Ordering by trackingInfoId first keeps the numbers of one serial box together, then
        // sorts them by tracking sort order within the box.
        List<Object[]> rows = findValues("SELECT t.id, t.name, t.abbr, t.description, t.sortOrder, t.typeId, t.activeFlag,"
                + " n.trackingInfoId, n.serialNum FROM TrackingInfoSnFpo n, TrackingInfoFpo i, PartTrackingFpo t"
                + " WHERE i.id = n.trackingInfoId AND t.id = n.partTrackingId AND i.tableId = ?1 AND i.recordId = ?2"
                + " ORDER BY n.trackingInfoId, t.sortOrder, n.id", Object[].class, tableId, recordId);
        List<PartTrackingInfoTransformer> list = new ArrayList<>();
        for (Object[] row : rows) {
            PartTrackingInfoTransformer info = partTracking(row);
            // row[7] is the owning trackinginfo row, which lets the caller regroup the numbers
            // into their serial boxes.
            info.setTrackingInfoSnTrackingInfoId((Long) row[7]);
            info.setTrackingInfoSnSerialNum((String) row[8]);
            list.add(info);
        }
        return list;
    }

    /**
     * The ids of the records of the type whose recorded tracking holds every value of the tracking;
     * a serial number tracking matches a record that holds any of its serial numbers. Empty when the
     * tracking has no values.
     */
    public List<Integer> findRecordIdByTracking(RecordTypeConst recordType, Tracking tracking) {
        // Starts as null, not empty, so the first item with a value seeds the set and later items
        // narrow it with retainAll; e.g. item A matching {1, 2, 3} and item B matching {2, 3, 5}
        // give [2, 3].
        Set<Integer> recordIds = null;
        if (tracking != null && tracking.getTrackingItemList() != null) {
            for (Object item : tracking.getTrackingItemList()) {
                Set<Integer> matches = findRecordIds(recordType.getId(), (TrackingItem) item);
                // Items with no value return null and are skipped, so they do not empty the
                // intersection.
                if (matches == null) {
                    continue;
                }
                if (recordIds == null) {
                    recordIds = matches;
                } else {
                    recordIds.retainAll(matches);
                }
            }
        }
        // A null tracking, a null item list, or items without any value all give an empty list,
        // not a list of every record.
        return recordIds == null ? new ArrayList<>() : new ArrayList<>(recordIds);
    }

    /**
     * @return the ids of the records holding the item's value, or null when the item has no value
     */
    private Set<Integer> findRecordIds(int tableId, TrackingItem item) {
        int partTrackingId = item.getPartTrackingID();
        PartTrackingTypeConst type = item.getPartTrackingType();
        Object value = item.getTracking();
        // Serial tracking is checked before the value test because its numbers are in the serial
        // list, not in getTracking.
        if (type == PartTrackingTypeConst.SERIAL_NUM) {
            Set<Integer> recordIds = new LinkedHashSet<>();
            boolean anySerial = false;
            if (item.getSerialList() != null) {
                for (Object box : item.getSerialList()) {
                    for (Object serial : ((SerialBox) box).getSerialList()) {
                        SerialNum serialNum = (SerialNum) serial;
                        anySerial = true;
                        // Runs one query per serial number, each with that number's own part
                        // tracking id; the results are unioned, so a record holding any of the
                        // numbers matches.
                        recordIds.addAll(findValues("SELECT DISTINCT i.recordId FROM TrackingInfoFpo i, TrackingInfoSnFpo n"
                                        + " WHERE n.trackingInfoId = i.id AND i.tableId = ?1 AND n.partTrackingId = ?2 AND n.serialNum = ?3",
                                Integer.class, tableId, serialNum.getPartTrackingID(), serialNum.getSerialNum()));
                    }
                }
            }
            // Returns null when the item holds no serial numbers at all, so an empty serial list
            // is ignored instead of matching no record.
            return anySerial ? recordIds : null;
        }
        if (value == null) {
            return null;
        }
        String column;
        Object parameter;
        switch (type) {
            case DATE, DATE_EXPIRE -> {
                column = "i.infoDate";
                parameter = value;
            }
            case QUANTITY -> {
                column = "i.infoDouble";
                // Quantities and money are compared as doubles against infoDouble, so the match is
                // exact on the stored double.
                parameter = ((Quantity) value).doubleValue();
            }
            case MONEY -> {
                column = "i.infoDouble";
                parameter = ((Money) value).doubleValue();
            }
            case COUNT -> {
                column = "i.infoInteger";
                parameter = value;
            }
            case CHECK_BOX -> {
                column = "i.infoInteger";
                // Only Boolean.TRUE maps to 1; any other value, such as false, maps to 0.
                parameter = Boolean.TRUE.equals(value) ? 1 : 0;
            }
            default -> {
                column = "i.info";
                // Every other type is matched as text in info, using the item's string form rather
                // than the raw value.
                parameter = item.getTrackingString();
            }
        }
        // The column name comes from the fixed choices above and is concatenated into the JPQL;
        // the value is bound as ?3.
        return new LinkedHashSet<>(findValues("SELECT DISTINCT i.recordId FROM TrackingInfoFpo i WHERE i.tableId = ?1"
                + " AND i.partTrackingId = ?2 AND " + column + " = ?3", Integer.class, tableId, partTrackingId, parameter));
    }

    /**
     * Maps the first seven columns, which both find queries share, onto a new transformer; the
     * callers fill in the remaining fields.
     */
    private static PartTrackingInfoTransformer partTracking(Object[] row) {
        PartTrackingInfoTransformer info = new PartTrackingInfoTransformer();
        info.setPartTrackingId((Integer) row[0]);
        info.setPartTrackingName((String) row[1]);
        info.setPartTrackingAbbr((String) row[2]);
        info.setPartTrackingDescription((String) row[3]);
        info.setPartTrackingSortOrder((Integer) row[4]);
        info.setPartTrackingTypeId((Integer) row[5]);
        info.setPartTrackingActiveFlag((Boolean) row[6]);
        return info;
    }
}
