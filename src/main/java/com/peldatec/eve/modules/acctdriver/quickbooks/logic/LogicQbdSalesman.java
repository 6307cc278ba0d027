/*
 * Makes sure a QuickBooks sales rep exists for a user, keyed by the user's initials, and creates
 * it when absent. The checks run from cheapest to most costly: the shared salesman set in qbCache,
 * then a sales rep query by initials, then an employee query by display name. When no employee
 * matches, one batched request carries an employee add followed by the sales rep add, and the
 * replies are read back by position in that order. Initials enter the cache only after a
 * successful add.
 */
package com.peldatec.eve.modules.acctdriver.quickbooks.logic;

import com.peldatec.common.data.accounting.QBCache;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.Util;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.qb.NexusConnectionManager;
import com.dortevia.qbfc.jibx.ListQuery;
import com.dortevia.qbfc.jibx.ListQueryWithOwnerID;
import com.dortevia.qbfc.jibx.QBXML;
import com.dortevia.qbfc.jibx.QBXMLMsgsRq;
import com.dortevia.qbfc.jibx.employee.EmployeeAdd;
import com.dortevia.qbfc.jibx.employee.EmployeeAddRq;
import com.dortevia.qbfc.jibx.employee.EmployeeAddRs;
import com.dortevia.qbfc.jibx.employee.EmployeeQueryRq;
import com.dortevia.qbfc.jibx.employee.EmployeeQueryRs;
import com.dortevia.qbfc.jibx.salesrep.SalesRepAdd;
import com.dortevia.qbfc.jibx.salesrep.SalesRepAddRq;
import com.dortevia.qbfc.jibx.salesrep.SalesRepAddRs;
import com.dortevia.qbfc.jibx.salesrep.SalesRepQueryRq;
import com.dortevia.qbfc.jibx.salesrep.SalesRepQueryRs;
import com.dortevia.sdk.constants.quickbooks.QbStatusConst;
import com.dortevia.util.logging.AccountingLogger;

public class LogicQbdSalesman {

    /**
     * Sends every query and add request to QuickBooks, while qbCache holds the set of initials
     * already known to exist and is shared with other callers.
     */
    private NexusConnectionManager nexus;
    private QBCache qbCache;

    public LogicQbdSalesman(final NexusConnectionManager nexus, final QBCache qbCache) {
        this.nexus = nexus;
        this.qbCache = qbCache;
    }

    // ////////////////////////////////////////////////////////////
    // ensureSalesmanExists
    // ////////////////////////////////////////////////////////////
    /**
     * check to see if a sales rep exists and create one if it doesn't
     */
    public boolean ensureSalesmanExists(final SysUserFpo sysUserFpo) throws FBException {
        AccountingLogger.debug("Checking salesman - " + sysUserFpo.getDisplayName());
        String salesmanInitials = sysUserFpo.getInitials();
        // A cache hit avoids any round trip. Reps found by the query below are not added to the
        // cache, so they are queried again on later calls.
        if (qbCache.getCachedSalesman().contains(salesmanInitials)) {
            return true;
        }
        String salesRepListId = getSalesRepListId(salesmanInitials);
        if (salesRepListId != null) {
            return true;
        }
        String userFullName = sysUserFpo.getDisplayName();
        // The name is checked only after both lookups, so a user without a display name still
        // passes when the rep already exists.
        if (Util.isEmpty(userFullName)) {
            throw new FBException("Cannot create a salesman in QuickBooks without a name.");
        }
        String employeeListId = getEmployeeListId(userFullName);
        QBXML request = null;
        if (employeeListId == null) {
            EmployeeAddRq employeeAddRq = new EmployeeAddRq();
            request = new QBXML(employeeAddRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
            EmployeeAdd employeeAdd = new EmployeeAdd();
            employeeAddRq.setEmployeeAdd(employeeAdd);
            // First and last names are copied only when non-empty, and both getters must return
            // non-null because length() is called on them directly.
            if (sysUserFpo.getFirstName().length() > 0) {
                employeeAdd.setFirstName(sysUserFpo.getFirstName());
            }
            if (sysUserFpo.getLastName().length() > 0) {
                employeeAdd.setLastName(sysUserFpo.getLastName());
            }
        }
        SalesRepAddRq salesRepAddRq = new SalesRepAddRq();
        // A null request means an employee already exists, so the rep add goes alone; otherwise it
        // is appended after the employee add and both travel in one message.
        if (request == null) {
            request = new QBXML(salesRepAddRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
        } else {
            request.addRequest(salesRepAddRq);
        }
        SalesRepAdd salesRepAdd = new SalesRepAdd();
        salesRepAddRq.setSalesRepAdd(salesRepAdd);
        salesRepAdd.setInitial(salesmanInitials);
        salesRepAdd.setVendorFullName(userFullName);
        QBXML response = nexus.send(request);
        // Reply position follows request order: with a new employee its reply is at 0 and the rep
        // reply at 1, and with an existing employee the rep reply is at 0.
        int index = 0;
        if (employeeListId == null) {
            EmployeeAddRs employeeAddRs = response.getResponse(index++, EmployeeAddRs.class);
            if (employeeAddRs == null || !QbStatusConst.isSuccess(employeeAddRs.getStatusCode())) {
                String errorMessage = "Unable to create employee " + userFullName + " in QuickBooks.";
                if (employeeAddRs != null) {
                    errorMessage += ("\n" + employeeAddRs.getStatusMessage());
                }
                throw new FBException(errorMessage);
            }
        }
        SalesRepAddRs salesRepAddRs = response.getResponse(index, SalesRepAddRs.class);
        // The method either returns true or throws; it never returns false.
        if (salesRepAddRs != null && QbStatusConst.isSuccess(salesRepAddRs.getStatusCode())) {
            qbCache.getCachedSalesman().add(salesmanInitials);
            return true;
        }
        String errorMessage = "Unable to create sales rep with initials " + salesmanInitials + " in QuickBooks.";
        if (salesRepAddRs != null) {
            errorMessage += ("\n" + salesRepAddRs.getStatusMessage());
        }
        throw new FBException(errorMessage);
    }

    /**
     * ensureSalesmanExists helper method, check for existence of an employee by employee name
     */
    private String getEmployeeListId(final String userFullName) {
        // Returns the ListID of the first employee matching the full name. A null reply, a failed
        // status or an empty list all give null, which the caller treats as no employee and so
        // adds one.
        EmployeeQueryRq employeeQueryRq = new EmployeeQueryRq();
        employeeQueryRq.setListQueryWithOwnerID(new ListQueryWithOwnerID(userFullName));
        QBXML request = new QBXML(employeeQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
        QBXML response = nexus.send(request);
        EmployeeQueryRs employeeQueryRs = response.getResponse(EmployeeQueryRs.class);
        if (employeeQueryRs != null && QbStatusConst.isSuccess(employeeQueryRs.getStatusCode()) && employeeQueryRs.sizeEmployeeRetList() > 0) {
            return employeeQueryRs.getEmployeeRet(0).getListCore().getListID();
        }
        return null;
    }

    /**
     * ensureSalesmanExists helper method, check for existence of a sales rep by initials
     */
    private String getSalesRepListId(final String salesRepInitials) {
        SalesRepQueryRq salesRepQueryRq = new SalesRepQueryRq();
        // The list query is attached after the request wraps salesRepQueryRq, which works because
        // the same object is filled in before send. The first matching rep's ListID is returned,
        // or null on any failure or empty result.
        QBXML request = new QBXML(salesRepQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
        ListQuery listQuery = new ListQuery();
        salesRepQueryRq.setListQuery(listQuery);
        listQuery.addFullName(salesRepInitials);
        QBXML response = nexus.send(request);
        SalesRepQueryRs salesRepQueryRs = response.getResponse(SalesRepQueryRs.class);
        if (salesRepQueryRs != null && QbStatusConst.isSuccess(salesRepQueryRs.getStatusCode()) && !Util.isEmpty(salesRepQueryRs.getSalesRepRetList())) {
            return salesRepQueryRs.getSalesRepRet(0).getListCore().getListID();
        }
        return null;
    }
}
