/*
 * Stand-in for com.dortevia.qbfc.jibx.customer.CustomerAddRs, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.customer;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to a customer add.
 */
public class CustomerAddRs extends ResponseBase {

    private CustomerRet customerRet;

    public CustomerRet getCustomerRet() {
        return customerRet;
    }
}
