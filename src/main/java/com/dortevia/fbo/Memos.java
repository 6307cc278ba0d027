/*
 * A read-only view that a record implements to expose its memos together with the two keys they
 * are stored under. Unlike the other types here, it is not Serializable.
 */
package com.dortevia.fbo;

import java.util.List;

/**
 * A record that carries memos: the memos are stored under its record type (table id) and its id.
 */
public interface Memos {

    /** The id of the record the memos belong to. */
    int getID();

    /** The record type id ({@code RecordTypeConst}) the memos are stored under. */
    int getTableID();

    List<Memo> getMemoList();
}
