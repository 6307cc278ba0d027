/*
 * Holds one list row of an integrated application in mutable fields. Whoever builds the row fills
 * it through the setters, and it is then read through IntegratedAppSearch; fields left unset read
 * as 0 or null.
 */
package com.dortevia.fbdata.general;

import java.io.Serializable;
import java.util.Date;

/**
 * The list row of an integrated application.
 */
public class IntegratedAppSearchImpl implements IntegratedAppSearch, Serializable {

    private static final long serialVersionUID = 1L;

    private int id;

    private String name;

    /**
     * The status name as text, not the statusId of the stored record; turning the id into a name
     * is left to whoever fills the row.
     */
    private String status;

    private Date lastActivity;

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public Date getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(Date lastActivity) {
        this.lastActivity = lastActivity;
    }
}
