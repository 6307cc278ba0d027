/*
 * Adds a last-modified date to the id and name reference, for the user and date of a record's
 * latest change.
 */
package com.dortevia.rest.data.common;

import java.util.Date;

/**
 * A reference to the user who last changed (or issued) a record, with the date of that change. A
 * request sends back the date it read, so that the server can tell whether the record changed in
 * between.
 */
public class ReferenceObjectDateRest extends ReferenceObjectRest {

    private static final long serialVersionUID = 1L;

    /**
     * Null when unset, so a request that leaves it out gives the server no date to compare
     * against.
     */
    private Date dateLastModified;

    public ReferenceObjectDateRest() {
    }

    public ReferenceObjectDateRest(int id, String name, Date dateLastModified) {
        super(id, name);
        this.dateLastModified = dateLastModified;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }
}
