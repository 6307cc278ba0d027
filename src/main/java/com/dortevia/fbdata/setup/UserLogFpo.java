/*
 * Entity for one userlog row recording which user, when, and whether it was a login. The class
 * exposes only setters and a reset, so values are written through it but not read back through it.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * One login or logout of a user.
 */
@Entity
@Table(name = "userlog")
public class UserLogFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int userId;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date eventDate;

    /** True for a login, false for a logout. */
    @Column(nullable = false)
    private boolean login;

    /** Resets the entry to a logout of no user at the current time. */
    public void setDefaultValues() {
        userId = 0;
        // The time is taken when this method runs, not when the entry is later saved.
        eventDate = new Date();
        login = false;
    }

    /**
     * The Integer is unboxed into the int field, so a null argument throws NullPointerException.
     */
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    /**
     * Unboxed the same way, so null throws NullPointerException.
     */
    public void setLogin(Boolean login) {
        this.login = login;
    }
}
