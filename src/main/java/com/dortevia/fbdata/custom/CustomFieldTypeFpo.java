/*
 * Maps the customfieldtype table, one row per kind of custom field. Each row has a required,
 * unique name and an optional description of up to 256 characters.
 */
package com.dortevia.fbdata.custom;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A type of custom field (Text, Date, Money ...); the ids are those of CustomFieldTypeConst.
 */
@Entity
@Table(name = "customfieldtype")
public class CustomFieldTypeFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Unique, so the database refuses a second type with the same name.
     */
    @Column(nullable = false, unique = true)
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
