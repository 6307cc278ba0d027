/*
 * Stand-in for com.dortevia.qbfc.jibx.customer.CustomerListQuery, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.customer;

import java.util.ArrayList;
import java.util.List;

/**
 * What a customer query asks for: customers by full name, at most so many, with the custom
 * fields of the given owners.
 */
public class CustomerListQuery {

    private final List<String> fullNameList = new ArrayList<>();
    private final List<String> ownerIDList = new ArrayList<>();
    private Integer maxReturned;

    public void addFullName(String fullName) {
        fullNameList.add(fullName);
    }

    public void addOwnerID(String ownerID) {
        ownerIDList.add(ownerID);
    }

    public void setMaxReturned(Integer maxReturned) {
        this.maxReturned = maxReturned;
    }
}
