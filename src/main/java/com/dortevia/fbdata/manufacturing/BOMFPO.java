/*
 * Holds the persistent columns of a bill header as a mapped superclass, so the columns land in the
 * table of the concrete BomFpo entity rather than in a table of their own. A JPA callback, not the
 * callers, sets the last-modified date on every insert and update. Field defaults give a new bill
 * an active flag of true, with zero ints, false flags and null strings and dates elsewhere.
 */
package com.dortevia.fbdata.manufacturing;

import com.dortevia.fbdata.system.CustomFieldEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Lob;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.sql.Timestamp;
import java.util.Date;

/**
 * A bill of materials: the header of a recipe whose lines (finished goods, raw goods, repairs,
 * notes and stages) are stored as bom items. Its custom fields are kept by the base class. BomFpo
 * is the entity of the bom table; it and the callers that still name the record BOMFPO use these
 * fields.
 */
@MappedSuperclass
public class BOMFPO extends CustomFieldEntity<BomFpo> {

    private static final long serialVersionUID = 1L;

    /**
     * Column lengths are enforced only by the database schema; the setters neither check nor trim,
     * so an over-long value reaches the database as is.
     */
    @Column(length = 70)
    private String num;

    @Column(length = 252)
    private String description;

    @Column(length = 31)
    private String revision;

    @Column(length = 256)
    private String url;

    /**
     * Mapped as a large object rather than as a bounded column like the other strings.
     */
    @Lob
    private String note;

    /**
     * Starts true, so a newly constructed bill is active until a caller clears the flag.
     */
    private boolean activeFlag = true;

    private int autoCreateTypeId;

    private boolean configurable;

    private boolean pickFromLocation;

    /** Build time in minutes. */
    private int estimatedDuration;

    /**
     * Stored as text of up to 31 characters; nothing in this class parses it.
     */
    @Column(length = 31)
    private String statisticsDateRange;

    /**
     * userId is a plain int reference with no relationship mapping, so callers must look up the
     * record it names themselves.
     */
    private int userId;

    private int qbClassId;

    private int defaultCalCategoryId;

    /**
     * Set only by callers; unlike dateLastModified, no callback fills it, so it stays null unless
     * set before saving.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCreated;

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
        // Integer division drops the milliseconds: at 12,345 ms the division gives 12, and the
        // stamp becomes 12 * 1000 = 12,000 ms.
        dateLastModified = new Timestamp(System.currentTimeMillis() / 1000 * 1000);
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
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

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    public int getAutoCreateTypeId() {
        return autoCreateTypeId;
    }

    public void setAutoCreateTypeId(int autoCreateTypeId) {
        this.autoCreateTypeId = autoCreateTypeId;
    }

    public boolean isConfigurable() {
        return configurable;
    }

    public void setConfigurable(boolean configurable) {
        this.configurable = configurable;
    }

    public boolean isPickFromLocation() {
        return pickFromLocation;
    }

    public void setPickFromLocation(boolean pickFromLocation) {
        this.pickFromLocation = pickFromLocation;
    }

    public int getEstimatedDuration() {
        return estimatedDuration;
    }

    public void setEstimatedDuration(int estimatedDuration) {
        this.estimatedDuration = estimatedDuration;
    }

    public String getStatisticsDateRange() {
        return statisticsDateRange;
    }

    public void setStatisticsDateRange(String statisticsDateRange) {
        this.statisticsDateRange = statisticsDateRange;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getQbClassId() {
        return qbClassId;
    }

    public void setQbClassId(int qbClassId) {
        this.qbClassId = qbClassId;
    }

    public int getDefaultCalCategoryId() {
        return defaultCalCategoryId;
    }

    public void setDefaultCalCategoryId(int defaultCalCategoryId) {
        this.defaultCalCategoryId = defaultCalCategoryId;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    /**
     * stampDateLastModified replaces any value set here on the next insert or update, so a value
     * set here matters only for comparisons made before that save.
     */
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }
}
