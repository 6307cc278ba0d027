/*
 * Links a sales order item to the manufacture order item built for it, as a row of soitemtomoitem
 * holding the two ids.
 */
package com.dortevia.fbdata.misc;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A link from a sales order item to the manufacture order item made for it.
 */
@Entity
@Table(name = "soitemtomoitem")
public class SoItemToMoItemFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Both ids are plain ints and not nullable, so a row always names both ends.
     */
    @Column(nullable = false)
    private int soItemId;

    @Column(nullable = false)
    private int moItemId;

    public int getSoItemId() {
        return soItemId;
    }

    public void setSoItemId(int soItemId) {
        this.soItemId = soItemId;
    }

    public int getMoItemId() {
        return moItemId;
    }

    public void setMoItemId(int moItemId) {
        this.moItemId = moItemId;
    }
}
