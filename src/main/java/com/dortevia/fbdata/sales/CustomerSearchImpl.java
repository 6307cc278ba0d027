/*
 * Holds a light copy of a customer for search lists and caches. One constructor copies the fields
 * from a CustomerFpo, and the copy carries the ancestor chain text so the full name can be built
 * without loading the parent records. Identity is the id alone, so two copies of one customer are
 * equal and hash alike, and the string form is the full name.
 */
package com.dortevia.fbdata.sales;

import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.customer.CustomerFpo;

import java.io.Serializable;
import java.util.Objects;

/**
 * A customer as kept in the customer cache and listed by the customer search: the fields that
 * orders and exports need without loading the customer record. The parent name is the colon
 * separated chain of the customer's ancestors ("Holdings:Acme"), empty for a top-level customer.
 */
public class CustomerSearchImpl implements FBData<CustomerSearchImpl>, Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    /**
     * Name, number and parent name start as empty strings, so an unfilled object shows "" rather
     * than "null".
     */
    private String name = "";
    private String number = "";
    private int parentID;
    private String parentName = "";
    /**
     * Copied from the customer record and not checked here.
     */
    private int jobDepth;
    private boolean active = true;
    private int accountId;
    private int currencyId;
    private int taxRateId;

    public CustomerSearchImpl() {
    }

    /**
     * Copies a customer record.
     *
     * @param parentName the names of the customer's ancestors, joined by colons; empty for none
     */
    public CustomerSearchImpl(CustomerFpo customerFpo, String parentName) {
        this.id = customerFpo.getId();
        this.name = customerFpo.getName();
        this.number = customerFpo.getNumber();
        this.parentID = customerFpo.getParentId();
        // A null chain is stored as "", so getFullName returns the bare name for it.
        this.parentName = parentName == null ? "" : parentName;
        this.jobDepth = customerFpo.getJobDepth();
        this.active = customerFpo.isActiveFlag();
        this.accountId = customerFpo.getAccountId();
        this.currencyId = customerFpo.getCurrencyId();
        this.taxRateId = customerFpo.getTaxRateId();
    }

    /**
     * The name with the ancestors' names before it ("Holdings:Acme:East"), or the plain name for
     * a top-level customer.
     */
    public String getFullName() {
        // A parent name of "Holdings:Acme" and a name of "East" give "Holdings:Acme:East"; an
        // empty parent name gives "East".
        if (parentName == null || parentName.isEmpty()) {
            return name;
        }
        return parentName + ":" + name;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // A null name is stored as given, so getFullName then returns null or ends in ":null".
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getParentID() {
        return parentID;
    }

    public void setParentID(int parentID) {
        this.parentID = parentID;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        // Maps null to "" like the constructor does, so parentName never becomes null through this
        // class.
        this.parentName = parentName == null ? "" : parentName;
    }

    public int getJobDepth() {
        return jobDepth;
    }

    public void setJobDepth(int jobDepth) {
        this.jobDepth = jobDepth;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getAccountId() {
        return accountId;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public int getTaxRateId() {
        return taxRateId;
    }

    /**
     * Customers are the same when their ids are, so a search list holds each customer once.
     */
    @Override
    public boolean equals(Object obj) {
        // Only the id is compared, so two copies with different names but the same id are equal.
        return obj instanceof CustomerSearchImpl other && other.id == id;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, matching equals, so two equal copies land in the same hash bucket.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // The string form is the full name, ancestors included.
        return getFullName();
    }
}
