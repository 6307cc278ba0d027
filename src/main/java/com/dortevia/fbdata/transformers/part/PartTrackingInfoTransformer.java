/*
 * Holds one part tracking row with one tracking value, filled through setters after the implicit
 * no-argument constructor rather than passed in at once. Field name prefixes show the record each
 * value comes from: partTracking* for the tracking, partToTrackingPrimaryFlag for its link to the
 * part, and the tagTrackingView*, trackingInfo* and trackingInfoSn* groups for the three kinds of
 * value. Fields that no setter touched keep Java defaults: 0, false or null.
 */
package com.dortevia.fbdata.transformers.part;

import java.io.Serializable;
import java.util.Date;

/**
 * A part tracking together with one tracking value: a value stored for an order line or other
 * record (trackingInfo*), one of its serial numbers (trackingInfoSn*), or a tag's tracking value as
 * text (tagTrackingView*). Only the fields of the query that filled it are set.
 */
public class PartTrackingInfoTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike the other transformers here, fields are not final, which the setters need.
     */
    private int partTrackingId;
    private String partTrackingName;
    private String partTrackingAbbr;
    private String partTrackingDescription;
    /**
     * Sorting by this int is left to the caller; nothing here compares rows.
     */
    private int partTrackingSortOrder;
    private int partTrackingTypeId;
    private boolean partTrackingActiveFlag;
    /**
     * Defaults to false when never set, so a row that skipped this field looks like a non-primary
     * tracking.
     */
    private boolean partToTrackingPrimaryFlag;
    /**
     * A primitive long, so a row filled by another query reads 0 here, which cannot be told apart
     * from a real 0 by this field alone.
     */
    private long tagTrackingViewTagId;
    private String tagTrackingViewInfo;
    private String trackingInfoInfo;
    /**
     * Left null unless set, like trackingInfoInfoDouble and trackingInfoInfoInteger; a reader
     * should check for null before using any of the three.
     */
    private Date trackingInfoDate;
    /**
     * A wrapper type, so unboxing a null value into double throws NullPointerException.
     */
    private Double trackingInfoInfoDouble;
    private Integer trackingInfoInfoInteger;
    /**
     * Primitive like tagTrackingViewTagId, so it reads 0 when only the other groups were filled.
     */
    private long trackingInfoSnTrackingInfoId;
    private String trackingInfoSnSerialNum;

    public int getPartTrackingId() {
        return partTrackingId;
    }

    /**
     * Setters do no checks and can be called in any order; the last call for a field wins.
     */
    public void setPartTrackingId(int partTrackingId) {
        this.partTrackingId = partTrackingId;
    }

    public String getPartTrackingName() {
        return partTrackingName;
    }

    public void setPartTrackingName(String partTrackingName) {
        this.partTrackingName = partTrackingName;
    }

    public String getPartTrackingAbbr() {
        return partTrackingAbbr;
    }

    public void setPartTrackingAbbr(String partTrackingAbbr) {
        this.partTrackingAbbr = partTrackingAbbr;
    }

    public String getPartTrackingDescription() {
        return partTrackingDescription;
    }

    public void setPartTrackingDescription(String partTrackingDescription) {
        this.partTrackingDescription = partTrackingDescription;
    }

    public int getPartTrackingSortOrder() {
        return partTrackingSortOrder;
    }

    public void setPartTrackingSortOrder(int partTrackingSortOrder) {
        this.partTrackingSortOrder = partTrackingSortOrder;
    }

    public int getPartTrackingTypeId() {
        return partTrackingTypeId;
    }

    public void setPartTrackingTypeId(int partTrackingTypeId) {
        this.partTrackingTypeId = partTrackingTypeId;
    }

    public boolean isPartTrackingActiveFlag() {
        return partTrackingActiveFlag;
    }

    public void setPartTrackingActiveFlag(boolean partTrackingActiveFlag) {
        this.partTrackingActiveFlag = partTrackingActiveFlag;
    }

    public boolean isPartToTrackingPrimaryFlag() {
        return partToTrackingPrimaryFlag;
    }

    public void setPartToTrackingPrimaryFlag(boolean partToTrackingPrimaryFlag) {
        this.partToTrackingPrimaryFlag = partToTrackingPrimaryFlag;
    }

    public long getTagTrackingViewTagId() {
        return tagTrackingViewTagId;
    }

    public void setTagTrackingViewTagId(long tagTrackingViewTagId) {
        this.tagTrackingViewTagId = tagTrackingViewTagId;
    }

    public String getTagTrackingViewInfo() {
        return tagTrackingViewInfo;
    }

    public void setTagTrackingViewInfo(String tagTrackingViewInfo) {
        this.tagTrackingViewInfo = tagTrackingViewInfo;
    }

    public String getTrackingInfoInfo() {
        return trackingInfoInfo;
    }

    public void setTrackingInfoInfo(String trackingInfoInfo) {
        this.trackingInfoInfo = trackingInfoInfo;
    }

    public Date getTrackingInfoDate() {
        return trackingInfoDate;
    }

    public void setTrackingInfoDate(Date trackingInfoDate) {
        this.trackingInfoDate = trackingInfoDate;
    }

    public Double getTrackingInfoInfoDouble() {
        return trackingInfoInfoDouble;
    }

    public void setTrackingInfoInfoDouble(Double trackingInfoInfoDouble) {
        this.trackingInfoInfoDouble = trackingInfoInfoDouble;
    }

    public Integer getTrackingInfoInfoInteger() {
        return trackingInfoInfoInteger;
    }

    public void setTrackingInfoInfoInteger(Integer trackingInfoInfoInteger) {
        this.trackingInfoInfoInteger = trackingInfoInfoInteger;
    }

    public long getTrackingInfoSnTrackingInfoId() {
        return trackingInfoSnTrackingInfoId;
    }

    public void setTrackingInfoSnTrackingInfoId(long trackingInfoSnTrackingInfoId) {
        this.trackingInfoSnTrackingInfoId = trackingInfoSnTrackingInfoId;
    }

    public String getTrackingInfoSnSerialNum() {
        return trackingInfoSnSerialNum;
    }

    public void setTrackingInfoSnSerialNum(String trackingInfoSnSerialNum) {
        this.trackingInfoSnSerialNum = trackingInfoSnSerialNum;
    }
}
