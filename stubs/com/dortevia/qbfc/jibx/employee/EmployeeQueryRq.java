/*
 * Stand-in for com.dortevia.qbfc.jibx.employee.EmployeeQueryRq, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.employee;

import com.dortevia.qbfc.jibx.ListQueryWithOwnerID;
import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The query of employees.
 */
public class EmployeeQueryRq extends RequestBase {

    private ListQueryWithOwnerID listQueryWithOwnerID;

    public void setListQueryWithOwnerID(ListQueryWithOwnerID listQueryWithOwnerID) {
        this.listQueryWithOwnerID = listQueryWithOwnerID;
    }
}
