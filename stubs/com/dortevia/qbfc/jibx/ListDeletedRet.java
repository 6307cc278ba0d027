/*
 * Stand-in for com.dortevia.qbfc.jibx.ListDeletedRet, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * A deleted list record.
 */
public class ListDeletedRet {

    private String listID;

    public String getListID() {
        return listID;
    }
}
