/*
 * Stand-in for com.dortevia.qbfc.jibx.SimpleListRef, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * A reference to a list record by its full name or list ID.
 */
public class SimpleListRef {

    private String fullName;
    private ListID listID;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public ListID getListID() {
        return listID;
    }

    /**
     * The list ID of the referenced record.
     */
    public static class ListID {

        private String listID;

        public String getListID() {
            return listID;
        }
    }
}
