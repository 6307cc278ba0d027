/*
 * Maps every column of a purchase order as a JPA mapped superclass, so the po entity
 * PurchaseOrderFpo inherits the fields and their column lengths. Beyond plain getters and setters
 * it keeps a few rules: the persistence provider restamps the last-modified date before each
 * insert and update, and the currency rate can be set from a double, a Double or a Quantity, where
 * the boxed and Quantity forms ignore null. The buyer name and id have no separate setters and
 * change together through setBuyer. Being Cloneable lets PurchaseOrderFpo.clone start from a
 * field-by-field copy.
 */
package com.dortevia.fbdata.purchasing;

import com.peldatec.util.Quantity;
import com.dortevia.fbdata.FbShipToAddress;
import com.dortevia.fbdata.system.CustomFieldEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Lob;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.sql.Timestamp;
import java.util.Date;

/**
 * A purchase order. The vendor's remit-to address and the ship-to address are copied onto the
 * order; the status is a POStatusConst id and the type a POTypeConst id. currencyRate is the rate
 * of the order's currency (currencyId) against the home currency. PurchaseOrderFpo is the entity of
 * the po table; it and the callers that still name the record PurchaseOrderFPO use these fields.
 */
@MappedSuperclass
public class PurchaseOrderFPO extends CustomFieldEntity<PurchaseOrderFpo> implements FbShipToAddress, Cloneable {

    /**
     * A fixed serial version keeps serialized orders readable across builds as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The order number is text of at most 25 characters, separate from the numeric id.
     */
    @Column(length = 25)
    private String num;

    private int typeId;

    private int statusId;

    /**
     * Setting it changes only this field; the remit-to copy below is not refreshed from the new
     * vendor here.
     */
    private int vendorId;

    @Column(length = 30)
    private String vendorContact;

    @Column(length = 25)
    private String vendorSO;

    @Column(length = 25)
    private String customerSO;

    @Column(length = 30)
    private String buyer;

    /**
     * Has no setter of its own; setBuyer writes it together with the buyer name.
     */
    private int buyerId;

    @Column(length = 30)
    private String username;

    /**
     * issuedByUserId and username are independent columns with separate setters; nothing here
     * keeps them in step.
     */
    private int issuedByUserId;

    private int locationGroupId;

    private int qbClassId;

    private int carrierId;

    private int carrierServiceId;

    private int fobPointId;

    private int paymentTermsId;

    private int shipTermsId;

    /**
     * An int column, so an order whose currency is never set holds 0.
     */
    private int currencyId;

    /**
     * Starts at 1.0, the rate that leaves amounts unchanged, so an order whose rate is never set
     * behaves as if it were in the home currency.
     */
    private double currencyRate = 1.0;

    private int taxRateId;

    /**
     * Stored as its own column beside taxRateId; the two have separate setters, so nothing here
     * keeps them matching.
     */
    @Column(length = 31)
    private String taxRateName;

    /**
     * Only a flag; nothing on this record is recomputed from it here.
     */
    private boolean totalIncludesTax;

    @Column(length = 60)
    private String remitToName;

    @Column(length = 90)
    private String remitAddress;

    @Column(length = 30)
    private String remitCity;

    /**
     * State and country are ids of other records, while address, city and zip are bounded text;
     * the ship-to block uses the same split.
     */
    private int remitStateId;

    @Column(length = 10)
    private String remitZip;

    private int remitCountryId;

    @Column(length = 60)
    private String shipToName;

    /**
     * Like the remit fields, the ship-to fields are columns of the order itself, so editing them
     * changes only this order.
     */
    @Column(length = 90)
    private String shipToAddress;

    @Column(length = 30)
    private String shipToCity;

    private int shipToStateId;

    @Column(length = 10)
    private String shipToZip;

    private int shipToCountryId;

    private boolean shipToResidential;

    /** Holds the sales order's customer contact on a drop ship order, so it is as long as that. */
    @Column(length = 250)
    private String deliverTo;

    @Column(length = 256)
    private String email;

    @Column(length = 256)
    private String phone;

    @Column(length = 256)
    private String url;

    /**
     * Mapped as a large object, so unlike the other text columns the note has no declared length.
     */
    @Lob
    private String note;

    /**
     * A plain counter that starts at 0; nothing in this class increments it or sets dateRevision
     * along with it.
     */
    private int revisionNum;

    /**
     * All dates map as full timestamps with the time of day, and each stays null until it is set.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCreated;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateIssued;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateConfirmed;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateFirstShip;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateRevision;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCompleted;

    /**
     * Any value passed to setDateLastModified is replaced by the stamp on the next insert or
     * update.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateLastModified;

    /**
     * Stamps the last-modified date on every insert and update; callers compare it with the copy a
     * client holds to refuse saves made from stale data. It is kept to whole seconds, as a
     * Timestamp like the value read back from the database, so that the two compare equal.
     */
    @PrePersist
    @PreUpdate
    protected void stampDateLastModified() {
        // Integer division and then multiplication by 1000 cut the time to whole seconds: a clock
        // reading of 12345 ms gives 12000 ms. A Timestamp is built rather than a plain Date
        // because Timestamp.equals is false for any object that is not a Timestamp.
        dateLastModified = new Timestamp(System.currentTimeMillis() / 1000 * 1000);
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

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public String getVendorContact() {
        return vendorContact;
    }

    public void setVendorContact(String vendorContact) {
        this.vendorContact = vendorContact;
    }

    public String getVendorSO() {
        return vendorSO;
    }

    public void setVendorSO(String vendorSO) {
        this.vendorSO = vendorSO;
    }

    public String getCustomerSO() {
        return customerSO;
    }

    public void setCustomerSO(String customerSO) {
        this.customerSO = customerSO;
    }

    public String getBuyer() {
        return buyer;
    }

    public int getBuyerId() {
        return buyerId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getIssuedByUserId() {
        return issuedByUserId;
    }

    public void setIssuedByUserId(int issuedByUserId) {
        this.issuedByUserId = issuedByUserId;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(int locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public int getQbClassId() {
        return qbClassId;
    }

    public void setQbClassId(int qbClassId) {
        this.qbClassId = qbClassId;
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

    public int getPaymentTermsId() {
        return paymentTermsId;
    }

    public void setPaymentTermsId(int paymentTermsId) {
        this.paymentTermsId = paymentTermsId;
    }

    public int getShipTermsId() {
        return shipTermsId;
    }

    public void setShipTermsId(int shipTermsId) {
        this.shipTermsId = shipTermsId;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(int currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * A primitive, so a new order reads 1.0 here, never null.
     */
    public double getCurrencyRate() {
        return currencyRate;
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

    public boolean isTotalIncludesTax() {
        return totalIncludesTax;
    }

    public void setTotalIncludesTax(boolean totalIncludesTax) {
        this.totalIncludesTax = totalIncludesTax;
    }

    public String getRemitToName() {
        return remitToName;
    }

    public void setRemitToName(String remitToName) {
        this.remitToName = remitToName;
    }

    public String getRemitAddress() {
        return remitAddress;
    }

    public void setRemitAddress(String remitAddress) {
        this.remitAddress = remitAddress;
    }

    public String getRemitCity() {
        return remitCity;
    }

    public void setRemitCity(String remitCity) {
        this.remitCity = remitCity;
    }

    public int getRemitStateId() {
        return remitStateId;
    }

    public void setRemitStateId(int remitStateId) {
        this.remitStateId = remitStateId;
    }

    public String getRemitZip() {
        return remitZip;
    }

    public void setRemitZip(String remitZip) {
        this.remitZip = remitZip;
    }

    public int getRemitCountryId() {
        return remitCountryId;
    }

    public void setRemitCountryId(int remitCountryId) {
        this.remitCountryId = remitCountryId;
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

    public String getDeliverTo() {
        return deliverTo;
    }

    public void setDeliverTo(String deliverTo) {
        this.deliverTo = deliverTo;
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

    public void setNote(String note) {
        this.note = note;
    }

    public int getRevisionNum() {
        return revisionNum;
    }

    public void setRevisionNum(int revisionNum) {
        this.revisionNum = revisionNum;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Set only by callers; unlike dateLastModified, it has no lifecycle callback.
     */
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateIssued() {
        return dateIssued;
    }

    public void setDateIssued(Date dateIssued) {
        this.dateIssued = dateIssued;
    }

    public Date getDateConfirmed() {
        return dateConfirmed;
    }

    public void setDateConfirmed(Date dateConfirmed) {
        this.dateConfirmed = dateConfirmed;
    }

    public Date getDateFirstShip() {
        return dateFirstShip;
    }

    public void setDateFirstShip(Date dateFirstShip) {
        this.dateFirstShip = dateFirstShip;
    }

    public Date getDateRevision() {
        return dateRevision;
    }

    public void setDateRevision(Date dateRevision) {
        this.dateRevision = dateRevision;
    }

    public Date getDateCompleted() {
        return dateCompleted;
    }

    public void setDateCompleted(Date dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    /**
     * Sets the buyer's user name and user id together.
     */
    public void setBuyer(String buyer, int buyerId) {
        // Both values are written without checks, so a name without an id, or an id without a
        // name, is stored as given.
        this.buyer = buyer;
        this.buyerId = buyerId;
    }

    /**
     * Takes any value as given, including 0 or a negative rate.
     */
    public void setCurrencyRate(double currencyRate) {
        this.currencyRate = currencyRate;
    }

    /**
     * A null rate leaves the stored rate unchanged.
     */
    public void setCurrencyRate(Double currencyRate) {
        // Unboxing a null Double would throw NullPointerException, so this check is what lets a
        // missing value mean "keep the current rate".
        if (currencyRate != null) {
            this.currencyRate = currencyRate;
        }
    }

    /**
     * Sets the rate given as a quantity, as REST bodies carry it. A null rate leaves the stored
     * rate unchanged.
     */
    public void setCurrencyRate(Quantity currencyRate) {
        if (currencyRate != null) {
            // doubleValue converts the quantity, so the stored rate keeps only double precision; a
            // quantity of 1.25 stores 1.25.
            this.currencyRate = currencyRate.doubleValue();
        }
    }
}
