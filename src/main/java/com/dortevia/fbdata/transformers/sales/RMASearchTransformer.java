/*
 * Holds one RMA search result as six values fixed by the constructor and returned unchanged by the
 * getters. customerId travels alongside the customerName that is shown.
 */
package com.dortevia.fbdata.transformers.sales;

import java.io.Serializable;
import java.util.Date;

/**
 * A row of the RMA search list.
 */
public class RMASearchTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int rmaId;
    private final String rmaNum;
    private final int customerId;
    private final String customerName;
    private final String rmaStatusName;
    private final Date dateCreated;

    /**
     * rmaStatusName arrives already as text, so the row carries no status id to compare against.
     */
    public RMASearchTransformer(int rmaId, String rmaNum, int customerId, String customerName,
            String rmaStatusName, Date dateCreated) {
        this.rmaId = rmaId;
        this.rmaNum = rmaNum;
        this.customerId = customerId;
        this.customerName = customerName;
        this.rmaStatusName = rmaStatusName;
        this.dateCreated = dateCreated;
    }

    public int getRmaId() {
        return rmaId;
    }

    public String getRmaNum() {
        return rmaNum;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getRmaStatusName() {
        return rmaStatusName;
    }

    /**
     * Returns the Date instance passed to the constructor, not a copy, so changing it changes this
     * row as well.
     */
    public Date getDateCreated() {
        return dateCreated;
    }
}
