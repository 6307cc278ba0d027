/*
 * Maps one row of the watch table: a level watch owned by a system user on one record, named by
 * table id and item id, with a string id and a description stored beside them. The watched column
 * name, a comparison code and the alert and critical quantities hold the watch's terms, while the
 * location group id and lgSumTypeId set its scope. Nothing here evaluates the watch; the class
 * only carries the stored values.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A user's inventory watch on an item (a part): the alert and critical levels of the watched
 * column (e.g. QtyOnHand) for a location group or all of them.
 */
@Entity
@Table(name = "watch")
public class WatchFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int sysUserId;

    /**
     * Read with itemId: the pair, not itemId alone, names the watched record.
     */
    @Column(nullable = false)
    private int tableId;

    @Column(nullable = false)
    private int itemId;

    private String strId;

    @Column(length = 256)
    private String itemDesc;

    /**
     * Held as a text name of at most 30 characters rather than as a typed reference to a field.
     */
    @Column(length = 30)
    private String columnName;

    /**
     * A plain int code; a watch built without setting it stores 0.
     */
    @Column(nullable = false)
    private int comparison;

    /**
     * Both levels start at Quantity.ZERO, so a new watch never saves a null level unless a setter
     * is given null.
     */
    private Quantity alertLevel = Quantity.ZERO;

    private Quantity criticalLevel = Quantity.ZERO;

    /**
     * A non-null int, so the all-groups case has to be encoded as some int value and never as
     * null.
     */
    @Column(nullable = false)
    private int locationGroupId;

    @Column(nullable = false)
    private int lgSumTypeId;

    @Column(nullable = false)
    private int typeId;

    public int getSysUserId() {
        return sysUserId;
    }

    public void setSysUserId(int sysUserId) {
        this.sysUserId = sysUserId;
    }

    public int getTableId() {
        return tableId;
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getStrId() {
        return strId;
    }

    public void setStrId(String strId) {
        this.strId = strId;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public int getComparison() {
        return comparison;
    }

    public void setComparison(int comparison) {
        this.comparison = comparison;
    }

    public Quantity getAlertLevel() {
        return alertLevel;
    }

    public void setAlertLevel(Quantity alertLevel) {
        this.alertLevel = alertLevel;
    }

    public Quantity getCriticalLevel() {
        return criticalLevel;
    }

    public void setCriticalLevel(Quantity criticalLevel) {
        this.criticalLevel = criticalLevel;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(int locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public int getLgSumTypeId() {
        return lgSumTypeId;
    }

    public void setLgSumTypeId(int lgSumTypeId) {
        this.lgSumTypeId = lgSumTypeId;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }
}
