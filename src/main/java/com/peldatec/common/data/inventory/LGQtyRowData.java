/*
 * Holds one location group's inventory quantities for a table row and turns them into that row's
 * column values. The setters fill the fields. getData then builds the columns in a fixed order and
 * derives three of them from the stored quantities. It ignores the view argument.
 */
package com.peldatec.common.data.inventory;

import com.peldatec.util.Quantity;
import com.jdc.components.TableRowData;

import java.io.Serializable;

public class LGQtyRowData implements TableRowData , Serializable {
    private int locationGroupId;
    private String groupName;
    private Quantity onHand;
    private Quantity allocated;
    private Quantity notAvailable;
    private Quantity notAvailableToPick;
    private Quantity extraAvailable;
    /**
     * Stored value may be negative. getAvailable and getBackOrdered split it into a non-negative
     * available part and a back-ordered part.
     */
    private Quantity available;
    private Quantity committed;
    private Quantity onOrder;

    /**
     * Columns are group name, on hand, allocated, not available, clamped available, on order,
     * committed, a derived quantity, back-ordered and group id. The derived one is on hand minus
     * committed minus not-available-to-pick, e.g. 10 - 3 - 2 = 5. onHand, committed,
     * notAvailableToPick and available must be set first, or a NullPointerException is thrown.
     */
    public Object[] getData() {
        return new Object[] {
            groupName,
            onHand,
            allocated,
            notAvailable,
            getAvailable(),
            onOrder,
            committed,
            onHand.subtract(committed).subtract(notAvailableToPick),
                getBackOrdered(),
            locationGroupId,
        };
    }

    public Object[] getData(int view) {
        return getData();
    }

    public int getID() {
        return locationGroupId;
    }

    @Override
    public void setValueAt(int column, Object data) {
    }

    @Override
    public void setValueAt(int view, int column, Object object) {
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(int locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public Quantity getOnHand() {
        return onHand;
    }

    public void setOnHand(Quantity onHand) {
        this.onHand = onHand;
    }

    public Quantity getAllocated() {
        return allocated;
    }

    public void setAllocated(Quantity allocated) {
        this.allocated = allocated;
    }

    public Quantity getNotAvailable() {
        return notAvailable;
    }

    public Quantity getNotAvailableToPick() {
        return notAvailableToPick;
    }

    public void setNotAvailable(Quantity notAvailable) {
        this.notAvailable = notAvailable;
    }

    public Quantity getExtraAvailable() {
        return extraAvailable;
    }

    public void setExtraAvailable(Quantity extraAvailable) {
        this.extraAvailable = extraAvailable;
    }

    /**
     * A negative stored value shows as zero, e.g. -5 gives 0 while 7 gives 7. The shortfall is
     * reported by getBackOrdered instead.
     */
    public Quantity getAvailable() {
        return (available.lessThan(0) ? new Quantity(0L) : available);
    }

    public void setAvailable(Quantity available) {
        this.available = available;
    }

        /**
         * Mirror of getAvailable: -5 gives 5 and any non-negative value gives 0, so at most one of
         * the two columns is non-zero.
         */
        public Quantity getBackOrdered() {
            return (available.lessThan(0) ? (available).negate() : new Quantity(0L));
        }

    public Quantity getCommitted() {
        return committed;
    }

    public void setCommitted(Quantity committed) {
        this.committed = committed;
    }

    public Quantity getOnOrder() {
        return onOrder;
    }

    public void setOnOrder(Quantity onOrder) {
        this.onOrder = onOrder;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setNotAvailableToPick(Quantity qtyFromView) {
        notAvailableToPick = qtyFromView;
    }
}
