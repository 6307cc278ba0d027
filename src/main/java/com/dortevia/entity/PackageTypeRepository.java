/*
 * Repository of package types that adds one lookup by code.
 */
package com.dortevia.entity;

import com.dortevia.fbdata.shipping.PackageTypeFpo;

import org.springframework.stereotype.Repository;

/**
 * Stores the package types of the UPS integration.
 */
@Repository
public class PackageTypeRepository extends BaseRepository<PackageTypeFpo> {

    public PackageTypeRepository() {
        super(PackageTypeFpo.class);
    }

    /**
     * @return the package type with this code, or null
     */
    public PackageTypeFpo findByCode(String code) {
        // Duplicate codes resolve to the lowest id, and an unknown code gives null.
        return findFirst("SELECT p FROM PackageTypeFpo p WHERE p.code = ?1 ORDER BY p.id", code);
    }
}
