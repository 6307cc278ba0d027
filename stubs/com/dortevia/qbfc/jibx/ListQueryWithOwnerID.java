/*
 * Stand-in for com.dortevia.qbfc.jibx.ListQueryWithOwnerID, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

import java.util.ArrayList;
import java.util.List;

/**
 * What a list query asks for, by full name.
 */
public class ListQueryWithOwnerID {

    private final List<String> fullNameList = new ArrayList<>();

    public ListQueryWithOwnerID() {
    }

    /**
     * Asks for the record with this full name.
     */
    public ListQueryWithOwnerID(String fullName) {
        fullNameList.add(fullName);
    }

    public void addFullName(String fullName) {
        fullNameList.add(fullName);
    }
}
