/*
 * Extends SearchParamsRest with the filters of an inventory search, as a bean filled through
 * setters. The text filters and active default to null, the two location ids to 0,
 * showZeroQuantities to false, and both lists start as empty ArrayLists. A search object built
 * without any setter call therefore leaves every filter at its open default and is safe to
 * iterate.
 */
package com.dortevia.rest.data.inventory;

import com.dortevia.rest.data.common.CustomFieldRest;
import com.dortevia.rest.data.common.SearchParamsRest;
import com.dortevia.rest.data.tracking.TrackingItemSearchParamsRest;

import java.util.ArrayList;
import java.util.List;

/**
 * The filters of an inventory search: part number, description and ABC code (parts that contain the
 * text), a location or location group (0 for all), whether parts without stock are listed, the
 * active state (null for both), and tracking and custom field values.
 */
public class InventorySearchParamsRest extends SearchParamsRest {

    private static final long serialVersionUID = 1L;

    /**
     * number, description and abc are free text; nothing in this class trims them or checks their
     * length.
     */
    private String number;
    private String description;
    private String abc;
    /**
     * Plain ints, so an id that is never set is the same 0 as an explicit 0, and both ids can be
     * set at once since nothing here relates them.
     */
    private int locationId;
    private int locationGroupId;
    /**
     * Defaults to false, so a search leaves out parts with no stock unless a caller turns this on.
     */
    private boolean showZeroQuantities;
    /**
     * Boxed Boolean rather than boolean, which gives it a third state, null, besides true and
     * false.
     */
    private Boolean active;
    /**
     * Starts as an empty mutable list rather than null so a reader can loop over it without a null
     * check; a setter given null puts null back.
     */
    private List<TrackingItemSearchParamsRest> trackingItemList = new ArrayList<>();
    private List<CustomFieldRest> customFieldList = new ArrayList<>();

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

    public String getAbc() {
        return abc;
    }

    public void setAbc(String abc) {
        this.abc = abc;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(int locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public boolean isShowZeroQuantities() {
        return showZeroQuantities;
    }

    public void setShowZeroQuantities(boolean showZeroQuantities) {
        this.showZeroQuantities = showZeroQuantities;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public List<TrackingItemSearchParamsRest> getTrackingItemList() {
        return trackingItemList;
    }

    public void setTrackingItemList(List<TrackingItemSearchParamsRest> trackingItemList) {
        this.trackingItemList = trackingItemList;
    }

    public List<CustomFieldRest> getCustomFieldList() {
        return customFieldList;
    }

    public void setCustomFieldList(List<CustomFieldRest> customFieldList) {
        this.customFieldList = customFieldList;
    }
}
