/*
 * Stand-in for com.dortevia.qbfc.jibx.employee.EmployeeQueryRs, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.employee;

import com.dortevia.qbfc.jibx.ListCore;
import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to an employee query.
 */
public class EmployeeQueryRs extends ResponseRetCountBase {

    private final List<EmployeeRet> employeeRetList = new ArrayList<>();

    /**
     * The element at the index, or null past the end of the list.
     */
    public EmployeeRet getEmployeeRet(int index) {
        return index < employeeRetList.size() ? employeeRetList.get(index) : null;
    }

    public int sizeEmployeeRetList() {
        return employeeRetList.size();
    }

    /**
     * An employee returned by QuickBooks.
     */
    public static class EmployeeRet {

        private ListCore listCore;

        public ListCore getListCore() {
            return listCore;
        }
    }
}
