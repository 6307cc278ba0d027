/*
 * Holds a full part record as plain fields: identity and text, flags, cost, default product and
 * item-type ids, units of measure with weight and dimensions, tax rate, tracking entries, default
 * locations, vendor part numbers and custom fields. Several getters are derived rather than
 * stored: unit-of-measure ids come from the held UOM objects, the type constant and ABC code
 * string are computed from typeID and abcCode, and the tracking size and primary-tracking checks
 * walk partTrackingList. Collections start empty and are returned and stored by reference, and
 * addVendorPartNumber recreates a null vendor list before appending.
 */
package com.dortevia.fbo.impl.part;

import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbo.PartDefaultLocation;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.VendorPartNumber;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.product.Product;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.sdk.constants.PartTypeConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@link Part} held in plain fields; it travels to clients by serialization.
 */
public class PartImpl implements Part {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 'N', is written only by setABCCode and read only as a one-character string
     * through getABCCodeStr; no getter exposes the char itself.
     */
    private char abcCode = 'N';

    private int id;
    private String num;
    private String description;
    private String details;
    private String revision;
    private String uPC;
    private String alertNote;
    private String image;
    /**
     * Shared by setTypeID and setType, so whichever runs last decides what getTypeID and getType
     * report.
     */
    private int typeID;
    private boolean active;
    private boolean configurable;
    private boolean pickInUOMofPart;
    /**
     * Written by setSerializedFlag and read by isSerialized.
     */
    private boolean serializedFlag;
    private boolean hasTracking;
    private boolean hasBOM;
    private int partClassID;
    /**
     * Starts at Money.ZERO so an unset cost reads as zero; setStandardCost still accepts null.
     */
    private Money standardCost = Money.ZERO;
    /**
     * The default product id and the default product object are set separately; setting one does
     * not update the other.
     */
    private int defaultProductID;
    private Product defaultProduct;
    private int defaultPoItemTypeId;
    private int defaultOutsourcedReturnItemId;
    /**
     * The three UOM fields are the source of getUomID, getWeightUOMID and getSizeUOMID; there is
     * no setter for those ids.
     */
    private UOM uOM;
    /**
     * Weight and the three dimensions start at Quantity.ZERO; no setter checks that a matching
     * unit is set for them.
     */
    private Quantity weight = Quantity.ZERO;
    private UOM weightUOM;
    private Quantity width = Quantity.ZERO;
    private Quantity height = Quantity.ZERO;
    private Quantity length = Quantity.ZERO;
    private UOM sizeUOM;
    private TaxRate tax;
    /**
     * The lists and map below start empty and are handed out and replaced by reference; setters
     * accept null, which the size, primary-tracking and vendor-add methods tolerate but the plain
     * getters pass on.
     */
    private List<PartTracking> partTrackingList = new ArrayList<>();
    private List<PartDefaultLocation> defaultLocations = new ArrayList<>();
    private List<VendorPartNumber> vendorPartNumbers = new ArrayList<>();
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
    public String getNum() {
        return num;
    }

    @Override
    public void setNum(String num) {
        this.num = num;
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
    public String getRevision() {
        return revision;
    }

    @Override
    public void setRevision(String revision) {
        this.revision = revision;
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
    public int getTypeID() {
        return typeID;
    }

    @Override
    public void setTypeID(int typeID) {
        this.typeID = typeID;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isConfigurable() {
        return configurable;
    }

    @Override
    public void setConfigurable(boolean configurable) {
        this.configurable = configurable;
    }

    @Override
    public boolean isPickInUOMofPart() {
        return pickInUOMofPart;
    }

    @Override
    public void setPickInUOMofPart(boolean pickInUOMofPart) {
        this.pickInUOMofPart = pickInUOMofPart;
    }

    @Override
    public boolean isSerialized() {
        return serializedFlag;
    }

    @Override
    public void setSerializedFlag(boolean serializedFlag) {
        this.serializedFlag = serializedFlag;
    }

    @Override
    public boolean hasTracking() {
        return hasTracking;
    }

    @Override
    public void setHasTracking(boolean hasTracking) {
        this.hasTracking = hasTracking;
    }

    @Override
    public boolean hasBOM() {
        return hasBOM;
    }

    @Override
    public void setHasBOM(boolean hasBOM) {
        this.hasBOM = hasBOM;
    }

    @Override
    public int getPartClassID() {
        return partClassID;
    }

    @Override
    public void setPartClassID(int partClassID) {
        this.partClassID = partClassID;
    }

    @Override
    public Money getStandardCost() {
        return standardCost;
    }

    @Override
    public void setStandardCost(Money standardCost) {
        this.standardCost = standardCost;
    }

    @Override
    public int getDefaultProductID() {
        return defaultProductID;
    }

    @Override
    public void setDefaultProductID(int defaultProductID) {
        this.defaultProductID = defaultProductID;
    }

    @Override
    public Product getDefaultProduct() {
        return defaultProduct;
    }

    @Override
    public void setDefaultProduct(Product defaultProduct) {
        this.defaultProduct = defaultProduct;
    }

    @Override
    public int getDefaultPoItemTypeId() {
        return defaultPoItemTypeId;
    }

    @Override
    public void setDefaultPoItemTypeId(int defaultPoItemTypeId) {
        this.defaultPoItemTypeId = defaultPoItemTypeId;
    }

    @Override
    public int getDefaultOutsourcedReturnItemId() {
        return defaultOutsourcedReturnItemId;
    }

    @Override
    public void setDefaultOutsourcedReturnItemId(int defaultOutsourcedReturnItemId) {
        this.defaultOutsourcedReturnItemId = defaultOutsourcedReturnItemId;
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
    public TaxRate getTax() {
        return tax;
    }

    @Override
    public void setTax(TaxRate tax) {
        this.tax = tax;
    }

    @Override
    public List<PartTracking> getPartTrackingList() {
        return partTrackingList;
    }

    @Override
    public void setPartTrackingList(List<PartTracking> partTrackingList) {
        this.partTrackingList = partTrackingList;
    }

    @Override
    public List<PartDefaultLocation> getDefaultLocations() {
        return defaultLocations;
    }

    @Override
    public void setDefaultLocations(List<PartDefaultLocation> defaultLocations) {
        this.defaultLocations = defaultLocations;
    }

    @Override
    public List<VendorPartNumber> getVendorPartNumbers() {
        return vendorPartNumbers;
    }

    @Override
    public void setVendorPartNumbers(List<VendorPartNumber> vendorPartNumbers) {
        this.vendorPartNumbers = vendorPartNumbers;
    }

    @Override
    public Map<Integer, JsonCustomField> getCustomFieldMap() {
        return customFieldMap;
    }

    @Override
    public void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap) {
        this.customFieldMap = customFieldMap;
    }

    @Override
    public PartTypeConst getType() {
        // Resolved from typeID on each call via PartTypeConst.getConstant, so after setTypeID(n)
        // it returns whatever constant that lookup gives for n.
        return PartTypeConst.getConstant(typeID);
    }

    @Override
    public void setType(PartTypeConst type) {
        // Stores only the constant's id; a null type throws NullPointerException here before
        // typeID changes.
        this.typeID = type.getId();
    }

    @Override
    public void setABCCode(char abcCode) {
        this.abcCode = abcCode;
    }

    @Override
    public String getABCCodeStr() {
        // String.valueOf on the char gives a one-character string, so an untouched part returns
        // "N".
        return String.valueOf(abcCode);
    }

    @Override
    public int getUomID() {
        // Reads the id from the held UOM, or 0 when none is set; a part whose uOM has id 5 returns
        // 5, and one with no UOM returns 0.
        return uOM == null ? 0 : uOM.getUomId();
    }

    @Override
    public int getWeightUOMID() {
        // Same rule for the weight unit: 0 when weightUOM is null.
        return weightUOM == null ? 0 : weightUOM.getUomId();
    }

    @Override
    public int getSizeUOMID() {
        // Same rule for the size unit: 0 when sizeUOM is null.
        return sizeUOM == null ? 0 : sizeUOM.getUomId();
    }

    @Override
    public int getPartTrackingSize() {
        // Treats a null tracking list as empty, so it returns 0 instead of throwing.
        return partTrackingList == null ? 0 : partTrackingList.size();
    }

    @Override
    public boolean hasPrimaryTracking() {
        // A null or empty list gives false; otherwise the loop returns at the first entry whose
        // isPrimary is true, so for entries [not primary, primary, primary] it stops at the second
        // and returns true.
        if (partTrackingList != null) {
            for (PartTracking partTracking : partTrackingList) {
                if (partTracking.isPrimary()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void addVendorPartNumber(VendorPartNumber vendorPartNumber) {
        // Recreates the list if setVendorPartNumbers(null) left it null, so adding still works
        // afterwards.
        if (vendorPartNumbers == null) {
            vendorPartNumbers = new ArrayList<>();
        }
        // No duplicate or null check; the same vendor part number added twice is stored twice.
        vendorPartNumbers.add(vendorPartNumber);
    }
}
