/*
 * Compares a stored list with its replacement by record id and returns the stored records that
 * have gone, so only records already saved are deleted.
 */
package com.dortevia.util;

import com.dortevia.fbdata.FBData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for saving lists of stored records.
 */
public final class UtilRepository {

    private UtilRepository() {
    }

    /**
     * The stored records of {@code storedList} that {@code newList} no longer holds, matched by id:
     * those to delete when {@code newList} replaces {@code storedList}. Records of {@code
     * storedList} not stored yet (id below 1) are never among them.
     */
    public static <T extends FBData> List<T> getFBDataToDelete(List<T> storedList, List<T> newList) {
        // The ids are kept in a set so each stored record is looked up in constant time. New
        // records with id 0 also go into it, but they never match anything.
        Set<Integer> keptIds = new HashSet<>();
        for (T data : newList) {
            keptIds.add(data.getId());
        }
        List<T> toDelete = new ArrayList<>();
        for (T data : storedList) {
            // Example: stored ids [1, 2, 3, 0] and new ids [2, 3, 0] give [1]; the unsaved stored
            // record (id 0) is skipped.
            if (data.getId() > 0 && !keptIds.contains(data.getId())) {
                toDelete.add(data);
            }
        }
        return toDelete;
    }
}
