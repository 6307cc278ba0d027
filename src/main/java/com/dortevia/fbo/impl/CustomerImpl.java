/*
 * Holds one customer as plain fields: id, account, names and number, parent and job depth,
 * accounting id and hash, money limits and balance, audit dates, tax, default order terms,
 * salesperson, currency, custom fields and addresses. Almost every setter stores its value without
 * checks; only setJobDepth refuses a value, throwing FbiException for depths above MAX_JOB_DEPTH.
 * The three collections start empty and are handed out as the held objects, so callers that add to
 * them change this customer directly. addAddress rebuilds the address list if setAddresses left it
 * null.
 */
package com.dortevia.fbo.impl;

import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Customer;
import com.dortevia.util.FbiException;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@link Customer} held in plain fields; it travels to clients by serialization.
 */
public class CustomerImpl implements Customer {

    private static final long serialVersionUID = 1L;

    /** The deepest level a job (sub-customer) may stand under its top-level customer. */
    private static final int MAX_JOB_DEPTH = 5;

    /**
     * Stays zero until setJobDepth stores a value, which must not exceed MAX_JOB_DEPTH.
     */
    private int jobDepth;

    private int customerID;
    private int account;
    private String name;
    private String fullName;
    private String number;
    /**
     * Zero until set; the value is stored as given and is not compared with customerID.
     */
    private int parentID;
    /**
     * A plain boolean, so a new customer starts inactive until setActiveFlag(true) is called.
     */
    private boolean activeFlag;
    private String accountingID;
    /**
     * Set and read independently of accountingID; nothing here computes or compares it.
     */
    private String accountingHash;
    /**
     * The Money fields start null and are never defaulted here, so reading creditLimit, balance or
     * qBLimit before they are set gives null.
     */
    private Money creditLimit;
    private Money balance;
    private Money qBLimit;
    /**
     * Date is mutable and the getters return the held object, so changing a returned date changes
     * this customer's date too.
     */
    private Date dateCreated;
    private Date dateModified;
    private String lastChangeUser;
    private String note;
    private String uRL;
    /**
     * taxExempt and taxExemptNumber are set separately; a number may be stored while the flag is
     * false, and the other way round.
     */
    private boolean taxExempt;
    private String taxExemptNumber;
    private String taxRate;
    private String status;
    private String defaultPaymentTerms;
    private String defaultShipTerms;
    private String defaultCarrier;
    private String carrierService;
    /**
     * The salesperson is held three ways (name, id, username), each with its own setter; nothing
     * here keeps them pointing at the same person.
     */
    private String defaultSalesperson;
    private int defaultSalespersonId;
    private String defaultSalespersonUsername;
    private String quickBooksClassName;
    /**
     * Currency id, name, code and rate are likewise stored independently; the rate is a boxed
     * Double and may be null, unlike currencyId, which defaults to zero.
     */
    private int currencyId;
    private String currencyName;
    private String currencyCode;
    private Double currencyRate;
    /**
     * Keyed by Integer; starts empty and is replaced wholesale by setCustomFieldMap, with no link
     * kept to customFields.
     */
    private Map<Integer, JsonCustomField> customFieldMap = new HashMap<>();
    private List<CustomField> customFields = new ArrayList<>();
    /**
     * Starts empty; setAddresses may replace it with any list, null included, which addAddress
     * then handles.
     */
    private ArrayList<AddressFpo> addresses = new ArrayList<>();

    @Override
    public int getCustomerID() {
        return customerID;
    }

    @Override
    public void setCustomerID(int customerID) {
        this.customerID = customerID;
    }

    @Override
    public int getAccount() {
        return account;
    }

    @Override
    public void setAccount(int account) {
        this.account = account;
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
    public String getFullName() {
        return fullName;
    }

    @Override
    public void setFullName(String fullName) {
        this.fullName = fullName;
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
    public int getParentID() {
        return parentID;
    }

    @Override
    public void setParentID(int parentID) {
        this.parentID = parentID;
    }

    @Override
    public boolean getActiveFlag() {
        return activeFlag;
    }

    @Override
    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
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
    public Money getBalance() {
        return balance;
    }

    @Override
    public void setBalance(Money balance) {
        this.balance = balance;
    }

    @Override
    public Money getQBLimit() {
        return qBLimit;
    }

    @Override
    public void setQBLimit(Money qBLimit) {
        this.qBLimit = qBLimit;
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
    public Date getDateModified() {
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
    public String getURL() {
        return uRL;
    }

    @Override
    public void setURL(String uRL) {
        this.uRL = uRL;
    }

    @Override
    public boolean getTaxExempt() {
        return taxExempt;
    }

    @Override
    public void setTaxExempt(boolean taxExempt) {
        this.taxExempt = taxExempt;
    }

    @Override
    public String getTaxExemptNumber() {
        return taxExemptNumber;
    }

    @Override
    public void setTaxExemptNumber(String taxExemptNumber) {
        this.taxExemptNumber = taxExemptNumber;
    }

    @Override
    public String getTaxRate() {
        return taxRate;
    }

    @Override
    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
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
    public String getDefaultCarrier() {
        return defaultCarrier;
    }

    @Override
    public void setDefaultCarrier(String defaultCarrier) {
        this.defaultCarrier = defaultCarrier;
    }

    @Override
    public String getCarrierService() {
        return carrierService;
    }

    @Override
    public void setCarrierService(String carrierService) {
        this.carrierService = carrierService;
    }

    @Override
    public String getDefaultSalesperson() {
        return defaultSalesperson;
    }

    @Override
    public void setDefaultSalesperson(String defaultSalesperson) {
        this.defaultSalesperson = defaultSalesperson;
    }

    @Override
    public int getDefaultSalespersonId() {
        return defaultSalespersonId;
    }

    @Override
    public void setDefaultSalespersonId(int defaultSalespersonId) {
        this.defaultSalespersonId = defaultSalespersonId;
    }

    @Override
    public String getDefaultSalespersonUsername() {
        return defaultSalespersonUsername;
    }

    @Override
    public void setDefaultSalespersonUsername(String defaultSalespersonUsername) {
        this.defaultSalespersonUsername = defaultSalespersonUsername;
    }

    @Override
    public String getQuickBooksClassName() {
        return quickBooksClassName;
    }

    @Override
    public void setQuickBooksClassName(String quickBooksClassName) {
        this.quickBooksClassName = quickBooksClassName;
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
    public String getCurrencyCode() {
        return currencyCode;
    }

    @Override
    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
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
    public Map<Integer, JsonCustomField> getCustomFieldMap() {
        return customFieldMap;
    }

    @Override
    public void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap) {
        // Replaces the map reference; the old map is no longer read by this customer.
        this.customFieldMap = customFieldMap;
    }

    @Override
    public List<CustomField> getCustomFields() {
        return customFields;
    }

    @Override
    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    @Override
    public ArrayList<AddressFpo> getAddresses() {
        // Returns the held list; callers adding through it bypass addAddress but reach the same
        // list.
        return addresses;
    }

    @Override
    public void setAddresses(ArrayList<AddressFpo> addresses) {
        // Stores the reference as given; a later addAddress appends to this very list, or starts a
        // new one if it is null.
        this.addresses = addresses;
    }

    @Override
    public int getJobDepth() {
        return jobDepth;
    }

    @Override
    public void setJobDepth(int jobDepth) throws FbiException {
        // Only values above MAX_JOB_DEPTH are refused: 5 is stored, 6 throws and leaves the
        // previous depth in place.
        if (jobDepth > MAX_JOB_DEPTH) {
            // The message text is built from MAX_JOB_DEPTH, so changing the constant changes the
            // message too.
            throw new FbiException(FbiMessage.CUSTOMER_INVALID,
                    "A customer can be at most " + MAX_JOB_DEPTH + " levels deep.");
        }
        this.jobDepth = jobDepth;
    }

    @Override
    public void addAddress(AddressFpo address) {
        // Recreates the list when setAddresses stored null, so adding an address never fails for
        // that reason.
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        // Appends without checking for duplicates or null; the same address added twice appears
        // twice.
        addresses.add(address);
    }
}
