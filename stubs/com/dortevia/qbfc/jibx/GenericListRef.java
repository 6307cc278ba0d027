/*
 * Stand-in for com.dortevia.qbfc.jibx.GenericListRef, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * A reference to a list record by its list ID or its full name.
 */
public class GenericListRef {

    private String listID;
    private String fullName;

    public GenericListRef() {
    }

    public GenericListRef(String fullName) {
        this.fullName = fullName;
    }

    public String getListID() {
        return listID;
    }

    public void setListID(String listID) {
        this.listID = listID;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
