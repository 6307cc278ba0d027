/*
 * Holds the reorder point and order-up-to level of one part in one location group, keyed by partId
 * and locationGroupId, as a mapped superclass that PartReorderFpo maps to its table. Both
 * quantities start at zero, and the setters store values as given.
 */
package com.dortevia.fbdata.part;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

/**
 * The stored fields of a part's reorder levels (the partreorder table); PartReorderFpo is the
 * entity.
 */
@MappedSuperclass
public class PartReorderFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int partId;

    @Column(nullable = false)
    private int locationGroupId;

    /**
     * Quantity.ZERO until set; the setter stores whatever it is given, null included.
     */
    private Quantity reorderPoint = Quantity.ZERO;

    private Quantity orderUpToLevel = Quantity.ZERO;

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(int locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public Quantity getReorderPoint() {
        return reorderPoint;
    }

    public void setReorderPoint(Quantity reorderPoint) {
        this.reorderPoint = reorderPoint;
    }

    public Quantity getOrderUpToLevel() {
        return orderUpToLevel;
    }

    public void setOrderUpToLevel(Quantity orderUpToLevel) {
        this.orderUpToLevel = orderUpToLevel;
    }
}
