/*
 * Stand-in for com.dortevia.qbfc.jibx.ListQuery, one of the qbXML message objects of the QuickBooks
 * desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

import java.util.ArrayList;
import java.util.List;

/**
 * What a list query asks for: records by full name, or those that pass a filter.
 */
public class ListQuery {

    private final List<String> fullNameList = new ArrayList<>();
    private ListFilter listFilter;

    public ListQuery() {
    }

    public ListQuery(ListFilter listFilter) {
        this.listFilter = listFilter;
    }

    public void addFullName(String fullName) {
        fullNameList.add(fullName);
    }

    public ListFilter getListFilter() {
        return listFilter;
    }
}
