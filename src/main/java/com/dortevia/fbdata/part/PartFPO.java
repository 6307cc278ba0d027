/*
 * Holds every stored column of a part as a JPA mapped superclass, so PartFpo inherits the fields,
 * their column sizes and the timestamp callback while the table itself is declared on PartFpo. Ids
 * and flags are primitives and are never null; 0 or false is their value until set. Quantity and
 * Money fields start at zero. setDefaultValues puts the flags, default links, cost and dimensions
 * back to new-part values, and the JPA callback stamps dateLastModified on every insert and
 * update.
 */
package com.dortevia.fbdata.part;

import com.dortevia.fbdata.system.CustomFieldEntity;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Lob;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;

import java.util.Date;

/**
 * The stored fields of a part (the part table). PartFpo is the entity; this class also serves the
 * callers that still name the part record PartFPO, e.g. an empty part for items without one.
 */
@MappedSuperclass
public class PartFPO extends CustomFieldEntity<PartFpo> {

    private static final long serialVersionUID = 1L;

    /**
     * The column takes up to 70 characters; the setter does not check the length, so a longer
     * value is only limited when the row is written.
     */
    @Column(length = 70)
    private String num;

    @Column(length = 252)
    private String description;

    @Lob
    private String details;

    /**
     * typeId and uomId are plain ids, not relations, so nothing here loads the part type or unit;
     * setDefaultValues leaves both as they are.
     */
    @Column(nullable = false)
    private int typeId;

    @Column(nullable = false)
    private int uomId;

    /**
     * New parts start active: both this initializer and setDefaultValues set it to true.
     */
    @Column(nullable = false)
    private boolean activeFlag = true;

    /** A, B or C; N (none) until a class is given, as the part import sets it. */
    @Column(length = 1)
    private String abcCode = "N";

    /**
     * Starts at Money.ZERO rather than null; setStdCost stores any value it is given, and
     * setDefaultValues puts it back to zero.
     */
    private Money stdCost = Money.ZERO;

    @Column(nullable = false)
    private int taxId;

    @Column(length = 31)
    private String upc;

    @Column(length = 256)
    private String url;

    @Column(length = 15)
    private String revision;

    @Lob
    private String alertNote;

    /**
     * All four dimensions start at Quantity.ZERO and setDefaultValues sets them back to zero,
     * while sizeUomId and weightUomId keep their values.
     */
    private Quantity len = Quantity.ZERO;

    private Quantity width = Quantity.ZERO;

    private Quantity height = Quantity.ZERO;

    private Quantity weight = Quantity.ZERO;

    @Column(nullable = false)
    private int sizeUomId;

    @Column(nullable = false)
    private int weightUomId;

    /**
     * serializedFlag, trackingFlag, pickInUomOfPart, configurable and alwaysManufacture are false
     * both as fields and after setDefaultValues.
     */
    @Column(nullable = false)
    private boolean serializedFlag;

    @Column(nullable = false)
    private boolean trackingFlag;

    @Column(nullable = false)
    private boolean pickInUomOfPart;

    @Column(nullable = false)
    private boolean configurable;

    @Column(nullable = false)
    private boolean alwaysManufacture;

    /**
     * 0 means the part has no default BOM, and defaultProductId uses 0 the same way;
     * setDefaultValues sets these and defaultOutsourcedReturnItemId to 0.
     */
    @Column(nullable = false)
    private int defaultBomId;

    @Column(nullable = false)
    private int defaultProductId;

    @Column(nullable = false)
    private int defaultOutsourcedReturnItemId;

    /**
     * Unlike the three default ids above, setDefaultValues leaves defaultPoItemTypeId unchanged.
     */
    @Column(nullable = false)
    private int defaultPoItemTypeId;

    @Column(nullable = false)
    private int partClassId;

    /**
     * Starts at zero, and setDefaultValues resets it to zero.
     */
    private Quantity cycleCountTol = Quantity.ZERO;

    /**
     * The five account ids are the columns that PartFPO_ exposes as metamodel attributes, so
     * renaming any of them here means renaming the matching PartFPO_ field as well.
     */
    @Column(nullable = false)
    private int inventoryAccountId;

    @Column(nullable = false)
    private int cogsAccountId;

    @Column(nullable = false)
    private int scrapAccountId;

    @Column(nullable = false)
    private int varianceAccountId;

    @Column(nullable = false)
    private int adjustmentAccountId;

    /**
     * accountingId (up to 36 characters) and accountingHash (up to 30) are plain strings that
     * nothing in this class reads or derives.
     */
    @Column(length = 36)
    private String accountingId;

    @Column(length = 30)
    private String accountingHash;

    /**
     * A user name of up to 100 characters, set only by callers; the timestamp callback does not
     * touch it.
     */
    @Column(length = 100)
    private String lastChangedUser;

    /**
     * dateCreated has no callback and stays null unless a caller sets it, while dateLastModified
     * is overwritten on every insert and update.
     */
    private Date dateCreated;

    private Date dateLastModified;

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getUomId() {
        return uomId;
    }

    public void setUomId(int uomId) {
        this.uomId = uomId;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    public String getAbcCode() {
        return abcCode;
    }

    public void setAbcCode(String abcCode) {
        this.abcCode = abcCode;
    }

    public Money getStdCost() {
        return stdCost;
    }

    public void setStdCost(Money stdCost) {
        this.stdCost = stdCost;
    }

    public int getTaxId() {
        return taxId;
    }

    public void setTaxId(int taxId) {
        this.taxId = taxId;
    }

    public String getUpc() {
        return upc;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getAlertNote() {
        return alertNote;
    }

    public void setAlertNote(String alertNote) {
        this.alertNote = alertNote;
    }

    public Quantity getLen() {
        return len;
    }

    public void setLen(Quantity len) {
        this.len = len;
    }

    public Quantity getWidth() {
        return width;
    }

    public void setWidth(Quantity width) {
        this.width = width;
    }

    public Quantity getHeight() {
        return height;
    }

    public void setHeight(Quantity height) {
        this.height = height;
    }

    public Quantity getWeight() {
        return weight;
    }

    public void setWeight(Quantity weight) {
        this.weight = weight;
    }

    public int getSizeUomId() {
        return sizeUomId;
    }

    public void setSizeUomId(int sizeUomId) {
        this.sizeUomId = sizeUomId;
    }

    public int getWeightUomId() {
        return weightUomId;
    }

    public void setWeightUomId(int weightUomId) {
        this.weightUomId = weightUomId;
    }

    public boolean isSerializedFlag() {
        return serializedFlag;
    }

    public void setSerializedFlag(boolean serializedFlag) {
        this.serializedFlag = serializedFlag;
    }

    public boolean isTrackingFlag() {
        return trackingFlag;
    }

    public void setTrackingFlag(boolean trackingFlag) {
        this.trackingFlag = trackingFlag;
    }

    public boolean isPickInUomOfPart() {
        return pickInUomOfPart;
    }

    public void setPickInUomOfPart(boolean pickInUomOfPart) {
        this.pickInUomOfPart = pickInUomOfPart;
    }

    public boolean isConfigurable() {
        return configurable;
    }

    public void setConfigurable(boolean configurable) {
        this.configurable = configurable;
    }

    public boolean isAlwaysManufacture() {
        return alwaysManufacture;
    }

    public void setAlwaysManufacture(boolean alwaysManufacture) {
        this.alwaysManufacture = alwaysManufacture;
    }

    public int getDefaultBomId() {
        return defaultBomId;
    }

    public void setDefaultBomId(int defaultBomId) {
        this.defaultBomId = defaultBomId;
    }

    public int getDefaultProductId() {
        return defaultProductId;
    }

    public void setDefaultProductId(int defaultProductId) {
        this.defaultProductId = defaultProductId;
    }

    public int getDefaultOutsourcedReturnItemId() {
        return defaultOutsourcedReturnItemId;
    }

    public void setDefaultOutsourcedReturnItemId(int defaultOutsourcedReturnItemId) {
        this.defaultOutsourcedReturnItemId = defaultOutsourcedReturnItemId;
    }

    public int getDefaultPoItemTypeId() {
        return defaultPoItemTypeId;
    }

    public void setDefaultPoItemTypeId(int defaultPoItemTypeId) {
        this.defaultPoItemTypeId = defaultPoItemTypeId;
    }

    public int getPartClassId() {
        return partClassId;
    }

    public void setPartClassId(int partClassId) {
        this.partClassId = partClassId;
    }

    public Quantity getCycleCountTol() {
        return cycleCountTol;
    }

    public void setCycleCountTol(Quantity cycleCountTol) {
        this.cycleCountTol = cycleCountTol;
    }

    public int getInventoryAccountId() {
        return inventoryAccountId;
    }

    public void setInventoryAccountId(int inventoryAccountId) {
        this.inventoryAccountId = inventoryAccountId;
    }

    public int getCogsAccountId() {
        return cogsAccountId;
    }

    public void setCogsAccountId(int cogsAccountId) {
        this.cogsAccountId = cogsAccountId;
    }

    public int getScrapAccountId() {
        return scrapAccountId;
    }

    public void setScrapAccountId(int scrapAccountId) {
        this.scrapAccountId = scrapAccountId;
    }

    public int getVarianceAccountId() {
        return varianceAccountId;
    }

    public void setVarianceAccountId(int varianceAccountId) {
        this.varianceAccountId = varianceAccountId;
    }

    public int getAdjustmentAccountId() {
        return adjustmentAccountId;
    }

    public void setAdjustmentAccountId(int adjustmentAccountId) {
        this.adjustmentAccountId = adjustmentAccountId;
    }

    public String getAccountingId() {
        return accountingId;
    }

    public void setAccountingId(String accountingId) {
        this.accountingId = accountingId;
    }

    public String getAccountingHash() {
        return accountingHash;
    }

    public void setAccountingHash(String accountingHash) {
        this.accountingHash = accountingHash;
    }

    public String getLastChangedUser() {
        return lastChangedUser;
    }

    public void setLastChangedUser(String lastChangedUser) {
        this.lastChangedUser = lastChangedUser;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    /**
     * Resets the part to the values of a new part: active, not tracked or serialized, no default
     * BOM or product and no cost.
     */
    public void setDefaultValues() {
        // Only flags, default links, cost, tolerance and dimensions are reset; number,
        // description, type, unit, ABC code, tax, class, account ids and defaultPoItemTypeId keep
        // their current values, so calling this on a loaded part keeps its identity and
        // accounting.
        activeFlag = true;
        serializedFlag = false;
        trackingFlag = false;
        pickInUomOfPart = false;
        configurable = false;
        alwaysManufacture = false;
        defaultBomId = 0;
        defaultProductId = 0;
        defaultOutsourcedReturnItemId = 0;
        stdCost = Money.ZERO;
        cycleCountTol = Quantity.ZERO;
        len = Quantity.ZERO;
        width = Quantity.ZERO;
        height = Quantity.ZERO;
        weight = Quantity.ZERO;
    }

    /**
     * A callback on a mapped superclass applies to the PartFpo entity; it runs before the row is
     * first written and before each update is flushed, so any value set through
     * setDateLastModified is replaced at save time.
     */
    @PrePersist
    @PreUpdate
    private void stampLastModified() {
        // The time comes from the JVM clock, not from the database.
        dateLastModified = new Date();
    }
}
