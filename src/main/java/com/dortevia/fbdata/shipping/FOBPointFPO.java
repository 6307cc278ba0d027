/*
 * Holds an FOB point's name and active flag for the FobPointFpo entity, typed by
 * FbEntity<FobPointFpo>, with plain accessors and no checks.
 */
package com.dortevia.fbdata.shipping;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

/**
 * The stored fields of an FOB point (table fobpoint); FobPointFpo is the entity. This class also
 * serves the callers that still name the record FOBPointFPO.
 */
@MappedSuperclass
public class FOBPointFPO extends FbEntity<FobPointFpo> {

    private static final long serialVersionUID = 1L;

    /**
     * Unique across FOB points and at most 30 characters.
     */
    @Column(name = "name", length = 30, unique = true)
    private String name;

    /**
     * New FOB points start active.
     */
    @Column(name = "activeFlag")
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
