/*
 * Declares a customer record as a serializable bean of getters and setters that is passed whole
 * between server and clients. Most members are plain properties, and money values use Money.
 * Custom fields come in two forms: a map keyed by Integer holding JsonCustomField values, and a
 * List of CustomField. Addresses are an ArrayList of AddressFpo that addAddress extends one at a
 * time. setJobDepth is the only member that declares a checked exception, so any code that sets
 * the depth must handle FbiException.
 */
package com.dortevia.fbo;

import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.util.FbiException;
import com.peldatec.util.Money;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A customer as imported, exported and handed to clients, with its addresses; terms, carrier,
 * status, tax rate and salesperson are held by name.
 */
public interface Customer extends Serializable {

    int getCustomerID();

    void setCustomerID(int customerID);

    int getAccount();

    void setAccount(int account);

    String getName();

    void setName(String name);

    String getFullName();

    void setFullName(String fullName);

    String getNumber();

    void setNumber(String number);

    int getParentID();

    void setParentID(int parentID);

    boolean getActiveFlag();

    void setActiveFlag(boolean activeFlag);

    String getAccountingID();

    void setAccountingID(String accountingID);

    String getAccountingHash();

    void setAccountingHash(String accountingHash);

    Money getCreditLimit();

    void setCreditLimit(Money creditLimit);

    Money getBalance();

    void setBalance(Money balance);

    Money getQBLimit();

    void setQBLimit(Money qBLimit);

    Date getDateCreated();

    void setDateCreated(Date dateCreated);

    Date getDateModified();

    void setDateModified(Date dateModified);

    String getLastChangeUser();

    void setLastChangeUser(String lastChangeUser);

    String getNote();

    void setNote(String note);

    String getURL();

    void setURL(String uRL);

    boolean getTaxExempt();

    void setTaxExempt(boolean taxExempt);

    String getTaxExemptNumber();

    void setTaxExemptNumber(String taxExemptNumber);

    String getTaxRate();

    void setTaxRate(String taxRate);

    String getStatus();

    void setStatus(String status);

    String getDefaultPaymentTerms();

    void setDefaultPaymentTerms(String defaultPaymentTerms);

    String getDefaultShipTerms();

    void setDefaultShipTerms(String defaultShipTerms);

    String getDefaultCarrier();

    void setDefaultCarrier(String defaultCarrier);

    String getCarrierService();

    void setCarrierService(String carrierService);

    String getDefaultSalesperson();

    void setDefaultSalesperson(String defaultSalesperson);

    /**
     * The salesperson is also carried by getDefaultSalesperson and getDefaultSalespersonUsername.
     * These are three separate properties, and this interface does nothing to tie them together.
     */
    int getDefaultSalespersonId();

    void setDefaultSalespersonId(int defaultSalespersonId);

    String getDefaultSalespersonUsername();

    void setDefaultSalespersonUsername(String defaultSalespersonUsername);

    String getQuickBooksClassName();

    void setQuickBooksClassName(String quickBooksClassName);

    int getCurrencyId();

    void setCurrencyId(int currencyId);

    String getCurrencyName();

    void setCurrencyName(String currencyName);

    String getCurrencyCode();

    void setCurrencyCode(String currencyCode);

    /** The exchange rate of the customer's currency; null when none was given. */
    Double getCurrencyRate();

    /**
     * The setter takes a boxed Double, so null can be stored. Assigning the getter's result to a
     * primitive double then throws NullPointerException.
     */
    void setCurrencyRate(Double currencyRate);

    /**
     * This map is a second form of custom fields alongside the List of CustomField below. Each
     * form has its own setter, and this interface does not keep them in step.
     */
    Map<Integer, JsonCustomField> getCustomFieldMap();

    void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap);

    List<CustomField> getCustomFields();

    void setCustomFields(List<CustomField> customFields);

    /**
     * The return type is ArrayList rather than List, so implementations must hand back an
     * ArrayList and callers may use ArrayList methods directly.
     */
    ArrayList<AddressFpo> getAddresses();

    void setAddresses(ArrayList<AddressFpo> addresses);

    /**
     * Reading the depth declares no exception; only setJobDepth declares FbiException.
     */
    int getJobDepth();

    /**
     * Sets how deep the customer stands under its parents (1 for a top-level customer).
     *
     * @throws FbiException when the depth is deeper than a customer hierarchy may go (5 levels)
     */
    void setJobDepth(int jobDepth) throws FbiException;

    /** Adds an address to the customer's address list. */
    void addAddress(AddressFpo address);
}
