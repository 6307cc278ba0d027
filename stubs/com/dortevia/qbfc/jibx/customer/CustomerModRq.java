/*
 * Stand-in for com.dortevia.qbfc.jibx.customer.CustomerModRq, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.customer;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The request to modify a customer.
 */
public class CustomerModRq extends RequestBase {

    private CustomerMod customerMod;

    public void setCustomerMod(CustomerMod customerMod) {
        this.customerMod = customerMod;
    }
}
