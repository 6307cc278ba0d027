/*
 * Records one inventory movement as a row with a long id. The row holds int ids for the part,
 * locations, location group, table and user, long tag numbers and record id, and Quantity and
 * Money values. Every field is plain state reached through getters and setters, and nothing here
 * links the ids to other entities or checks that they exist. clone builds a copy field by field,
 * which a caller can change and save as a further log.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FbEntityLong;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import java.util.Date;

/**
 * One movement of inventory: the part, the change in quantity, where it came from and went to
 * (locations and tag numbers), the part's unit cost and the on-hand quantity of the location group
 * after the change. The type id is the inventory event (e.g. 10 receive, 20 ship, 50 consume,
 * 64/65 cycle count up/down); table and record id name the record that caused it.
 */
@Entity
@Table(name = "inventorylog")
public class InventoryLogFpo extends FbEntityLong {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int typeId;

    @Column(nullable = false)
    private int partId;

    /**
     * The Quantity and Money fields start at ZERO rather than null, so a new log reads zero before
     * its setters run. The setters take any value given, null included.
     */
    private Quantity changeQty = Quantity.ZERO;

    private Quantity qtyOnHand = Quantity.ZERO;

    private Money cost = Money.ZERO;

    /**
     * The location ids are primitive and marked not null, so a location that is never set is
     * stored as 0.
     */
    @Column(nullable = false)
    private int begLocationId;

    @Column(nullable = false)
    private int endLocationId;

    /**
     * Tag numbers are long values and, like the locations, are stored as 0 when never set.
     */
    @Column(nullable = false)
    private long begTagNum;

    @Column(nullable = false)
    private long endTagNum;

    @Column(nullable = false)
    private int locationGroupId;

    /**
     * tableId and recordId together name the record that caused the movement; recordId is a long,
     * wider than the other int ids in this class.
     */
    @Column(nullable = false)
    private int tableId;

    @Column(nullable = false)
    private long recordId;

    /**
     * Free text stored as a large object; it stays null unless set.
     */
    @Lob
    private String info;

    /**
     * Primitive and marked not null, so a user that is never set is stored as 0.
     */
    @Column(nullable = false)
    private int userId;

    /**
     * Neither date is filled here; both stay null until the caller sets them, and clone copies
     * both.
     */
    private Date eventDate;

    private Date dateCreated;

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public Quantity getChangeQty() {
        return changeQty;
    }

    public void setChangeQty(Quantity changeQty) {
        this.changeQty = changeQty;
    }

    public Quantity getQtyOnHand() {
        return qtyOnHand;
    }

    public void setQtyOnHand(Quantity qtyOnHand) {
        this.qtyOnHand = qtyOnHand;
    }

    public Money getCost() {
        return cost;
    }

    public void setCost(Money cost) {
        this.cost = cost;
    }

    public int getBegLocationId() {
        return begLocationId;
    }

    public void setBegLocationId(int begLocationId) {
        this.begLocationId = begLocationId;
    }

    public int getEndLocationId() {
        return endLocationId;
    }

    public void setEndLocationId(int endLocationId) {
        this.endLocationId = endLocationId;
    }

    public long getBegTagNum() {
        return begTagNum;
    }

    public void setBegTagNum(long begTagNum) {
        this.begTagNum = begTagNum;
    }

    public long getEndTagNum() {
        return endTagNum;
    }

    public void setEndTagNum(long endTagNum) {
        this.endTagNum = endTagNum;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(int locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public int getTableId() {
        return tableId;
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    /**
     * Returns the value of the inherited getId and adds no logic of its own.
     */
    public long getLongId() {
        return getId();
    }

    /**
     * A copy of this log that is not stored yet (id 0), so that saving it adds a new row.
     */
    @Override
    public InventoryLogFpo clone() {
        // Builds a new object instead of calling super.clone, so the id and any inherited state
        // keep their defaults and no CloneNotSupportedException can arise.
        InventoryLogFpo copy = new InventoryLogFpo();
        copy.typeId = typeId;
        copy.partId = partId;
        // The Quantity, Money and Date values are copied as references, so both logs refer to the
        // same objects; the two Date fields are shared in the same way.
        copy.changeQty = changeQty;
        copy.qtyOnHand = qtyOnHand;
        copy.cost = cost;
        copy.begLocationId = begLocationId;
        copy.endLocationId = endLocationId;
        copy.begTagNum = begTagNum;
        copy.endTagNum = endTagNum;
        copy.locationGroupId = locationGroupId;
        copy.tableId = tableId;
        copy.recordId = recordId;
        copy.info = info;
        copy.userId = userId;
        copy.eventDate = eventDate;
        copy.dateCreated = dateCreated;
        return copy;
    }
}
