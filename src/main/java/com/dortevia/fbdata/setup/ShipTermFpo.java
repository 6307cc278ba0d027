/*
 * Maps the shipterms table as a name plus an active flag, extending FbEntity typed on itself, with
 * no callbacks or dates.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Shipping terms of orders and customers, such as "Prepaid" or "Collect".
 */
@Entity
@Table(name = "shipterms")
public class ShipTermFpo extends FbEntity<ShipTermFpo> {

    private static final long serialVersionUID = 1L;

    /**
     * Unique, so no two terms share a name, active or not.
     */
    @Column(nullable = false, unique = true)
    private String name;

    /**
     * New terms start active.
     */
    @Column(nullable = false)
    private boolean activeFlag = true;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }
}
