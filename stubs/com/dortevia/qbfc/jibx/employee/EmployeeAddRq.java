/*
 * Stand-in for com.dortevia.qbfc.jibx.employee.EmployeeAddRq, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.employee;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add an employee.
 */
public class EmployeeAddRq extends RequestBase {

    private EmployeeAdd employeeAdd;

    public void setEmployeeAdd(EmployeeAdd employeeAdd) {
        this.employeeAdd = employeeAdd;
    }
}
