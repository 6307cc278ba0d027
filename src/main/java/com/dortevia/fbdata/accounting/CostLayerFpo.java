/*
 * Maps one cost layer row. The amounts start at zero and the status at ENTERED, and getUnitCost
 * derives a unit cost from the original amounts, or from the remaining ones when there is no
 * original quantity.
 */
package com.dortevia.fbdata.accounting;

import com.dortevia.fbdata.FbEntity;
import com.dortevia.sdk.constants.CostLayerStatusConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.Date;

/**
 * One FIFO/LIFO cost layer of an inventory part: the quantity and cost that came in together
 * (orgQty, orgTotalCost) and what of it is still on hand (qty, totalCost). The table and record id
 * name the record that created the layer, e.g. a receipt item. A layer is ENTERED while stock of it
 * is left (CostLayerStatusConst), then FULFILLED, or VOID when its receipt is voided.
 */
@Entity
@Table(name = "costlayer")
public class CostLayerFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    private int partId;

    private Quantity qty = Quantity.ZERO;

    private Money totalCost = Money.ZERO;

    private Quantity orgQty = Quantity.ZERO;

    private Money orgTotalCost = Money.ZERO;

    /**
     * A new layer starts as ENTERED, stored by that constant's id.
     */
    private int statusId = CostLayerStatusConst.ENTERED.getId();

    /**
     * Together with recordId, names the record that created the layer.
     */
    private int tableId;

    private long recordId;

    private Date dateCreated = new Date();

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public Quantity getQty() {
        return qty;
    }

    public void setQty(Quantity qty) {
        this.qty = qty;
    }

    public Money getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(Money totalCost) {
        this.totalCost = totalCost;
    }

    public Quantity getOrgQty() {
        return orgQty;
    }

    public void setOrgQty(Quantity orgQty) {
        this.orgQty = orgQty;
    }

    public Money getOrgTotalCost() {
        return orgTotalCost;
    }

    public void setOrgTotalCost(Money orgTotalCost) {
        this.orgTotalCost = orgTotalCost;
    }

    /**
     * The cost of one unit of the layer as it came in (original cost over original quantity), so
     * that an emptied layer still tells the last cost; a layer without an original quantity falls
     * back to what remains.
     */
    public Money getUnitCost() {
        // For example, a layer that came in as 10 units for 25.00 gives 2.50 per unit, even after
        // all 10 units are used and qty is 0.
        if (orgQty != null && !orgQty.isZero()) {
            return orgTotalCost.divide(orgQty);
        }
        // With no original quantity, 4 remaining units that cost 10.00 give 2.50 per unit; when
        // neither quantity is set, the result is zero and no division is made.
        if (qty != null && !qty.isZero()) {
            return totalCost.divide(qty);
        }
        return Money.ZERO;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public int getTableId() {
        return tableId;
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
