/*
 * Stand-in for com.dortevia.qbfc.jibx.qbclass.ClassAdd, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.qbclass;

import com.dortevia.qbfc.jibx.GenericListRef;

/**
 * A new class.
 */
public class ClassAdd {

    private String name;
    private boolean isActive;
    private GenericListRef parentRef;

    public void setName(String name) {
        this.name = name;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public void setParentRefName(String fullName) {
        if (parentRef == null) {
            parentRef = new GenericListRef();
        }
        parentRef.setFullName(fullName);
    }
}
