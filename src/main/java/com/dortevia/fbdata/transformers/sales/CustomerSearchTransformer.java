/*
 * Holds one row of the customer search list as six final fields with no logic; the getters return
 * the values as passed, and the numeric fields and activeFlag are primitives that cannot be null.
 */
package com.dortevia.fbdata.transformers.sales;

import java.io.Serializable;

/**
 * A row of the customer search list.
 */
public class CustomerSearchTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int customerId;
    private final String customerName;
    private final String number;
    /**
     * jobDepth and parentId are neighbouring int parameters in the constructor, so passing them in
     * the wrong order compiles and goes unnoticed.
     */
    private final int jobDepth;
    private final int parentId;
    private final boolean activeFlag;

    public CustomerSearchTransformer(int customerId, String customerName, String number, int jobDepth,
            int parentId, boolean activeFlag) {
        this.customerId = customerId;
        this.customerName = customerName;
        this.number = number;
        this.jobDepth = jobDepth;
        this.parentId = parentId;
        this.activeFlag = activeFlag;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getNumber() {
        return number;
    }

    public int getJobDepth() {
        return jobDepth;
    }

    public int getParentId() {
        return parentId;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }
}
