/*
 * Stores one calendar category as a row of calcategory, nested under another category through
 * parentID. It implements FBDataAutoMethods, whose setters for the creation date and last-changing
 * user it overrides, so code working through that interface can fill them in.
 */
package com.dortevia.fbdata.misc;

import com.dortevia.fbdata.FBDataAutoMethods;
import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * A category of the calendar. Categories nest through the parent id; a category without a parent
 * (null or below 1) is a top category. Its full name joins the names from the top down with ':',
 * so a name cannot hold ':'. Orders and calendar events point at a category by id.
 */
@Entity
@Table(name = "calcategory")
public class CalCategoryFpo extends FbEntity<CalCategoryFpo> implements FBDataAutoMethods {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private String name;

    /**
     * A nullable Integer mapped to the parentId column, so a top category can hold null as well as
     * a value below 1.
     */
    @Column(name = "parentId")
    private Integer parentID;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCreated;

    /**
     * Not nullable, so a row cannot be saved without a user id being set.
     */
    @Column(nullable = false)
    private int lastChangedUserId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getParentID() {
        return parentID;
    }

    public void setParentID(Integer parentID) {
        this.parentID = parentID;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Implements the FBDataAutoMethods setter, which lets code handling any such entity stamp the
     * creation date.
     */
    @Override
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public int getLastChangedUserId() {
        return lastChangedUserId;
    }

    @Override
    public void setLastChangedUserId(int lastChangedUserId) {
        this.lastChangedUserId = lastChangedUserId;
    }
}
