/*
 * Finds a custom list by its exact name.
 */
package com.dortevia.entity.custom;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.custom.CustomListFpo;

import org.springframework.stereotype.Repository;

/**
 * Stores the custom lists.
 */
@Repository
public class CustomListRepository extends BaseRepository<CustomListFpo> {

    public CustomListRepository() {
        super(CustomListFpo.class);
    }

    /**
     * @return the list with this name, or null
     */
    public CustomListFpo findByName(String name) {
        // Among lists of the same name, the lowest id is returned.
        return findFirst("SELECT l FROM CustomListFpo l WHERE l.name = ?1 ORDER BY l.id", name);
    }
}
