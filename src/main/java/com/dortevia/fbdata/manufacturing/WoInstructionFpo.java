/*
 * Holds one instruction step of a work order as a row of the woinstruction table. The row is tied
 * to its order by woId and to the bill step it came from by bomInstructionItemId. Its quantities
 * and the two dates track units moving through the step. Custom fields come from
 * CustomFieldEntity, which is parameterised with this class. setValues copies one step onto
 * another while keeping the target's identity. Nothing here keeps the counters and dates
 * consistent, so the code that moves units must update them together.
 */
package com.dortevia.fbdata.manufacturing;

import com.dortevia.fbdata.system.CustomFieldEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * One step of a work order's instructions, copied from the bill's instruction steps when the
 * order is made. qtyReady counts the units waiting at this step and qtyFulfilled those that have
 * passed it.
 */
@Entity
@Table(name = "woinstruction")
public class WoInstructionFpo extends CustomFieldEntity<WoInstructionFpo> {

    private static final long serialVersionUID = 1L;

    /**
     * The owning work order's id as a plain int rather than an entity reference, so loading a step
     * never loads its order.
     */
    private int woId;

    /**
     * The bill instruction step this row was copied from. It is a long, unlike the int ids
     * elsewhere in this class.
     */
    private long bomInstructionItemId;

    @Column(length = 60)
    private String name;

    @Column(length = 256)
    private String description;

    /**
     * Mapped as a large object, so the details text has no column length limit, unlike name (60)
     * and description (256).
     */
    @Lob
    private String details;

    @Column(length = 256)
    private String url;

    /**
     * The position of the step within its work order. Nothing here enforces uniqueness, so
     * ordering by it depends on the values callers assign.
     */
    private int sortOrder;

    /**
     * Counts whole units only, since it is an int. Nothing in this class adjusts it when
     * qtyFulfilled changes.
     */
    private int qtyReady;

    private int qtyFulfilled;

    /**
     * Stored with time of day. No setter logic guards the "first" in its name, so a caller that
     * writes it again overwrites the earlier value.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateFirstReady;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateLastFulfilled;

    public int getWoId() {
        return woId;
    }

    public void setWoId(int woId) {
        this.woId = woId;
    }

    public long getBomInstructionItemId() {
        return bomInstructionItemId;
    }

    public void setBomInstructionItemId(long bomInstructionItemId) {
        this.bomInstructionItemId = bomInstructionItemId;
    }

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

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getQtyReady() {
        return qtyReady;
    }

    public void setQtyReady(int qtyReady) {
        this.qtyReady = qtyReady;
    }

    public int getQtyFulfilled() {
        return qtyFulfilled;
    }

    public void setQtyFulfilled(int qtyFulfilled) {
        this.qtyFulfilled = qtyFulfilled;
    }

    public Date getDateFirstReady() {
        return dateFirstReady;
    }

    public void setDateFirstReady(Date dateFirstReady) {
        this.dateFirstReady = dateFirstReady;
    }

    public Date getDateLastFulfilled() {
        return dateLastFulfilled;
    }

    public void setDateLastFulfilled(Date dateLastFulfilled) {
        this.dateLastFulfilled = dateLastFulfilled;
    }

    /**
     * Exposes the base class id through a long-typed accessor, matching the long type used for
     * bomInstructionItemId.
     */
    public long getLongId() {
        return getId();
    }

    /**
     * Copies the step's content and progress from another instruction, leaving this row's id and
     * work order as they are.
     */
    public void setValues(WoInstructionFpo other) {
        // Every column except the id and woId is assigned one by one, so a column added to this
        // class must also be added here, or setValues will silently leave it unchanged.
        bomInstructionItemId = other.bomInstructionItemId;
        name = other.name;
        description = other.description;
        details = other.details;
        url = other.url;
        sortOrder = other.sortOrder;
        qtyReady = other.qtyReady;
        qtyFulfilled = other.qtyFulfilled;
        dateFirstReady = other.dateFirstReady;
        dateLastFulfilled = other.dateLastFulfilled;
        // Custom field values are taken over through the base class setter as well, so a copy
        // carries the step's custom fields along with its columns.
        setCustomFieldMap(other.getCustomFieldMap());
    }
}
