/*
 * Queries and removes cost layers, each tied to the part it costs and to the record (table id plus
 * record id) that created it. Record lookups serve code that needs the layers of one transaction,
 * and can lock them for update. Part lookups pick the layer to consume next, where open means
 * ENTERED with a quantity above zero. Ordering by dateCreated and then id gives a stable order
 * when several layers share a creation time.
 */
package com.dortevia.entity.accounting;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.accounting.CostLayerFpo;
import com.dortevia.sdk.constants.CostLayerStatusConst;
import com.peldatec.util.Quantity;

import jakarta.persistence.LockModeType;
import jakarta.persistence.TypedQuery;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the FIFO/LIFO cost layers of the inventory parts (costlayer). A layer is open while it is
 * ENTERED and has stock left; FIFO takes the oldest open layer first, LIFO the newest.
 */
@Repository
public class CostLayerRepository extends BaseRepository<CostLayerFpo> {

    public CostLayerRepository() {
        super(CostLayerFpo.class);
    }

    /**
     * @return the first layer created by the record, or null
     */
    public CostLayerFpo findByTableAndRecordId(int tableId, long recordId) {
        // When the record created several layers, the one with the lowest id is returned.
        return findFirst("SELECT c FROM CostLayerFpo c WHERE c.tableId = ?1 AND c.recordId = ?2 ORDER BY c.id", tableId, recordId);
    }

    /**
     * @return the first layer created by the record that is in one of the statuses, or null
     */
    public CostLayerFpo findByTableAndRecordId(int tableId, long recordId, Integer[] statusIds) {
        // Arrays.asList wraps the status array as a List, the form a collection-valued IN
        // parameter is bound from.
        return findFirst("SELECT c FROM CostLayerFpo c WHERE c.tableId = ?1 AND c.recordId = ?2 AND c.statusId IN ?3 ORDER BY c.id",
                tableId, recordId, Arrays.asList(statusIds));
    }

    /**
     * @param forUpdate true to lock the layers found for writing until the transaction ends
     * @return the layers created by the record that are in one of the statuses, oldest first
     */
    public List<CostLayerFpo> findAllByTableAndRecordId(int tableId, long recordId, Integer[] statusIds, boolean forUpdate) {
        TypedQuery<CostLayerFpo> query = getEntityManager().createQuery(
                "SELECT c FROM CostLayerFpo c WHERE c.tableId = ?1 AND c.recordId = ?2 AND c.statusId IN ?3 ORDER BY c.dateCreated, c.id",
                CostLayerFpo.class);
        query.setParameter(1, tableId);
        query.setParameter(2, recordId);
        query.setParameter(3, Arrays.asList(statusIds));
        if (forUpdate) {
            // JPA requires an active transaction for a pessimistic lock. Another transaction
            // writing the same layers waits until this one ends.
            query.setLockMode(LockModeType.PESSIMISTIC_WRITE);
        }
        return query.getResultList();
    }

    /**
     * @return the open layers of the part, oldest first
     */
    public List<CostLayerFpo> findFIFO(int partId) {
        return find("SELECT c FROM CostLayerFpo c WHERE c.partId = ?1 AND c.statusId = ?2 AND c.qty > ?3 ORDER BY c.dateCreated, c.id",
                partId, CostLayerStatusConst.ENTERED.getId(), Quantity.ZERO);
    }

    /**
     * @return the oldest open layer of the part, or null
     */
    public CostLayerFpo findFirstFIFO(int partId) {
        return findFirst("SELECT c FROM CostLayerFpo c WHERE c.partId = ?1 AND c.statusId = ?2 AND c.qty > ?3 ORDER BY c.dateCreated, c.id",
                partId, CostLayerStatusConst.ENTERED.getId(), Quantity.ZERO);
    }

    /**
     * @return the newest open layer of the part, or null
     */
    public CostLayerFpo findFirstLIFO(int partId) {
        // Both sort keys descend, so among layers created at the same time the highest id comes
        // first, the mirror of the FIFO tie-break.
        return findFirst("SELECT c FROM CostLayerFpo c WHERE c.partId = ?1 AND c.statusId = ?2 AND c.qty > ?3"
                + " ORDER BY c.dateCreated DESC, c.id DESC", partId, CostLayerStatusConst.ENTERED.getId(), Quantity.ZERO);
    }

    /**
     * @return the newest layer of the part, used up or not (voided ones left out), or null
     */
    public CostLayerFpo findMostRecentLayer(int partId) {
        // Unlike the FIFO and LIFO queries, this ignores qty and accepts any status other than
        // VOID, so a layer with no stock left can still be returned.
        return findFirst("SELECT c FROM CostLayerFpo c WHERE c.partId = ?1 AND c.statusId <> ?2 ORDER BY c.dateCreated DESC, c.id DESC",
                partId, CostLayerStatusConst.VOID.getId());
    }

    @Transactional
    public void deleteAllByPartId(int partId) {
        // A bulk JPQL delete bypasses the persistence context, so layers of the part already
        // loaded in this session stay in memory as they were.
        execute("DELETE FROM CostLayerFpo c WHERE c.partId = ?1", partId);
    }
}
