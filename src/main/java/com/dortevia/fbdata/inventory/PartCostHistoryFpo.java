/*
 * Maps one row of the partcosthistory table through JPA, with the id and other common columns
 * inherited from FbEntity. Each cost is a Money and the quantity a Quantity, and the accessors
 * simply store and return them.
 */
package com.dortevia.fbdata.inventory;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.Date;

/**
 * A snapshot of a part's costs (average, standard, next and total) taken at a point in time.
 */
@Entity
@Table(name = "partcosthistory")
public class PartCostHistoryFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Required column: every snapshot must name a part, and an unset int stores 0.
     */
    @Column(nullable = false)
    private int partId;

    /**
     * Costs start at Money.ZERO, so a snapshot saved without a cost stores zero instead of null.
     */
    private Money avgCost = Money.ZERO;

    private Money stdCost = Money.ZERO;

    private Money nextCost = Money.ZERO;

    private Money totalCost = Money.ZERO;

    private Quantity qty = Quantity.ZERO;

    /**
     * Left null until set; nothing in this class stamps the capture time.
     */
    private Date dateCaptured;

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public Money getAvgCost() {
        return avgCost;
    }

    public void setAvgCost(Money avgCost) {
        this.avgCost = avgCost;
    }

    public Money getStdCost() {
        return stdCost;
    }

    public void setStdCost(Money stdCost) {
        this.stdCost = stdCost;
    }

    public Money getNextCost() {
        return nextCost;
    }

    public void setNextCost(Money nextCost) {
        this.nextCost = nextCost;
    }

    public Money getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(Money totalCost) {
        this.totalCost = totalCost;
    }

    public Quantity getQuantity() {
        return qty;
    }

    public void setQuantity(Quantity qty) {
        this.qty = qty;
    }

    public Date getDateCaptured() {
        return dateCaptured;
    }

    public void setDateCaptured(Date dateCaptured) {
        this.dateCaptured = dateCaptured;
    }
}
