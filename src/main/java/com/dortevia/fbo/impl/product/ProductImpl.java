/*
 * Holds one product's sales data: identity and text fields, the part it sells, price and flags,
 * units of measure, size and weight, tax and accounting links, and custom fields. Most members are
 * plain getter and setter pairs over one field, and only setPart and the default sales-order item
 * type methods do more. setPart keeps part and partID in step, and the item type is stored as an
 * int that the SOItemTypeConst accessors turn into a constant or a name and back. No value is
 * checked; Money and Quantity fields start at ZERO, while objects and strings start null.
 */
package com.dortevia.fbo.impl.product;

import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.product.Product;
import com.dortevia.sdk.constants.KitDisplayTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The {@link Product} held in plain fields; it travels to clients by serialization.
 */
public class ProductImpl implements Product {

    /**
     * Fixed so serialized products still read back after a recompile; any object assigned to a
     * field, such as part, tax or a custom field, must itself be serializable for the product to
     * travel.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Only the id of the default sales-order item type is stored; 0 is both the initial value and
     * what a null constant sets, and the name accessors translate through SOItemTypeConst.
     */
    private int defaultSOItemTypeID;

    /**
     * Stays 0 until setID is called; no other member assigns it.
     */
    private int id;
    private String number;
    private String description;
    private String details;
    private String sKU;
    private String uPC;
    private String uRL;
    private String alertNote;
    private String image;
    /**
     * Kept alongside part: setPart copies the part's id here, while setPartID changes only this
     * field and leaves part as it was, so the two can disagree if set separately.
     */
    private int partID;
    private Part part;
    /**
     * Money and Quantity fields start at ZERO rather than null, so a new product reports a zero
     * price, weight, size and carton count until set.
     */
    private Money price = Money.ZERO;
    private boolean active;
    private boolean taxable;
    private boolean usePrice;
    private boolean showOnSOCombo;
    private boolean sellableInOtherUOMs;
    /**
     * kit and kitGrouped are independent flags; setting kitGrouped does not set kit, and
     * displayType is kept whatever either holds.
     */
    private boolean kit;
    private boolean kitGrouped;
    private KitDisplayTypeConst displayType;
    private UOM uOM;
    private Quantity weight = Quantity.ZERO;
    /**
     * UOM objects and their ids are separate fields: setWeightUOM does not touch weightUOMID, nor
     * setSizeUOM sizeUOMID, so both must be set to keep them matching.
     */
    private UOM weightUOM;
    private int weightUOMID;
    private Quantity width = Quantity.ZERO;
    private Quantity height = Quantity.ZERO;
    private Quantity length = Quantity.ZERO;
    private UOM sizeUOM;
    private int sizeUOMID;
    private Quantity cartonCount = Quantity.ZERO;
    private int defaultCartonTypeId;
    private TaxRate tax;
    private int incomeAccountID;
    private int qBClassID;
    private String accountingID;
    private String accountingHash;
    private Date dateCreated;
    private Date dateModified;
    /**
     * Starts as an empty HashMap, so a new product can take entries without a null check.
     */
    private Map<Integer, JsonCustomField> customFieldMap = new HashMap<>();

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
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getDetails() {
        return details;
    }

    @Override
    public void setDetails(String details) {
        this.details = details;
    }

    @Override
    public String getSKU() {
        return sKU;
    }

    @Override
    public void setSKU(String sKU) {
        this.sKU = sKU;
    }

    @Override
    public String getUPC() {
        return uPC;
    }

    @Override
    public void setUPC(String uPC) {
        this.uPC = uPC;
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
    public String getAlertNote() {
        return alertNote;
    }

    @Override
    public void setAlertNote(String alertNote) {
        this.alertNote = alertNote;
    }

    @Override
    public String getImage() {
        return image;
    }

    @Override
    public void setImage(String image) {
        this.image = image;
    }

    @Override
    public int getPartID() {
        return partID;
    }

    @Override
    public void setPartID(int partID) {
        this.partID = partID;
    }

    @Override
    public Part getPart() {
        return part;
    }

    /**
     * Sets the part and with it the part id, which is what the product record stores.
     */
    @Override
    public void setPart(Part part) {
        this.part = part;
        // When part is null, partID keeps its earlier value, since a null part has no id to read;
        // only the object reference becomes null.
        if (part != null) {
            this.partID = part.getID();
        }
    }

    @Override
    public Money getPrice() {
        return price;
    }

    @Override
    public void setPrice(Money price) {
        this.price = price;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActiveFlag(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isTaxable() {
        return taxable;
    }

    @Override
    public void setTaxableFlag(boolean taxable) {
        this.taxable = taxable;
    }

    @Override
    public boolean usePrice() {
        return usePrice;
    }

    @Override
    public void setUsePrice(boolean usePrice) {
        this.usePrice = usePrice;
    }

    @Override
    public boolean showOnSOCombo() {
        return showOnSOCombo;
    }

    @Override
    public void setShowOnSOComboFlag(boolean showOnSOCombo) {
        this.showOnSOCombo = showOnSOCombo;
    }

    @Override
    public boolean isSellableInOtherUOMs() {
        return sellableInOtherUOMs;
    }

    @Override
    public void setSellableInOtherUOMs(boolean sellableInOtherUOMs) {
        this.sellableInOtherUOMs = sellableInOtherUOMs;
    }

    @Override
    public boolean isKit() {
        return kit;
    }

    @Override
    public void setKitFlag(boolean kit) {
        this.kit = kit;
    }

    @Override
    public boolean isKitGrouped() {
        return kitGrouped;
    }

    @Override
    public void setKitGroupedFlag(boolean kitGrouped) {
        this.kitGrouped = kitGrouped;
    }

    @Override
    public KitDisplayTypeConst getDisplayType() {
        return displayType;
    }

    @Override
    public void setDisplayType(KitDisplayTypeConst displayType) {
        this.displayType = displayType;
    }

    @Override
    public UOM getUOM() {
        return uOM;
    }

    @Override
    public void setUOM(UOM uOM) {
        this.uOM = uOM;
    }

    @Override
    public Quantity getWeight() {
        return weight;
    }

    @Override
    public void setWeight(Quantity weight) {
        this.weight = weight;
    }

    @Override
    public UOM getWeightUOM() {
        return weightUOM;
    }

    @Override
    public void setWeightUOM(UOM weightUOM) {
        this.weightUOM = weightUOM;
    }

    @Override
    public int getWeightUOMID() {
        return weightUOMID;
    }

    @Override
    public void setWeightUOMID(int weightUOMID) {
        this.weightUOMID = weightUOMID;
    }

    @Override
    public Quantity getWidth() {
        return width;
    }

    @Override
    public void setWidth(Quantity width) {
        this.width = width;
    }

    @Override
    public Quantity getHeight() {
        return height;
    }

    @Override
    public void setHeight(Quantity height) {
        this.height = height;
    }

    @Override
    public Quantity getLength() {
        return length;
    }

    @Override
    public void setLength(Quantity length) {
        this.length = length;
    }

    @Override
    public UOM getSizeUOM() {
        return sizeUOM;
    }

    @Override
    public void setSizeUOM(UOM sizeUOM) {
        this.sizeUOM = sizeUOM;
    }

    @Override
    public int getSizeUOMID() {
        return sizeUOMID;
    }

    @Override
    public void setSizeUOMID(int sizeUOMID) {
        this.sizeUOMID = sizeUOMID;
    }

    @Override
    public Quantity getCartonCount() {
        return cartonCount;
    }

    @Override
    public void setCartonCount(Quantity cartonCount) {
        this.cartonCount = cartonCount;
    }

    @Override
    public int getDefaultCartonTypeId() {
        return defaultCartonTypeId;
    }

    @Override
    public void setDefaultCartonTypeId(int defaultCartonTypeId) {
        this.defaultCartonTypeId = defaultCartonTypeId;
    }

    @Override
    public TaxRate getTax() {
        return tax;
    }

    @Override
    public void setTax(TaxRate tax) {
        this.tax = tax;
    }

    @Override
    public int getIncomeAccountID() {
        return incomeAccountID;
    }

    @Override
    public void setIncomeAccountID(int incomeAccountID) {
        this.incomeAccountID = incomeAccountID;
    }

    @Override
    public int getQBClassID() {
        return qBClassID;
    }

    @Override
    public void setQBClassID(int qBClassID) {
        this.qBClassID = qBClassID;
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
    public Map<Integer, JsonCustomField> getCustomFieldMap() {
        // Returns the live map, not a copy, so callers that add or remove entries change this
        // product directly.
        return customFieldMap;
    }

    @Override
    public void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap) {
        // The given map is stored as is; passing null makes getCustomFieldMap return null.
        this.customFieldMap = customFieldMap;
    }

    @Override
    public int getDefaultSOItemTypeID() {
        return defaultSOItemTypeID;
    }

    @Override
    public String getDefaultSOItemType() {
        // Converts the stored id to a name through SOItemTypeConst on each call, so the name is
        // derived from the current id rather than stored; what comes back for 0 or an unknown id
        // depends on SOItemTypeConst.getName.
        return SOItemTypeConst.getName(defaultSOItemTypeID);
    }

    @Override
    public void setDefaultSOItemType(SOItemTypeConst soItemType) {
        // A null constant stores 0, the same as a product that never had a type set; for example,
        // passing null after a type was set resets the id to 0. Otherwise the constant's own id is
        // kept.
        this.defaultSOItemTypeID = soItemType == null ? 0 : soItemType.getId();
    }

    @Override
    public void setDefaultSOItemType(String soItemTypeName) {
        // The name is turned into an id by SOItemTypeConst.getId, so how a null or unmatched name
        // is handled is left to that method.
        this.defaultSOItemTypeID = SOItemTypeConst.getId(soItemTypeName);
    }
}
