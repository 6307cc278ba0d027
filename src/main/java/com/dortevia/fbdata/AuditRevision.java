/*
 * Maps the revinfo table that Hibernate Envers writes one row to per audited transaction. Envers
 * builds the instance, fills the timestamp and calls AuditRevisionListener.newRevision so that the
 * user id is set. The database assigns the revision number when the row is inserted.
 */
package com.dortevia.fbdata;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Date;

import org.hibernate.envers.RevisionEntity;
import org.hibernate.envers.RevisionNumber;
import org.hibernate.envers.RevisionTimestamp;

/**
 * One revision of the audited records: every transaction that changes an audited record writes
 * one row here, and the <code>&lt;table&gt;_aud</code> rows of the changed records point at it.
 * The user id is the user the request was made for (see {@link AuditRevisionListener}).
 */
@Entity
@Table(name = "revinfo")
@RevisionEntity(AuditRevisionListener.class)
public class AuditRevision implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @RevisionNumber
    @Column(name = "rev")
    private int id;

    /** Milliseconds since the epoch when the revision was written. */
    @RevisionTimestamp
    @Column(name = "revtstmp")
    private long timestamp;

    /**
     * Not nullable, so every revision carries a user id; the listener writes 0 when the thread
     * named no user.
     */
    @Column(nullable = false)
    private int userId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Builds a new Date from the stored milliseconds on each call, so changing the returned Date
     * leaves the revision untouched; a timestamp of 0 gives the start of the epoch.
     */
    public Date getRevisionDate() {
        return new Date(timestamp);
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
