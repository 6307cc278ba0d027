/*
 * Maps one row of the register table as a JPA entity whose only column of its own is the name.
 */
package com.dortevia.fbdata.sales;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A cash register that point of sale orders and their payments are taken on.
 */
@Entity
@Table(name = "register")
public class RegisterFpo extends FbEntity<RegisterFpo> {

    private static final long serialVersionUID = 1L;

    /**
     * Declared unique and 60 characters long for schema generation; setName checks neither, so a
     * duplicate only shows up where the database enforces it.
     */
    @Column(name = "name", length = 60, unique = true)
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
