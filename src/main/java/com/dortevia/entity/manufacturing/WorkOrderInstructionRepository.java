/*
 * Reads and deletes the instruction steps of work orders by work order id, using JPQL through the
 * inherited BaseRepository helpers. Steps come back ordered by sortOrder, with ties broken by id,
 * and the two deletes run as bulk statements inside a transaction.
 */
package com.dortevia.entity.manufacturing;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.manufacturing.WoInstructionFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the instruction steps of work orders (table woinstruction).
 */
@Repository
public class WorkOrderInstructionRepository extends BaseRepository<WoInstructionFpo> {

    public WorkOrderInstructionRepository() {
        super(WoInstructionFpo.class);
    }

    public List<WoInstructionFpo> findAllByWoId(int woId) {
        return find("SELECT s FROM WoInstructionFpo s WHERE s.woId = ?1 ORDER BY s.sortOrder, s.id", woId);
    }

    public WoInstructionFpo findByWoIdAndSortOrder(int woId, int sortOrder) {
        // When several steps of the work order share this sort order, the one with the lowest id
        // is returned.
        return findFirst("SELECT s FROM WoInstructionFpo s WHERE s.woId = ?1 AND s.sortOrder = ?2 ORDER BY s.id", woId, sortOrder);
    }

    @Transactional
    public void deleteAllByWoId(int woId) {
        execute("DELETE FROM WoInstructionFpo s WHERE s.woId = ?1", woId);
    }

    /**
     * Deletes the steps that come after the given step number.
     */
    @Transactional
    public void deleteGreaterThanSortOrder(int woId, int sortOrder) {
        // The comparison is strict: with sortOrder 3, steps 4, 5 and onward are deleted and step 3
        // stays.
        execute("DELETE FROM WoInstructionFpo s WHERE s.woId = ?1 AND s.sortOrder > ?2", woId, sortOrder);
    }
}
