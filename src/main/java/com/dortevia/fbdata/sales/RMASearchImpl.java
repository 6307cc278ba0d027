/*
 * Implements the row as plain mutable fields: setters store their arguments unchanged and getters
 * return them.
 */
package com.dortevia.fbdata.sales;

import java.util.Date;

/**
 * A row of the RMA search list.
 */
public class RMASearchImpl implements RMASearch {

    private static final long serialVersionUID = 1L;

    /**
     * Every field starts at 0 or null, unlike OrdersNeededOnSearchImpl, which gives its quantity a
     * starting value.
     */
    private int id;
    private String num;
    private String customer;
    private int customerID;
    private String status;
    private Date dateCreated;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getNum() {
        return num;
    }

    @Override
    public void setNum(String num) {
        this.num = num;
    }

    @Override
    public String getCustomer() {
        return customer;
    }

    @Override
    public void setCustomer(String customer) {
        this.customer = customer;
    }

    @Override
    public int getCustomerID() {
        return customerID;
    }

    @Override
    public void setCustomerID(int customerID) {
        this.customerID = customerID;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Stores the caller's Date object itself, so changing that Date later also changes this row.
     */
    @Override
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
