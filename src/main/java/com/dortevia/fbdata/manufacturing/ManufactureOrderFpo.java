/*
 * Maps one manufacture order row, with its dates, status and links to other records held as int
 * ids. Hibernate Envers records each change in the mo_aud table. A JPA callback restamps
 * dateLastModified on every insert and update so that callers can detect stale copies, while
 * callers set the other dates themselves.
 */
package com.dortevia.fbdata.manufacturing;

import com.dortevia.fbdata.system.CustomFieldEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.sql.Timestamp;
import java.util.Date;

import org.hibernate.envers.AuditTable;
import org.hibernate.envers.Audited;

/**
 * A manufacture order. Its items (moitem) form a tree of bills being built; each bill item is
 * worked through work orders. The status is an MOStatusConst id. Every change is kept in the
 * order's audit history, which tells who created the order and when.
 */
@Entity
@Table(name = "mo")
@Audited
@AuditTable("mo_aud")
public class ManufactureOrderFpo extends CustomFieldEntity<ManufactureOrderFpo> {

    /**
     * Fixed serial version; changing it breaks the deserializing of orders serialized before the
     * change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Order number of at most 25 characters, a limit set by the column definition; setNum does not
     * check the length.
     */
    @Column(length = 25)
    private String num;

    /**
     * Reads 0 until set; setStatusId accepts any int.
     */
    private int statusId;

    private int locationGroupId;

    private int userId;

    /**
     * A plain int reference that reads 0 until set, with no relationship mapping to load the
     * record it names.
     */
    private int soId;

    private int qbClassId;

    /**
     * An int counter here, unlike the text revision of a bill; nothing in this class increments
     * it.
     */
    private int revision;

    @Column(length = 256)
    private String url;

    /**
     * An unbounded note stored as a large object.
     */
    @Lob
    private String note;

    /**
     * The creation, issue, schedule and completion dates are plain fields that callers fill; only
     * dateLastModified has a callback.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCreated;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateIssued;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateScheduled;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCompleted;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateLastModified;

    /**
     * Stamps the last-modified date on every insert and update; callers compare it with the copy a
     * client holds to refuse saves made from stale data. It is kept to whole seconds, as a
     * Timestamp like the value read back from the database, so that the two compare equal.
     */
    @PrePersist
    @PreUpdate
    protected void stampDateLastModified() {
        // For example, at 12,999 ms the division gives 12 and the stamp is 12,000 ms; the
        // milliseconds are always dropped, never rounded.
        dateLastModified = new Timestamp(System.currentTimeMillis() / 1000 * 1000);
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(int locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getSoId() {
        return soId;
    }

    public void setSoId(int soId) {
        this.soId = soId;
    }

    public int getQbClassId() {
        return qbClassId;
    }

    public void setQbClassId(int qbClassId) {
        this.qbClassId = qbClassId;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateIssued() {
        return dateIssued;
    }

    public void setDateIssued(Date dateIssued) {
        this.dateIssued = dateIssued;
    }

    public Date getDateScheduled() {
        return dateScheduled;
    }

    public void setDateScheduled(Date dateScheduled) {
        this.dateScheduled = dateScheduled;
    }

    public Date getDateCompleted() {
        return dateCompleted;
    }

    public void setDateCompleted(Date dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    /**
     * Any value set here is overwritten by stampDateLastModified on the next insert or update.
     */
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }
}
