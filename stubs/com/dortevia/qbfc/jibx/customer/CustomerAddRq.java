/*
 * Stand-in for com.dortevia.qbfc.jibx.customer.CustomerAddRq, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.customer;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to add a customer.
 */
public class CustomerAddRq extends RequestBase {

    private CustomerAdd customerAdd;

    public void setCustomerAdd(CustomerAdd customerAdd) {
        this.customerAdd = customerAdd;
    }
}
