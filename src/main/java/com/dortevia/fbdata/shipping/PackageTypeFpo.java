/*
 * Entity for one packagetype row holding a short code and a name, with plain accessors and no
 * checks.
 */
package com.dortevia.fbdata.shipping;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A carrier package type that a shipping carton can be sent as (the carrier's own packaging or the
 * shipper's). Cartons store its id; carrier integrations look it up by its code.
 */
@Entity
@Table(name = "packagetype")
public class PackageTypeFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Unique across package types and at most 10 characters, so a lookup by code matches at most
     * one row.
     */
    @Column(name = "code", length = 10, unique = true)
    private String code;

    @Column(name = "name", length = 60)
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
