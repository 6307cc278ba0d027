/*
 * Plain data holder for a vendor: identity, accounting links, money limits, default terms,
 * currency and a list of addresses. Every getter returns the field its setter stored, with no
 * checks or copying. Related fields such as currencyId, currencyName and currencyRate are set one
 * by one, and nothing here keeps them in step. The address list starts empty and is handed out by
 * reference, so callers change this vendor's addresses by editing the returned list.
 */
package com.dortevia.fbo.impl;

import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbo.Vendor;
import com.peldatec.util.Money;

import java.util.ArrayList;
import java.util.Date;

/**
 * The {@link Vendor} held in plain fields; it travels to clients by serialization.
 */
public class VendorImpl implements Vendor {

    /**
     * Fixed version number so serialized copies on clients stay readable as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    /**
     * A separate ID from id; both are plain ints that default to 0.
     */
    private int accountID;
    private String name;
    private String number;
    private boolean active;
    private String accountingID;
    private String accountingHash;
    /**
     * Money objects are stored and returned by reference; both limits start null when unset.
     */
    private Money creditLimit;
    private Money minOrderAmount;
    private Date dateCreated;
    /**
     * Read back through getDateModifed, which returns this field.
     */
    private Date dateModified;
    /**
     * A plain string, not a link to a user object.
     */
    private String lastChangeUser;
    private String note;
    private String status;
    private String defaultPaymentTerms;
    private String defaultShipTerms;
    /**
     * An int ID that defaults to 0 when unset.
     */
    private int defaultCarrier;
    private int currencyId;
    private String currencyName;
    /**
     * Boxed so it can be null when no rate is set, unlike currencyId, which defaults to 0.
     */
    private Double currencyRate;
    /**
     * Declared as ArrayList, not List, because the getter and setter use that type; it starts
     * empty so reading addresses works on a new object.
     */
    private ArrayList<AddressFpo> addresses = new ArrayList<>();

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public int getAccountID() {
        return accountID;
    }

    @Override
    public void setAccountID(int accountID) {
        this.accountID = accountID;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String getAccountingID() {
        return accountingID;
    }

    @Override
    public void setAccountingID(String accountingID) {
        this.accountingID = accountingID;
    }

    @Override
    public String getAccountingHash() {
        return accountingHash;
    }

    @Override
    public void setAccountingHash(String accountingHash) {
        this.accountingHash = accountingHash;
    }

    @Override
    public Money getCreditLimit() {
        return creditLimit;
    }

    @Override
    public void setCreditLimit(Money creditLimit) {
        this.creditLimit = creditLimit;
    }

    @Override
    public Money getMinOrderAmount() {
        return minOrderAmount;
    }

    @Override
    public void setMinOrderAmount(Money minOrderAmount) {
        this.minOrderAmount = minOrderAmount;
    }

    @Override
    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public Date getDateModifed() {
        return dateModified;
    }

    @Override
    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }

    @Override
    public String getLastChangeUser() {
        return lastChangeUser;
    }

    @Override
    public void setLastChangeUser(String lastChangeUser) {
        this.lastChangeUser = lastChangeUser;
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public void setNote(String note) {
        this.note = note;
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
    public String getDefaultPaymentTerms() {
        return defaultPaymentTerms;
    }

    @Override
    public void setDefaultPaymentTerms(String defaultPaymentTerms) {
        this.defaultPaymentTerms = defaultPaymentTerms;
    }

    @Override
    public String getDefaultShipTerms() {
        return defaultShipTerms;
    }

    @Override
    public void setDefaultShipTerms(String defaultShipTerms) {
        this.defaultShipTerms = defaultShipTerms;
    }

    @Override
    public int getDefaultCarrier() {
        return defaultCarrier;
    }

    @Override
    public void setDefaultCarrier(int defaultCarrier) {
        this.defaultCarrier = defaultCarrier;
    }

    @Override
    public int getCurrencyId() {
        return currencyId;
    }

    @Override
    public void setCurrencyId(int currencyId) {
        this.currencyId = currencyId;
    }

    @Override
    public String getCurrencyName() {
        return currencyName;
    }

    @Override
    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    @Override
    public Double getCurrencyRate() {
        return currencyRate;
    }

    @Override
    public void setCurrencyRate(Double currencyRate) {
        this.currencyRate = currencyRate;
    }

    @Override
    public ArrayList<AddressFpo> getAddresses() {
        return addresses;
    }

    @Override
    public void setAddresses(ArrayList<AddressFpo> addresses) {
        // Replaces the list with the caller's own object, which may be null; the caller's later
        // edits then show here.
        this.addresses = addresses;
    }
}
