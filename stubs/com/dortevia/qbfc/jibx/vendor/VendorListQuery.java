/*
 * Stand-in for com.dortevia.qbfc.jibx.vendor.VendorListQuery, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.vendor;

import java.util.ArrayList;
import java.util.List;

/**
 * What a vendor query asks for: vendors by full name, with only the named elements in the
 * answer.
 */
public class VendorListQuery {

    private final List<String> fullNameList = new ArrayList<>();
    private final List<String> includeRetElementList = new ArrayList<>();

    public void addFullName(String fullName) {
        fullNameList.add(fullName);
    }

    public void addIncludeRetElement(String includeRetElement) {
        includeRetElementList.add(includeRetElement);
    }
}
