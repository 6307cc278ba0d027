/*
 * Stand-in for com.dortevia.qbfc.jibx.qbclass.ClassQueryRs, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.qbclass;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a class query.
 */
public class ClassQueryRs extends ResponseRetCountBase {

    private final List<ClassRet> classRetList = new ArrayList<>();

    public List<ClassRet> getClassRetList() {
        return classRetList;
    }
}
