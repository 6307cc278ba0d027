/*
 * Declares the columns of an integrated application as a mapped superclass, so its fields are
 * stored in the table of an entity that extends it, here integratedapp. It holds plain state with
 * getters and setters and no logic. statusId and authorized are separate fields, and nothing here
 * keeps them in step. New objects start with statusId 0 and authorized false.
 */
package com.dortevia.fbdata.general;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * The stored fields of the integratedapp table; IntegratedAppFpo is the entity. This class also
 * serves the callers that still name the record IntegratedAppFPO.
 */
@MappedSuperclass
public class IntegratedAppFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The column is marked not null, so a row with no name fails at the database.
     */
    @Column(nullable = false)
    private String name;

    @Column(length = 1024)
    private String description;

    /** The key the application logs in with; it must match on every later login. */
    @Column(name = "appKey")
    private String appKey;

    /**
     * Stored as a full date and time, and null until first set.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastActivity;

    /** The id of an IntegratedApplicationStatusConst. */
    @Column(nullable = false)
    private int statusId;

    /** Set once the server has confirmed the application (see the integrated application check). */
    @Column(nullable = false)
    private boolean authorized;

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

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public Date getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(Date lastActivity) {
        this.lastActivity = lastActivity;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }
}
