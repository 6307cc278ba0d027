package com.peldatec.common.data;

/**
 * A client-side manager that keeps a list of records from the server and can delete them by id.
 */
public interface IManager {

    /**
     * Deletes the record with the given id on the server and drops it from the list. Returns false
     * when the id is not in the list or the server refused the delete.
     */
    boolean delete(int id);
}
