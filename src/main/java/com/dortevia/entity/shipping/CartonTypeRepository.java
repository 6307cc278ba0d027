/*
 * Reads carton types: all of them sorted by name, one by its name, or the one marked as default.
 */
package com.dortevia.entity.shipping;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.shipping.CartonTypeFpo;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the carton types (cartontype).
 */
@Repository
public class CartonTypeRepository extends BaseRepository<CartonTypeFpo> {

    public CartonTypeRepository() {
        super(CartonTypeFpo.class);
    }

    /**
     * @return the carton types by name
     */
    @Override
    public List<CartonTypeFpo> findAll() {
        // Overrides the base findAll only to fix the order: by name, with id breaking ties between
        // equal names.
        return find("SELECT t FROM CartonTypeFpo t ORDER BY t.name, t.id");
    }

    public CartonTypeFpo findByName(String name) {
        return findFirst("SELECT t FROM CartonTypeFpo t WHERE t.name = ?1 ORDER BY t.id", name);
    }

    /**
     * @return the default carton type, or null when none is the default
     */
    public CartonTypeFpo findDefaultType() {
        // If several types carry the default flag, the one with the lowest id is returned.
        return findFirst("SELECT t FROM CartonTypeFpo t WHERE t.defaultFlag = true ORDER BY t.id");
    }
}
