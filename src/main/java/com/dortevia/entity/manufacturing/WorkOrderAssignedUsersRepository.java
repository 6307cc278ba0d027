/*
 * Reads, checks and bulk-deletes the assignments of users to work orders, keyed by work order id
 * and user id.
 */
package com.dortevia.entity.manufacturing;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.manufacturing.WorkOrderAssignedUsersFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the users assigned to work orders (table woassignedusers).
 */
@Repository
public class WorkOrderAssignedUsersRepository extends BaseRepository<WorkOrderAssignedUsersFpo> {

    public WorkOrderAssignedUsersRepository() {
        super(WorkOrderAssignedUsersFpo.class);
    }

    public List<WorkOrderAssignedUsersFpo> findAllByWoId(int woId) {
        return find("SELECT a FROM WorkOrderAssignedUsersFpo a WHERE a.woId = ?1 ORDER BY a.id", woId);
    }

    public WorkOrderAssignedUsersFpo findByUserAndWo(int userId, int woId) {
        // Ordering by id makes this the earliest assignment when a user is on the same work order
        // more than once.
        return findFirst("SELECT a FROM WorkOrderAssignedUsersFpo a WHERE a.userId = ?1 AND a.woId = ?2 ORDER BY a.id", userId, woId);
    }

    /**
     * @return true when no assignment other than the one with this id puts the user on the work
     *         order
     */
    public boolean isUserIdUniqueToWo(int id, int userId, int woId) {
        // Pass the assignment's own id when updating it, so the assignment does not count against
        // itself.
        return count("SELECT COUNT(a) FROM WorkOrderAssignedUsersFpo a WHERE a.userId = ?1 AND a.woId = ?2 AND a.id <> ?3",
                userId, woId, id) == 0;
    }

    public boolean existsByUserId(int userId) {
        // Any assignment of the user, on any work order, counts.
        return count("SELECT COUNT(a) FROM WorkOrderAssignedUsersFpo a WHERE a.userId = ?1", userId) > 0;
    }

    @Transactional
    public void deleteAllByWoId(int woId) {
        // Runs as a bulk delete in the database, so assignment entities that are already loaded
        // are not removed from the persistence context.
        execute("DELETE FROM WorkOrderAssignedUsersFpo a WHERE a.woId = ?1", woId);
    }
}
