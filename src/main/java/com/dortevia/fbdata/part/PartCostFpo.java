/*
 * Stores one part's running average cost on the partcost table, keyed by partId. Setting qty or
 * totalCost recomputes avgCost through updateAvgCost, so while quantity is positive the average
 * follows the two values last set. setAvgCost writes the average directly, and the next qty or
 * total set may overwrite it. A JPA callback stamps dateLastModified on each insert and update.
 */
package com.dortevia.fbdata.part;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.util.Date;

/**
 * The running average costing of a part: the quantity on hand it covers, the total cost of that
 * quantity and the resulting average unit cost.
 */
@Entity
@Table(name = "partcost")
public class PartCostFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int partId;

    private Quantity qty = Quantity.ZERO;

    private Money totalCost = Money.ZERO;

    private Money avgCost = Money.ZERO;

    private Date dateCreated;

    private Date dateLastModified;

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
        // Setting qty before totalCost first divides the old total by the new quantity, and the
        // totalCost set then corrects it: old total 0 with qty 4 gives 0, then total 20 gives 20 /
        // 4 = 5.
        updateAvgCost();
    }

    public Money getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(Money totalCost) {
        this.totalCost = totalCost;
        updateAvgCost();
    }

    public Money getAvgCost() {
        return avgCost;
    }

    public void setAvgCost(Money avgCost) {
        this.avgCost = avgCost;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    /**
     * Keeps the average cost at total cost over quantity while there is quantity. With nothing on
     * hand the last average stays (the quantity goes to zero before the total does), so a part
     * that is out of stock keeps its cost.
     */
    private void updateAvgCost() {
        // A null qty or total, or a quantity that is not positive, skips the division, so a zero
        // quantity never reaches divide.
        if (qty != null && totalCost != null && qty.isPositive()) {
            avgCost = totalCost.divide(qty);
        }
    }

    @PrePersist
    @PreUpdate
    private void stampLastModified() {
        // dateCreated is not stamped here and keeps whatever the caller set.
        dateLastModified = new Date();
    }
}
