/*
 * Describes a bill of materials as a bean: identity and revision, type by name and id, flags,
 * build time, custom fields by map and by import list, default pick locations, option groups,
 * items, instructions and memos. The group lookups, the finished and raw goods views, and
 * isConfigurationValid all read the same item and group lists.
 */
package com.dortevia.fbo.wo;

import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.Memo;
import com.dortevia.fbo.Memos;
import com.dortevia.fbo.impl.wo.BomInstructionItem;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A bill of materials: what a part is built from, with its option groups, instructions and default
 * pick locations.
 */
public interface BOM extends Serializable, Memos {

    int getID();
    void setID(int id);

    String getNum();
    void setNum(String num);

    String getDescription();
    void setDescription(String description);

    String getRevision();
    void setRevision(String revision);

    /** The name of the bill's type. */
    String getType();
    /**
     * The type is held twice, as a name here and as an id below.
     */
    void setType(String type);

    int getTypeID();
    void setTypeID(int typeID);

    boolean isActive();
    void setActive(boolean active);

    /** When manufacture orders are made for the bill on its own. */
    BOMAutoCreateTypeConst getAutoCreateType();
    /**
     * getAutoCreateTypeID below yields 0 while this is unset.
     */
    void setAutoCreateType(BOMAutoCreateTypeConst autoCreateType);

    boolean isConfigurable();
    void setConfigurable(boolean configurable);

    /** True when raw goods are picked from the bill's default locations. */
    boolean isPickFromLocation();
    /**
     * Goes with getDefaultPickLocations; when set, raw goods are picked from those locations.
     */
    void setPickFromLocation(boolean pickFromLocation);

    /** The time to build one, in minutes. */
    int getEstimatedDuration();
    /**
     * For example, 90 means an hour and a half to build one.
     */
    void setEstimatedDuration(int estimatedDuration);

    int getDefaultCalCategoryId();
    void setDefaultCalCategoryId(int defaultCalCategoryId);

    int getQBClassId();
    void setQBClassId(int qbClassId);

    String getNote();
    void setNote(String note);

    String getUrl();
    void setUrl(String url);

    String getStatisticsDateRange();
    void setStatisticsDateRange(String statisticsDateRange);

    String getUserName();
    void setUserName(String userName);

    Date getDateCreated();
    void setDateCreated(Date dateCreated);

    Date getDateLastModified();
    void setDateLastModified(Date dateLastModified);

    Map<Integer, JsonCustomField> getCustomFieldMap();
    /**
     * Custom fields are keyed by an Integer, as on RMA and Shipment.
     */
    void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap);

    /** The custom field values as read by an import. */
    List<CustomField> getCustomFieldList();
    /**
     * A separate list form of the custom fields, apart from the map above.
     */
    void setCustomFieldList(List<CustomField> customFieldList);

    List<Location> getDefaultPickLocations();
    void setDefaultPickLocations(List<Location> defaultPickLocations);

    List<BOMItemGroup> getItemGroups();
    /**
     * Option groups; getItemGroup and getGroupItems look up within these by group id.
     */
    void setItemGroups(List<BOMItemGroup> itemGroups);

    List<BOMItem> getItems();
    /**
     * isConfigurationValid tests each variable quantity against its range. With a minimum of 2 and
     * a maximum of 5, a quantity of 3 passes and 6 fails. When no maximum is set, only the lower
     * bound applies.
     */
    void setItems(List<BOMItem> items);

    List<BomInstructionItem> getInstructionList();
    void setInstructionList(List<BomInstructionItem> instructionList);

    List<Memo> getMemoList();
    void setMemoList(List<Memo> memoList);

    /** The id of the auto create type; 0 when none is set. */
    int getAutoCreateTypeID();

    /**
     * The number of option groups, without reading the list itself.
     */
    int getItemGroupsSize();

    /** The option group with the given id; null when the bill has none. */
    BOMItemGroup getItemGroup(int groupId);

    /** The items of the option group with the given id. */
    List<BOMItem> getGroupItems(int groupId);

    /** The finished goods, also of a repair. */
    List<BOMItem> getFinishedGoods();

    /** The raw goods, also those to repair. */
    List<BOMItem> getRawGoods();

    /**
     * True when the options and quantities can be built: every option group an item names exists,
     * and a variable quantity lies between its minimum (not below 0) and its maximum (when one is
     * set).
     */
    boolean isConfigurationValid();
}
