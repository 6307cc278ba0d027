/*
 * Builds one list of the open demand on a part from both sales order lines and manufacture order
 * lines, limited to the current user's location groups. getOrdersNeededOn calls the two private
 * builders in turn and concatenates their results. Each builder queries its own repository and
 * maps every returned row into an OrdersNeededOnSearchImpl tagged with an order type, a remaining
 * quantity and a formatted scheduled date. The only shared state is the injected location group
 * logic, which each builder asks separately.
 */
package com.peldatec.eve.modules.logic.extra;

import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.util.Util;
import com.dortevia.fbdata.sales.OrdersNeededOnSearch;
import com.dortevia.fbdata.sales.OrdersNeededOnSearchImpl;
import com.dortevia.fbdata.transformers.manufacturing.OrderNeededOnPartTransformer;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The orders logic
 */
@Service
public class LogicOrders extends ImplController {
    @Autowired
    private LogicLocationGroup logicLocationGroup;

    /**
     * Get the orders needed on
     * @param partID the part ID
     * @return the orders needed on
     */
    @FbReadOnlyTransactional
    public List<OrdersNeededOnSearch> getOrdersNeededOn(Integer partID) {
        List<OrdersNeededOnSearch> ordersNeededOn = new ArrayList<>();

        // Sales order entries are added first and work order entries after them, so callers get
        // the two groups in that order rather than sorted by date.
        ordersNeededOn.addAll(getSalesOrdersNeededOn(partID));

        ordersNeededOn.addAll(getWorkOrdersNeededOn(partID));

        return ordersNeededOn;
    }

    /**
     * Get the sales orders needed on
     * @param partId the part ID
     * @return the orders needed on
     */
    private List<OrdersNeededOnSearch> getSalesOrdersNeededOn(Integer partId) {
        // The user's location groups are passed to the query, so only sales order lines in those
        // groups are returned.
        Integer[] locGrpIDs = logicLocationGroup.getUserLocationGroups();

        List<OrdersNeededOnSearch> ordersNeededOn = new ArrayList<>();

        List<OrderNeededOnPartTransformer> salesOrderItemInfos = getSalesOrderItemRepository().findSalesOrdersNeededOnByPartId(partId, locGrpIDs,30);
        for (OrderNeededOnPartTransformer salesOrderItemInfo : salesOrderItemInfos) {
            OrdersNeededOnSearch data = new OrdersNeededOnSearchImpl();
            data.setOrderNum(salesOrderItemInfo.getNum());
            // Every row from this query is tagged as a sales order, whatever its own data holds.
            data.setOrderType(OrderTypeConst.SO.getName());
            data.setId(salesOrderItemInfo.getId());
            // Remaining quantity is qtyToFulfill minus qtyFulfilled, converted from the item's UOM
            // to the part's UOM; for example, 10 ordered and 4 fulfilled gives 6 before
            // conversion.
            data.setQuantity(UOMUtil.convertQty(salesOrderItemInfo.getQtyToFulfill().subtract(salesOrderItemInfo.getQtyFulfilled()), salesOrderItemInfo.getItemUomId(),salesOrderItemInfo.getPartUomId(), true));
            data.setUom(salesOrderItemInfo.getUomCode());
            data.setScheduledDate(Util.format(salesOrderItemInfo.getDateScheduled()));

            ordersNeededOn.add(data);
        }

        return ordersNeededOn;
    }

    /**
     * Get the work orders needed on
     * @param partID the part ID
     * @return the orders needed on
     */
    private List<OrdersNeededOnSearch> getWorkOrdersNeededOn(Integer partID) {
        // The location groups are fetched again here, so both builders filter on the same user
        // groups independently.
        Integer[] locGrpIDs = logicLocationGroup.getUserLocationGroups();

        List<OrdersNeededOnSearch> ordersNeededOn = new ArrayList<>();

        List<OrderNeededOnPartTransformer> manufactureOrderItemInfos = getManufactureOrderItemRepository().findManufactureOrdersNeededOnByPartId(partID, locGrpIDs, 30);
        for (OrderNeededOnPartTransformer manufactureOrderItemInfo : manufactureOrderItemInfos) {
            OrdersNeededOnSearch data = new OrdersNeededOnSearchImpl();
            data.setOrderNum(manufactureOrderItemInfo.getNum());
            // Rows from the manufacture order query are tagged as work orders.
            data.setOrderType(OrderTypeConst.WO.getName());
            data.setId(manufactureOrderItemInfo.getId());
            // Uses the same remaining-quantity rule as the sales rows, applied to manufacture
            // order items.
            data.setQuantity(UOMUtil.convertQty(manufactureOrderItemInfo.getQtyToFulfill().subtract(manufactureOrderItemInfo.getQtyFulfilled()), manufactureOrderItemInfo.getItemUomId(), manufactureOrderItemInfo.getPartUomId(), true));
            data.setUom(manufactureOrderItemInfo.getUomCode());
            data.setScheduledDate(Util.format(manufactureOrderItemInfo.getDateScheduled()));

            ordersNeededOn.add(data);
        }

        return ordersNeededOn;
    }
}
