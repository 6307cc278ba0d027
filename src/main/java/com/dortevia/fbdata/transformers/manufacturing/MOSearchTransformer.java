/*
 * Carries one row of the manufacture order search, fixed in the constructor and read through
 * getters. It adds one derived value: the status name, looked up from the stored status id on each
 * call rather than stored. It is Serializable so a list of rows can be serialized whole.
 */
package com.dortevia.fbdata.transformers.manufacturing;

import com.dortevia.sdk.constants.wo.MOStatusConst;

import java.io.Serializable;
import java.util.Date;

/**
 * A manufacture order found by the order search, with the number of distinct bills it builds and
 * the greatest bill number and description among them.
 */
public class MOSearchTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int moId;

    private final String moNum;

    /**
     * Kept as the raw id; getMoStatusName() turns it into a name when asked.
     */
    private final int moStatusId;

    private final Date moDateIssued;

    private final Date moDateScheduled;

    private final String locationGroupName;

    private final String soNum;

    /**
     * A count, hence long; when it is above 1, maxBomNum and maxBomDescription show only one of
     * the bills.
     */
    private final long countBomId;

    private final String maxBomNum;

    private final String maxBomDescription;

    public MOSearchTransformer(int moId, String moNum, int moStatusId, Date moDateIssued,
            Date moDateScheduled, String locationGroupName, String soNum, long countBomId, String maxBomNum,
            String maxBomDescription) {
        this.moId = moId;
        this.moNum = moNum;
        this.moStatusId = moStatusId;
        this.moDateIssued = moDateIssued;
        this.moDateScheduled = moDateScheduled;
        this.locationGroupName = locationGroupName;
        this.soNum = soNum;
        this.countBomId = countBomId;
        this.maxBomNum = maxBomNum;
        this.maxBomDescription = maxBomDescription;
    }

    public int getMoId() {
        return moId;
    }

    public String getMoNum() {
        return moNum;
    }

    public int getMoStatusId() {
        return moStatusId;
    }

    public Date getMoDateIssued() {
        return moDateIssued;
    }

    public Date getMoDateScheduled() {
        return moDateScheduled;
    }

    public String getLocationGroupName() {
        return locationGroupName;
    }

    public String getSoNum() {
        return soNum;
    }

    public long getCountBomId() {
        return countBomId;
    }

    public String getMaxBomNum() {
        return maxBomNum;
    }

    public String getMaxBomDescription() {
        return maxBomDescription;
    }

    /**
     * @return the name of the order's status
     */
    public String getMoStatusName() {
        // When getConst gives back null, the next line returns an empty string instead, so a
        // missing constant yields "" rather than null.
        MOStatusConst status = MOStatusConst.getConst(moStatusId);
        return status == null ? "" : status.getName();
    }
}
