/*
 * Maps one row of build steps. The row is tied to its bill only through the int bomId, keeps its
 * long text in a large-object column, and takes its place in the sequence from sortOrder.
 */
package com.dortevia.fbdata.manufacturing;

import com.dortevia.fbdata.system.CustomFieldEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

/**
 * One step of the build instructions of a bill of materials. Work orders copy the steps into their
 * own instructions and keep the step's id as a long.
 */
@Entity
@Table(name = "bominstructionitem")
public class BomInstructionItemFpo extends CustomFieldEntity<BomInstructionItemFpo> {

    private static final long serialVersionUID = 1L;

    private int bomId;

    @Column(length = 60)
    private String name;

    @Column(length = 256)
    private String description;

    /**
     * Large-object column for the full step text, with no length set, unlike the other string
     * columns.
     */
    @Lob
    private String details;

    @Column(length = 256)
    private String url;

    /**
     * Position of the step within its bill; nothing here keeps the values unique or free of gaps.
     */
    private int sortOrder;

    public int getBomId() {
        return bomId;
    }

    public void setBomId(int bomId) {
        this.bomId = bomId;
    }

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

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Returns the same value as getId, typed long, so callers that hold step ids as long need no
     * cast.
     */
    public long getLongId() {
        return getId();
    }
}
