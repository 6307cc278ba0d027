/*
 * Carries a whole purchase order in a REST body as a plain bean. It holds the number and status,
 * the vendor with its contact and order numbers, buyer and delivery, carrier, shipping and payment
 * terms, tax, class and currency, two addresses, three dates and the issuing user, contact text,
 * custom fields and the item list. Only totalIncludesTax is primitive and reads false when unset;
 * every other field reads null until set. The items are PurchaseOrderItemRest objects, and the
 * currency carries its rate through ReferenceObjectCurrencyRest.
 */
package com.dortevia.rest.data.purchaseOrder;

import com.dortevia.rest.data.address.OrderAddressRest;
import com.dortevia.rest.data.carrier.CarrierRest;
import com.dortevia.rest.data.common.CustomFieldRest;
import com.dortevia.rest.data.common.ReferenceObjectDateRest;
import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.dortevia.rest.data.currency.ReferenceObjectCurrencyRest;
import com.dortevia.rest.data.tax.ReferenceObjectTaxRest;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A purchase order in a REST body. A field left out (null) takes the vendor's, company's or user's
 * default on a new order; a list left out leaves the order's items or custom fields as they are.
 */
public class PurchaseOrderRest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    /**
     * The status is sent by name as text rather than by id.
     */
    private String statusName;
    private ReferenceObjectRest vendor;
    /**
     * vendorContact is free text beside the vendor reference and is not tied to it in this class.
     */
    private String vendorContact;
    /**
     * vendorSoNumber and customerSoNumber are free text strings; nothing here looks them up.
     */
    private String vendorSoNumber;
    private String customerSoNumber;
    private ReferenceObjectRest buyer;
    private String deliverTo;
    /**
     * The carrier is a full CarrierRest object rather than a reference by id and name.
     */
    private CarrierRest carrier;
    /**
     * fobPointName and shipTermsName go by name as text, while paymentTerms is a reference.
     */
    private String fobPointName;
    private String shipTermsName;
    private ReferenceObjectRest paymentTerms;
    /**
     * The order-level tax rate; each item can carry its own ReferenceObjectTaxRest as well.
     */
    private ReferenceObjectTaxRest taxRate;
    /**
     * Primitive boolean, so it has no null state and can't mark itself as left out the way the
     * other fields can; an unset value reads false.
     */
    private boolean totalIncludesTax;
    private ReferenceObjectRest locationGroup;
    private ReferenceObjectRest qbClass;
    /**
     * A currency reference together with an exchange rate; ReferenceObjectCurrencyRest describes
     * what a null rate means.
     */
    private ReferenceObjectCurrencyRest currency;
    /**
     * Remit-to and ship-to are two separate OrderAddressRest values, so one can be given without
     * the other.
     */
    private OrderAddressRest remitToAddress;
    private OrderAddressRest shipToAddress;
    /**
     * Three independent dates; no order among created, scheduled and confirmed is enforced here.
     */
    private Date dateCreated;
    private Date dateScheduled;
    private Date dateConfirmed;
    /**
     * The issuing user is held as a ReferenceObjectDateRest, a different reference type from the
     * ReferenceObjectRest used for buyer.
     */
    private ReferenceObjectDateRest issuedByUser;
    private String note;
    /**
     * url, email and phone are plain strings, and nothing here checks their format.
     */
    private String url;
    private String email;
    private String phone;
    /**
     * Null when left out and empty when sent as an empty list, two states a reader has to handle
     * apart.
     */
    private List<CustomFieldRest> customFieldList;
    /**
     * Each item carries its own id and lineNumber, so its place in this list is not the only
     * ordering information it has.
     */
    private List<PurchaseOrderItemRest> poItemList;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public ReferenceObjectRest getVendor() {
        return vendor;
    }

    public void setVendor(ReferenceObjectRest vendor) {
        this.vendor = vendor;
    }

    public String getVendorContact() {
        return vendorContact;
    }

    public void setVendorContact(String vendorContact) {
        this.vendorContact = vendorContact;
    }

    public String getVendorSoNumber() {
        return vendorSoNumber;
    }

    public void setVendorSoNumber(String vendorSoNumber) {
        this.vendorSoNumber = vendorSoNumber;
    }

    public String getCustomerSoNumber() {
        return customerSoNumber;
    }

    public void setCustomerSoNumber(String customerSoNumber) {
        this.customerSoNumber = customerSoNumber;
    }

    public ReferenceObjectRest getBuyer() {
        return buyer;
    }

    public void setBuyer(ReferenceObjectRest buyer) {
        this.buyer = buyer;
    }

    public String getDeliverTo() {
        return deliverTo;
    }

    public void setDeliverTo(String deliverTo) {
        this.deliverTo = deliverTo;
    }

    public CarrierRest getCarrier() {
        return carrier;
    }

    public void setCarrier(CarrierRest carrier) {
        this.carrier = carrier;
    }

    public String getFobPointName() {
        return fobPointName;
    }

    public void setFobPointName(String fobPointName) {
        this.fobPointName = fobPointName;
    }

    public String getShipTermsName() {
        return shipTermsName;
    }

    public void setShipTermsName(String shipTermsName) {
        this.shipTermsName = shipTermsName;
    }

    public ReferenceObjectRest getPaymentTerms() {
        return paymentTerms;
    }

    public void setPaymentTerms(ReferenceObjectRest paymentTerms) {
        this.paymentTerms = paymentTerms;
    }

    public ReferenceObjectTaxRest getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(ReferenceObjectTaxRest taxRate) {
        this.taxRate = taxRate;
    }

    public boolean isTotalIncludesTax() {
        return totalIncludesTax;
    }

    public void setTotalIncludesTax(boolean totalIncludesTax) {
        this.totalIncludesTax = totalIncludesTax;
    }

    public ReferenceObjectRest getLocationGroup() {
        return locationGroup;
    }

    public void setLocationGroup(ReferenceObjectRest locationGroup) {
        this.locationGroup = locationGroup;
    }

    public ReferenceObjectRest getQbClass() {
        return qbClass;
    }

    public void setQbClass(ReferenceObjectRest qbClass) {
        this.qbClass = qbClass;
    }

    public ReferenceObjectCurrencyRest getCurrency() {
        return currency;
    }

    public void setCurrency(ReferenceObjectCurrencyRest currency) {
        this.currency = currency;
    }

    public OrderAddressRest getRemitToAddress() {
        return remitToAddress;
    }

    public void setRemitToAddress(OrderAddressRest remitToAddress) {
        this.remitToAddress = remitToAddress;
    }

    public OrderAddressRest getShipToAddress() {
        return shipToAddress;
    }

    public void setShipToAddress(OrderAddressRest shipToAddress) {
        this.shipToAddress = shipToAddress;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateScheduled() {
        return dateScheduled;
    }

    public void setDateScheduled(Date dateScheduled) {
        this.dateScheduled = dateScheduled;
    }

    public Date getDateConfirmed() {
        return dateConfirmed;
    }

    public void setDateConfirmed(Date dateConfirmed) {
        this.dateConfirmed = dateConfirmed;
    }

    public ReferenceObjectDateRest getIssuedByUser() {
        return issuedByUser;
    }

    public void setIssuedByUser(ReferenceObjectDateRest issuedByUser) {
        this.issuedByUser = issuedByUser;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public List<CustomFieldRest> getCustomFieldList() {
        return customFieldList;
    }

    public void setCustomFieldList(List<CustomFieldRest> customFieldList) {
        this.customFieldList = customFieldList;
    }

    public List<PurchaseOrderItemRest> getPoItemList() {
        return poItemList;
    }

    public void setPoItemList(List<PurchaseOrderItemRest> poItemList) {
        this.poItemList = poItemList;
    }
}
