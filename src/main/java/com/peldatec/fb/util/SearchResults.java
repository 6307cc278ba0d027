/*
 * Pairs a list of FBData results with a separately held full count; the list is stored by
 * reference but handed out only as a fresh ArrayList copy.
 */
package com.peldatec.fb.util;

import com.dortevia.fbdata.FBData;

import java.util.ArrayList;
import java.util.List;

public class SearchResults<T extends FBData> {

    private Integer fullCount;

    private List<T> list;

    public SearchResults(Integer fullCount, List<T> list) {
        this.fullCount = fullCount;
        this.list = list;
    }

    public Integer getFullCount() {
        return fullCount;
    }

    public void setFullCount(Integer fullCount) {
        this.fullCount = fullCount;
    }

    /**
     * Copies on each call, so edits to the returned list never reach the stored one; a null list
     * makes the ArrayList constructor throw NullPointerException.
     */
    public ArrayList<T> getList() {
        return new ArrayList<>(list);
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
