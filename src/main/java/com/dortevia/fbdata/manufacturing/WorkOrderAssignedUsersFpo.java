/*
 * Records one user's assignment to one work order as a row of woassignedusers. A work order with
 * several users has several rows, each pairing woId with userId by plain int ids.
 */
package com.dortevia.fbdata.manufacturing;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A user assigned to a work order.
 */
@Entity
@Table(name = "woassignedusers")
public class WorkOrderAssignedUsersFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    private int woId;

    private int userId;

    public int getWoId() {
        return woId;
    }

    public void setWoId(int woId) {
        this.woId = woId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
