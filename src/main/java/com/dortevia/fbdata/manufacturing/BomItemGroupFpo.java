/*
 * Maps one row of the bomitemgroup table: a named choice group, tied to its bill by the int bomId,
 * with the text shown to the user and an ordering key.
 */
package com.dortevia.fbdata.manufacturing;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A group of bill of materials items from which a configurable bill lets the user choose.
 */
@Entity
@Table(name = "bomitemgroup")
public class BomItemGroupFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    private int bomId;

    @Column(length = 60)
    private String name;

    /**
     * Up to 256 characters, a limit enforced only by the column definition.
     */
    @Column(length = 256)
    private String prompt;

    /**
     * Orders the groups within a bill; nothing here enforces uniqueness.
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

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
