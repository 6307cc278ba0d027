/*
 * Repository for the part category entity; it adds no queries, so everything it offers comes from
 * the inherited base repository.
 */
package com.dortevia.entity.part;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.part.PartCategoryFpo;

import org.springframework.stereotype.Repository;

/**
 * Stores the part categories (partcategory).
 */
@Repository
public class PartCategoryRepository extends BaseRepository<PartCategoryFpo> {

    public PartCategoryRepository() {
        super(PartCategoryFpo.class);
    }
}
