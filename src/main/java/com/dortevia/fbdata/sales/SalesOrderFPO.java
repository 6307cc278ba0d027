/*
 * Declares the persisted columns of a sales order as a JPA mapped superclass, so its fields,
 * column names, lengths and time types become part of the subclass entity's table mapping. Besides
 * plain accessors it has two pieces of behaviour. Field initializers and setDefaultValues give a
 * new order its starting type, status, dates, currency rate and zero totals. An extra currency
 * rate setter accepts a Quantity and skips null. No setter checks lengths or ranges, and nothing
 * here keeps related fields in step: the tax rate id, name and fraction, the salesman name, id and
 * initials, and the totals.
 */
package com.dortevia.fbdata.sales;

import com.dortevia.fbdata.FbShipToAddress;
import com.dortevia.fbdata.system.CustomFieldEntity;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SOTypeConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Lob;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * The stored fields of a sales order (table so); SalesOrderFpo is the entity. This class also
 * serves the callers that still name the record SalesOrderFPO.
 */
@MappedSuperclass
public class SalesOrderFPO extends CustomFieldEntity<SalesOrderFpo> implements FbShipToAddress, Cloneable {

    /**
     * Changing this value breaks reading of instances serialized before the change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The length sizes the column in a generated schema, but the setter does not check it, so a
     * number longer than 25 characters passes this class unchecked and is left to the database.
     */
    @Column(name = "num", length = 25)
    private String num;

    @Column(name = "typeId")
    private int typeId;

    @Column(name = "statusId")
    private int statusId;

    @Column(name = "customerId")
    private int customerId;

    /**
     * Most String columns start as "" rather than null, so a new order holds empty texts until a
     * setter stores something else, null included.
     */
    @Column(name = "customerContact", length = 250)
    private String customerContact = "";

    @Column(name = "customerPO", length = 25)
    private String customerPO = "";

    @Column(name = "vendorPO", length = 25)
    private String vendorPO = "";

    @Column(name = "billToName", length = 60)
    private String billToName = "";

    @Column(name = "billToAddress", length = 90)
    private String billToAddress = "";

    @Column(name = "billToCity", length = 30)
    private String billToCity = "";

    /**
     * State and country are ids and stay 0 until chosen. The bill-to and ship-to addresses are
     * separate columns, and nothing here copies one into the other.
     */
    @Column(name = "billToStateId")
    private int billToStateId;

    @Column(name = "billToZip", length = 10)
    private String billToZip = "";

    @Column(name = "billToCountryId")
    private int billToCountryId;

    @Column(name = "shipToName", length = 60)
    private String shipToName = "";

    @Column(name = "shipToAddress", length = 90)
    private String shipToAddress = "";

    @Column(name = "shipToCity", length = 30)
    private String shipToCity = "";

    @Column(name = "shipToStateId")
    private int shipToStateId;

    @Column(name = "shipToZip", length = 10)
    private String shipToZip = "";

    @Column(name = "shipToCountryId")
    private int shipToCountryId;

    /**
     * False unless set; it is stored beside the ship-to address and is not derived from it.
     */
    @Column(name = "shipToResidential")
    private boolean shipToResidential;

    /**
     * carrierId and carrierServiceId are stored separately, and nothing here checks that the
     * service belongs to the carrier.
     */
    @Column(name = "carrierId")
    private int carrierId;

    @Column(name = "carrierServiceId")
    private int carrierServiceId;

    /** FOB point 1 ("N/A", in every company database) until another is chosen. */
    @Column(name = "fobPointId")
    private int fobPointId = 1;

    @Column(name = "shipTermsId")
    private int shipTermsId;

    @Column(name = "paymentTermsId")
    private int paymentTermsId;

    @Column(name = "priorityId")
    private int priorityId;

    @Column(name = "qbClassId")
    private int qbClassId;

    @Column(name = "locationGroupId")
    private int locationGroupId;

    /** The cash register of a point of sale order, 0 for none. */
    @Column(name = "registerId")
    private int registerId;

    /**
     * The currency id defaults to 0 and the rate to 1, so order and home amounts match until a
     * rate is set. With a rate of 1.25, 100.00 in the home currency is 125.00 in the order
     * currency.
     */
    @Column(name = "currencyId")
    private int currencyId;

    /** Units of the order currency per unit of the home currency. */
    @Column(name = "currencyRate")
    private double currencyRate = 1;

    /**
     * taxRateId, taxRateName (at most 31 characters) and the taxRate fraction are separate
     * columns, and setting one changes neither of the others.
     */
    @Column(name = "taxRateId")
    private int taxRateId;

    @Column(name = "taxRateName", length = 31)
    private String taxRateName = "";

    /** The tax rate as a fraction (0.08 is 8%). */
    @Column(name = "taxRate")
    private double taxRate;

    @Column(name = "totalIncludesTax")
    private boolean totalIncludesTax;

    /**
     * The Money fields start at Money.ZERO rather than null, so reading a total on a new order
     * yields zero unless a setter stored null. Nothing here recomputes subTotal, totalTax,
     * mcTotalTax or totalPrice from one another or from the currency rate.
     */
    @Column(name = "subTotal")
    private Money subTotal = Money.ZERO;

    @Column(name = "totalTax")
    private Money totalTax = Money.ZERO;

    /** The total tax in the order currency. */
    @Column(name = "mcTotalTax")
    private Money mcTotalTax = Money.ZERO;

    @Column(name = "estimatedTax")
    private Money estimatedTax = Money.ZERO;

    @Column(name = "totalPrice")
    private Money totalPrice = Money.ZERO;

    @Column(name = "cost")
    private Money cost = Money.ZERO;

    /**
     * The salesman name, salesmanId and salesmanInitials (at most 5 characters) are three separate
     * columns, kept in step only by whoever sets them.
     */
    @Column(name = "salesman", length = 30)
    private String salesman = "";

    @Column(name = "salesmanId")
    private int salesmanId;

    @Column(name = "salesmanInitials", length = 5)
    private String salesmanInitials = "";

    /**
     * setDefaultValues leaves this at 0, so the creating user is recorded only if a caller sets
     * it.
     */
    @Column(name = "createdByUserId")
    private int createdByUserId;

    /** The user who last saved the order. */
    @Column(name = "username", length = 30)
    private String username = "";

    @Column(name = "email", length = 256)
    private String email = "";

    @Column(name = "phone", length = 256)
    private String phone = "";

    @Column(name = "url", length = 256)
    private String url = "";

    @Lob
    @Column(name = "note")
    private String note = "";

    /**
     * Both flags are false on a new order, and setDefaultValues does not change them.
     */
    @Column(name = "toBePrinted")
    private boolean toBePrinted;

    @Column(name = "toBeEmailed")
    private boolean toBeEmailed;

    /** The address where the customer can pay the order online, when one was made. */
    @Column(name = "paymentLink", length = 512)
    private String paymentLink;

    /**
     * revisionNum starts at 0 and dateRevision at null, and nothing in this class raises the
     * number or stamps the date.
     */
    @Column(name = "revisionNum")
    private int revisionNum;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateRevision")
    private Date dateRevision;

    /**
     * TIMESTAMP keeps the time of day as well as the date, so orders created on the same day still
     * differ in their stored instant.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateCreated")
    private Date dateCreated;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateIssued")
    private Date dateIssued;

    /** The date the order is scheduled to ship. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateFirstShip")
    private Date dateFirstShip;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateCompleted")
    private Date dateCompleted;

    /**
     * dateExpired, like dateIssued and dateCompleted, is null until a caller sets it;
     * setDefaultValues fills only dateCreated and dateFirstShip.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateExpired")
    private Date dateExpired;

    /**
     * Nothing in this class sets dateLastModified; it changes only through its setter.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateLastModified")
    private Date dateLastModified;

    /** Where the order is shown on the calendar. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateCalStart")
    private Date dateCalStart;

    /**
     * Stored independently of dateCalStart, with no check that the end comes after the start.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateCalEnd")
    private Date dateCalEnd;

    @Column(name = "calCategoryId")
    private int calCategoryId;

    /**
     * Sets the values of a new order: an estimate of the standard type, created and scheduled now,
     * in the home currency, with nothing on it yet.
     */
    public void setDefaultValues() {
        // One Date is taken once, so dateCreated and dateFirstShip get the same instant. Both
        // fields then hold that same object, so changing it in place would move both dates.
        Date now = new Date();
        // Overwrites any type and status already set, so calling this on an existing order turns
        // it back into a standard estimate.
        typeId = SOTypeConst.STANDARD.getId();
        statusId = SOStatusConst.ESTIMATE.getId();
        dateCreated = now;
        dateFirstShip = now;
        // Resets the rate to 1 but leaves currencyId as it was.
        currencyRate = 1;
        // Repeats the field initializers. This matters only when the method runs on an object
        // whose totals were already changed: then all six Money totals drop back to zero, while
        // the customer, addresses, number and notes are left untouched.
        subTotal = Money.ZERO;
        totalTax = Money.ZERO;
        mcTotalTax = Money.ZERO;
        estimatedTax = Money.ZERO;
        totalPrice = Money.ZERO;
        cost = Money.ZERO;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public String getCustomerContact() {
        return customerContact;
    }

    public void setCustomerContact(String customerContact) {
        this.customerContact = customerContact;
    }

    public String getCustomerPO() {
        return customerPO;
    }

    public void setCustomerPO(String customerPO) {
        this.customerPO = customerPO;
    }

    public String getVendorPO() {
        return vendorPO;
    }

    public void setVendorPO(String vendorPO) {
        this.vendorPO = vendorPO;
    }

    public String getBillToName() {
        return billToName;
    }

    public void setBillToName(String billToName) {
        this.billToName = billToName;
    }

    public String getBillToAddress() {
        return billToAddress;
    }

    public void setBillToAddress(String billToAddress) {
        this.billToAddress = billToAddress;
    }

    public String getBillToCity() {
        return billToCity;
    }

    public void setBillToCity(String billToCity) {
        this.billToCity = billToCity;
    }

    public int getBillToStateId() {
        return billToStateId;
    }

    public void setBillToStateId(int billToStateId) {
        this.billToStateId = billToStateId;
    }

    public String getBillToZip() {
        return billToZip;
    }

    public void setBillToZip(String billToZip) {
        this.billToZip = billToZip;
    }

    public int getBillToCountryId() {
        return billToCountryId;
    }

    public void setBillToCountryId(int billToCountryId) {
        this.billToCountryId = billToCountryId;
    }

    public String getShipToName() {
        return shipToName;
    }

    public void setShipToName(String shipToName) {
        this.shipToName = shipToName;
    }

    public String getShipToAddress() {
        return shipToAddress;
    }

    public void setShipToAddress(String shipToAddress) {
        this.shipToAddress = shipToAddress;
    }

    public String getShipToCity() {
        return shipToCity;
    }

    public void setShipToCity(String shipToCity) {
        this.shipToCity = shipToCity;
    }

    public int getShipToStateId() {
        return shipToStateId;
    }

    public void setShipToStateId(int shipToStateId) {
        this.shipToStateId = shipToStateId;
    }

    public String getShipToZip() {
        return shipToZip;
    }

    public void setShipToZip(String shipToZip) {
        this.shipToZip = shipToZip;
    }

    public int getShipToCountryId() {
        return shipToCountryId;
    }

    public void setShipToCountryId(int shipToCountryId) {
        this.shipToCountryId = shipToCountryId;
    }

    public boolean isShipToResidential() {
        return shipToResidential;
    }

    public void setShipToResidential(boolean shipToResidential) {
        this.shipToResidential = shipToResidential;
    }

    public int getCarrierId() {
        return carrierId;
    }

    public void setCarrierId(int carrierId) {
        this.carrierId = carrierId;
    }

    public int getCarrierServiceId() {
        return carrierServiceId;
    }

    public void setCarrierServiceId(int carrierServiceId) {
        this.carrierServiceId = carrierServiceId;
    }

    public int getFobPointId() {
        return fobPointId;
    }

    public void setFobPointId(int fobPointId) {
        this.fobPointId = fobPointId;
    }

    public int getShipTermsId() {
        return shipTermsId;
    }

    public void setShipTermsId(int shipTermsId) {
        this.shipTermsId = shipTermsId;
    }

    public int getPaymentTermsId() {
        return paymentTermsId;
    }

    public void setPaymentTermsId(int paymentTermsId) {
        this.paymentTermsId = paymentTermsId;
    }

    public int getPriorityId() {
        return priorityId;
    }

    public void setPriorityId(int priorityId) {
        this.priorityId = priorityId;
    }

    public int getQbClassId() {
        return qbClassId;
    }

    public void setQbClassId(int qbClassId) {
        this.qbClassId = qbClassId;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(int locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public int getRegisterId() {
        return registerId;
    }

    public void setRegisterId(int registerId) {
        this.registerId = registerId;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(int currencyId) {
        this.currencyId = currencyId;
    }

    public double getCurrencyRate() {
        return currencyRate;
    }

    /**
     * An int or double argument resolves to this overload, while a Quantity or a null literal
     * resolves to the Quantity overload below.
     */
    public void setCurrencyRate(double currencyRate) {
        this.currencyRate = currencyRate;
    }

    /**
     * Sets the rate given as a quantity, as REST bodies carry it. A null rate leaves the stored
     * rate unchanged.
     */
    public void setCurrencyRate(Quantity currencyRate) {
        // The null guard keeps the current rate (1 on a new order) for a body without a rate,
        // instead of throwing NullPointerException on doubleValue.
        if (currencyRate != null) {
            this.currencyRate = currencyRate.doubleValue();
        }
    }

    public int getTaxRateId() {
        return taxRateId;
    }

    public void setTaxRateId(int taxRateId) {
        this.taxRateId = taxRateId;
    }

    public String getTaxRateName() {
        return taxRateName;
    }

    public void setTaxRateName(String taxRateName) {
        this.taxRateName = taxRateName;
    }

    public double getTaxRate() {
        return taxRate;
    }

    /**
     * Stored as given: a caller passing 8 for 8% stores 8, not 0.08, since nothing here converts
     * the value or checks its range.
     */
    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public boolean isTotalIncludesTax() {
        return totalIncludesTax;
    }

    public void setTotalIncludesTax(boolean totalIncludesTax) {
        this.totalIncludesTax = totalIncludesTax;
    }

    public Money getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(Money subTotal) {
        this.subTotal = subTotal;
    }

    public Money getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(Money totalTax) {
        this.totalTax = totalTax;
    }

    public Money getMcTotalTax() {
        return mcTotalTax;
    }

    public void setMcTotalTax(Money mcTotalTax) {
        this.mcTotalTax = mcTotalTax;
    }

    public Money getEstimatedTax() {
        return estimatedTax;
    }

    public void setEstimatedTax(Money estimatedTax) {
        this.estimatedTax = estimatedTax;
    }

    public Money getTotalPrice() {
        return totalPrice;
    }

    /**
     * Stores the total as given without consulting subTotal or totalTax, so the three can disagree
     * if they are set out of step.
     */
    public void setTotalPrice(Money totalPrice) {
        this.totalPrice = totalPrice;
    }

    public Money getCost() {
        return cost;
    }

    public void setCost(Money cost) {
        this.cost = cost;
    }

    public String getSalesman() {
        return salesman;
    }

    public void setSalesman(String salesman) {
        this.salesman = salesman;
    }

    public int getSalesmanId() {
        return salesmanId;
    }

    public void setSalesmanId(int salesmanId) {
        this.salesmanId = salesmanId;
    }

    public String getSalesmanInitials() {
        return salesmanInitials;
    }

    public void setSalesmanInitials(String salesmanInitials) {
        this.salesmanInitials = salesmanInitials;
    }

    public int getCreatedByUserId() {
        return createdByUserId;
    }

    public void setCreatedByUserId(int createdByUserId) {
        this.createdByUserId = createdByUserId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNote() {
        return note;
    }

    /**
     * May store null, replacing the "" default.
     */
    public void setNote(String note) {
        this.note = note;
    }

    public boolean isToBePrinted() {
        return toBePrinted;
    }

    public void setToBePrinted(boolean toBePrinted) {
        this.toBePrinted = toBePrinted;
    }

    public boolean isToBeEmailed() {
        return toBeEmailed;
    }

    public void setToBeEmailed(boolean toBeEmailed) {
        this.toBeEmailed = toBeEmailed;
    }

    public String getPaymentLink() {
        return paymentLink;
    }

    /**
     * Unlike the other texts, this has no "" default, so it is null until a link is set; the
     * column allows 512 characters.
     */
    public void setPaymentLink(String paymentLink) {
        this.paymentLink = paymentLink;
    }

    public int getRevisionNum() {
        return revisionNum;
    }

    public void setRevisionNum(int revisionNum) {
        this.revisionNum = revisionNum;
    }

    public Date getDateRevision() {
        return dateRevision;
    }

    public void setDateRevision(Date dateRevision) {
        this.dateRevision = dateRevision;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateIssued() {
        return dateIssued;
    }

    public void setDateIssued(Date dateIssued) {
        this.dateIssued = dateIssued;
    }

    public Date getDateFirstShip() {
        return dateFirstShip;
    }

    /**
     * Replaces the field with a new object, which also ends the sharing with dateCreated that
     * setDefaultValues set up.
     */
    public void setDateFirstShip(Date dateFirstShip) {
        this.dateFirstShip = dateFirstShip;
    }

    public Date getDateCompleted() {
        return dateCompleted;
    }

    public void setDateCompleted(Date dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    public Date getDateExpired() {
        return dateExpired;
    }

    public void setDateExpired(Date dateExpired) {
        this.dateExpired = dateExpired;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    public Date getDateCalStart() {
        return dateCalStart;
    }

    public void setDateCalStart(Date dateCalStart) {
        this.dateCalStart = dateCalStart;
    }

    public Date getDateCalEnd() {
        return dateCalEnd;
    }

    public void setDateCalEnd(Date dateCalEnd) {
        this.dateCalEnd = dateCalEnd;
    }

    /**
     * Stays 0 until set, since setDefaultValues does not touch the calendar fields.
     */
    public int getCalCategoryId() {
        return calCategoryId;
    }

    public void setCalCategoryId(int calCategoryId) {
        this.calCategoryId = calCategoryId;
    }
}
