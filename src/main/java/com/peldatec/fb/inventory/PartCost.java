/*
 * Works out the cost of a part quantity under average, standard, FIFO or LIFO costing. The
 * constructor stores the cost layers, reverses them for LIFO, then, when a quantity is given,
 * trims them to the layers that cover that quantity and totals their FIFO/LIFO cost. getTotalCost
 * and getAvgCost fall back to the standard cost from partSearch when there is no part cost record,
 * and otherwise use the layer total or the record's figures. For LIFO the caller's layer list is
 * reversed in place.
 */
package com.peldatec.fb.inventory;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.CostLayerFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.part.PartCostFpo;
import com.dortevia.sdk.constants.CostingMethodConst;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PartCost implements Serializable {
    private PartCostFpo partCostFpo;
    private PartSearchImpl partSearch;
    private CostingMethodConst costingMethod = CostingMethodConst.CM_AVG;
    private List<CostLayerFpo> costLayerFpoList;
    private List<Quantity> usedQuantityList;

    private Quantity limitedQty = Quantity.ZERO;
    private Money ifoTotalCost;
    private Money mostRecentAvgCost;
    private boolean limited;

    public PartCost(Quantity qty, PartSearchImpl partSearch, PartCostFpo partCostFpo, List<CostLayerFpo> costLayerFpoList,
                    Money mostRecentAvgCost, CostingMethodConst costingMethod) {

        this.partCostFpo = partCostFpo;
        this.mostRecentAvgCost = mostRecentAvgCost;
        this.partSearch = partSearch;
        this.costLayerFpoList = costLayerFpoList;
        // One zero entry per layer keeps the used quantities index-aligned with costLayerFpoList,
        // so a LIFO reversal keeps each pair matched.
        usedQuantityList = new ArrayList<>();
        for (int i = 0; i < costLayerFpoList.size(); i++) {
            usedQuantityList.add(Quantity.ZERO);
        }
        // Must run before setMinQty, so that for LIFO the trimming walk starts from the end of the
        // list as passed in.
        setCostingMethod(costingMethod);
        this.ifoTotalCost = Money.ZERO;

        // With no quantity argument these defaults stand: the record's full quantity and the sum
        // of every layer's total cost.
        if (partCostFpo != null) { // Set the default values as the computed ones
            this.limitedQty = partCostFpo.getQty();
            for (CostLayerFpo costLayerFpo: costLayerFpoList) {
                this.ifoTotalCost = this.ifoTotalCost.add(costLayerFpo.getTotalCost());
            }
        }

        if (qty != null) {
            setMinQty(qty);
        }
    }

    public PartCostFpo getPartCostFpo() {
        return partCostFpo;
    }

    public void setPartCostFpo(PartCostFpo partCostFpo) {
        this.partCostFpo = partCostFpo;
    }

    /**
     * Limits the cost layers to those needed to cover the given quantity.
     */
    private void setMinQty(Quantity qty) {

        this.limitedQty = qty;
        this.ifoTotalCost = Money.ZERO;
        List<CostLayerFpo> neededCostLayerList = new ArrayList<>();
        List<Quantity> neededUsedQtyList = new ArrayList<>();
        Quantity remainingQty = qty;

        for (CostLayerFpo costLayerFpo: costLayerFpoList) {

            // Once the quantity is covered the remaining layers are dropped from the kept list.
            if (remainingQty.lessThanOrEqualTo(Quantity.ZERO)) {
                break;
            }

            // A partly used layer is charged only for the remainder; for example, remaining 3
            // against a layer of 5 at unit cost 2 adds 6 and records 3 as used.
            if (remainingQty.lessThanOrEqualTo(costLayerFpo.getQty())) {
                this.ifoTotalCost = this.ifoTotalCost.add(costLayerFpo.getUnitCost().multiply(remainingQty));
                neededCostLayerList.add(costLayerFpo);
                neededUsedQtyList.add(remainingQty);
                remainingQty = Quantity.ZERO;

            } else {
                // The layer is used up entirely, and its quantity is taken off what is still
                // needed.
                this.ifoTotalCost = this.ifoTotalCost.add(costLayerFpo.getTotalCost());
                neededCostLayerList.add(costLayerFpo);
                neededUsedQtyList.add(costLayerFpo.getQty());
                remainingQty = remainingQty.subtract(costLayerFpo.getQty());
            }
        }

        // If the quantity exceeds all layers together, every layer is kept and ifoTotalCost covers
        // only the layered quantity.
        this.costLayerFpoList = neededCostLayerList;
        this.usedQuantityList = neededUsedQtyList;
        // limited is true only when the requested quantity differs from the record's quantity, so
        // average costing scales the average cost instead of using the record total.
        this.limited = getPartCostFpo() != null && !this.limitedQty.equals(getPartCostFpo().getQty());
    }

    public Money getStdCost() {
        return partSearch.getStandardCost();
    }

    protected List<Quantity> getUsedQuantityList() {
        return usedQuantityList;
    }

    public List<CostLayerFpo> getCostLayerFpoList() {
        return costLayerFpoList;
    }

    public Quantity getQty() {
        return limitedQty;
    }

    public Money getTotalCost() {
        if (getPartCostFpo() == null) {
            return partSearch.getStandardCost().multiply(getQty());

        } else {
            // The default branch handles average costing and any method not listed.
            switch (costingMethod) {
            case CM_STANDARD:
                return partSearch.getStandardCost().multiply(getQty());
            case CM_LIFO:
            case CM_FIFO:
                return ifoTotalCost;
            default:
                Money totalCost;
                // Example: an average cost of 4 with a limited quantity of 3 gives 12.
                if (limited) {
                    totalCost = getPartCostFpo().getAvgCost().multiply(limitedQty);
                } else {
                    totalCost = getPartCostFpo().getTotalCost();
                }
                return totalCost;
            }
        }
    }

    /**
     * Set costing method; for LIFO the cost layers and used quantities are reversed.
     */
    private void setCostingMethod(CostingMethodConst costingMethod) {
        this.costingMethod = costingMethod;
        if (this.costingMethod == CostingMethodConst.CM_LIFO) {
            Collections.reverse(costLayerFpoList);
            Collections.reverse(usedQuantityList);
        }
    }

    /**
     * Returns the average cost per unit for the quantity.
     */
    public Money getAvgCost() {
        // A zero quantity would divide by zero below, so the most recent average cost passed to
        // the constructor is returned instead.
        if (getQty().isZero()) {
            return this.mostRecentAvgCost;
        }

        Money totalCost;

        if (getPartCostFpo() == null) {
            totalCost = partSearch.getStandardCost().multiply(getQty());

        } else {
            if (limited) {
                totalCost = getPartCostFpo().getAvgCost().multiply(limitedQty);
            } else {
                totalCost = getPartCostFpo().getTotalCost();
            }
        }
        // Example: a total of 30 over a quantity of 4 gives 7.5 per unit.
        return totalCost.divide((getQty().doubleValue()));
    }

    public Money getFIFOCost() {
        return getIfoCost(CostingMethodConst.CM_FIFO);
    }

    public Money getLIFOCost() {
        return getIfoCost(CostingMethodConst.CM_LIFO);
    }

    private Money getIfoCost(CostingMethodConst costing) {
        if (getPartCostFpo() == null) {
            return partSearch.getStandardCost();
        }

        // Index 0 is the first layer in the current order; because LIFO reversed the list, asking
        // for the method that was not applied means reading the opposite end.
        int index = 0;
        // If costing is LIFO and method is not LIFO, or if costing is FIFO and
        // method is LIFO, get the last cost layer
        if (costing == CostingMethodConst.CM_LIFO && costingMethod != CostingMethodConst.CM_LIFO) {
            index = costLayerFpoList.size() - 1;

        } else if (costing == CostingMethodConst.CM_FIFO && costingMethod == CostingMethodConst.CM_LIFO) {
            index = costLayerFpoList.size() - 1;
        }

        Money cost;
        // The list can be empty when there were no layers or when the quantity was zero or less,
        // since trimming then kept none; the cost is then zero.
        if (!Util.isEmpty(costLayerFpoList)) {
            CostLayerFpo costLayerFpo = costLayerFpoList.get(index);
            cost = costLayerFpo.getUnitCost();
        } else {
            cost = Money.ZERO;
        }
        return cost;
    }
}
