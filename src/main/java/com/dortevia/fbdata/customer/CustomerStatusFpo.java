/*
 * Maps one row of the customerstatus table to a persistent entity whose only own field is a name,
 * limited to 30 characters; everything else is inherited from FbEntity.
 */
package com.dortevia.fbdata.customer;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A customer (and vendor) status, one row per CustomerStatusConst.
 */
@Entity
@Table(name = "customerstatus")
public class CustomerStatusFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(length = 30)
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
