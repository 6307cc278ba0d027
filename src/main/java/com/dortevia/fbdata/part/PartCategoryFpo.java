/*
 * Stores a part category's name and description on the partcategory table; the id and other shared
 * columns come from FbEntity, and the accessors only read and write the two fields.
 */
package com.dortevia.fbdata.part;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A category that parts can be grouped in.
 */
@Entity
@Table(name = "partcategory")
public class PartCategoryFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The length only sizes the column; the setter does not check it, and null is accepted.
     */
    @Column(length = 41)
    private String name;

    @Column(length = 256)
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
