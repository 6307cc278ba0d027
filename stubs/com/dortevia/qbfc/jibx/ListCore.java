/*
 * Stand-in for com.dortevia.qbfc.jibx.ListCore, one of the qbXML message objects of the QuickBooks
 * desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * The record data every list record carries: its list ID, when it was created and last modified,
 * and its edit sequence.
 */
public class ListCore {

    private String listID;
    private String timeCreated;
    private String timeModified;
    private String editSequence;

    /**
     * The list ID and edit sequence of a record, as a modify request names the record it changes.
     */
    public ListCore(String listID, String editSequence) {
        this.listID = listID;
        this.editSequence = editSequence;
    }

    public String getListID() {
        return listID;
    }

    public String getTimeCreated() {
        return timeCreated;
    }

    public String getTimeModified() {
        return timeModified;
    }

    public String getEditSequence() {
        return editSequence;
    }
}
