/*
 * Holds a short summary of one location: its id and name, its group's id and name, a sort order,
 * one tag id and a list of Tag objects. Setters store values unchecked, and getTagList hands out
 * the held list, so tags a caller adds land in this object.
 */
package com.dortevia.fbo.impl;

import com.dortevia.fbo.LocationInfo;
import com.dortevia.fbo.Tag;

import java.util.ArrayList;

/**
 * The {@link LocationInfo} held in plain fields; it travels to clients by serialization.
 */
public class LocationInfoImpl implements LocationInfo {

    private static final long serialVersionUID = 1L;

    private int locationID;
    private String locationName;
    private int locationGroupID;
    private String locationGroupName;
    private int sortOrder;
    /**
     * A single tag id kept beside tagList; nothing here requires it to match any Tag in the list.
     */
    private long tagID;
    /**
     * Starts empty, so getTagList returns null only if setTagList was given null.
     */
    private ArrayList<Tag> tagList = new ArrayList<>();

    @Override
    public int getLocationID() {
        return locationID;
    }

    @Override
    public void setLocationID(int locationID) {
        this.locationID = locationID;
    }

    @Override
    public String getLocationName() {
        return locationName;
    }

    @Override
    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    @Override
    public int getLocationGroupID() {
        return locationGroupID;
    }

    @Override
    public void setLocationGroupID(int locationGroupID) {
        this.locationGroupID = locationGroupID;
    }

    @Override
    public String getLocationGroupName() {
        return locationGroupName;
    }

    @Override
    public void setLocationGroupName(String locationGroupName) {
        this.locationGroupName = locationGroupName;
    }

    @Override
    public int getSortOrder() {
        return sortOrder;
    }

    @Override
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public long getTagID() {
        return tagID;
    }

    @Override
    public void setTagID(long tagID) {
        this.tagID = tagID;
    }

    @Override
    public ArrayList<Tag> getTagList() {
        return tagList;
    }

    @Override
    public void setTagList(ArrayList<Tag> tagList) {
        this.tagList = tagList;
    }
}
