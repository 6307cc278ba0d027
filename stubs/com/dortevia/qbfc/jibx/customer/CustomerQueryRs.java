/*
 * Stand-in for com.dortevia.qbfc.jibx.customer.CustomerQueryRs, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.customer;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a customer query.
 */
public class CustomerQueryRs extends ResponseRetCountBase {

    private final List<CustomerRet> customerRetList = new ArrayList<>();

    public List<CustomerRet> getCustomerRetList() {
        return customerRetList;
    }

    /**
     * The element at the index, or null past the end of the list.
     */
    public CustomerRet getCustomerRet(int index) {
        return index < customerRetList.size() ? customerRetList.get(index) : null;
    }
}
