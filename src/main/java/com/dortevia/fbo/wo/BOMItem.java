/*
 * Declares the data of one bill of materials line as serializable pairs of getters and setters, so
 * an implementation is filled and read property by property. The quantity bounds and group fields
 * serve a configurable bill, and the stage fields serve a line built by its own bill.
 * MO.isConfigurationValid checks the chosen variable quantities against the bounds held here.
 * Three values can only be read and have no setter: the type id, the cached part search data and
 * whether the line is a finished good.
 */
package com.dortevia.fbo.wo;

import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.part.Part;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One line of a bill of materials: a finished good, raw good, repair item, note or sub bill, with
 * its quantity and the options of a configurable bill.
 */
public interface BOMItem extends Serializable {

    int getID();
    void setID(int id);

    int getBomID();
    void setBomID(int bomID);

    BOMItemTypeConst getType();
    void setType(BOMItemTypeConst type);

    String getDescription();
    void setDescription(String description);

    /**
     * Names the part even when getPart returns null; getPart carries the whole part only when an
     * import supplied it.
     */
    int getPartId();
    void setPartId(int partId);

    /** The part as given by an import; null when only the part id is known. */
    Part getPart();
    void setPart(Part part);

    /** The product added to a sales order for the item; 0 when none. */
    int getProductID();
    void setProductID(int productID);

    /**
     * The quantity in the unit of getUOM, needed once per order when isOneTimeItem is true and
     * once per unit built otherwise.
     */
    Quantity getQty();
    void setQty(Quantity qty);

    UOM getUOM();
    void setUOM(UOM uom);

    /** True when the quantity may be chosen between the minimum and the maximum. */
    boolean isVariableQty();
    void setVariableQty(boolean variableQty);

    /**
     * With getQtyMax, bounds the quantity that may be chosen when isVariableQty is true;
     * MO.isConfigurationValid compares each chosen quantity with them per unit of the item above.
     */
    Quantity getQtyMin();
    void setQtyMin(Quantity qtyMin);

    Quantity getQtyMax();
    void setQtyMax(Quantity qtyMax);

    /** The option group of a configurable bill; 0 when the item is in none. */
    int getGroupID();
    /**
     * Items that share a non-zero group id are the options of one BOMItemGroup, and isGroupDefault
     * marks the preselected one.
     */
    void setGroupID(int groupID);

    /** True for the option chosen by default in its group. */
    boolean isGroupDefault();
    void setGroupDefault(boolean groupDefault);

    /** True when the item is needed once per order rather than once per unit built. */
    boolean isOneTimeItem();
    void setOneTimeItem(boolean oneTimeItem);

    /** True when the item is built by its own bill (the stage bill). */
    boolean isStage();
    void setStage(boolean stage);

    /**
     * The bill that builds the item when isStage is true; its number and description are the next
     * two properties.
     */
    int getStageBOMID();
    void setStageBOMID(int stageBOMID);

    String getStageBOMNum();
    void setStageBOMNum(String stageBOMNum);

    String getStageBOMDescription();
    void setStageBOMDescription(String stageBOMDescription);

    /** The position of the item when configuring. */
    int getSortIDConfig();
    /**
     * Kept apart from the instruction position, so an item can be configured in one order and
     * listed in the instructions in another.
     */
    void setSortIDConfig(int sortIDConfig);

    /** The position of the item in the instructions. */
    int getSortIDInstruct();
    void setSortIDInstruct(int sortIDInstruct);

    boolean isAddToService();
    void setAddToService(boolean addToService);

    /** True when the item is picked from its own default locations. */
    boolean isUseItemLocation();
    void setUseItemLocation(boolean useItemLocation);

    Money getPriceAdjustment();
    void setPriceAdjustment(Money priceAdjustment);

    String getInstructionNote();
    void setInstructionNote(String instructionNote);

    String getInstructionURL();
    void setInstructionURL(String instructionURL);

    /**
     * The same keyed map type MO uses for its custom fields.
     */
    Map<Integer, JsonCustomField> getCustomFieldMap();
    void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap);

    /**
     * The locations used when isUseItemLocation is true.
     */
    List<Location> getDefaultPickLocations();
    void setDefaultPickLocations(List<Location> defaultPickLocations);

    /** The id of the item type; 0 when none is set. */
    int getTypeID();

    /** The cached search data of the item's part; null when it has none. */
    PartSearchImpl getPartSearch();

    /** True for a finished good, also of a repair. */
    boolean isFinishedGood();
}
