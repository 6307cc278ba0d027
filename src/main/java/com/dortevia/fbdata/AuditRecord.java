/*
 * Holds one read-only audit history entry whose fields are all set by the constructor. The change
 * type tells whether the record holds the whole record after an add or modify, or only its id
 * after a delete.
 */
package com.dortevia.fbdata;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of a record's change history: the record as it was after the change, which revision
 * wrote it, when and by which user, and whether the record was added, modified or deleted.
 */
public class AuditRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The kinds of change, in the order the audit tables number them (0, 1, 2). */
    public enum ChangeType {
        ADDED,
        MODIFIED,
        DELETED
    }

    private final int revision;

    private final Date date;

    private final int userId;

    private final ChangeType changeType;

    private final Serializable record;

    public AuditRecord(int revision, Date date, int userId, ChangeType changeType, Serializable record) {
        this.revision = revision;
        this.date = date;
        this.userId = userId;
        this.changeType = changeType;
        this.record = record;
    }

    public int getRevision() {
        return revision;
    }

    /**
     * @return when the change was written
     */
    public Date getDate() {
        return date;
    }

    /**
     * @return the id of the user who made the change, 0 when it was not made for a user
     */
    public int getUserId() {
        return userId;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    /**
     * @return the record's stored fields after the change; a deletion carries the id only
     */
    public Serializable getRecord() {
        return record;
    }
}
