package com.dortevia.fbo.impl.part;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A vendor's entry for a part: the vendor's number for it, the unit and cost it is bought in, its
 * lead time and minimum quantity, and whether it is the part's default vendor.
 */
public class VendorPartHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private int vendorId;
    private String vendorName;
    private int partId;
    private String partNum;
    private String partDescription;
    private String vendorPartNum;
    private int uomId;
    private String uomName;
    private Money lastCost = Money.ZERO;
    private Date lastDate;
    private int leadTime;
    private Quantity qtyMin = Quantity.ZERO;
    private boolean defaultFlag;
    private boolean shouldDelete;

    public VendorPartHelper() {
    }

    public VendorPartHelper(int id, int vendorId, int partId) {
        this.id = id;
        this.vendorId = vendorId;
        this.partId = partId;
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public String getPartNum() {
        return partNum;
    }

    public void setPartNum(String partNum) {
        this.partNum = partNum;
    }

    public String getPartDescription() {
        return partDescription;
    }

    public void setPartDescription(String partDescription) {
        this.partDescription = partDescription;
    }

    public String getVendorPartNum() {
        return vendorPartNum;
    }

    public void setVendorPartNum(String vendorPartNum) {
        this.vendorPartNum = vendorPartNum;
    }

    public int getUomId() {
        return uomId;
    }

    public void setUomId(int uomId) {
        this.uomId = uomId;
    }

    public String getUomName() {
        return uomName;
    }

    public void setUomName(String uomName) {
        this.uomName = uomName;
    }

    public Money getLastCost() {
        return lastCost;
    }

    public void setLastCost(Money lastCost) {
        this.lastCost = lastCost;
    }

    public Date getLastDate() {
        return lastDate;
    }

    public void setLastDate(Date lastDate) {
        this.lastDate = lastDate;
    }

    public int getLeadTime() {
        return leadTime;
    }

    public void setLeadTime(int leadTime) {
        this.leadTime = leadTime;
    }

    public Quantity getQtyMin() {
        return qtyMin;
    }

    public void setQtyMin(Quantity qtyMin) {
        this.qtyMin = qtyMin;
    }

    public boolean isDefaultFlag() {
        return defaultFlag;
    }

    public void setDefaultFlag(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    /** True when the entry is to be deleted when the vendor parts are saved. */
    public boolean isShouldDelete() {
        return shouldDelete;
    }

    public void setShouldDelete(boolean shouldDelete) {
        this.shouldDelete = shouldDelete;
    }

    /**
     * The vendor's entry for the part to put on a purchase order line: the one in the given unit
     * when there is one (and a unit is given), otherwise the vendor's default entry for the part,
     * otherwise the first. Null when the vendor has no entry for the part.
     */
    public static VendorPartHelper getVendorPartHelper(List<VendorPartHelper> vendorParts, int vendorId, int partId,
            Integer uomId) {
        if (vendorParts == null) {
            return null;
        }
        VendorPartHelper first = null;
        VendorPartHelper defaultEntry = null;
        for (VendorPartHelper vendorPart : vendorParts) {
            if (vendorPart.getVendorId() != vendorId || vendorPart.getPartId() != partId || vendorPart.isShouldDelete()) {
                continue;
            }
            if (uomId != null && vendorPart.getUomId() == uomId) {
                return vendorPart;
            }
            if (first == null) {
                first = vendorPart;
            }
            if (defaultEntry == null && vendorPart.isDefaultFlag()) {
                defaultEntry = vendorPart;
            }
        }
        return defaultEntry != null ? defaultEntry : first;
    }

    /**
     * The entry to buy the part from the vendor with: among the vendor's entries for the part,
     * those in the given unit come first; among the chosen ones the lowest last cost wins, and on a
     * tie the default entry. Null when the vendor has no entry for the part.
     */
    public static VendorPartHelper getBestPrice(List<VendorPartHelper> vendorParts, int vendorId, int partId, int uomId) {
        if (vendorParts == null) {
            return null;
        }
        List<VendorPartHelper> matches = new ArrayList<>();
        List<VendorPartHelper> sameUom = new ArrayList<>();
        for (VendorPartHelper vendorPart : vendorParts) {
            if (vendorPart.getVendorId() != vendorId || vendorPart.getPartId() != partId || vendorPart.isShouldDelete()) {
                continue;
            }
            matches.add(vendorPart);
            if (vendorPart.getUomId() == uomId) {
                sameUom.add(vendorPart);
            }
        }
        List<VendorPartHelper> candidates = sameUom.isEmpty() ? matches : sameUom;
        VendorPartHelper best = null;
        for (VendorPartHelper candidate : candidates) {
            if (best == null) {
                best = candidate;
                continue;
            }
            Money bestCost = best.getLastCost() == null ? Money.ZERO : best.getLastCost();
            Money cost = candidate.getLastCost() == null ? Money.ZERO : candidate.getLastCost();
            if (cost.lessThan(bestCost) || (cost.equals(bestCost) && candidate.isDefaultFlag() && !best.isDefaultFlag())) {
                best = candidate;
            }
        }
        return best;
    }
}
