/*
 * Carries sales order search criteria as plain nullable fields: fourteen text criteria and five
 * date ranges, each range split into a From and a To date. Every field starts as null, and no
 * setter checks, trims or converts its value. To the reader, an unset criterion and one set to
 * null therefore look the same. The class only holds values; nothing here checks that a From date
 * comes before its To date. GetSoSearchListRequest extends this class to add paging, so any
 * criterion added here also reaches the paged search.
 */
package com.dortevia.fbo.message.request;

import com.dortevia.fbo.impl.message.request.RequestBaseImpl;

import java.util.Date;

/**
 * A request for the full sales orders that match a search: order number, status, customer,
 * addresses, products, salesman, location group, type and date ranges; an empty criterion does not
 * limit the search.
 */
public class GetSOListRequest extends RequestBaseImpl {

    /**
     * Fixed serialization version for this class's own fields; the paged subclass declares its
     * own.
     */
    private static final long serialVersionUID = 1L;

    private String soNum;
    /**
     * Status is kept as free text, not as a status id, and is not checked against any list here.
     */
    private String status;
    private String customerPo;
    private String vendorPo;
    private String customerName;
    private String accountNumber;
    /**
     * Each address is one text criterion, not split into name, street, city and so on as on
     * SalesOrder.
     */
    private String billTo;
    private String shipTo;
    /**
     * These three criteria describe the order's products and are stored as separate strings, each
     * set on its own.
     */
    private String productNum;
    private String productDesc;
    private String productDetails;
    private String salesman;
    private String locationGroup;
    /**
     * Free text here, while SalesOrder holds its type as an int id.
     */
    private String type;
    /**
     * Each end of a range is its own nullable date, so one end can be set without the other to
     * leave that side open.
     */
    private Date dateIssuedFrom;
    private Date dateIssuedTo;
    private Date dateCreatedFrom;
    private Date dateCreatedTo;
    private Date dateLastModifiedFrom;
    private Date dateLastModifiedTo;
    private Date dateScheduledFrom;
    private Date dateScheduledTo;
    private Date dateCompletedFrom;
    private Date dateCompletedTo;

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

    public String getCustomerPo() {
        return customerPo;
    }

    public void setCustomerPo(String customerPo) {
        this.customerPo = customerPo;
    }

    public String getVendorPo() {
        return vendorPo;
    }

    public void setVendorPo(String vendorPo) {
        this.vendorPo = vendorPo;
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

    public String getSalesman() {
        return salesman;
    }

    public void setSalesman(String salesman) {
        this.salesman = salesman;
    }

    public String getLocationGroup() {
        return locationGroup;
    }

    public void setLocationGroup(String locationGroup) {
        this.locationGroup = locationGroup;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getDateIssuedFrom() {
        return dateIssuedFrom;
    }

    /**
     * Stores the caller's Date object itself; Date can be changed, so changing that object after
     * this call changes the criterion too.
     */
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

    public Date getDateScheduledFrom() {
        return dateScheduledFrom;
    }

    public void setDateScheduledFrom(Date dateScheduledFrom) {
        this.dateScheduledFrom = dateScheduledFrom;
    }

    public Date getDateScheduledTo() {
        return dateScheduledTo;
    }

    public void setDateScheduledTo(Date dateScheduledTo) {
        this.dateScheduledTo = dateScheduledTo;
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
}
