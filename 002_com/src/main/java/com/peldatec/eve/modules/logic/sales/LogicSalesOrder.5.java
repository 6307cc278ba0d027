package com.peldatec.eve.modules.logic.sales;
import com.peldatec.common.CacheListType;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.PostSoFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.shipping.ShipCartonFpo;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.logging.FBLogger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicSalesOrder extends ImplController {

    @Autowired
    private LogicAccounting logicAccounting;

    /**
     * A positive shipId takes precedence over receiptId. If nothing unposted matches the shipment,
     * fall back to the order's unposted entry tied to a receipt. With a receipt, fall back the
     * other way to one tied to a shipment. With neither, look up by order only. The result may be
     * null.
     */
    private PostSoFpo getUnpostedPostSo(int soId, int shipId, int receiptId) {
        PostSoFpo postSoFpo;
        if (shipId > 0) {
            postSoFpo = getPostSoRepository().findUnPostedByShipId(shipId);
            if (postSoFpo == null) {
                postSoFpo = getPostSoRepository().findUnPostedWithReceipt(soId, null);
            }
        } else if (receiptId > 0) {
            postSoFpo = getPostSoRepository().findUnPostedByReceiptId(receiptId, null);
            if (postSoFpo == null) {
                postSoFpo = getPostSoRepository().findUnPostedWithShipment(soId);
            }
        } else {
            postSoFpo = getPostSoRepository().findUnPostedBySoId(soId);
        }
        return postSoFpo;
    }

    private void updateCost(SalesOrderFpo soFpo) {
        Money totalCost = Money.ZERO;
        for (SalesOrderItemFpo soItem : getSoItemRepository().findAllBySOId(soFpo.getId())) {
            // Subtotal lines are left out of the sum so their amounts are not counted twice with
            // the lines they cover.
            if (soItem.getTypeId() != SOItemTypeConst.SUBTOTAL.getId()) {
                totalCost = totalCost.add(soItem.getTotalCost());
            }
        }
        soFpo.setCost(totalCost);
    }

    @FbTransactional
    public SalesOrderFpo addShippingCost(int shipId, int soId, Date dateFulfilled) throws FBException, FbiException {
        Money shippingCost = Money.ZERO;
        StringBuilder tracking = new StringBuilder("Tracking:");
        // Length of the bare prefix. A longer builder means at least one carton supplied a
        // tracking number.
        int emptyTracking = tracking.length();
        for (ShipCartonFpo shipCartonFpo : getShipCartonRepository().findAllByShipId(shipId)) {
            shippingCost = shippingCost.add(shipCartonFpo.getFreightAmount());

            String cartonTracking = shipCartonFpo.getTrackingNum();
            if (!Util.isEmpty(cartonTracking)) {
                tracking.append(" ").append(shipCartonFpo.getTrackingNum());
            }

        }

        SO so = loadSO(soId, getEveModule());
        // With no freight and no tracking numbers on any carton, the order is returned unchanged
        // and no shipping line is added.
        if (shippingCost.isZero() && tracking.length() == emptyTracking) {
            return so.getSoFpo();
        }

        SOItem soItem = so.createSoItem();
        so.addItem(soItem);

        int shippingProductId = SystemPropertyConst.SO_DEFAULT_SHIPPING.getInt();
        if (shippingProductId > 0) {
            setProductPricing(soItem, shippingProductId, so.getSoFpo().getCustomerId());
            // In AU mode the new shipping line gets tax rate 1 when no other item on the order
            // uses a tax id other than 0 or 1.
            if (PropertyUtil.isAu()) {
                boolean removeTax = true;
                for (SalesOrderItemFpo item : getSoItemRepository().findAllBySOId(so.getSoFpo().getId())) {
                    if (item.getTaxId() > 0 && item.getTaxId() != 1) {
                        removeTax = false;
                        break;
                    }
                }
                if (removeTax) {
                    soItem.setItemTaxRate((TaxRateSearch) CacheListType.TAX.getFbData(1));
                }
            }
            soItem.setQuantity(Quantity.ONE);
            double markupPercent = SystemPropertyConst.SO_SHIPPING_MARKUP.getDouble();
            // The markup setting is a multiplier on freight. For example, a freight of 20.00 with
            // 0.1 gives a unit price of 22.00, while the cost stays 20.00.
            Money shippingMarkup = shippingCost.multiply(markupPercent);

            soItem.setUnitPrice(shippingCost.add(shippingMarkup));
            // Cost is the raw freight, so the markup shows up as margin.
            soItem.getSalesOrderItemFpo().setTotalCost(shippingCost);
            if (tracking.length() > emptyTracking) {
                soItem.getSalesOrderItemFpo().setDescription(soItem.getSalesOrderItemFpo().getDescription() + " " + tracking.toString());
            }
            soItem.getSalesOrderItemFpo().setQtyFulfilled(Quantity.ONE);
            soItem.setStatus(SOItemStatusConst.FULFILLED);
            soItem.getSalesOrderItemFpo().setDateLastFulfillment(dateFulfilled);
            soItem.setDateScheduledFulfillment(dateFulfilled);

            //fulfill this item...
            soItem.setSalesOrderItemFpo((SalesOrderItemFpo) getSoItemRepository().save(soItem.getSalesOrderItemFpo()));
            // The item's own id serves as the reference id. A shipId and receiptId of 0 mean
            // neither a shipment nor a receipt is tied to this posting.
            fireSoItemFulfilled(soItem.getSalesOrderItemFpo().getId(), Quantity.ONE, soItem.getSalesOrderItemFpo().getTotalCost(), soItem.getSalesOrderItemFpo().getId(), dateFulfilled, 0, 0);
            return so.getSoFpo();
        }

        // Reached only when SO_DEFAULT_SHIPPING is not set to a positive product id.
        throw new FBException("Default shipping item is not defined!");
    }

    @FbTransactional
    public void addShippingTracking(int shipId, int soId, Date dateFulfilled) throws FBException, FbiException {

        StringBuilder tracking = new StringBuilder("Tracking:");
        int emptyTracking = tracking.length();
        for (ShipCartonFpo shipCartonFpo : getShipCartonRepository().findAllByShipId(shipId)) {

            String cartonTracking = shipCartonFpo.getTrackingNum();
            if (!Util.isEmpty(cartonTracking)) {
                tracking.append(" ").append(shipCartonFpo.getTrackingNum());
            }

        }
        // No tracking numbers means no zero-priced line is added.
        if (tracking.length() == emptyTracking) {
            return;
        }

        SO so = loadSO(soId, getEveModule());

        SOItem soItem = so.createSoItem();
        so.addItem(soItem);

        int shippingProductId = SystemPropertyConst.SO_DEFAULT_SHIPPING.getInt();
        if (shippingProductId > 0) {
            setProductPricing(soItem, shippingProductId, so.getSoFpo().getCustomerId());
            soItem.setQuantity(Quantity.ONE);

            // A zero price and zero cost line is added only to carry the tracking text on the
            // order.
            soItem.setUnitPrice(Money.ZERO);
            soItem.getSalesOrderItemFpo().setTotalCost(Money.ZERO);

            soItem.getSalesOrderItemFpo().setDescription(soItem.getSalesOrderItemFpo().getDescription() + " " + tracking.toString());
            soItem.getSalesOrderItemFpo().setQtyFulfilled(Quantity.ONE);
            soItem.setStatus(SOItemStatusConst.FULFILLED);
            soItem.getSalesOrderItemFpo().setDateLastFulfillment(dateFulfilled);
            soItem.setDateScheduledFulfillment(dateFulfilled);

            //fulfill this item...
            soItem.setSalesOrderItemFpo((SalesOrderItemFpo) getSoItemRepository().save(soItem.getSalesOrderItemFpo()));
            fireSoItemFulfilled(soItem.getSalesOrderItemFpo().getId(), Quantity.ONE, soItem.getSalesOrderItemFpo().getTotalCost(), soItem.getSalesOrderItemFpo().getId(), dateFulfilled, 0, 0);
            return;
        }

        throw new FBException("Default shipping item is not defined!");
    }

    @FbTransactional
    public void fireSoItemFulfilled(int soItemId, Quantity qty, Money totalCost, int refId, Date dateFulfilled, int shipId, int receiptId) throws FBException {
        fireSoItemFulfilled(soItemId, qty, totalCost, refId, null, dateFulfilled, shipId, receiptId);
    }

    @FbTransactional
    public void fireSoItemFulfilled(int soItemId, Quantity qty, Money totalCost, int refId, String refNo, Date dateFulfilled, int shipId, int receiptId) throws FBException {
        try {
            fireSoItemFulfilled(soItemId, qty, totalCost, refId, refNo, dateFulfilled, null, shipId, receiptId);
        } catch (FbiException e) {
            throw new FBException(e);
        }
    }

    @FbTransactional
    public void fireSoItemFulfilled(int soItemId, Quantity qty, Money totalCost, int refId, String refNo, Date dateFulfilled, List<SOItem> soItemList, int shipId, int receiptId) throws FbiException {
        //if the soItemList is not provided, create it from the database
        SalesOrderItemFpo salesOrderItemFpo = (SalesOrderItemFpo) getSoItemRepository().findById(soItemId);
        // Passing null or an empty list rebuilds it from every item on the same order. If the
        // order has no items, nothing is posted.
        if (Util.isEmpty(soItemList)) {
            soItemList = new ArrayList<SOItem>();
            for (SalesOrderItemFpo soItemFpo : getSoItemRepository().findAllBySOId(salesOrderItemFpo.getSoId())) {
                soItemList.add(new SOItem(soItemFpo));
            }
            if (Util.isEmpty(soItemList)) {
                return;
            }
        }

        // Post the accounting for the fulfilled item before any specials are marked, so the
        // postings follow the item that triggered them.
        logicAccounting.onSOItemFulfilled(soItemId, qty, totalCost, refId, refNo, shipId, receiptId);

        //check for any special handling after this item was fulfilled.
        SOItem dependantSoItem = getDependentSoItem(soItemId, soItemList);
        if (dependantSoItem != null) {
            fulfillSpecialItems(dependantSoItem.getSalesOrderItemFpo().getId(), soItemList, dateFulfilled, receiptId, shipId);
        }

        // Besides the direct dependant, every percentage discount, subtotal and positive-rate tax
        // in the order gets another fulfillment pass. Items already fulfilled are skipped inside
        // fulfillSpecialItems.
        for (SOItem soItem : soItemList) {
            //go through the list of items and fulfill all the specials:
            int type = soItem.getSalesOrderItemFpo().getTypeId();
            if (type == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() ||
                    type == SOItemTypeConst.SUBTOTAL.getId() ||
                    (type == SOItemTypeConst.TAX.getId() && soItem.getSalesOrderItemFpo().getAdjustPercentage().greaterThan(0))
                    ) {
                fulfillSpecialItems(soItem.getSalesOrderItemFpo().getId(), soItemList, dateFulfilled, receiptId, shipId);
            }
        }

        // Runs last, after this item and its specials are settled.
        fulfillKitHeader(salesOrderItemFpo, qty, soItemList, dateFulfilled, shipId, receiptId);
    }

    public SalesOrderItemFpo getDependentSoItemFpo(int soItemId, List<SalesOrderItemFpo> soItemList) {
        //check for any special handling after this item was fulfilled.
        if (soItemId <= 0)
            return null;

        SalesOrderItemFpo salesOrderItemFpo = null, dependantSoItem = null;
        Iterator<SalesOrderItemFpo> iter = soItemList.iterator();
        while (iter.hasNext()) {
            salesOrderItemFpo = iter.next();
            if (salesOrderItemFpo.getId() == soItemId)
                break;
        }

        //if we have reached the subtotal, we do NOT set the id of the next item:
        if (salesOrderItemFpo != null && salesOrderItemFpo.getTypeId() == SOItemTypeConst.SUBTOTAL.getId())
            return null;

        if (iter.hasNext()) {
            salesOrderItemFpo = iter.next();
            int typeId = salesOrderItemFpo.getTypeId();

            // Unlike getDependentSoItem, this variant ignores SHIP_FULFILL_FLAT_DISCOUNT: amount
            // discounts and zero-percent taxes never count as dependants here.
            if (typeId == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() ||
                    typeId == SOItemTypeConst.SUBTOTAL.getId() ||
                    (typeId == SOItemTypeConst.TAX.getId() && salesOrderItemFpo.getAdjustPercentage().greaterThan(0))
                    ) {
                //the next item is a special, so it depends on this one
                dependantSoItem = salesOrderItemFpo;
            } else {
                while (iter.hasNext()) {
                    salesOrderItemFpo = iter.next();
                    typeId = salesOrderItemFpo.getTypeId();
                    if (typeId == SOItemTypeConst.SUBTOTAL.getId()) {
                        dependantSoItem = salesOrderItemFpo;
                        break;
                    }
                }
            }
        }
        return dependantSoItem;

    }

    public SOItem getDependentSoItem(int soItemId, List<SOItem> soItemList) {
        //check for any special handling after this item was fulfilled.
        if (soItemId <= 0)
            return null;

        SOItem soItem = null, dependantSoItem = null;
        Iterator<SOItem> iter = soItemList.iterator();
        while (iter.hasNext()) {
            soItem = iter.next();
            if (soItem.getSalesOrderItemFpo().getId() == soItemId)
                break;
        }

        //if we have reached the subtotal, we do NOT set the id of the next item:
        if (soItem != null && soItem.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.SUBTOTAL.getId())
            return null;

        if (iter.hasNext()) {
            soItem = iter.next();
            int typeId = soItem.getSalesOrderItemFpo().getTypeId();

            if (typeId == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() ||
                    typeId == SOItemTypeConst.SUBTOTAL.getId() ||
                    (typeId == SOItemTypeConst.TAX.getId() && (
                            soItem.getSalesOrderItemFpo().getAdjustPercentage().greaterThan(0)
                                    || SystemPropertyConst.SHIP_FULFILL_FLAT_DISCOUNT.getBoolean()
                    ))
                    || (typeId == SOItemTypeConst.DISCOUNT_AMOUNT.getId() && SystemPropertyConst.SHIP_FULFILL_FLAT_DISCOUNT.getBoolean())
                    ) {
                //the next item is a special, so it depends on this one
                dependantSoItem = soItem;
            } else {
                // The next item is an ordinary line, so the dependant is the first subtotal
                // further down the order, if any. The search stops there.
                while (iter.hasNext()) {
                    soItem = iter.next();
                    typeId = soItem.getSalesOrderItemFpo().getTypeId();
                    if (typeId == SOItemTypeConst.SUBTOTAL.getId()) {
                        dependantSoItem = soItem;
                        break;
                    }
                }
            }
        }
        return dependantSoItem;

    }

    //fulfill the given item and the special items (discounts, taxes, subtotals) that directly follow it
    private void fulfillSpecialItems(int soItemId, List<SOItem> soItemList, Date dateFulfilled, int receiptId, int shipId) throws FbiException {
        SOItem soItem = null;
        Iterator<SOItem> iter = soItemList.iterator();
        while (iter.hasNext()) {
            soItem = iter.next();
            if (soItem.getSalesOrderItemFpo().getId() == soItemId)
                break;
        }
        if (soItem == null) {
            FBLogger.error("Was not able to find specified soItemID in the list of soItems.");
            return;
        }
        SalesOrderItemFpo salesOrderItemFpo = soItem.getSalesOrderItemFpo();
        SOItemTypeConst type = SOItemTypeConst.getConstant(salesOrderItemFpo.getTypeId());

        boolean special;
        // The starting item is handled whatever its type. Later items are only reached while they
        // are specials.
        do {
            if (salesOrderItemFpo.getStatusId() != SOItemStatusConst.FULFILLED.getId()) {
                // Under the flat-discount setting, amount discounts and taxes with a zero adjust
                // percentage go through fulfillDiscountAndFlatTaxAmountsItem instead of being
                // marked fulfilled outright.
                if (SystemPropertyConst.SHIP_FULFILL_FLAT_DISCOUNT.getBoolean()
                        && (type == SOItemTypeConst.DISCOUNT_AMOUNT
                        || (type == SOItemTypeConst.TAX && soItem.getSalesOrderItemFpo().getAdjustPercentage().equals(0)))) {
                    salesOrderItemFpo = fulfillDiscountAndFlatTaxAmountsItem(0, 0, dateFulfilled, salesOrderItemFpo);
                } else if (type == SOItemTypeConst.DISCOUNT_PERCENTAGE ||
                        type == SOItemTypeConst.SUBTOTAL ||
                        type == SOItemTypeConst.TAX ||
                        type == SOItemTypeConst.DISCOUNT_AMOUNT
                        ) {

                    // Special items are fulfilled in full at once: the fulfilled quantity becomes
                    // the quantity to fulfill.
                    salesOrderItemFpo.setStatusId(SOItemStatusConst.FULFILLED.getId());
                    salesOrderItemFpo.setQtyFulfilled(salesOrderItemFpo.getQtyToFulfill());
                    salesOrderItemFpo.setDateLastFulfillment(dateFulfilled);
                    salesOrderItemFpo = (SalesOrderItemFpo) getSoItemRepository().save(salesOrderItemFpo);
                }
            }
            // Keep the list entry in step with the saved row so later passes over the same list
            // see the fulfilled status.
            soItem.setSalesOrderItemFpo(salesOrderItemFpo);

            special = false;
            if (iter.hasNext()) {
                soItem = iter.next();
                salesOrderItemFpo = soItem.getSalesOrderItemFpo();
                type = SOItemTypeConst.getConstant(salesOrderItemFpo.getTypeId());
                // Walk forward through the run of consecutive special items after the starting
                // one. The first ordinary line ends the loop, as does the end of the list.
                special = (type == SOItemTypeConst.DISCOUNT_AMOUNT ||
                        type == SOItemTypeConst.DISCOUNT_PERCENTAGE ||
                        type == SOItemTypeConst.TAX ||
                        type == SOItemTypeConst.SUBTOTAL);
            }
        } while (special);

    }


    //fulfill the given item and the special items (discounts, taxes, subtotals) that directly follow it
    private void fulfillSpecials(int soItemId, List<SalesOrderItemFpo> soItemList, Date dateFulfilled) {

        SalesOrderItemFpo salesOrderItemFpo = null;
        if (soItemList == null) {
            salesOrderItemFpo = (SalesOrderItemFpo) getSoItemRepository().findById(soItemId);
            soItemList = getSoItemRepository().findAllBySOId(salesOrderItemFpo.getSoId());
        }

        Iterator<SalesOrderItemFpo> iter = soItemList.iterator();
        while (iter.hasNext()) {
            salesOrderItemFpo = iter.next();
            if (salesOrderItemFpo.getId() == soItemId)
                break;
        }
        if (salesOrderItemFpo == null) {
            FBLogger.error("Was not able to find specified soItemID in the list of soItems.");
            return;
        }

        SOItemTypeConst type = SOItemTypeConst.getConstant(salesOrderItemFpo.getTypeId());

        boolean special;
        do {
            // Reload from the repository so an item already fulfilled elsewhere is not overwritten
            // by a stale copy from the list.
            SalesOrderItemFpo existingSOItemFPO = (SalesOrderItemFpo) getSoItemRepository().findById(salesOrderItemFpo.getId());
            if (existingSOItemFPO.getStatusId() == SOItemStatusConst.FULFILLED.getId()) {
                salesOrderItemFpo = existingSOItemFPO;
            }

            if (salesOrderItemFpo.getStatusId() != SOItemStatusConst.FULFILLED.getId()) {
                if (type == SOItemTypeConst.DISCOUNT_AMOUNT ||
                        type == SOItemTypeConst.DISCOUNT_PERCENTAGE ||
                        type == SOItemTypeConst.SUBTOTAL ||
                        type == SOItemTypeConst.TAX
                        ) {

                    salesOrderItemFpo.setStatusId(SOItemStatusConst.FULFILLED.getId());
                    salesOrderItemFpo.setQtyFulfilled(salesOrderItemFpo.getQtyToFulfill());
                    salesOrderItemFpo.setDateLastFulfillment(dateFulfilled);
                }
            }
            // Every item in the run is saved, even one whose status did not change.
            salesOrderItemFpo = (SalesOrderItemFpo) getSoItemRepository().save(salesOrderItemFpo);

            special = false;
            if (iter.hasNext()) {
                salesOrderItemFpo = iter.next();
                type = SOItemTypeConst.getConstant(salesOrderItemFpo.getTypeId());
                special = (type == SOItemTypeConst.DISCOUNT_AMOUNT ||
                        type == SOItemTypeConst.DISCOUNT_PERCENTAGE ||
                        type == SOItemTypeConst.TAX ||
                        type == SOItemTypeConst.SUBTOTAL);
            }
        } while (special);

    }

}
