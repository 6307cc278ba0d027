/*
 * Holds one sales order as a mutable value object: customer and contact text, bill-to and ship-to
 * addresses, carrier, terms, tax settings, money totals, currency data, lifecycle dates, line
 * items, custom fields and memos. Accessors read and write single fields with no validation, and
 * no total is computed from the items. Apart from plain storage, the class adds three things:
 * addSalesOrderItem builds a missing item list on demand, hasMemos answers safely when the memo
 * list is null, and getTableID reports the record type under which memos for this order are filed.
 */
package com.dortevia.fbo.impl.orders;

import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Memo;
import com.dortevia.fbo.Memos;
import com.dortevia.fbo.orders.SalesOrder;
import com.dortevia.fbo.orders.SalesOrderItem;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.peldatec.util.Money;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The {@link SalesOrder} held in plain fields; it travels to clients by serialization.
 */
public class SalesOrderImpl implements SalesOrder {

    /**
     * Both sides of Java serialization must carry the same number, or reading fails with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Default serialization matches fields by name and type, so renaming or retyping any field
     * below breaks exchange with a peer whose class still has the previous one. All int ids here,
     * including customerID, registerID, priorityId, carrierId and carrierServiceId, read 0 until
     * set.
     */
    private int id;
    private String number;
    private int typeID;
    private int status;
    private int customerID;
    private String customerName;
    private String customerContact;
    private String customerPO;
    private String vendorPONumber;
    private String salesman;
    private String salesmanInitials;
    private String userName;
    private String email;
    private String phone;
    private String uRL;
    private String note;
    private int revisionNum;
    private int registerID;
    private int priorityId;
    private boolean issueFlag;
    private String billToName;
    private String billToAddress;
    private String billToCity;
    private String billToState;
    private String billToZip;
    private String billToCountry;
    private String shipToName;
    private String shipToAddress;
    private String shipToCity;
    private String shipToState;
    private String shipToZip;
    private String shipToCountry;
    /**
     * Defaults to false; like the other flags, it changes only through its setter.
     */
    private boolean residentialFlag;
    private int carrierId;
    private String carrier;
    private int carrierServiceId;
    private String carrierService;
    private String fOB;
    /**
     * Free text here, whereas the purchase order keeps its shipping terms as an int; this class
     * stores whatever string it is given.
     */
    private String shippingTerms;
    private String paymentTerms;
    private String qBClass;
    private String locationGroup;
    private String taxRateName;
    /**
     * A primitive double that defaults to 0.0. It is stored as given: nothing here checks its
     * range or links it to totalTax or estimatedTax.
     */
    private double taxRatePercent;
    /**
     * Only a stored flag: changing it does not recompute totalPrice or totalTax.
     */
    private boolean totalIncludesTax;
    /**
     * These money fields start at Money.ZERO so a new order reads as zero rather than null. Field
     * initializers run only for instances built with new, though: a deserialized stream that lacks
     * one of these fields leaves it null.
     */
    private Money totalTax = Money.ZERO;
    private Money mcTotalTax = Money.ZERO;
    /**
     * Unlike the totals around it, this field has no initializer, so it stays null until
     * setEstimatedTax is called.
     */
    private Money estimatedTax;
    /**
     * totalPrice, itemTotal and cost are stored values, not sums over salesOrderItems. Adding an
     * item leaves them unchanged, so the caller keeps them consistent.
     */
    private Money totalPrice = Money.ZERO;
    private Money itemTotal = Money.ZERO;
    private Money cost = Money.ZERO;
    private String currencyName;
    private String currencyCode;
    /**
     * A boxed Double, so it may be null; unboxing a null result from getCurrencyRate throws
     * NullPointerException.
     */
    private Double currencyRate;
    private boolean priceIsHomeCurrency;
    private Date dateCreated;
    private Date dateIssued;
    private Date dateFirstShip;
    private Date dateCompleted;
    private Date dateExpired;
    private Date dateRevision;
    /**
     * Like every Date here, it is kept by reference, so mutating the object passed in or returned
     * changes this order; nothing orders the dates against each other.
     */
    private Date dateLastModified;
    /**
     * Declared as ArrayList, matching the getter and setter signatures, so setSalesOrderItems
     * accepts only ArrayList instances and not other List types.
     */
    private ArrayList<SalesOrderItem> salesOrderItems = new ArrayList<>();
    /**
     * Both lists start empty, but their setters accept null. hasMemos guards against a null
     * memoList; getCustomFieldList and getMemoList just return whatever is stored.
     */
    private List<CustomField> customFieldList = new ArrayList<>();
    private List<Memo> memoList = new ArrayList<>();

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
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
    public int getTypeID() {
        return typeID;
    }

    @Override
    public void setTypeID(int typeID) {
        this.typeID = typeID;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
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
    public String getCustomerName() {
        return customerName;
    }

    @Override
    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    @Override
    public String getCustomerContact() {
        return customerContact;
    }

    @Override
    public void setCustomerContact(String customerContact) {
        this.customerContact = customerContact;
    }

    @Override
    public String getCustomerPO() {
        return customerPO;
    }

    @Override
    public void setCustomerPO(String customerPO) {
        this.customerPO = customerPO;
    }

    @Override
    public String getVendorPONumber() {
        return vendorPONumber;
    }

    @Override
    public void setVendorPONumber(String vendorPONumber) {
        this.vendorPONumber = vendorPONumber;
    }

    @Override
    public String getSalesman() {
        return salesman;
    }

    @Override
    public void setSalesman(String salesman) {
        this.salesman = salesman;
    }

    @Override
    public String getSalesmanInitials() {
        return salesmanInitials;
    }

    @Override
    public void setSalesmanInitials(String salesmanInitials) {
        this.salesmanInitials = salesmanInitials;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public void setPhone(String phone) {
        this.phone = phone;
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
    public String getNote() {
        return note;
    }

    @Override
    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public int getRevisionNum() {
        return revisionNum;
    }

    @Override
    public void setRevisionNum(int revisionNum) {
        this.revisionNum = revisionNum;
    }

    @Override
    public int getRegisterID() {
        return registerID;
    }

    @Override
    public void setRegisterID(int registerID) {
        this.registerID = registerID;
    }

    @Override
    public int getPriorityId() {
        return priorityId;
    }

    @Override
    public void setPriorityId(int priorityId) {
        this.priorityId = priorityId;
    }

    @Override
    public boolean getIssueFlag() {
        return issueFlag;
    }

    @Override
    public void setIssueFlag(boolean issueFlag) {
        this.issueFlag = issueFlag;
    }

    @Override
    public String getBillToName() {
        return billToName;
    }

    @Override
    public void setBillToName(String billToName) {
        this.billToName = billToName;
    }

    @Override
    public String getBillToAddress() {
        return billToAddress;
    }

    @Override
    public void setBillToAddress(String billToAddress) {
        this.billToAddress = billToAddress;
    }

    @Override
    public String getBillToCity() {
        return billToCity;
    }

    @Override
    public void setBillToCity(String billToCity) {
        this.billToCity = billToCity;
    }

    @Override
    public String getBillToState() {
        return billToState;
    }

    @Override
    public void setBillToState(String billToState) {
        this.billToState = billToState;
    }

    @Override
    public String getBillToZip() {
        return billToZip;
    }

    @Override
    public void setBillToZip(String billToZip) {
        this.billToZip = billToZip;
    }

    @Override
    public String getBillToCountry() {
        return billToCountry;
    }

    @Override
    public void setBillToCountry(String billToCountry) {
        this.billToCountry = billToCountry;
    }

    @Override
    public String getShipToName() {
        return shipToName;
    }

    @Override
    public void setShipToName(String shipToName) {
        this.shipToName = shipToName;
    }

    @Override
    public String getShipToAddress() {
        return shipToAddress;
    }

    @Override
    public void setShipToAddress(String shipToAddress) {
        this.shipToAddress = shipToAddress;
    }

    @Override
    public String getShipToCity() {
        return shipToCity;
    }

    @Override
    public void setShipToCity(String shipToCity) {
        this.shipToCity = shipToCity;
    }

    @Override
    public String getShipToState() {
        return shipToState;
    }

    @Override
    public void setShipToState(String shipToState) {
        this.shipToState = shipToState;
    }

    @Override
    public String getShipToZip() {
        return shipToZip;
    }

    @Override
    public void setShipToZip(String shipToZip) {
        this.shipToZip = shipToZip;
    }

    @Override
    public String getShipToCountry() {
        return shipToCountry;
    }

    @Override
    public void setShipToCountry(String shipToCountry) {
        this.shipToCountry = shipToCountry;
    }

    @Override
    public boolean isResidentialFlag() {
        return residentialFlag;
    }

    @Override
    public void setResidentialFlag(boolean residentialFlag) {
        this.residentialFlag = residentialFlag;
    }

    @Override
    public int getCarrierId() {
        return carrierId;
    }

    @Override
    public void setCarrierId(int carrierId) {
        this.carrierId = carrierId;
    }

    @Override
    public String getCarrier() {
        return carrier;
    }

    @Override
    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    @Override
    public int getCarrierServiceId() {
        return carrierServiceId;
    }

    @Override
    public void setCarrierServiceId(int carrierServiceId) {
        this.carrierServiceId = carrierServiceId;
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
    public String getFOB() {
        return fOB;
    }

    @Override
    public void setFOB(String fOB) {
        this.fOB = fOB;
    }

    @Override
    public String getShippingTerms() {
        return shippingTerms;
    }

    @Override
    public void setShippingTerms(String shippingTerms) {
        this.shippingTerms = shippingTerms;
    }

    @Override
    public String getPaymentTerms() {
        return paymentTerms;
    }

    @Override
    public void setPaymentTerms(String paymentTerms) {
        this.paymentTerms = paymentTerms;
    }

    @Override
    public String getQBClass() {
        return qBClass;
    }

    @Override
    public void setQBClass(String qBClass) {
        this.qBClass = qBClass;
    }

    @Override
    public String getLocationGroup() {
        return locationGroup;
    }

    @Override
    public void setLocationGroup(String locationGroup) {
        this.locationGroup = locationGroup;
    }

    @Override
    public String getTaxRateName() {
        return taxRateName;
    }

    @Override
    public void setTaxRateName(String taxRateName) {
        this.taxRateName = taxRateName;
    }

    @Override
    public double getTaxRatePercent() {
        return taxRatePercent;
    }

    @Override
    public void setTaxRatePercent(double taxRatePercent) {
        this.taxRatePercent = taxRatePercent;
    }

    @Override
    public boolean isTotalIncludesTax() {
        return totalIncludesTax;
    }

    @Override
    public void setTotalIncludesTax(boolean totalIncludesTax) {
        this.totalIncludesTax = totalIncludesTax;
    }

    @Override
    public Money getTotalTax() {
        return totalTax;
    }

    @Override
    public void setTotalTax(Money totalTax) {
        this.totalTax = totalTax;
    }

    @Override
    public Money getMcTotalTax() {
        return mcTotalTax;
    }

    @Override
    public void setMcTotalTax(Money mcTotalTax) {
        this.mcTotalTax = mcTotalTax;
    }

    @Override
    public Money getEstimatedTax() {
        return estimatedTax;
    }

    @Override
    public void setEstimatedTax(Money estimatedTax) {
        this.estimatedTax = estimatedTax;
    }

    @Override
    public Money getTotalPrice() {
        return totalPrice;
    }

    @Override
    public void setTotalPrice(Money totalPrice) {
        this.totalPrice = totalPrice;
    }

    @Override
    public Money getItemTotal() {
        return itemTotal;
    }

    @Override
    public void setItemTotal(Money itemTotal) {
        this.itemTotal = itemTotal;
    }

    @Override
    public Money getCost() {
        return cost;
    }

    @Override
    public void setCost(Money cost) {
        this.cost = cost;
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
    public boolean isPriceIsHomeCurrency() {
        return priceIsHomeCurrency;
    }

    @Override
    public void setPriceIsHomeCurrency(boolean priceIsHomeCurrency) {
        this.priceIsHomeCurrency = priceIsHomeCurrency;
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
    public Date getDateIssued() {
        return dateIssued;
    }

    @Override
    public void setDateIssued(Date dateIssued) {
        this.dateIssued = dateIssued;
    }

    @Override
    public Date getDateFirstShip() {
        return dateFirstShip;
    }

    @Override
    public void setDateFistShip(Date dateFirstShip) {
        // Writes the field that getDateFirstShip reads.
        this.dateFirstShip = dateFirstShip;
    }

    @Override
    public Date getDateCompleted() {
        return dateCompleted;
    }

    @Override
    public void setDateCompleted(Date dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    @Override
    public Date getDateExpired() {
        return dateExpired;
    }

    @Override
    public void setDateExpired(Date dateExpired) {
        this.dateExpired = dateExpired;
    }

    @Override
    public Date getDateRevision() {
        return dateRevision;
    }

    @Override
    public void setDateRevision(Date dateRevision) {
        this.dateRevision = dateRevision;
    }

    @Override
    public Date getDateLastModified() {
        return dateLastModified;
    }

    @Override
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @Override
    public ArrayList<SalesOrderItem> getSalesOrderItems() {
        // Returns the live list, so callers that add or remove through it change this order; it is
        // null after setSalesOrderItems(null).
        return salesOrderItems;
    }

    @Override
    public void setSalesOrderItems(ArrayList<SalesOrderItem> salesOrderItems) {
        // Keeps the caller's list object; addSalesOrderItem later appends into that same list,
        // which the caller can still see.
        this.salesOrderItems = salesOrderItems;
    }

    @Override
    public List<CustomField> getCustomFieldList() {
        // Returns the stored list itself, which may be null if the setter was given null.
        return customFieldList;
    }

    @Override
    public void setCustomFieldList(List<CustomField> customFieldList) {
        this.customFieldList = customFieldList;
    }

    @Override
    public List<Memo> getMemoList() {
        return memoList;
    }

    @Override
    public void setMemoList(List<Memo> memoList) {
        // Stores the list as given; hasMemos reads it afterwards.
        this.memoList = memoList;
    }

    @Override
    public void addSalesOrderItem(SalesOrderItem salesOrderItem) {
        // Recovers from setSalesOrderItems(null): the next add creates a fresh list, so adding
        // item A leaves [A] instead of throwing NullPointerException.
        if (salesOrderItems == null) {
            salesOrderItems = new ArrayList<>();
        }
        // Appends without a duplicate or null check. It does not set the item's order reference or
        // line number, and it does not update any totals.
        salesOrderItems.add(salesOrderItem);
    }

    @Override
    public boolean hasMemos() {
        // Null-safe test before iterating: a null list gives false, an empty list gives false, and
        // [m] gives true.
        return memoList != null && !memoList.isEmpty();
    }

    /** Memos of a sales order are stored under the sales order record type. */
    @Override
    public int getTableID() {
        // Depends on no field, so every sales order returns the same value, even one whose id was
        // never set.
        return RecordTypeConst.SO.getId();
    }
}
