/*
 * Stand-in for com.dortevia.qbfc.jibx.employee.EmployeeAdd, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.employee;

/**
 * A new employee.
 */
public class EmployeeAdd {

    private String firstName;
    private String lastName;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
