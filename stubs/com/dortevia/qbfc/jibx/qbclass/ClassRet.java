/*
 * Stand-in for com.dortevia.qbfc.jibx.qbclass.ClassRet, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.qbclass;

import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.ListCore;

/**
 * A class returned by QuickBooks.
 */
public class ClassRet {

    private ListCore listCore;
    private String name;
    private boolean active;
    private GenericListRef parentRef;

    public ListCore getListCore() {
        return listCore;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public GenericListRef getParentRef() {
        return parentRef;
    }
}
