/*
 * Looks up FOB points, adding a by-name search to the base repository.
 */
package com.dortevia.entity.shipping;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.shipping.FobPointFpo;

import org.springframework.stereotype.Repository;

/**
 * Stores the FOB points (fobpoint).
 */
@Repository
public class FobPointRepository extends BaseRepository<FobPointFpo> {

    public FobPointRepository() {
        super(FobPointFpo.class);
    }

    public FobPointFpo findByName(String name) {
        // With duplicate names, the match with the lowest id is returned.
        return findFirst("SELECT f FROM FobPointFpo f WHERE f.name = ?1 ORDER BY f.id", name);
    }
}
