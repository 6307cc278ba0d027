/*
 * Gives subclasses a long id column that the database fills by identity on insert, so a new entity
 * keeps the default id 0 until it is saved.
 */
package com.dortevia.fbdata;

import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.io.Serializable;

/**
 * Base of every entity stored in a table with a long key named id, for tables that can outgrow an
 * integer key. An entity with an id below 1 has not been stored yet.
 */
@MappedSuperclass
public abstract class FbEntityLong implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
