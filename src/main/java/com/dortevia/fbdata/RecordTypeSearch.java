/*
 * Wraps a RecordTypeConst so that a record type can stand in a list of records; its id and module
 * name are read from the constant on each call.
 */
package com.dortevia.fbdata;

import com.dortevia.sdk.constants.RecordTypeConst;

import java.io.Serializable;

/**
 * A record type in a search list, such as the record types that have custom fields matching a
 * search.
 */
public class RecordTypeSearch implements FBData, Serializable {

    private static final long serialVersionUID = 1L;

    private final RecordTypeConst recordType;

    /**
     * The record type must not be null, because every getter reads from it.
     */
    public RecordTypeSearch(RecordTypeConst recordType) {
        this.recordType = recordType;
    }

    /**
     * @return the id of the record type (the table id that custom fields and memos store)
     */
    @Override
    public int getId() {
        return recordType.getId();
    }

    public RecordTypeConst getRecordType() {
        return recordType;
    }

    public String getModuleName() {
        return recordType.getModuleName();
    }
}
