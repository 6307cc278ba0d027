/*
 * Manages the kinds of tracking a part can carry. Listing is by sortOrder. Deleting first refuses
 * a tracking that any part link still names. The per-part view joins each tracking with its link
 * to the part to return the primary flag and the next value.
 */
package com.dortevia.entity.inventory;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.inventory.PartTrackingFpo;
import com.dortevia.fbdata.transformers.part.PartTrackingPrimaryTransformer;

import jakarta.persistence.PersistenceException;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the kinds of part tracking (parttracking), e.g. lot number, serial number or expiration
 * date. Names are unique.
 */
@Repository
public class PartTrackingRepository extends BaseRepository<PartTrackingFpo> {

    public PartTrackingRepository() {
        super(PartTrackingFpo.class);
    }

    /**
     * All part trackings, in sort order.
     */
    @Override
    public List<PartTrackingFpo> findAll() {
        // id breaks ties between equal sortOrder values, so the list order is fixed.
        return find("SELECT t FROM PartTrackingFpo t ORDER BY t.sortOrder, t.id");
    }

    /**
     * Deletes the part tracking unless a part uses it. A tracking in use stays; the refusal is
     * the PersistenceException that the callers report as "in use".
     */
    @Override
    @Transactional
    public void delete(PartTrackingFpo partTracking) {
        // The use check counts link rows before the base delete. A null tracking skips the check
        // and goes to super.delete.
        if (partTracking != null && count("SELECT COUNT(p) FROM PartToTrackingFpo p WHERE p.partTrackingId = ?1",
                partTracking.getId()) > 0) {
            throw new PersistenceException("The part tracking " + partTracking.getName() + " is used by parts.");
        }
        super.delete(partTracking);
    }

    /**
     * @return the part tracking with this name, or null
     */
    public PartTrackingFpo findByName(String name) {
        // The name must match exactly; ordering by id picks the oldest row if names repeat.
        return findFirst("SELECT t FROM PartTrackingFpo t WHERE t.name = ?1 ORDER BY t.id", name);
    }

    /**
     * @return whether no part tracking other than the one with this id has this name
     */
    public boolean isTrackingNameUnique(int id, String name) {
        // The tracking's own id is left out, so keeping tracking 5's current name still counts as
        // unique. If tracking 7 is called "Lot", checking id 5 with "Lot" gives false.
        return count("SELECT COUNT(t) FROM PartTrackingFpo t WHERE t.name = ?1 AND t.id <> ?2", name, id) == 0;
    }

    /**
     * The trackings the part uses, with its primary flag and next value, primary tracking first and
     * then in sort order.
     */
    public List<PartTrackingPrimaryTransformer> findAllByPartId(int partId) {
        // The JPQL constructor expression builds each transformer from the joined tracking and
        // link columns. The argument order must match a constructor of
        // PartTrackingPrimaryTransformer.
        return findValues("SELECT new com.dortevia.fbdata.transformers.part.PartTrackingPrimaryTransformer("
                        + "t.id, t.name, t.abbr, t.description, t.sortOrder, t.typeId, t.activeFlag, t.gs1Code, p.primaryFlag, p.nextValue)"
                        + " FROM PartTrackingFpo t, PartToTrackingFpo p WHERE p.partTrackingId = t.id AND p.partId = ?1"
                        + " ORDER BY p.primaryFlag DESC, t.sortOrder, t.id",
                PartTrackingPrimaryTransformer.class, partId);
    }
}
