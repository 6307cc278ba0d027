/*
 * Describes a product as a bean holding its part (both as an int id and as a Part object), its
 * price, flags, units and accounting fields. The weight and size units appear both as UOM objects
 * and as int ids, each with its own setter, so the two can be set out of step. The default sales
 * order line type is stored as an id. It can be set from a SOItemTypeConst or from a name, and
 * getDefaultSOItemType gives the name back.
 */
package com.dortevia.fbo.product;

import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.part.Part;
import com.dortevia.sdk.constants.KitDisplayTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * A product (what is sold) with its part, price, units, tax rate and kit settings, as imported,
 * exported and handed to clients.
 */
public interface Product extends Serializable {

    int getID();

    void setID(int id);

    String getNumber();

    void setNumber(String number);

    String getDescription();

    void setDescription(String description);

    String getDetails();

    void setDetails(String details);

    String getSKU();

    void setSKU(String sKU);

    String getUPC();

    void setUPC(String uPC);

    String getURL();

    void setURL(String uRL);

    String getAlertNote();

    void setAlertNote(String alertNote);

    /** The product's picture as text; null when it was not loaded. */
    String getImage();

    void setImage(String image);

    int getPartID();

    void setPartID(int partID);

    Part getPart();

    void setPart(Part part);

    Money getPrice();

    void setPrice(Money price);

    boolean isActive();

    /**
     * Several setters carry a Flag suffix their getters lack: isActive pairs with setActiveFlag,
     * isTaxable with setTaxableFlag, and likewise setKitFlag, setKitGroupedFlag and
     * setShowOnSOComboFlag. usePrice and showOnSOCombo also have no is or get prefix, so JavaBeans
     * introspection will not pair these accessors.
     */
    void setActiveFlag(boolean active);

    boolean isTaxable();

    void setTaxableFlag(boolean taxable);

    boolean usePrice();

    void setUsePrice(boolean usePrice);

    boolean showOnSOCombo();

    void setShowOnSOComboFlag(boolean showOnSOCombo);

    boolean isSellableInOtherUOMs();

    void setSellableInOtherUOMs(boolean sellableInOtherUOMs);

    boolean isKit();

    void setKitFlag(boolean kit);

    boolean isKitGrouped();

    void setKitGroupedFlag(boolean kitGrouped);

    KitDisplayTypeConst getDisplayType();

    void setDisplayType(KitDisplayTypeConst displayType);

    UOM getUOM();

    void setUOM(UOM uOM);

    Quantity getWeight();

    void setWeight(Quantity weight);

    UOM getWeightUOM();

    void setWeightUOM(UOM weightUOM);

    int getWeightUOMID();

    void setWeightUOMID(int weightUOMID);

    Quantity getWidth();

    void setWidth(Quantity width);

    Quantity getHeight();

    void setHeight(Quantity height);

    Quantity getLength();

    void setLength(Quantity length);

    UOM getSizeUOM();

    void setSizeUOM(UOM sizeUOM);

    int getSizeUOMID();

    void setSizeUOMID(int sizeUOMID);

    Quantity getCartonCount();

    void setCartonCount(Quantity cartonCount);

    int getDefaultCartonTypeId();

    void setDefaultCartonTypeId(int defaultCartonTypeId);

    /**
     * The tax as a TaxRate object, as on Part.
     */
    TaxRate getTax();

    void setTax(TaxRate tax);

    int getIncomeAccountID();

    void setIncomeAccountID(int incomeAccountID);

    int getQBClassID();

    void setQBClassID(int qBClassID);

    /**
     * The accounting id and hash are plain Strings whose format is not set here.
     */
    String getAccountingID();

    void setAccountingID(String accountingID);

    String getAccountingHash();

    void setAccountingHash(String accountingHash);

    Date getDateCreated();

    void setDateCreated(Date dateCreated);

    Date getDateModified();

    void setDateModified(Date dateModified);

    Map<Integer, JsonCustomField> getCustomFieldMap();

    void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap);

    /** The id of the line type new sales order lines of this product get ({@code SOItemTypeConst}). */
    int getDefaultSOItemTypeID();

    /** The name of the default sales order line type; null for an unknown type. */
    String getDefaultSOItemType();

    /**
     * Overloaded with the String version below, so passing a null literal is ambiguous between the
     * two unless it is cast.
     */
    void setDefaultSOItemType(SOItemTypeConst soItemType);

    /** Sets the default sales order line type by its name; an unknown name leaves no type (0). */
    void setDefaultSOItemType(String soItemTypeName);
}
