/*
 * Stand-in for com.dortevia.qbfc.jibx.employee.EmployeeAddRs, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.employee;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to an employee add.
 */
public class EmployeeAddRs extends ResponseBase {
}
