/*
 * Stores one folder of the report tree, with its name, its parent folder, a read-only mark and an
 * optional owning user. Reports point to a folder through their reportTreeId.
 */
package com.dortevia.fbdata.reports;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A folder of the report tree. A folder without a user id is shared; one with a user id belongs
 * to that user (each user's favorites folder). Folders nest through the parent id; a null parent
 * makes a top folder. Read-only folders come with the program and are only deleted on purpose.
 */
@Entity
@Table(name = "reporttree")
public class ReportTreeFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private String name;

    /**
     * Null makes a top-level folder; otherwise this is the id of the folder that contains this
     * one.
     */
    private Integer parentId;

    /**
     * A primitive on a non-null column, so a stored folder is always either read-only or not.
     */
    @Column(nullable = false)
    private boolean readOnly;

    /**
     * Null makes the folder shared; a value makes it belong to that user.
     */
    private Integer userId;

    public ReportTreeFpo() {
    }

    /**
     * Sets every field, including the id, in one step.
     */
    public ReportTreeFpo(int id, String name, Integer parentId, boolean readOnly, Integer userId) {
        setId(id);
        this.name = name;
        this.parentId = parentId;
        this.readOnly = readOnly;
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }
}
