/*
 * Collects the conditions of one sales order search in a serializable value object that a caller
 * fills through its setters or constructors and passes on whole. It does no matching itself and
 * never checks its values; every getter returns the stored value unchanged. Conditions that are
 * never set keep the defaults that mean leave out: null texts, dates, money and lists, ids of 0,
 * and false flags.
 */
package com.dortevia.fbdata.sales;

import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.so.PaidStatusConst;
import com.peldatec.util.Money;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The conditions of a sales order search. Texts match any part of their field; empty texts, null
 * dates and money and ids of 0 or less leave a condition out. The status holds a status id (or
 * a comma separated list of them), where the ALL_OPEN and FOR_CALENDAR ids stand for groups of
 * statuses. The location group holds an id, a list of ids ("[1, 2]") or a name. The print and
 * email pairs keep the orders to be printed (emailed) or not; both or neither set leave it out.
 * The salesman is a user id or a salesman name. A start and count page the result when count is
 * above 0.
 */
public class SOSearchParams implements Serializable {

    /**
     * Changing this number stops parameter objects serialized before the change from reading back.
     */
    private static final long serialVersionUID = 1L;

    private String soNum;
    /**
     * Kept as text so it can carry one id or several, for example "20,25" for two statuses;
     * nothing here parses or checks it.
     */
    private String status;
    /**
     * start and count default to 0, so a search built without them is not paged, since paging
     * needs count above 0.
     */
    private int start;
    private int count;
    private String customerPONum;
    private String vendorPONum;
    private String customerName;
    private String accountNumber;
    private String billTo;
    private String shipTo;
    private String productNum;
    private String productDesc;
    private String productDetails;
    private String customerPartNum;
    private String salesman;
    /**
     * Compared as an id, so the default 0 leaves the carrier out of the search.
     */
    private int carrierId;
    /**
     * Either money bound may be null on its own, which leaves that side of the range open; nothing
     * here checks that startMoney is not above endMoney.
     */
    private Money startMoney;
    private Money endMoney;
    /**
     * Null until set, which leaves the paid status out of the search.
     */
    private PaidStatusConst paidStatus;
    /**
     * Text rather than an int so it can hold each of the three forms, for example "3", "[3, 7]" or
     * a group name; nothing here tells them apart.
     */
    private String locGrp;
    private String type;
    /**
     * False by default, so this condition is off unless a caller sets it.
     */
    private boolean limitToUser;
    /**
     * Each date condition is a From/To pair. Either end may be null to leave that side open, and
     * the pairs are independent of one another.
     */
    private Date dateIssuedFrom;
    private Date dateIssuedTo;
    private Date dateCreatedFrom;
    private Date dateCreatedTo;
    private Date dateLastModifiedFrom;
    private Date dateLastModifiedTo;
    private Date dateFirstShipFrom;
    private Date dateFirstShipTo;
    private Date dateCompletedFrom;
    private Date dateCompletedTo;
    /**
     * All four flags default to false, so a new object leaves both the print and the email
     * conditions out. printYes true with printNo false keeps only orders marked to be printed,
     * while true and true behaves like false and false.
     */
    private boolean printYes;
    private boolean printNo;
    private boolean emailYes;
    private boolean emailNo;
    /**
     * Both custom field lists are null until set. They are stored as the caller's own list
     * objects, so later changes to a list show up in this search.
     */
    private List<CustomField> customFields;
    private List<CustomField> itemCustomFields;

    public SOSearchParams() {
    }

    /**
     * Leaves start and count at 0, giving an unpaged search on the order number and status alone;
     * every other condition keeps its default.
     */
    public SOSearchParams(String soNum, String status) {
        this.soNum = soNum;
        this.status = status;
    }

    /**
     * Sets the number and status through the two-argument constructor first, then the paging
     * values. With count 0 the result is the same as that constructor, whatever start holds.
     */
    public SOSearchParams(String soNum, String status, int start, int count) {
        this(soNum, status);
        this.start = start;
        this.count = count;
    }

    public String getSoNum() {
        return soNum;
    }

    public void setSoNum(String soNum) {
        this.soNum = soNum;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getCustomerPONum() {
        return customerPONum;
    }

    public void setCustomerPONum(String customerPONum) {
        this.customerPONum = customerPONum;
    }

    public String getVendorPONum() {
        return vendorPONum;
    }

    public void setVendorPONum(String vendorPONum) {
        this.vendorPONum = vendorPONum;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getBillTo() {
        return billTo;
    }

    public void setBillTo(String billTo) {
        this.billTo = billTo;
    }

    public String getShipTo() {
        return shipTo;
    }

    public void setShipTo(String shipTo) {
        this.shipTo = shipTo;
    }

    public String getProductNum() {
        return productNum;
    }

    public void setProductNum(String productNum) {
        this.productNum = productNum;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public String getProductDetails() {
        return productDetails;
    }

    public void setProductDetails(String productDetails) {
        this.productDetails = productDetails;
    }

    public String getCustomerPartNum() {
        return customerPartNum;
    }

    public void setCustomerPartNum(String customerPartNum) {
        this.customerPartNum = customerPartNum;
    }

    public String getSalesman() {
        return salesman;
    }

    public void setSalesman(String salesman) {
        this.salesman = salesman;
    }

    public int getCarrierId() {
        return carrierId;
    }

    public void setCarrierId(int carrierId) {
        this.carrierId = carrierId;
    }

    public Money getStartMoney() {
        return startMoney;
    }

    public void setStartMoney(Money startMoney) {
        this.startMoney = startMoney;
    }

    public Money getEndMoney() {
        return endMoney;
    }

    public void setEndMoney(Money endMoney) {
        this.endMoney = endMoney;
    }

    public PaidStatusConst getPaidStatus() {
        return paidStatus;
    }

    public void setPaidStatus(PaidStatusConst paidStatus) {
        this.paidStatus = paidStatus;
    }

    public String getLocGrp() {
        return locGrp;
    }

    public void setLocGrp(String locGrp) {
        this.locGrp = locGrp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isLimitToUser() {
        return limitToUser;
    }

    public void setLimitToUser(boolean limitToUser) {
        this.limitToUser = limitToUser;
    }

    public Date getDateIssuedFrom() {
        return dateIssuedFrom;
    }

    public void setDateIssuedFrom(Date dateIssuedFrom) {
        this.dateIssuedFrom = dateIssuedFrom;
    }

    public Date getDateIssuedTo() {
        return dateIssuedTo;
    }

    public void setDateIssuedTo(Date dateIssuedTo) {
        this.dateIssuedTo = dateIssuedTo;
    }

    public Date getDateCreatedFrom() {
        return dateCreatedFrom;
    }

    public void setDateCreatedFrom(Date dateCreatedFrom) {
        this.dateCreatedFrom = dateCreatedFrom;
    }

    public Date getDateCreatedTo() {
        return dateCreatedTo;
    }

    public void setDateCreatedTo(Date dateCreatedTo) {
        this.dateCreatedTo = dateCreatedTo;
    }

    public Date getDateLastModifiedFrom() {
        return dateLastModifiedFrom;
    }

    public void setDateLastModifiedFrom(Date dateLastModifiedFrom) {
        this.dateLastModifiedFrom = dateLastModifiedFrom;
    }

    public Date getDateLastModifiedTo() {
        return dateLastModifiedTo;
    }

    public void setDateLastModifiedTo(Date dateLastModifiedTo) {
        this.dateLastModifiedTo = dateLastModifiedTo;
    }

    public Date getDateFirstShipFrom() {
        return dateFirstShipFrom;
    }

    public void setDateFirstShipFrom(Date dateFirstShipFrom) {
        this.dateFirstShipFrom = dateFirstShipFrom;
    }

    public Date getDateFirstShipTo() {
        return dateFirstShipTo;
    }

    public void setDateFirstShipTo(Date dateFirstShipTo) {
        this.dateFirstShipTo = dateFirstShipTo;
    }

    public Date getDateCompletedFrom() {
        return dateCompletedFrom;
    }

    public void setDateCompletedFrom(Date dateCompletedFrom) {
        this.dateCompletedFrom = dateCompletedFrom;
    }

    public Date getDateCompletedTo() {
        return dateCompletedTo;
    }

    public void setDateCompletedTo(Date dateCompletedTo) {
        this.dateCompletedTo = dateCompletedTo;
    }

    public boolean isPrintYes() {
        return printYes;
    }

    public void setPrintYes(boolean printYes) {
        this.printYes = printYes;
    }

    public boolean isPrintNo() {
        return printNo;
    }

    public void setPrintNo(boolean printNo) {
        this.printNo = printNo;
    }

    public boolean isEmailYes() {
        return emailYes;
    }

    public void setEmailYes(boolean emailYes) {
        this.emailYes = emailYes;
    }

    public boolean isEmailNo() {
        return emailNo;
    }

    public void setEmailNo(boolean emailNo) {
        this.emailNo = emailNo;
    }

    /**
     * Returns the stored list itself, not a copy, and null if none was set.
     */
    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    public List<CustomField> getItemCustomFields() {
        return itemCustomFields;
    }

    public void setItemCustomFields(List<CustomField> itemCustomFields) {
        this.itemCustomFields = itemCustomFields;
    }
}
