/*
 * Stores a typed link between any two records as a row of objecttoobject. Each end is a pair of a
 * RecordTypeConst id and a record id, so one table serves links between many kinds of record. The
 * link type is an ObjectToObjectTypeConst id. setDefaultValues prepares a new link before its ends
 * are set.
 */
package com.dortevia.fbdata.misc;

import com.dortevia.fbdata.FbEntity;
import com.dortevia.sdk.constants.ObjectToObjectTypeConst;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A link from one record to another, each given by its record type id (RecordTypeConst) and
 * record id, of an ObjectToObjectTypeConst type: a drop-ship sales item to its purchase item, an
 * RMA item to the order item it returns, a kit item to its kit header item.
 */
@Entity
@Table(name = "objecttoobject")
public class ObjectToObjectFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * With recordId1 this identifies the first record: the table id names its record type and
     * recordId1 the row within it.
     */
    @Column(nullable = false)
    private int tableId1;

    @Column(nullable = false)
    private int recordId1;

    /**
     * With recordId2 this identifies the second record, in the same way as the first pair.
     */
    @Column(nullable = false)
    private int tableId2;

    @Column(nullable = false)
    private int recordId2;

    /** The id of an ObjectToObjectTypeConst. */
    @Column(nullable = false)
    private int typeId;

    /**
     * An optional note of up to 256 characters.
     */
    @Column(length = 256)
    private String note;

    /**
     * Makes this a new link of no particular type and without a note.
     */
    public void setDefaultValues() {
        // Sets only the type and the note. The table and record ids keep their int default of 0,
        // so callers must set both ends afterwards.
        typeId = ObjectToObjectTypeConst.NONE.getId();
        note = "";
    }

    public int getTableId1() {
        return tableId1;
    }

    public void setTableId1(int tableId1) {
        this.tableId1 = tableId1;
    }

    public int getRecordId1() {
        return recordId1;
    }

    public void setRecordId1(int recordId1) {
        this.recordId1 = recordId1;
    }

    public int getTableId2() {
        return tableId2;
    }

    public void setTableId2(int tableId2) {
        this.tableId2 = tableId2;
    }

    public int getRecordId2() {
        return recordId2;
    }

    public void setRecordId2(int recordId2) {
        this.recordId2 = recordId2;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
