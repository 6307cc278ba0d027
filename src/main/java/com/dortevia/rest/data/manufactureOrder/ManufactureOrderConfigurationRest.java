/*
 * Holds one configuration of a manufacture order in a REST body: a bill of materials reference or,
 * in its place, a description and an item list, plus the quantity, a priority name, two schedule
 * dates, a class and a note. It is a plain bean with the implicit constructor, so every reference
 * field starts null and id starts 0. ManufactureOrderRest keeps these objects in its configuration
 * list, and each one nests ManufactureOrderConfigurationItemRest lines in turn.
 */
package com.dortevia.rest.data.manufactureOrder;

import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One configuration of a manufacture order: a bill of materials, or (without one) a custom
 * configuration with a description and its own items; the quantity to build, priority, schedule,
 * class and note.
 */
public class ManufactureOrderConfigurationRest implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    /**
     * bom and itemList are two independent fields; nothing in this class stops a caller from
     * setting both or neither.
     */
    private ReferenceObjectRest bom;
    private String description;
    private Quantity qtyToFulfill;
    /**
     * The priority goes by name as a string, not by id or reference.
     */
    private String priorityName;
    /**
     * dateScheduled and dateScheduledToStart are independent Date values; no order between them is
     * enforced here.
     */
    private Date dateScheduled;
    private Date dateScheduledToStart;
    private ReferenceObjectRest qbClass;
    private String note;
    /**
     * Items of a custom configuration; the setter stores and the getter returns the same list
     * instance, and it stays null unless set.
     */
    private List<ManufactureOrderConfigurationItemRest> itemList;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ReferenceObjectRest getBom() {
        return bom;
    }

    public void setBom(ReferenceObjectRest bom) {
        this.bom = bom;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Quantity getQtyToFulfill() {
        return qtyToFulfill;
    }

    public void setQtyToFulfill(Quantity qtyToFulfill) {
        this.qtyToFulfill = qtyToFulfill;
    }

    public String getPriorityName() {
        return priorityName;
    }

    public void setPriorityName(String priorityName) {
        this.priorityName = priorityName;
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

    public ReferenceObjectRest getQbClass() {
        return qbClass;
    }

    public void setQbClass(ReferenceObjectRest qbClass) {
        this.qbClass = qbClass;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public List<ManufactureOrderConfigurationItemRest> getItemList() {
        return itemList;
    }

    public void setItemList(List<ManufactureOrderConfigurationItemRest> itemList) {
        this.itemList = itemList;
    }
}
