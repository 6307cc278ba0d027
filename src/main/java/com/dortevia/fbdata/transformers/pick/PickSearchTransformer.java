/*
 * Holds one row of a pick search result as nineteen final fields, filled in argument order by the
 * constructor and read through plain getters with no checks or conversions. The order-specific
 * groups (so, po, to, wo and mo prefixed values) sit side by side, and nothing here enforces that
 * only one group is filled; each getter returns what was passed, null included. The row is
 * immutable apart from the Date it holds, and it is Serializable with a fixed serialVersionUID.
 */
package com.dortevia.fbdata.transformers.pick;

import java.io.Serializable;
import java.util.Date;

/**
 * A row of the pick search list: the pick, and the order its items serve (so, po, to or wo
 * values, the others null).
 */
public class PickSearchTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int pickId;
    private final String pickNum;
    /**
     * The numeric order type and its display name in the next field are passed separately, and the
     * constructor does not check that they match.
     */
    private final int pickOrderTypeId;
    private final String pickOrderTypeName;
    private final String pickStatusName;
    private final String pickPriorityName;
    /**
     * The constructor stores the caller's Date reference and getPickDateScheduled returns that
     * same object, so changing it through either reference changes this row.
     */
    private final Date pickDateScheduled;
    private final String pickUserName;
    private final String soNumber;
    private final String soCustomerContact;
    private final String soCarrierName;
    private final String poNumber;
    private final String poVendorContact;
    private final String poCarrierName;
    private final String toNumber;
    /**
     * Carries both locations in one String as passed in; the class does no formatting or splitting
     * of it.
     */
    private final String toFromLocationToDestinationLocation;
    private final String toCarrierName;
    private final String woNumber;
    /**
     * Uses an mo prefix while the other order values use so, po, to and wo; it is stored and
     * returned the same way.
     */
    private final String moItemDescription;

    /**
     * Takes nineteen arguments in the same order as the fields; several neighbouring parameters
     * share the String type, so swapped arguments compile without error and only show up as wrong
     * values.
     */
    public PickSearchTransformer(int pickId, String pickNum, int pickOrderTypeId, String pickOrderTypeName,
            String pickStatusName, String pickPriorityName, Date pickDateScheduled, String pickUserName,
            String soNumber, String soCustomerContact, String soCarrierName, String poNumber,
            String poVendorContact, String poCarrierName, String toNumber,
            String toFromLocationToDestinationLocation, String toCarrierName, String woNumber,
            String moItemDescription) {
        this.pickId = pickId;
        this.pickNum = pickNum;
        this.pickOrderTypeId = pickOrderTypeId;
        this.pickOrderTypeName = pickOrderTypeName;
        this.pickStatusName = pickStatusName;
        this.pickPriorityName = pickPriorityName;
        this.pickDateScheduled = pickDateScheduled;
        this.pickUserName = pickUserName;
        this.soNumber = soNumber;
        this.soCustomerContact = soCustomerContact;
        this.soCarrierName = soCarrierName;
        this.poNumber = poNumber;
        this.poVendorContact = poVendorContact;
        this.poCarrierName = poCarrierName;
        this.toNumber = toNumber;
        this.toFromLocationToDestinationLocation = toFromLocationToDestinationLocation;
        this.toCarrierName = toCarrierName;
        this.woNumber = woNumber;
        this.moItemDescription = moItemDescription;
    }

    public int getPickId() {
        return pickId;
    }

    public String getPickNum() {
        return pickNum;
    }

    public int getPickOrderTypeId() {
        return pickOrderTypeId;
    }

    public String getPickOrderTypeName() {
        return pickOrderTypeName;
    }

    public String getPickStatusName() {
        return pickStatusName;
    }

    public String getPickPriorityName() {
        return pickPriorityName;
    }

    public Date getPickDateScheduled() {
        return pickDateScheduled;
    }

    public String getPickUserName() {
        return pickUserName;
    }

    public String getSoNumber() {
        return soNumber;
    }

    public String getSoCustomerContact() {
        return soCustomerContact;
    }

    public String getSoCarrierName() {
        return soCarrierName;
    }

    public String getPoNumber() {
        return poNumber;
    }

    public String getPoVendorContact() {
        return poVendorContact;
    }

    public String getPoCarrierName() {
        return poCarrierName;
    }

    public String getToNumber() {
        return toNumber;
    }

    public String getToFromLocationToDestinationLocation() {
        return toFromLocationToDestinationLocation;
    }

    public String getToCarrierName() {
        return toCarrierName;
    }

    public String getWoNumber() {
        return woNumber;
    }

    public String getMoItemDescription() {
        return moItemDescription;
    }
}
