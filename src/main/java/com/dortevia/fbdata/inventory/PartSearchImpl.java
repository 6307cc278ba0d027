/*
 * Holds a part in a flat, serializable form for the part cache and search lists. It can be built
 * empty and filled by setters, copied from another instance, or made from a stored PartFpo or a
 * PartWithUomTransformer row; these two sources differ in where the UOM code and integral flag
 * come from. Getters derive two answers, whether the part can be picked and whether it has a BOM,
 * and compareTo orders parts by number.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.transformers.part.PartWithUomTransformer;
import com.dortevia.sdk.constants.PartTypeConst;
import com.peldatec.util.Money;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * A part as kept in the part cache and listed in part searches: the part's number, description,
 * type, UOM and flags, with its vendor part numbers (vendor id to UOM id to vendor part number).
 */
public class PartSearchImpl implements FBData<PartSearchImpl>, Serializable, Comparable<PartSearchImpl> {

    private static final long serialVersionUID = 1L;

    private int id;
    private String number;
    private String description;
    private int typeID;
    private int UOMId;
    private String UOMCode;
    private boolean UOMIntegral;
    private String UPC;
    private Money standardCost = Money.ZERO;
    /**
     * New parts default to active and to having no BOM; the other boolean flags start false.
     */
    private boolean active = true;
    private boolean configurable;
    private boolean serialized;
    private boolean hasTracking;
    /**
     * A Boolean rather than a boolean, so setHasBOM may store null; hasBOM() reads null as false.
     */
    private Boolean hasBOM = Boolean.FALSE;
    /**
     * The outer key is the vendor id and the inner key the UOM id, so vendor 12 with UOM 1 mapped
     * to "AB-100" is read as get(12).get(1). The map starts empty, and the setter turns null into
     * an empty map, so the outer map is never null.
     */
    private Map<Integer, Map<Integer, String>> vendorPartNumbers = new HashMap<>();

    public PartSearchImpl() {
    }

    /**
     * A copy of another part search; the vendor part numbers are copied into a map of their own.
     */
    public PartSearchImpl(PartSearchImpl other) {
        // Only the outer vendor map is new. The inner UOM-to-number maps are the same objects as
        // in the other part, so changing a vendor's inner map changes both copies, while adding or
        // removing a vendor does not.
        id = other.id;
        number = other.number;
        description = other.description;
        typeID = other.typeID;
        UOMId = other.UOMId;
        UOMCode = other.UOMCode;
        UOMIntegral = other.UOMIntegral;
        UPC = other.UPC;
        standardCost = other.standardCost;
        active = other.active;
        configurable = other.configurable;
        serialized = other.serialized;
        hasTracking = other.hasTracking;
        hasBOM = other.hasBOM;
        vendorPartNumbers = new HashMap<>(other.vendorPartNumbers);
    }

    /**
     * The part search of a stored part whose UOM has the given code.
     */
    public PartSearchImpl(PartFpo partFpo, String uomCode) {
        // The UOM code is passed in rather than read from the part. UOMIntegral is not set here
        // and stays false, and the vendor part numbers stay empty.
        id = partFpo.getId();
        number = partFpo.getNum();
        description = partFpo.getDescription();
        typeID = partFpo.getTypeId();
        UOMId = partFpo.getUomId();
        UOMCode = uomCode;
        UPC = partFpo.getUpc();
        standardCost = partFpo.getStdCost();
        active = partFpo.isActiveFlag();
        configurable = partFpo.isConfigurable();
        serialized = partFpo.isSerializedFlag();
        hasTracking = partFpo.isTrackingFlag();
        // A default BOM id above 0 means the part has a BOM: id 0 gives false and id 7 gives true.
        hasBOM = partFpo.getDefaultBomId() > 0;
    }

    /**
     * The part search of a part read together with its UOM.
     */
    public PartSearchImpl(PartWithUomTransformer part) {
        // Unlike the PartFpo form, this reads both the UOM code and the integral flag from the
        // row; the vendor part numbers still start empty.
        id = part.getPartId();
        number = part.getPartNum();
        description = part.getPartDescription();
        typeID = part.getPartTypeId();
        UOMId = part.getUomId();
        UOMCode = part.getUomCode();
        UOMIntegral = part.isUomIntegral();
        UPC = part.getUpc();
        standardCost = part.getStdCost();
        active = part.isActiveFlag();
        configurable = part.isConfigurable();
        serialized = part.isSerializedFlag();
        hasTracking = part.isTrackingFlag();
        hasBOM = part.getDefaultBomId() > 0;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getTypeID() {
        return typeID;
    }

    public void setTypeID(int typeID) {
        this.typeID = typeID;
    }

    public int getUOMId() {
        return UOMId;
    }

    public void setUOMId(int uomId) {
        this.UOMId = uomId;
    }

    public String getUOMCode() {
        return UOMCode;
    }

    public void setUOMCode(String uomCode) {
        this.UOMCode = uomCode;
    }

    public boolean isUOMIntegral() {
        return UOMIntegral;
    }

    public void setUOMIntegral(boolean uomIntegral) {
        this.UOMIntegral = uomIntegral;
    }

    public String getUPC() {
        return UPC;
    }

    public void setUPC(String upc) {
        this.UPC = upc;
    }

    public Money getStandardCost() {
        return standardCost;
    }

    public void setStandardCost(Money standardCost) {
        this.standardCost = standardCost;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isConfigurable() {
        return configurable;
    }

    public void setConfigurable(boolean configurable) {
        this.configurable = configurable;
    }

    public boolean isSerialized() {
        return serialized;
    }

    public void setIsSerialized(boolean serialized) {
        this.serialized = serialized;
    }

    public boolean hasTracking() {
        return hasTracking;
    }

    public void setHasTracking(boolean hasTracking) {
        this.hasTracking = hasTracking;
    }

    /**
     * @return whether the part can be picked: inventory and non-inventory parts
     */
    public boolean isPickable() {
        // Compares the type id with the ids of the two constants. A typeID that matches neither
        // constant's id returns false.
        return typeID == PartTypeConst.INVENTORY.getId() || typeID == PartTypeConst.NON_INVENTORY.getId();
    }

    public boolean hasBOM() {
        // Checks for null before unboxing, so a null flag gives false instead of a
        // NullPointerException.
        return hasBOM != null && hasBOM;
    }

    public void setHasBOM(Boolean hasBOM) {
        this.hasBOM = hasBOM;
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller change this part's vendor
     * numbers.
     */
    public Map<Integer, Map<Integer, String>> getVendorPartNumbers() {
        return vendorPartNumbers;
    }

    /**
     * A null map is kept as an empty one, for parts without vendor parts.
     */
    public void setVendorPartNumbers(Map<Integer, Map<Integer, String>> vendorPartNumbers) {
        this.vendorPartNumbers = vendorPartNumbers == null ? new HashMap<>() : vendorPartNumbers;
    }

    /**
     * Parts sort by their number, e.g. in the part and product renaming export.
     */
    @Override
    public int compareTo(PartSearchImpl other) {
        // Null numbers sort first and the rest follow case-sensitive String natural order. For
        // example, the sorted order is null, "A-10", "A-9", "a-1", since digits compare as
        // characters and upper-case letters come before lower-case.
        return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(getNumber(), other.getNumber());
    }
}
