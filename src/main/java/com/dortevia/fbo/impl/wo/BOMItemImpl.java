/*
 * Holds one line of a bill of materials: its type, part, quantity with optional limits, group
 * membership, stage sub-BOM reference, sort positions, price adjustment, instructions and custom
 * fields. Beyond the accessors, it derives a type id, looks up the part's cached search data by
 * part id, and reports whether the type is a finished good, which BOMImpl uses to split items.
 * Equality and hashing follow the stored id, together with part id and type, so a saved item can
 * be matched against another BOMItem carrying the same record.
 */
package com.dortevia.fbo.impl.wo;

import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.peldatec.common.CacheListType;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The {@link BOMItem} held in plain fields; it travels to clients by serialization.
 */
public class BOMItemImpl implements BOMItem {

    private static final long serialVersionUID = 1L;

    private int id;
    private int bomID;
    private BOMItemTypeConst type;
    private String description;
    /**
     * The part id and the part are set separately; getPartSearch and equals read only the id.
     */
    private int partId;
    private Part part;
    private int productID;
    /**
     * Quantities start at zero rather than null; the setters accept null, which
     * BOMImpl.isConfigurationValid reads as zero.
     */
    private Quantity qty = Quantity.ZERO;
    private UOM uom;
    private boolean variableQty;
    private Quantity qtyMin = Quantity.ZERO;
    /**
     * A maximum of zero means no upper limit when BOMImpl checks variable quantities.
     */
    private Quantity qtyMax = Quantity.ZERO;
    /**
     * 0 means the item is in no group; a positive id must name a group of the same bill.
     */
    private int groupID;
    private boolean groupDefault;
    private boolean oneTimeItem;
    private boolean stage;
    private int stageBOMID;
    private String stageBOMNum;
    private String stageBOMDescription;
    private int sortIDConfig;
    private int sortIDInstruct;
    private boolean addToService;
    private boolean useItemLocation;
    /**
     * Starts at zero money rather than null.
     */
    private Money priceAdjustment = Money.ZERO;
    private String instructionNote;
    private String instructionURL;
    /**
     * Ordered by key until setCustomFieldMap replaces it; the setters here keep the passed map or
     * list itself, not a copy.
     */
    private Map<Integer, JsonCustomField> customFieldMap = new TreeMap<>();
    private List<Location> defaultPickLocations = new ArrayList<>();

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public int getBomID() {
        return bomID;
    }

    @Override
    public void setBomID(int bomID) {
        this.bomID = bomID;
    }

    @Override
    public BOMItemTypeConst getType() {
        return type;
    }

    @Override
    public void setType(BOMItemTypeConst type) {
        this.type = type;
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
    public int getPartId() {
        return partId;
    }

    @Override
    public void setPartId(int partId) {
        this.partId = partId;
    }

    @Override
    public Part getPart() {
        return part;
    }

    @Override
    public void setPart(Part part) {
        this.part = part;
    }

    @Override
    public int getProductID() {
        return productID;
    }

    @Override
    public void setProductID(int productID) {
        this.productID = productID;
    }

    @Override
    public Quantity getQty() {
        return qty;
    }

    @Override
    public void setQty(Quantity qty) {
        this.qty = qty;
    }

    @Override
    public UOM getUOM() {
        return uom;
    }

    @Override
    public void setUOM(UOM uom) {
        this.uom = uom;
    }

    @Override
    public boolean isVariableQty() {
        return variableQty;
    }

    @Override
    public void setVariableQty(boolean variableQty) {
        this.variableQty = variableQty;
    }

    @Override
    public Quantity getQtyMin() {
        return qtyMin;
    }

    @Override
    public void setQtyMin(Quantity qtyMin) {
        this.qtyMin = qtyMin;
    }

    @Override
    public Quantity getQtyMax() {
        return qtyMax;
    }

    @Override
    public void setQtyMax(Quantity qtyMax) {
        this.qtyMax = qtyMax;
    }

    @Override
    public int getGroupID() {
        return groupID;
    }

    @Override
    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    @Override
    public boolean isGroupDefault() {
        return groupDefault;
    }

    @Override
    public void setGroupDefault(boolean groupDefault) {
        this.groupDefault = groupDefault;
    }

    @Override
    public boolean isOneTimeItem() {
        return oneTimeItem;
    }

    @Override
    public void setOneTimeItem(boolean oneTimeItem) {
        this.oneTimeItem = oneTimeItem;
    }

    @Override
    public boolean isStage() {
        return stage;
    }

    @Override
    public void setStage(boolean stage) {
        this.stage = stage;
    }

    @Override
    public int getStageBOMID() {
        return stageBOMID;
    }

    @Override
    public void setStageBOMID(int stageBOMID) {
        this.stageBOMID = stageBOMID;
    }

    @Override
    public String getStageBOMNum() {
        return stageBOMNum;
    }

    @Override
    public void setStageBOMNum(String stageBOMNum) {
        this.stageBOMNum = stageBOMNum;
    }

    @Override
    public String getStageBOMDescription() {
        return stageBOMDescription;
    }

    @Override
    public void setStageBOMDescription(String stageBOMDescription) {
        this.stageBOMDescription = stageBOMDescription;
    }

    @Override
    public int getSortIDConfig() {
        return sortIDConfig;
    }

    @Override
    public void setSortIDConfig(int sortIDConfig) {
        this.sortIDConfig = sortIDConfig;
    }

    @Override
    public int getSortIDInstruct() {
        return sortIDInstruct;
    }

    @Override
    public void setSortIDInstruct(int sortIDInstruct) {
        this.sortIDInstruct = sortIDInstruct;
    }

    @Override
    public boolean isAddToService() {
        return addToService;
    }

    @Override
    public void setAddToService(boolean addToService) {
        this.addToService = addToService;
    }

    @Override
    public boolean isUseItemLocation() {
        return useItemLocation;
    }

    @Override
    public void setUseItemLocation(boolean useItemLocation) {
        this.useItemLocation = useItemLocation;
    }

    @Override
    public Money getPriceAdjustment() {
        return priceAdjustment;
    }

    @Override
    public void setPriceAdjustment(Money priceAdjustment) {
        this.priceAdjustment = priceAdjustment;
    }

    @Override
    public String getInstructionNote() {
        return instructionNote;
    }

    @Override
    public void setInstructionNote(String instructionNote) {
        this.instructionNote = instructionNote;
    }

    @Override
    public String getInstructionURL() {
        return instructionURL;
    }

    @Override
    public void setInstructionURL(String instructionURL) {
        this.instructionURL = instructionURL;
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
    public List<Location> getDefaultPickLocations() {
        return defaultPickLocations;
    }

    @Override
    public void setDefaultPickLocations(List<Location> defaultPickLocations) {
        this.defaultPickLocations = defaultPickLocations;
    }

    @Override
    public int getTypeID() {
        // 0 stands for no type set.
        return type == null ? 0 : type.getId();
    }

    @Override
    public PartSearchImpl getPartSearch() {
        // Only positive part ids are looked up in the part cache; otherwise null is returned
        // without a lookup.
        return partId > 0 ? CacheListType.PART.getFbData(partId) : null;
    }

    @Override
    public boolean isFinishedGood() {
        // Repair finished goods count as finished goods; plain repair items do not.
        return type == BOMItemTypeConst.FINISHED_GOOD || type == BOMItemTypeConst.REPAIR_FG;
    }

    /**
     * A stored item equals the same stored item (by id) as long as it is still of the same part and
     * type, so a finished good that was changed to another part no longer matches; an item not
     * stored yet equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        // The identity check lets an unsaved item still equal itself.
        if (this == obj) {
            return true;
        }
        // The other side may be any BOMItem implementation; only its id, part id and type are
        // compared.
        if (!(obj instanceof BOMItem) || id <= 0) {
            return false;
        }
        BOMItem other = (BOMItem) obj;
        // For example, items with id 7, part 12, finished good and id 7, part 15, finished good
        // are not equal.
        return other.getID() == id && other.getPartId() == partId && other.getType() == type;
    }

    @Override
    public int hashCode() {
        // Equal stored items share an id and so a hash, and items without an id use the identity
        // hash, matching equals. The hash changes when the id is first set, so assign it before
        // using the item in a hashed set or as a map key.
        return id > 0 ? Integer.hashCode(id) : System.identityHashCode(this);
    }
}
