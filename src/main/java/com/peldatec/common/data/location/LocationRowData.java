/*
 * Adapts a location's data into a row that UI lists and tables can show. The LocationInfo
 * constructor copies plain fields and wraps each of the location's tags in a TagRowData, so the
 * tags become child rows. The text from getValue and toString prefixes the location group name
 * unless showLGName is turned off. getData supplies the table columns, and table edits are not
 * applied.
 */
package com.peldatec.common.data.location;

import com.dortevia.fbo.LocationInfo;
import com.dortevia.fbo.Tag;
import com.jdc.components.ListItem;
import com.jdc.components.TableRowData;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <p>Description: Row data for a location, implementing the list and table
 * interfaces used by the UI
 * </p>
 *
 */
public class LocationRowData implements ListItem, Serializable, TableRowData, Cloneable {
    private int locationID;
    private String locationName;
    private String lgName;
    private int lgID;
    private ArrayList<ListItem> tagRowData;
    private long tagID;
    private int locationSortOrder;
    /**
     * Starts true, so the group name is shown by default, and only setShowLGName(false) removes
     * it.
     */
    private boolean showLGName = true;

    public LocationRowData()
    {
    }

    /**
     * Reads every field from the given LocationInfo once, and later changes to that object are not
     * reflected here; its tag list must not be null, because convertToTagRowData iterates over it.
     */
    public LocationRowData(LocationInfo locationInfo)
    {
        this.lgID = locationInfo.getLocationGroupID();
        this.lgName = locationInfo.getLocationGroupName();
        this.locationSortOrder = locationInfo.getSortOrder();
        this.locationID = locationInfo.getLocationID();
        this.locationName = locationInfo.getLocationName();
        this.tagRowData = convertToTagRowData(locationInfo.getTagList());
        this.tagID = locationInfo.getTagID();
    }

    /**
     * Keeps the tags in their list order, and an empty tag list gives an empty, non-null result.
     */
    private ArrayList<ListItem> convertToTagRowData(ArrayList<Tag> tagList)
    {
        ArrayList<ListItem> tagRowDataList = new ArrayList<ListItem>();
        for (Tag tag : tagList)
            tagRowDataList.add(new TagRowData(tag));
        return tagRowDataList;
    }

    public int getID()
    {
        return getLocationID();
    }

    /**
     * Example: group "Main" and location "Shelf A" give "Main-Shelf A", while a null group name or
     * showLGName false gives just "Shelf A"; toString builds the same text.
     */
    public Object getValue()
    {
        if (getLgName() != null && showLGName)
            return this.getLgName() + "-" + this.getLocationName();
        return this.getLocationName();
    }

    public String toString()
    {
        if (getLgName() != null && showLGName)
            return this.getLgName() + "-" + this.getLocationName();
        return this.getLocationName();
    }

    public void setID(int id)
    {
        setLocationID(id);
    }

    /**
     * Casts to String, so passing any other type throws ClassCastException.
     */
    public void setValue(Object object)
    {
        setLocationName((String) object);
    }

    /**
     * Columns in order: location name, group name, location ID (autoboxed); sort order and tags
     * are not included.
     */
    public Object[] getData()
    {
        return new Object[] { locationName, lgName, locationID };
    }

    /**
     * The row number is ignored, and every call returns the same columns.
     */
    public Object[] getData(int num)
    {
        return getData();
    }

    /**
     * Table cell edits are discarded, and fields change only through the setters below.
     */
    public void setValueAt(int num, int num1, Object object)
    {
    }

    public void setValueAt(int num, Object object)
    {
    }

    public int getLgID()
    {
        return lgID;
    }

    public void setLgID(int lgID)
    {
        this.lgID = lgID;
    }

    public String getLgName()
    {
        return lgName;
    }

    public void setLgName(String lgName)
    {
        this.lgName = lgName;
    }

    public int getLocationID()
    {
        return locationID;
    }

    public void setLocationID(int locationID)
    {
        this.locationID = locationID;
    }

    public String getLocationName()
    {
        return locationName;
    }

    public void setLocationName(String locationName)
    {
        this.locationName = locationName;
    }

    public ArrayList<ListItem> getTagRowData()
    {
        return this.tagRowData;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show up here.
     */
    public void setTagRowData(ArrayList<ListItem> tagRowData)
    {
        this.tagRowData = tagRowData;
    }

    public long getTagID()
    {
        return tagID;
    }

    public void setTagID(long tagID)
    {
        this.tagID = tagID;
    }

    public int getLocationSortOrder()
    {
        return locationSortOrder;
    }

    public void setLocationSortOrder(int locationSortOrder)
    {
        this.locationSortOrder = locationSortOrder;
    }

    public boolean isShowLGName()
    {
        return showLGName;
    }

    public void setShowLGName(boolean showLGName)
    {
        this.showLGName = showLGName;
    }
}
