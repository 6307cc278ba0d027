/*
 * Maps the memo table to a concrete entity whose fields all come from MemoFPO.
 */
package com.dortevia.fbdata.general;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A memo written on a record (an order, a part, a customer ...), given by the record's type id
 * (RecordTypeConst) and record id, with its author's name and the time it was written.
 */
@Entity
@Table(name = "memo")
public class MemoFpo extends MemoFPO {

    private static final long serialVersionUID = 1L;

    public MemoFpo() {
    }

    /**
     * A new memo with the fields of the given one.
     */
    public MemoFpo(MemoFPO memo) {
        // Copies the five stored fields through the setters. The id is not copied, and the Date
        // object is shared with the source memo rather than copied.
        setTableId(memo.getTableId());
        setRecordId(memo.getRecordId());
        setMemo(memo.getMemo());
        setUserName(memo.getUserName());
        setDateCreated(memo.getDateCreated());
    }
}
