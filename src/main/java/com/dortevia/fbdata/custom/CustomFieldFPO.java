/*
 * Holds the columns of a custom field definition for CustomFieldFpo to map, typed to that entity
 * through the FbEntity parameter. As a mapped superclass, it has no table of its own. The
 * CustomFieldFpo copy constructor reads every getter here. A column added to this class must
 * therefore also be copied there, or fields built from an old one will lack it.
 */
package com.dortevia.fbdata.custom;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

/**
 * The stored fields of the customfield table; CustomFieldFpo is the entity. This class also serves
 * the callers that still name the record CustomFieldFPO.
 */
@MappedSuperclass
public class CustomFieldFPO extends FbEntity<CustomFieldFpo> {

    private static final long serialVersionUID = 1L;

    /**
     * Required. It has the column's default length, since no length is given.
     */
    @Column(nullable = false)
    private String name;

    @Column(length = 1024)
    private String description;

    /** The RecordTypeConst id of the records that carry the field. */
    @Column(nullable = false)
    private int tableId;

    /** The id of a CustomFieldTypeConst (a customfieldtype row). */
    @Column(nullable = false)
    private int customFieldTypeId;

    /** The custom list a drop-down field chooses from, 0 for other types. */
    @Column(nullable = false)
    private int listId;

    /**
     * The field's place among its record type's fields. This class does not keep the places
     * unique.
     */
    @Column(nullable = false)
    private int sortOrder;

    /**
     * Only a flag; this class does not check record values against it.
     */
    @Column(nullable = false)
    private boolean required;

    /**
     * New definitions start active until setActiveFlag(false).
     */
    @Column(nullable = false)
    private boolean activeFlag = true;

    /** Whether editing the field needs its own access right ("&lt;module&gt;-Edit Custom Field-&lt;name&gt;"). */
    @Column(nullable = false)
    private boolean accessRight;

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

    public int getTableId() {
        return tableId;
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    public int getCustomFieldTypeId() {
        return customFieldTypeId;
    }

    public void setCustomFieldTypeId(int customFieldTypeId) {
        this.customFieldTypeId = customFieldTypeId;
    }

    public int getListId() {
        return listId;
    }

    public void setListId(int listId) {
        this.listId = listId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    public boolean isAccessRight() {
        return accessRight;
    }

    public void setAccessRight(boolean accessRight) {
        this.accessRight = accessRight;
    }
}
