/*
 * Holds one row for automatic purchase order selection: part data, reorder totals and, optionally,
 * vendor data, as sixteen final fields set once by the constructor. Every field uses a wrapper or
 * reference type, so any of them can be null. All getters return their field as is, except
 * getVendorPartsLastCost, which turns a missing cost into zero. BigDecimal values are immutable,
 * so handing them to callers does not let the row change.
 */
package com.dortevia.fbdata.transformers.purchasing;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A part to consider for automatic purchase orders: the part with its unit, its reorder point and
 * order-up-to level (summed over its reorder rows, null when it has none, per location group when
 * the rows are split by group) and, when it has one, the vendor with the vendor's part number,
 * unit, unit type, last cost and lead time.
 */
public class AutoPoSelectHelperTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer partId;

    private final String partNum;

    private final String partDescription;

    private final Integer partUomId;

    private final String partUomCode;

    /**
     * An Integer, so unboxing it to int where it is null throws NullPointerException; check it
     * first.
     */
    private final Integer partReorderLocationGroupId;

    /**
     * The two sums are returned without a default, unlike the last cost, so a null here must be
     * handled before any arithmetic; for example partReorderPointSum.subtract(x) throws
     * NullPointerException when the sum is null.
     */
    private final BigDecimal partReorderPointSum;

    private final BigDecimal partReorderOrderUpToLevelSum;

    private final Integer vendorId;

    private final String vendorName;

    private final String vendorPartNumber;

    private final Integer vendorUomId;

    private final String vendorUomCode;

    private final Integer vendorUomTypeId;

    private final BigDecimal vendorPartsLastCost;

    /**
     * Boxed like the ids, so null and zero are different states here; the getter passes null
     * through.
     */
    private final Integer leadTime;

    public AutoPoSelectHelperTransformer(Integer partId, String partNum, String partDescription,
            Integer partUomId, String partUomCode, Integer partReorderLocationGroupId,
            BigDecimal partReorderPointSum, BigDecimal partReorderOrderUpToLevelSum, Integer vendorId,
            String vendorName, String vendorPartNumber, Integer vendorUomId, String vendorUomCode,
            Integer vendorUomTypeId, BigDecimal vendorPartsLastCost, Integer leadTime) {
        this.partId = partId;
        this.partNum = partNum;
        this.partDescription = partDescription;
        this.partUomId = partUomId;
        this.partUomCode = partUomCode;
        this.partReorderLocationGroupId = partReorderLocationGroupId;
        this.partReorderPointSum = partReorderPointSum;
        this.partReorderOrderUpToLevelSum = partReorderOrderUpToLevelSum;
        this.vendorId = vendorId;
        this.vendorName = vendorName;
        this.vendorPartNumber = vendorPartNumber;
        this.vendorUomId = vendorUomId;
        this.vendorUomCode = vendorUomCode;
        this.vendorUomTypeId = vendorUomTypeId;
        this.vendorPartsLastCost = vendorPartsLastCost;
        this.leadTime = leadTime;
    }

    public Integer getPartId() {
        return partId;
    }

    public String getPartNum() {
        return partNum;
    }

    public String getPartDescription() {
        return partDescription;
    }

    public Integer getPartUomId() {
        return partUomId;
    }

    public String getPartUomCode() {
        return partUomCode;
    }

    public Integer getPartReorderLocationGroupId() {
        return partReorderLocationGroupId;
    }

    public BigDecimal getPartReorderPointSum() {
        return partReorderPointSum;
    }

    public BigDecimal getPartReorderOrderUpToLevelSum() {
        return partReorderOrderUpToLevelSum;
    }

    public Integer getVendorId() {
        return vendorId;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getVendorPartNumber() {
        return vendorPartNumber;
    }

    public Integer getVendorUomId() {
        return vendorUomId;
    }

    public String getVendorUomCode() {
        return vendorUomCode;
    }

    public Integer getVendorUomTypeId() {
        return vendorUomTypeId;
    }

    public Integer getLeadTime() {
        return leadTime;
    }

    /**
     * @return the vendor's last cost for the part, zero when the part has no vendor part
     */
    public BigDecimal getVendorPartsLastCost() {
        // A null cost becomes BigDecimal.ZERO and any other value is returned unchanged, e.g. null
        // gives 0 and 12.50 gives 12.50. BigDecimal.ZERO has scale 0, so it matches new
        // BigDecimal("0.00") only under compareTo, not equals; compare costs with compareTo or
        // signum.
        return vendorPartsLastCost == null ? BigDecimal.ZERO : vendorPartsLastCost;
    }
}
