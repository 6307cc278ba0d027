/*
 * Describes a part as a bean of stored fields with a few computed reads. getType and setType
 * convert to and from the int type id. getUomID, getWeightUOMID and getSizeUOMID have no setters
 * here, and each reports 0 when no unit is set. Tracking, default locations and vendor numbers are
 * lists, and addVendorPartNumber grows the vendor list one entry at a time. getPartTrackingSize
 * and hasPrimaryTracking report on the part's tracking.
 */
package com.dortevia.fbo.part;

import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbo.PartDefaultLocation;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.VendorPartNumber;
import com.dortevia.fbo.product.Product;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.sdk.constants.PartTypeConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A part (an item kept in stock or bought) with its units, tracking, tax rate, default product and
 * default locations, as imported, exported and handed to clients.
 */
public interface Part extends Serializable {

    int getID();

    void setID(int id);

    String getNum();

    void setNum(String num);

    String getDescription();

    void setDescription(String description);

    String getDetails();

    void setDetails(String details);

    String getRevision();

    void setRevision(String revision);

    String getUPC();

    void setUPC(String uPC);

    String getAlertNote();

    void setAlertNote(String alertNote);

    /** The part's picture as text; null when it was not loaded. */
    String getImage();

    void setImage(String image);

    /** The part type id ({@code PartTypeConst}). */
    int getTypeID();

    void setTypeID(int typeID);

    boolean isActive();

    void setActive(boolean active);

    boolean isConfigurable();

    void setConfigurable(boolean configurable);

    boolean isPickInUOMofPart();

    void setPickInUOMofPart(boolean pickInUOMofPart);

    boolean isSerialized();

    /**
     * Under JavaBeans naming setSerializedFlag is property serializedFlag, while isSerialized is
     * property serialized, so tools that pair accessors by property name will not match them.
     */
    void setSerializedFlag(boolean serializedFlag);

    /**
     * hasTracking and hasBOM use neither the get nor the is prefix, so JavaBeans introspection
     * does not treat them as getters for the values their setters store.
     */
    boolean hasTracking();

    void setHasTracking(boolean hasTracking);

    boolean hasBOM();

    void setHasBOM(boolean hasBOM);

    int getPartClassID();

    void setPartClassID(int partClassID);

    Money getStandardCost();

    void setStandardCost(Money standardCost);

    /**
     * The default product appears both as an int id and as a Product object, each with its own
     * setter, so one can be set without the other.
     */
    int getDefaultProductID();

    void setDefaultProductID(int defaultProductID);

    Product getDefaultProduct();

    void setDefaultProduct(Product defaultProduct);

    int getDefaultPoItemTypeId();

    void setDefaultPoItemTypeId(int defaultPoItemTypeId);

    int getDefaultOutsourcedReturnItemId();

    void setDefaultOutsourcedReturnItemId(int defaultOutsourcedReturnItemId);

    /**
     * The unit, weight unit and size unit are separate UOM values. The weight and the three size
     * values are Quantity values, each read in its own unit.
     */
    UOM getUOM();

    void setUOM(UOM uOM);

    Quantity getWeight();

    void setWeight(Quantity weight);

    UOM getWeightUOM();

    void setWeightUOM(UOM weightUOM);

    Quantity getWidth();

    void setWidth(Quantity width);

    Quantity getHeight();

    void setHeight(Quantity height);

    Quantity getLength();

    void setLength(Quantity length);

    UOM getSizeUOM();

    void setSizeUOM(UOM sizeUOM);

    TaxRate getTax();

    void setTax(TaxRate tax);

    List<PartTracking> getPartTrackingList();

    void setPartTrackingList(List<PartTracking> partTrackingList);

    List<PartDefaultLocation> getDefaultLocations();

    void setDefaultLocations(List<PartDefaultLocation> defaultLocations);

    List<VendorPartNumber> getVendorPartNumbers();

    void setVendorPartNumbers(List<VendorPartNumber> vendorPartNumbers);

    Map<Integer, JsonCustomField> getCustomFieldMap();

    void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap);

    /** The part type, from the type id; null for an unknown id. */
    PartTypeConst getType();

    /** Sets the type id from the type. */
    void setType(PartTypeConst type);

    /** Sets the ABC class of the part (A, B, C, or N for none). */
    void setABCCode(char abcCode);

    /** The ABC class as a one-letter text. */
    String getABCCodeStr();

    /** The id of the part's unit of measure; 0 when it has none. */
    int getUomID();

    /** The id of the unit the weight is in; 0 when none is set. */
    int getWeightUOMID();

    /** The id of the unit the size is in; 0 when none is set. */
    int getSizeUOMID();

    /** How many kinds of tracking the part carries. */
    int getPartTrackingSize();

    /** True when one of the part's trackings is marked primary. */
    boolean hasPrimaryTracking();

    /** Adds a number a vendor uses for this part. */
    void addVendorPartNumber(VendorPartNumber vendorPartNumber);
}
