/*
 * Holds the filters of a sales order search as they arrive in a request. The class only carries
 * values; all matching is done by the code that reads it. The choice between Integer and int
 * decides what a left-out id becomes: salespersonId and locationGroupId stay null, while carrierId
 * and paymentStatus fall to 0. The two custom field lists start out empty rather than null.
 */
package com.dortevia.rest.data.salesOrder;

import com.dortevia.rest.data.common.CustomFieldRest;
import com.dortevia.rest.data.common.SearchParamsRest;
import com.peldatec.util.Money;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The filters of a sales order search. Texts match orders that contain them; ids of 0 (or null)
 * and dates left out do not filter; status and type are names; printed and emailed are true, false
 * or null for either; the payment status is a paid status id (0 for all).
 */
public class SalesOrderSearchParamsRest extends SearchParamsRest {

    private static final long serialVersionUID = 1L;

    /**
     * Matched as contained text, like the other string filters.
     */
    private String soNumber;
    private String customerPoNumber;
    private String vendorPoNumber;
    private String customerName;
    private String accountNumber;
    private String billTo;
    private String shipTo;
    private String productNumber;
    private String productDescription;
    private String productDetails;
    private String customerPartNumber;
    /**
     * An Integer, so a request without it leaves null rather than 0.
     */
    private Integer salespersonId;
    /**
     * An Integer for the same reason, so it can be either null or 0 when it does not filter.
     */
    private Integer locationGroupId;
    /**
     * A status name, not an id.
     */
    private String status;
    /**
     * A type name, not an id.
     */
    private String soType;
    /**
     * An int, so a request without it reads as 0, the no-filter value.
     */
    private int carrierId;
    /**
     * Each range has separate from and to fields, each nullable, so a range can be set at one end
     * only.
     */
    private Date issuedFrom;
    private Date issuedTo;
    private Date createdFrom;
    private Date createdTo;
    private Date modifiedFrom;
    private Date modifiedTo;
    private Date scheduledFrom;
    private Date scheduledTo;
    private Date fulfilledFrom;
    private Date fulfilledTo;
    /**
     * A Boolean rather than a boolean, so it can hold true, false or null.
     */
    private Boolean toBePrinted;
    /**
     * Three-state in the same way as toBePrinted.
     */
    private Boolean toBeEmailed;
    /**
     * Lower bound on the order total; null when left out.
     */
    private Money totalPriceFrom;
    /**
     * Upper bound on the order total; null when left out.
     */
    private Money totalPriceTo;
    /**
     * An int, so leaving it out gives 0.
     */
    private int paymentStatus;
    /**
     * Starts as an empty list, so a request that leaves it out gives an empty list rather than
     * null.
     */
    private List<CustomFieldRest> customFieldList = new ArrayList<>();
    /**
     * Kept apart from customFieldList and also starts empty.
     */
    private List<CustomFieldRest> itemCustomFieldList = new ArrayList<>();

    public String getSoNumber() {
        return soNumber;
    }

    public void setSoNumber(String soNumber) {
        this.soNumber = soNumber;
    }

    public String getCustomerPoNumber() {
        return customerPoNumber;
    }

    public void setCustomerPoNumber(String customerPoNumber) {
        this.customerPoNumber = customerPoNumber;
    }

    public String getVendorPoNumber() {
        return vendorPoNumber;
    }

    public void setVendorPoNumber(String vendorPoNumber) {
        this.vendorPoNumber = vendorPoNumber;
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

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public String getProductDetails() {
        return productDetails;
    }

    public void setProductDetails(String productDetails) {
        this.productDetails = productDetails;
    }

    public String getCustomerPartNumber() {
        return customerPartNumber;
    }

    public void setCustomerPartNumber(String customerPartNumber) {
        this.customerPartNumber = customerPartNumber;
    }

    public Integer getSalespersonId() {
        return salespersonId;
    }

    public void setSalespersonId(Integer salespersonId) {
        this.salespersonId = salespersonId;
    }

    public Integer getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(Integer locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSoType() {
        return soType;
    }

    public void setSoType(String soType) {
        this.soType = soType;
    }

    public int getCarrierId() {
        return carrierId;
    }

    public void setCarrierId(int carrierId) {
        this.carrierId = carrierId;
    }

    public Date getIssuedFrom() {
        return issuedFrom;
    }

    public void setIssuedFrom(Date issuedFrom) {
        this.issuedFrom = issuedFrom;
    }

    public Date getIssuedTo() {
        return issuedTo;
    }

    public void setIssuedTo(Date issuedTo) {
        this.issuedTo = issuedTo;
    }

    public Date getCreatedFrom() {
        return createdFrom;
    }

    public void setCreatedFrom(Date createdFrom) {
        this.createdFrom = createdFrom;
    }

    public Date getCreatedTo() {
        return createdTo;
    }

    public void setCreatedTo(Date createdTo) {
        this.createdTo = createdTo;
    }

    public Date getModifiedFrom() {
        return modifiedFrom;
    }

    public void setModifiedFrom(Date modifiedFrom) {
        this.modifiedFrom = modifiedFrom;
    }

    public Date getModifiedTo() {
        return modifiedTo;
    }

    public void setModifiedTo(Date modifiedTo) {
        this.modifiedTo = modifiedTo;
    }

    public Date getScheduledFrom() {
        return scheduledFrom;
    }

    public void setScheduledFrom(Date scheduledFrom) {
        this.scheduledFrom = scheduledFrom;
    }

    public Date getScheduledTo() {
        return scheduledTo;
    }

    public void setScheduledTo(Date scheduledTo) {
        this.scheduledTo = scheduledTo;
    }

    public Date getFulfilledFrom() {
        return fulfilledFrom;
    }

    public void setFulfilledFrom(Date fulfilledFrom) {
        this.fulfilledFrom = fulfilledFrom;
    }

    public Date getFulfilledTo() {
        return fulfilledTo;
    }

    public void setFulfilledTo(Date fulfilledTo) {
        this.fulfilledTo = fulfilledTo;
    }

    public Boolean getToBePrinted() {
        return toBePrinted;
    }

    public void setToBePrinted(Boolean toBePrinted) {
        this.toBePrinted = toBePrinted;
    }

    public Boolean getToBeEmailed() {
        return toBeEmailed;
    }

    public void setToBeEmailed(Boolean toBeEmailed) {
        this.toBeEmailed = toBeEmailed;
    }

    public Money getTotalPriceFrom() {
        return totalPriceFrom;
    }

    public void setTotalPriceFrom(Money totalPriceFrom) {
        this.totalPriceFrom = totalPriceFrom;
    }

    public Money getTotalPriceTo() {
        return totalPriceTo;
    }

    public void setTotalPriceTo(Money totalPriceTo) {
        this.totalPriceTo = totalPriceTo;
    }

    public int getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(int paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public List<CustomFieldRest> getCustomFieldList() {
        return customFieldList;
    }

    /**
     * Accepts null, which replaces the empty default list.
     */
    public void setCustomFieldList(List<CustomFieldRest> customFieldList) {
        this.customFieldList = customFieldList;
    }

    public List<CustomFieldRest> getItemCustomFieldList() {
        return itemCustomFieldList;
    }

    /**
     * Accepts null, which replaces the empty default list.
     */
    public void setItemCustomFieldList(List<CustomFieldRest> itemCustomFieldList) {
        this.itemCustomFieldList = itemCustomFieldList;
    }
}
