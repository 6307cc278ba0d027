/*
 * Holds a bill of materials in plain fields: header data, custom fields, default pick locations,
 * item groups, items, instructions and memos. Besides the accessors, it answers questions over the
 * item and group lists: it looks up a group, lists the items of a group, splits items into
 * finished and raw goods by type, and checks that the configuration is consistent. These queries
 * rebuild their answer from the current lists on every call. They therefore reflect any change
 * made through the returned lists or the setters.
 */
package com.dortevia.fbo.impl.wo;

import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.Memo;
import com.dortevia.fbo.Memos;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.fbo.wo.BOMItemGroup;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.peldatec.util.Quantity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The {@link BOM} held in plain fields; it travels to clients by serialization.
 */
public class BOMImpl implements BOM {

    private static final long serialVersionUID = 1L;

    private int id;
    private String num;
    private String description;
    private String revision;
    private String type;
    private int typeID;
    /**
     * A new bill of materials is active until set otherwise.
     */
    private boolean active = true;
    /**
     * May stay null; getAutoCreateTypeID then reports 0.
     */
    private BOMAutoCreateTypeConst autoCreateType;
    private boolean configurable;
    private boolean pickFromLocation;
    private int estimatedDuration;
    private int defaultCalCategoryId;
    private int qbClassId;
    private String note;
    private String url;
    private String statisticsDateRange;
    private String userName;
    private Date dateCreated;
    private Date dateLastModified;
    /**
     * The TreeMap keeps custom fields ordered by key, but setCustomFieldMap can replace it with
     * any map.
     */
    private Map<Integer, JsonCustomField> customFieldMap = new TreeMap<>();
    private List<CustomField> customFieldList = new ArrayList<>();
    private List<Location> defaultPickLocations = new ArrayList<>();
    /**
     * The collections start empty, and their setters store the given list itself, not a copy.
     * getItemGroup, getGroupItems, getFinishedGoods, getRawGoods and isConfigurationValid iterate
     * itemGroups and items directly, so those two must not be set to null.
     */
    private List<BOMItemGroup> itemGroups = new ArrayList<>();
    private List<BOMItem> items = new ArrayList<>();
    private List<BomInstructionItem> instructionList = new ArrayList<>();
    private List<Memo> memoList = new ArrayList<>();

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
    public String getRevision() {
        return revision;
    }

    @Override
    public void setRevision(String revision) {
        this.revision = revision;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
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
    public BOMAutoCreateTypeConst getAutoCreateType() {
        return autoCreateType;
    }

    @Override
    public void setAutoCreateType(BOMAutoCreateTypeConst autoCreateType) {
        this.autoCreateType = autoCreateType;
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
    public boolean isPickFromLocation() {
        return pickFromLocation;
    }

    @Override
    public void setPickFromLocation(boolean pickFromLocation) {
        this.pickFromLocation = pickFromLocation;
    }

    @Override
    public int getEstimatedDuration() {
        return estimatedDuration;
    }

    @Override
    public void setEstimatedDuration(int estimatedDuration) {
        this.estimatedDuration = estimatedDuration;
    }

    @Override
    public int getDefaultCalCategoryId() {
        return defaultCalCategoryId;
    }

    @Override
    public void setDefaultCalCategoryId(int defaultCalCategoryId) {
        this.defaultCalCategoryId = defaultCalCategoryId;
    }

    @Override
    public int getQBClassId() {
        return qbClassId;
    }

    @Override
    public void setQBClassId(int qbClassId) {
        this.qbClassId = qbClassId;
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getStatisticsDateRange() {
        return statisticsDateRange;
    }

    @Override
    public void setStatisticsDateRange(String statisticsDateRange) {
        this.statisticsDateRange = statisticsDateRange;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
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
    public Date getDateLastModified() {
        return dateLastModified;
    }

    @Override
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @Override
    public Map<Integer, JsonCustomField> getCustomFieldMap() {
        return customFieldMap;
    }

    @Override
    public void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap) {
        // The map passed in is kept as is, so its ordering is whatever that map provides.
        this.customFieldMap = customFieldMap;
    }

    @Override
    public List<CustomField> getCustomFieldList() {
        return customFieldList;
    }

    @Override
    public void setCustomFieldList(List<CustomField> customFieldList) {
        this.customFieldList = customFieldList;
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
    public List<BOMItemGroup> getItemGroups() {
        return itemGroups;
    }

    @Override
    public void setItemGroups(List<BOMItemGroup> itemGroups) {
        this.itemGroups = itemGroups;
    }

    @Override
    public List<BOMItem> getItems() {
        return items;
    }

    @Override
    public void setItems(List<BOMItem> items) {
        this.items = items;
    }

    @Override
    public List<BomInstructionItem> getInstructionList() {
        return instructionList;
    }

    @Override
    public void setInstructionList(List<BomInstructionItem> instructionList) {
        this.instructionList = instructionList;
    }

    @Override
    public List<Memo> getMemoList() {
        return memoList;
    }

    @Override
    public void setMemoList(List<Memo> memoList) {
        this.memoList = memoList;
    }

    @Override
    public int getAutoCreateTypeID() {
        // 0 stands for no auto-create type.
        return autoCreateType == null ? 0 : autoCreateType.getId();
    }

    @Override
    public int getItemGroupsSize() {
        // Counts a null group list as empty.
        return itemGroups == null ? 0 : itemGroups.size();
    }

    @Override
    public BOMItemGroup getItemGroup(int groupId) {
        // A linear scan returns the first group with that id, so with duplicate ids the earlier
        // one wins; null is returned when none matches.
        for (BOMItemGroup group : itemGroups) {
            if (group.getID() == groupId) {
                return group;
            }
        }
        return null;
    }

    @Override
    public List<BOMItem> getGroupItems(int groupId) {
        // A new list is built on each call, in the order of items. Calling it with 0 returns the
        // items whose group id is 0, and an unknown id gives an empty list.
        List<BOMItem> groupItems = new ArrayList<>();
        for (BOMItem item : items) {
            if (item.getGroupID() == groupId) {
                groupItems.add(item);
            }
        }
        return groupItems;
    }

    @Override
    public List<BOMItem> getFinishedGoods() {
        List<BOMItem> finishedGoods = new ArrayList<>();
        for (BOMItem item : items) {
            // Which types count is decided by each item's isFinishedGood; in BOMItemImpl those are
            // the finished-good and repair finished-good types.
            if (item.isFinishedGood()) {
                finishedGoods.add(item);
            }
        }
        return finishedGoods;
    }

    @Override
    public List<BOMItem> getRawGoods() {
        List<BOMItem> rawGoods = new ArrayList<>();
        for (BOMItem item : items) {
            // Repair items count as raw goods here, while repair finished goods fall under
            // getFinishedGoods.
            if (item.getType() == BOMItemTypeConst.RAW_GOOD || item.getType() == BOMItemTypeConst.REPAIR) {
                rawGoods.add(item);
            }
        }
        return rawGoods;
    }

    @Override
    public boolean isConfigurationValid() {
        // The known group ids are collected first, so each item is checked with one set lookup.
        Set<Integer> groupIds = new HashSet<>();
        for (BOMItemGroup group : itemGroups) {
            groupIds.add(group.getID());
        }
        for (BOMItem item : items) {
            // A group id of 0 or less means the item is in no group; a positive id must match one
            // of itemGroups.
            if (item.getGroupID() > 0 && !groupIds.contains(item.getGroupID())) {
                return false;
            }
            // Quantity limits are checked only for variable-quantity items; fixed items pass
            // whatever their quantities.
            if (item.isVariableQty()) {
                // Null quantities are read as zero, so an item with no limits and no quantity
                // passes.
                Quantity min = item.getQtyMin() == null ? Quantity.ZERO : item.getQtyMin();
                Quantity max = item.getQtyMax() == null ? Quantity.ZERO : item.getQtyMax();
                Quantity qty = item.getQty() == null ? Quantity.ZERO : item.getQty();
                // The minimum must not be negative and the quantity must reach it; for example,
                // min 2 with qty 1 fails.
                if (min.isNegative() || qty.lessThan(min)) {
                    return false;
                }
                // A maximum of zero means no upper limit. A positive maximum must not be below the
                // minimum and must not be exceeded: min 2, max 5, qty 6 fails; min 5, max 3 fails;
                // min 2, max 0, qty 100 passes.
                if (max.greaterThanZero() && (max.lessThan(min) || qty.greaterThan(max))) {
                    return false;
                }
            }
        }
        // A bill with no items is valid.
        return true;
    }

    /**
     * Memos of a bill of materials are stored under the BOM record type.
     */
    @Override
    public int getTableID() {
        return RecordTypeConst.BOM.getId();
    }
}
