/*
 * Binds the shared BaseRepository queries to the UpsAccountFpo entity class.
 */
package com.dortevia.entity;

import com.dortevia.fbdata.shipping.UpsAccountFpo;

import org.springframework.stereotype.Repository;

/**
 * Stores the UPS accounts the company ships with.
 */
@Repository
public class UpsAccountRepository extends BaseRepository<UpsAccountFpo> {

    public UpsAccountRepository() {
        super(UpsAccountFpo.class);
    }
}
