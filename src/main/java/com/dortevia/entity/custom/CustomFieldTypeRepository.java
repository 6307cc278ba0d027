/*
 * Finds a custom field type by name without regard to case.
 */
package com.dortevia.entity.custom;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.custom.CustomFieldTypeFpo;

import org.springframework.stereotype.Repository;

/**
 * Stores the types of custom field.
 */
@Repository
public class CustomFieldTypeRepository extends BaseRepository<CustomFieldTypeFpo> {

    public CustomFieldTypeRepository() {
        super(CustomFieldTypeFpo.class);
    }

    /**
     * @return the type with this name (ignoring case), or null
     */
    public CustomFieldTypeFpo findByName(String name) {
        // Both sides are lowered, so "Text" and "TEXT" match; among names that differ only in
        // case, the lowest id wins.
        return findFirst("SELECT t FROM CustomFieldTypeFpo t WHERE LOWER(t.name) = LOWER(?1) ORDER BY t.id", name);
    }
}
