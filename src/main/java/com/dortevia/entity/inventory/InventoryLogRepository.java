/*
 * Answers questions about part inventory movements. It checks whether logs exist for a location, a
 * part, or an event type since a date, lists the logs that follow a given record or date, and
 * finds when a part first moved. Existence checks are counts compared with zero, and the two event
 * checks share hasLogsSince with a fixed type. The quantity method reads the qtyinventory view
 * natively and sums its columns per part across the chosen location groups.
 */
package com.dortevia.entity.inventory;

import com.dortevia.entity.BaseRepository;
import com.dortevia.entity.part.ItemSearchSql;
import com.dortevia.fbdata.inventory.InventoryLogFpo;
import com.dortevia.fbdata.views.QtyInventoryViewFpo;
import com.peldatec.util.Quantity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the inventory logs (inventorylog), one row per movement of inventory. The log type is the
 * inventory event, e.g. 20 for shipping and 50 for consuming parts on a work order; table and
 * record id name the record that caused the movement.
 */
@Repository
public class InventoryLogRepository extends BaseRepository<InventoryLogFpo> {

    /** The event of shipping inventory. */
    private static final int TYPE_SHIP = 20;

    /** The event of consuming inventory on a work order. */
    private static final int TYPE_CONSUME = 50;

    public InventoryLogRepository() {
        super(InventoryLogFpo.class);
    }

    /**
     * @return whether any log moved inventory from or to the location
     */
    public boolean existsByLocationId(int locationId) {
        // A location counts as used when it is either the start or the end of a movement; the same
        // parameter fills both sides.
        return count("SELECT COUNT(l) FROM InventoryLogFpo l WHERE l.begLocationId = ?1 OR l.endLocationId = ?1", locationId) > 0;
    }

    /**
     * @return whether any log exists for the part
     */
    public boolean existsForPartId(int partId) {
        return count("SELECT COUNT(l) FROM InventoryLogFpo l WHERE l.partId = ?1", partId) > 0;
    }

    /**
     * @return whether the part was consumed on a work order on or after the date
     */
    public boolean hasConsumeLogs(Date date, int partId) {
        // Passes the consume type to hasLogsSince; the date bound is inclusive.
        return hasLogsSince(date, partId, TYPE_CONSUME);
    }

    /**
     * @return whether the part was shipped on or after the date
     */
    public boolean hasShipLogs(Date date, int partId) {
        return hasLogsSince(date, partId, TYPE_SHIP);
    }

    /**
     * @return the first log of this type for the record, or null
     */
    public InventoryLogFpo findByTableIdRecordIdAndTypeId(int tableId, long recordId, int typeId) {
        // Ordering by id picks the earliest log of that type for the record.
        return findFirst("SELECT l FROM InventoryLogFpo l WHERE l.tableId = ?1 AND l.recordId = ?2 AND l.typeId = ?3 ORDER BY l.id",
                tableId, recordId, typeId);
    }

    /**
     * The logs of the part of the given types, from the first log of the record (table and record
     * id) on, that log included, oldest first. Empty when the record has no log for the part.
     */
    public List<InventoryLogFpo> findAllSinceRecord(int partId, int tableId, long recordId, Integer[] typeIds) {
        // With no types no row can match, so the query is skipped. The returned empty list is new,
        // so the caller may add to it.
        if (typeIds == null || typeIds.length == 0) {
            return new ArrayList<>();
        }
        // The start is found over all log types, while the later query filters by type. The
        // record's own first log is therefore in the result only when its type is among typeIds. A
        // value below 1 is taken as no log for the record. For example, a first log id of 120
        // returns every log of the part of those types with id 120 or higher, from all records.
        long firstLogId = count("SELECT MIN(l.id) FROM InventoryLogFpo l WHERE l.partId = ?1 AND l.tableId = ?2 AND l.recordId = ?3",
                partId, tableId, recordId);
        if (firstLogId < 1) {
            return new ArrayList<>();
        }
        // The bound is on id, not eventDate, so both the cut and the order follow the ids.
        // Arrays.asList gives the IN parameter the collection it binds.
        return find("SELECT l FROM InventoryLogFpo l WHERE l.partId = ?1 AND l.id >= ?2 AND l.typeId IN ?3 ORDER BY l.id",
                partId, firstLogId, Arrays.asList(typeIds));
    }

    /**
     * The logs of the part of the given types whose event happened on or after the date, oldest
     * first.
     */
    public List<InventoryLogFpo> findAllSinceDate(int partId, Date date, Integer[] typeIds) {
        if (typeIds == null || typeIds.length == 0) {
            return new ArrayList<>();
        }
        // eventDate is inclusive, and logs on the same date keep id order.
        return find("SELECT l FROM InventoryLogFpo l WHERE l.partId = ?1 AND l.eventDate >= ?2 AND l.typeId IN ?3 ORDER BY l.eventDate, l.id",
                partId, date, Arrays.asList(typeIds));
    }

    /**
     * @return the date of the part's earliest inventory event, or null when it has none
     */
    public Date getEarliestLogDate(int partId) {
        List<Date> dates = findValues("SELECT MIN(l.eventDate) FROM InventoryLogFpo l WHERE l.partId = ?1", Date.class, partId);
        // An empty result gives null.
        return dates.isEmpty() ? null : dates.get(0);
    }

    /**
     * The inventory quantities of the parts summed over the location groups, one row per part that
     * the quantity view (qtyinventory, one row per part and location group) holds for those groups.
     */
    public List<QtyInventoryViewFpo> getQuantitiesForAllViewsByPartAndLocationGroup(List<Integer> partIds, List<Integer> locationGroupIds) {
        List<QtyInventoryViewFpo> list = new ArrayList<>();
        // Without parts or groups no row can match, so an empty list returns without a query.
        if (partIds == null || partIds.isEmpty() || locationGroupIds == null || locationGroupIds.isEmpty()) {
            return list;
        }
        // The two lists are bound to IN (?1) and IN (?2). The sums add up the view's per-group
        // rows, so a part with 5 on hand in one chosen group and 3 in another gets 8.
        List<Object[]> rows = findNative("SELECT v.partId, SUM(v.qtyOnHand), SUM(v.qtyNotAvailable), SUM(v.qtyDropShip),"
                + " SUM(v.qtyAllocatedPo), SUM(v.qtyAllocatedSo), SUM(v.qtyAllocatedTo), SUM(v.qtyAllocatedMo),"
                + " SUM(v.qtyOnOrderPo), SUM(v.qtyOnOrderSo), SUM(v.qtyOnOrderTo), SUM(v.qtyOnOrderMo)"
                + " FROM qtyinventory v WHERE v.partId IN (?1) AND v.locationGroupId IN (?2) GROUP BY v.partId ORDER BY v.partId",
                new ArrayList<>(partIds), new ArrayList<>(locationGroupIds));
        for (Object[] row : rows) {
            // Columns are read by position in SELECT order: part id, on hand, not available and
            // drop ship, then the four allocated sums and the four on-order sums. The id is read
            // as a Number because the native result leaves its Java type to the driver.
            list.add(new QtyInventoryViewFpo(((Number) row[0]).intValue(), ItemSearchSql.toQuantity(row[1]), ItemSearchSql.toQuantity(row[2]),
                    ItemSearchSql.toQuantity(row[3]), ItemSearchSql.toQuantity(row[4]), ItemSearchSql.toQuantity(row[5]), ItemSearchSql.toQuantity(row[6]), ItemSearchSql.toQuantity(row[7]),
                    ItemSearchSql.toQuantity(row[8]), ItemSearchSql.toQuantity(row[9]), ItemSearchSql.toQuantity(row[10]), ItemSearchSql.toQuantity(row[11])));
        }
        return list;
    }

    private boolean hasLogsSince(Date date, int partId, int typeId) {
        // Matches one type exactly and counts logs from the date on, inclusive.
        return count("SELECT COUNT(l) FROM InventoryLogFpo l WHERE l.partId = ?1 AND l.typeId = ?2 AND l.eventDate >= ?3",
                partId, typeId, date) > 0;
    }

}
