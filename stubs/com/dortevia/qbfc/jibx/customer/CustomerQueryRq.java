/*
 * Stand-in for com.dortevia.qbfc.jibx.customer.CustomerQueryRq, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.customer;

import com.dortevia.qbfc.jibx.base.RequestIteratorBase;

/**
 * The query of customers.
 */
public class CustomerQueryRq extends RequestIteratorBase {

    private CustomerListQuery customerListQuery;

    public void setCustomerListQuery(CustomerListQuery customerListQuery) {
        this.customerListQuery = customerListQuery;
    }
}
