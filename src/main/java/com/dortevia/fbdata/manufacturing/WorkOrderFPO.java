/*
 * Declares the stored fields of a work order for the WorkOrderFpo entity, as a mapped superclass
 * that has no table of its own. CustomFieldEntity is parameterised with WorkOrderFpo, so custom
 * fields belong to that concrete entity. Most members are plain accessors. The one piece of
 * behaviour is a JPA lifecycle callback, which rewrites dateLastModified on every insert and
 * update. Code that compares that date to detect stale saves therefore depends on the callback
 * running before each flush.
 */
package com.dortevia.fbdata.manufacturing;

import com.dortevia.fbdata.system.CustomFieldEntity;
import com.peldatec.util.Money;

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
 * A work order: the build of one bill item (moItemId) of a manufacture order at one location. The
 * status is a WOStatusConst id and the cost is the total cost of the finished goods. WorkOrderFpo
 * is the entity of the wo table; it and the callers that still name the record WorkOrderFPO use
 * these fields.
 */
@MappedSuperclass
public class WorkOrderFPO extends CustomFieldEntity<WorkOrderFpo> {

    private static final long serialVersionUID = 1L;

    /**
     * The work order number, limited to 30 characters by the column.
     */
    @Column(length = 30)
    private String num;

    /**
     * Points at the manufacture order item this order builds, by int id rather than by entity
     * reference.
     */
    private int moItemId;

    /**
     * Holds a WOStatusConst id. The class stores any int and does no checking of status
     * transitions.
     */
    private int statusId;

    /**
     * The location group and location are stored separately, and nothing here checks that the
     * location belongs to the group.
     */
    private int locationGroupId;

    private int locationId;

    private int customerId;

    private int userId;

    private int priorityId;

    private int calCategoryId;

    private int qbClassId;

    /**
     * The ordered, target and scrapped quantities are whole numbers (int). Work order lines use
     * fractional Quantity values instead.
     */
    private int qtyOrdered;

    private int qtyTarget;

    private int qtyScrapped;

    /**
     * Starts as Money.ZERO, so a new order has a non-null cost until setCost is given something
     * else.
     */
    private Money cost = Money.ZERO;

    /**
     * Mapped as a large object, so the note has no column length limit.
     */
    @Lob
    private String note;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCreated;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateScheduled;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateScheduledToStart;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateStarted;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateFinished;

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
        // Dividing and then multiplying by 1000 in integer arithmetic truncates the milliseconds.
        // For example, 123456789 ms becomes 123456 and then 123456000, which drops 789 ms. This
        // makes the stamp equal a value read back from a column that keeps whole seconds.
        dateLastModified = new Timestamp(System.currentTimeMillis() / 1000 * 1000);
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public int getMoItemId() {
        return moItemId;
    }

    public void setMoItemId(int moItemId) {
        this.moItemId = moItemId;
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

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getPriorityId() {
        return priorityId;
    }

    public void setPriorityId(int priorityId) {
        this.priorityId = priorityId;
    }

    public int getCalCategoryId() {
        return calCategoryId;
    }

    public void setCalCategoryId(int calCategoryId) {
        this.calCategoryId = calCategoryId;
    }

    public int getQbClassId() {
        return qbClassId;
    }

    public void setQbClassId(int qbClassId) {
        this.qbClassId = qbClassId;
    }

    public int getQtyOrdered() {
        return qtyOrdered;
    }

    public void setQtyOrdered(int qtyOrdered) {
        this.qtyOrdered = qtyOrdered;
    }

    public int getQtyTarget() {
        return qtyTarget;
    }

    public void setQtyTarget(int qtyTarget) {
        this.qtyTarget = qtyTarget;
    }

    public int getQtyScrapped() {
        return qtyScrapped;
    }

    public void setQtyScrapped(int qtyScrapped) {
        this.qtyScrapped = qtyScrapped;
    }

    public Money getCost() {
        return cost;
    }

    /**
     * Accepts any value, including null, which replaces the Money.ZERO default.
     */
    public void setCost(Money cost) {
        this.cost = cost;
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

    public Date getDateScheduled() {
        return dateScheduled;
    }

    public void setDateScheduled(Date dateScheduled) {
        this.dateScheduled = dateScheduled;
    }

    public Date getDateScheduledToStart() {
        return dateScheduledToStart;
    }

    public void setDateScheduledToStart(Date dateScheduledToStart) {
        this.dateScheduledToStart = dateScheduledToStart;
    }

    public Date getDateStarted() {
        return dateStarted;
    }

    public void setDateStarted(Date dateStarted) {
        this.dateStarted = dateStarted;
    }

    public Date getDateFinished() {
        return dateFinished;
    }

    public void setDateFinished(Date dateFinished) {
        this.dateFinished = dateFinished;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    /**
     * A value set here lasts only until the next insert or update, when stampDateLastModified
     * overwrites it with the current time.
     */
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }
}
