/*
 * Stand-in for com.dortevia.qbfc.jibx.qbclass.ClassAddRq, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.qbclass;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add a class.
 */
public class ClassAddRq extends RequestBase {

    private ClassAdd classAdd;

    public void setClassAdd(ClassAdd classAdd) {
        this.classAdd = classAdd;
    }
}
