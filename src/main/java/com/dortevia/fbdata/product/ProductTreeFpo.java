/*
 * Persists one category node of the product tree in the producttree table, with a bounded name and
 * description and a required parent id that links the node to its parent; setDefaultValues
 * prepares a blank node.
 */
package com.dortevia.fbdata.product;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A node of the product tree (product categories). Node 1 is the root; other nodes name their
 * parent node.
 */
@Entity
@Table(name = "producttree")
public class ProductTreeFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(length = 30)
    private String name;

    @Column(length = 256)
    private String description;

    /**
     * Stored as a non-null int column, so a node that was never given a parent holds 0, and
     * setDefaultValues is what places a new node under node 1.
     */
    @Column(nullable = false)
    private int parentId;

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

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    /**
     * Resets the node to a new node directly under the root.
     */
    public void setDefaultValues() {
        name = "";
        description = "";
        parentId = 1;
    }
}
