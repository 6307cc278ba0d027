/*
 * Stand-in for com.dortevia.qbfc.jibx.qbclass.ClassAddRs, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.qbclass;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to a class add.
 */
public class ClassAddRs extends ResponseBase {

    private ClassRet classRet;

    public ClassRet getClassRet() {
        return classRet;
    }
}
