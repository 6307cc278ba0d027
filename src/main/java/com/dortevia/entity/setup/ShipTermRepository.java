/*
 * Looks up shipping terms by exact name; the ORDER BY on id fixes which row is returned when
 * several share the name.
 */
package com.dortevia.entity.setup;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.setup.ShipTermFpo;

import org.springframework.stereotype.Repository;

/**
 * Stores the shipping terms (shipterms).
 */
@Repository
public class ShipTermRepository extends BaseRepository<ShipTermFpo> {

    public ShipTermRepository() {
        super(ShipTermFpo.class);
    }

    public ShipTermFpo findByName(String name) {
        return findFirst("SELECT s FROM ShipTermFpo s WHERE s.name = ?1 ORDER BY s.id", name);
    }
}
