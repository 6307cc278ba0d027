package com.peldatec.eve.modules.logic.sales;
import com.peldatec.common.CacheListType;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.eve.modules.logic.accounting.LogicTaxRate;
import com.peldatec.eve.modules.logic.integration.LogicAvalara;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.eve.modules.logic.pick.LogicPick;
import com.peldatec.eve.modules.logic.pricing.LogicPricing;
import com.peldatec.util.DateUtil;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.brains.sales.PricingManager;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.PostSoFpo;
import com.dortevia.fbdata.accounting.PostSoItemFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.manufacturing.ManufactureOrderItemFpo;
import com.dortevia.fbdata.misc.ObjectToObjectFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.fbo.impl.wo.MOItem;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.PostOrderStatusConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SOTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.sdk.constants.pick.PickTypeConst;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.logging.FBLogger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicSalesOrder extends ImplController {

    @Autowired
    private LogicPricing logicPricing;
    @Autowired
    private LogicInventory logicInventory;
    @Autowired
    private LogicPick logicPick;
    @Autowired
    private LogicAccounting logicAccounting;
    @Autowired
    private ObjectManager objectManager;

    /**
     * Wraps each stored line in an SOItem and fills in tax code, manufacture items, product, part,
     * kit parent and pricing. A lookup failure on one line is logged and the line is still added,
     * possibly only partly filled. The order's item list is replaced with the new list.
     */
    public void convertFPOsToSoItems(SO so, List<SalesOrderItemFpo> soItemList) {
        List<SOItem> newSoItemList = new ArrayList<>();
        for (SalesOrderItemFpo soItemFpo : soItemList) {
            SOItem soItem = new SOItem(soItemFpo);
            soItem.setSO(so);
            newSoItemList.add(soItem);
            try {
                TaxRateSearch taxRate = CacheListType.TAX.getFbData(soItem.getSalesOrderItemFpo().getTaxId());
                if (taxRate != null) {
                    soItem.setTaxCode(taxRate.getTaxCode());
                }

                // Shared across this item's manufacture items so a BOM is loaded once per item.
                Map<Integer, BOM> bomMap = new HashMap<>();
                List<ManufactureOrderItemFpo> moItemFpoList = getManufactureOrderItemRepository().findAllBySoItemId(soItemFpo.getId());
                ArrayList<MOItem> moItems = new ArrayList<>();
                for (ManufactureOrderItemFpo moItemFPO : moItemFpoList) {
                    MOItem moItem = objectManager.getMoItem(moItemFPO, true, bomMap);
                    moItems.add(moItem);
                }
                soItem.setMoItems(moItems);

                // Build-to-order is taken from the first manufacture item's BOM only.
                if (!moItems.isEmpty() && moItems.getFirst().getBom() != null) {
                    soItem.setBTO(moItems.getFirst().getBom().getAutoCreateType() == BOMAutoCreateTypeConst.BUILD_TO_ORDER);
                }

                if (soItem.getSalesOrderItemFpo().getProductId() > 0) {
                    ProductFpo productFpo = getProductRepository().findById(soItem.getSalesOrderItemFpo().getProductId());
                    soItem.setProductFpo(productFpo);
                    if (productFpo.getPartId() > 0) {
                        soItem.setPartFpo(getPartRepository().findById(productFpo.getPartId()));
                    }
                }

                // Link type 30 ties this line to its kit parent; only the first link is used.
                List<ObjectToObjectFpo> kitLinks = getObjectToObjectRepository().findByRecord1AndType(RecordTypeConst.SO_ITEM.getId(), soItem.getSalesOrderItemFpo().getId(), 30);
                if (!Util.isEmpty(kitLinks)) {
                    soItem.setKitParentLinkRecord(kitLinks.getFirst());
                }

                // Pricing managers are loaded only for standard orders when the setting to show
                // price differences after save is on, which saves the lookup otherwise.
                if ((so.getSoFpo().getTypeId() == SOTypeConst.STANDARD.getId()) &&
                        SystemPropertyConst.SO_SHOW_DIFF_PRICE_AFTER_SAVE.getBoolean()) {
                    PricingManager pm = logicPricing.getPricingManager(soItem.getSalesOrderItemFpo().getProductId(), so.getSoFpo().getCustomerId());
                    soItem.setPricingManager(pm);
                }

            } catch (FbiException e) {
                FBLogger.error(e.getMessage(), e);
            }

        }
        so.setSoItems(newSoItemList);
    }

    @FbReadOnlyTransactional
    public SalesOrderFpo getSoFpo(int soId) {
        return getSoRepository().findById(soId);
    }

    private void validateSoItemForSave(SOItem soItem, SOItem original) throws FBException {
        // Changing a line from drop ship to another type is blocked while any linked purchase
        // order is issued or later, since the purchase order would still ship that item.
        if (soItem.getType() != SOItemTypeConst.DROP_SHIP) {
            // Going from Drop Ship to another SO Item type?
            if (original != null && original.getType() == SOItemTypeConst.DROP_SHIP) {
                // Link type 10 joins the sales order item to its drop-ship purchase order items.
                List<ObjectToObjectFpo> poLinkList = getObjectToObjectRepository().findByRecord1AndType(RecordTypeConst.SO_ITEM.getId(), soItem.getSalesOrderItemFpo().getId(), 10);
                for (ObjectToObjectFpo objectToObjectFpo : poLinkList) {
                    PurchaseOrderItemFpo poItemRecord = getPoItemRepository().findById(objectToObjectFpo.getRecordId2());
                    PurchaseOrderFpo poFpo = getPoRepository().findById(poItemRecord.getPoId());
                    if (poFpo.getStatusId() >= POStatusConst.ISSUED.getId()) {
                        throw new FBException("The Drop Ship Purchase Order has already been issued. Please unissue the Purchase Order first.");
                    }
                }
            }
        }
    }

    /**
     * Only BOM-type manufacture items take the line's class; other items keep theirs.
     */
    protected void updateMoItemClass(SOItem soItem) {
        for (MOItem moItem : soItem.getMoItems()) {
            if (moItem.getType() == BOMItemTypeConst.BOM) {
                moItem.setQbClassID(soItem.getSalesOrderItemFpo().getQbClassId());

            }
        }
    }

    /**
     * Mode 2 shares one pick per start-of-day scheduled date through pickMap, mode 3 makes one
     * pick per item, and any other value makes a new pick on the order's first ship date on every
     * call.
     */
    protected int createNewPick(SO so, int pickCreation, Map<Date, Integer> pickMap, SOItem soItem) {
        int pickId;
        Date dateScheduledFulfillment = DateUtil.getStartOfDay(soItem.getSalesOrderItemFpo().getDateScheduledFulfillment());
        switch (pickCreation) {
            case 2:
                if (pickMap.containsKey(dateScheduledFulfillment)) {
                    pickId = pickMap.get(dateScheduledFulfillment);
                } else {
                    pickId = logicPick.createNewPick(so.getSoFpo(), dateScheduledFulfillment, PickTypeConst.PICK.getId(), so.getSoFpo().getLocationGroupId(), so.getSoFpo().getPriorityId());
                    pickMap.put(dateScheduledFulfillment, pickId);
                }
                break;
            case 3:
                // Separate pick for each item
                pickId = logicPick.createNewPick(so.getSoFpo(), dateScheduledFulfillment, PickTypeConst.PICK.getId(), so.getSoFpo().getLocationGroupId(), so.getSoFpo().getPriorityId());
                break;
            default:
                pickId = logicPick.createNewPick(so.getSoFpo(), so.getSoFpo().getDateFirstShip(), PickTypeConst.PICK.getId(), so.getSoFpo().getLocationGroupId(), so.getSoFpo().getPriorityId());
                break;
        }
        return pickId;
    }

    /**
     * True when the quantity to fulfill exceeds what is available at the order's location group
     * after taking away other sale lines for the same part that are not yet stored (negative id),
     * or every such line on an estimate. Stores the reduced availability on the item.
     */
    private boolean isPartShort(SO so, SOItem soItem) {
        Quantity qtyAvailable = logicInventory.getQtyAvailableToSale(soItem.getPartID(), soItem.getSalesOrderItemFpo().getUomId(), new Integer[]{so.getSoFpo().getLocationGroupId()});
        PartSearchImpl itemPartSearch = CacheListType.PART.getFbData(soItem.getPartID());
        // Totals are kept in the part's default UOM so lines in different units can be added, then
        // turned into this item's UOM before subtracting. Example: 10 available, another new line
        // wants 4, this line wants 7: 6 remain, so short.
        UOMQuantity qtyAlreadyBeingUsed = new UOMQuantityImpl(Quantity.ZERO, UOMUtil.getUom(itemPartSearch.getUOMId(), true));
        for (SOItem soItemTemp : so.getSoItems()) {
            if (soItemTemp.getPartID() == soItem.getPartID()) {
                if (soItemTemp.getSalesOrderItemFpo().getTypeId() == SOItemTypeConst.SALE.getId()) {
                    // This item is left out by identity so it is not counted against itself.
                    if ((soItemTemp.getSalesOrderItemFpo().getId() < 0 || so.getSoFpo().getStatusId() == SOStatusConst.ESTIMATE.getId()) && (soItemTemp != soItem)) {
                        UOMQuantity qtySoItem = new UOMQuantityImpl(soItemTemp.getSalesOrderItemFpo().getQtyToFulfill(), UOMUtil.getUom(soItemTemp.getSalesOrderItemFpo().getUomId(), true));
                        qtyAlreadyBeingUsed = qtyAlreadyBeingUsed.add(qtySoItem);
                    }
                }
            }
        }

        qtyAvailable = qtyAvailable.subtract(qtyAlreadyBeingUsed.getQuantity(soItem.getSalesOrderItemFpo().getUomId()));
        soItem.setQtyAvailable(qtyAvailable);
        return !soItem.getSalesOrderItemFpo().getQtyToFulfill().lessThanOrEqualTo(qtyAvailable);
    }

    /**
     * Same as createNewPick, except the default mode reuses the pickId passed in and creates a
     * pick only when it is below 1, so one pick serves the whole order.
     */
    protected int getItemPickId(SO so, SOItem soItem, Map<Date, Integer> pickMap, int pickCreation, int pickId) {
        Date dateScheduledFulfillment = DateUtil.getStartOfDay(soItem.getSalesOrderItemFpo().getDateScheduledFulfillment());
        switch (pickCreation) {
            case 2:
                if (pickMap.containsKey(dateScheduledFulfillment)) {
                    pickId = pickMap.get(dateScheduledFulfillment);
                } else {
                    pickId = logicPick.createNewPick(so.getSoFpo(), dateScheduledFulfillment, PickTypeConst.PICK.getId(), so.getSoFpo().getLocationGroupId(), so.getSoFpo().getPriorityId());
                    pickMap.put(dateScheduledFulfillment, pickId);
                }
                break;
            case 3:
                // Separate pick for each item
                pickId = logicPick.createNewPick(so.getSoFpo(), dateScheduledFulfillment, PickTypeConst.PICK.getId(), so.getSoFpo().getLocationGroupId(), so.getSoFpo().getPriorityId());
                break;
            default:
                if (pickId < 1) {
                    pickId = logicPick.createNewPick(so.getSoFpo(), so.getSoFpo().getDateFirstShip(), PickTypeConst.PICK.getId(), so.getSoFpo().getLocationGroupId(), so.getSoFpo().getPriorityId());
                }
                break;
        }
        return pickId;
    }

    protected SO getSo(int soId) {
        // Loading SOFpo
        SO so = loadSO(soId, getEveModule());
        // Set if the Avalara plugin is integrated or not.
        LogicAvalara logicAvalara = new LogicAvalara(getPluginModule());
        so.setAvalaraIntegrated(logicAvalara.isConnected());
        return so;
    }

    @FbTransactional
    public void updateStatus(int soId) throws FbiException {
        SalesOrderFpo soFpo = getSoRepository().findById(soId);
        updateStatus(soFpo, 0, 0);
    }

    @FbTransactional
    public SalesOrderFpo updateStatus(SalesOrderFpo soFpo, int shipId, int receiptId) throws FbiException {
        SOItemStatusConst status = checkStatus(soFpo.getId());
        // No counted items: only an order that is past estimate/expired handling and not yet
        // fulfilled or later is set to ISSUED; estimates and expired orders keep their status.
        if (status == null) {
            if ((soFpo.getStatusId() != SOStatusConst.ESTIMATE.getId()) && (soFpo.getStatusId() != SOStatusConst.EXPIRED.getId()) && (soFpo.getStatusId() < SOStatusConst.FULFILLED.getId())) {
                soFpo.setStatusId(SOStatusConst.ISSUED.getId());
            }
        } else {
            switch (status) {
                case FULFILLED:
                    // Grab the last fulfillment date (if any) from the SO Item records to use for the SO Completion Date
                    Date date = null;
                    for (SalesOrderItemFpo soItem : getSoItemRepository().findAllBySOId(soFpo.getId())) {
                        if ((soItem.getDateLastFulfillment() != null) && ((date == null) || soItem.getDateLastFulfillment().after(date))) {
                            date = soItem.getDateLastFulfillment();
                        }
                    }
                    if (date != null) {
                        soFpo.setDateCompleted(date);
                    }
                    soFpo.setStatusId(SOStatusConst.FULFILLED.getId());
                    // Runs after the status is set so the discount and flat tax lines are posted
                    // with the same completion date (or now when none was found).
                    fulfillDiscountAndFlatTaxAmounts(soFpo, shipId, receiptId, date);
                    break;
                case BUILDING:
                case BUILT:
                case PICKING:
                case PICKED:
                case PARTIAL:
                    soFpo.setStatusId(SOStatusConst.IN_PROGRESS.getId());
                    break;
                case CLOSED_SHORT:
                    soFpo.setStatusId(SOStatusConst.CLOSED_SHORT.getId());
                    soFpo.setDateCompleted(new Date());
                    break;
                case VOID:
                    soFpo.setStatusId(SOStatusConst.VOID.getId());
                    break;
                case ENTERED:
                case AWAITING_BUILD:
                    // Estimates stay estimates; only orders past the estimate status drop back to
                    // ISSUED.
                    if (soFpo.getStatusId() > SOStatusConst.ESTIMATE.getId()) {
                        soFpo.setStatusId(SOStatusConst.ISSUED.getId());
                    }
                    break;
                default:
                    break;
            }
        }

        // Cost is refreshed on every status change, including when the status is left as it was.
        updateCost(soFpo);
        return saveAndFireEvent(soFpo);
    }

    /**
     * Folds the item statuses into one order-level status; null means every counted item was
     * skipped or the order has no items. Any in-progress, mixed or later-than-entered item ends
     * the scan at once with PARTIAL, and any VOID item ends it with VOID.
     */
    public SOItemStatusConst checkStatus(int soId) {
        List<SalesOrderItemFpo> soItems = getSoItemRepository().findAllBySOId(soId);
        SOItemStatusConst status = null;

        for (SalesOrderItemFpo soItemFpo : soItems) {
            SOItemStatusConst soItemStatus = SOItemStatusConst.getConstant(soItemFpo.getStatusId());
            // Discount-amount and flat-rate tax lines are only fulfilled when the whole order is,
            // so while still entered they must not hold the order back from FULFILLED.
            if (soItemFpo.getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT.getId() && soItemStatus == SOItemStatusConst.ENTERED) {
                // Skip discount amount lines that are still entered.
                continue;
            }
            if (soItemFpo.getTypeId() == SOItemTypeConst.TAX.getId()) {
                TaxRateSearch taxRate = LogicTaxRate.getTaxRateSearch(soItemFpo.getProductNum());
                if (taxRate != null && taxRate.getType() == TaxRateTypeConst.FLAT_RATE && soItemStatus == SOItemStatusConst.ENTERED) {
                    // Skip flat rate tax lines that are still entered.
                    continue;
                }
            }
            // Fulfilled and closed-short items combine without becoming PARTIAL; if both occur,
            // CLOSED_SHORT wins whichever comes first. Example: FULFILLED, CLOSED_SHORT, FULFILLED
            // gives CLOSED_SHORT.
            switch (soItemStatus) {
                case FULFILLED:
                    if (status == SOItemStatusConst.FULFILLED) {
                        break;
                    } else if (status == null) {
                        status = SOItemStatusConst.FULFILLED;
                        break;
                    } else if (status == SOItemStatusConst.CLOSED_SHORT) {
                        break;
                    } else {
                        return SOItemStatusConst.PARTIAL;
                    }
                case BUILDING:
                case BUILT:
                case PICKING:
                case PICKED:
                case PARTIAL:
                    return SOItemStatusConst.PARTIAL;
                case CLOSED_SHORT:
                    if ((status != null) && (status != SOItemStatusConst.FULFILLED)) {
                        break;
                    } else {
                        status = SOItemStatusConst.CLOSED_SHORT;
                        break;
                    }
                case VOID:
                    return SOItemStatusConst.VOID;
                case ENTERED:
                case AWAITING_BUILD:
                    // An entered item after anything with a higher id (fulfilled, closed short)
                    // means the order is part done, so PARTIAL is returned. ENTERED after
                    // AWAITING_BUILD keeps scanning.
                    if ((status != null) && (status.getId() > SOItemStatusConst.ENTERED.getId())) {
                        return SOItemStatusConst.PARTIAL;
                    }
                    status = SOItemStatusConst.ENTERED;
                    break;
                default:
                    break;
            }
        }

        return status;
    }

    private void fulfillDiscountAndFlatTaxAmounts(SalesOrderFpo soFpo, int shipId, int receiptId, Date fulfillmentDate) throws FbiException {
        List<SalesOrderItemFpo> soItems = getSoItemRepository().findAllBySOId(soFpo.getId());
        for (SalesOrderItemFpo soItemFpo : soItems) {
            fulfillDiscountAndFlatTaxAmountsItem(shipId, receiptId, fulfillmentDate, soItemFpo);
        }
    }

    /**
     * Only discount-amount lines and flat-rate tax lines that are not yet fulfilled are fulfilled
     * here; every other line is returned unchanged. The saved instance is returned when it is
     * fulfilled.
     */
    private SalesOrderItemFpo fulfillDiscountAndFlatTaxAmountsItem(int shipId, final int receiptId, final Date fulfillmentDate, SalesOrderItemFpo soItemFpo) throws FbiException {
        if (soItemFpo.getStatusId() != SOItemStatusConst.FULFILLED.getId()) {
            if ((soItemFpo.getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT.getId()) || (soItemFpo.getTypeId() == SOItemTypeConst.TAX.getId())) {
                if (soItemFpo.getTypeId() == SOItemTypeConst.TAX.getId()) {
                    TaxRateSearch taxRate = LogicTaxRate.getTaxRateSearch(soItemFpo.getProductNum());
                    // A tax line whose rate cannot be found is skipped too, the same as percentage
                    // rates.
                    if (taxRate == null || taxRate.getType() == TaxRateTypeConst.PERCENTAGE) {
                        // Percentage tax rates are not posted here.
                        return soItemFpo;
                    }
                }
                soItemFpo.setStatusId(SOItemStatusConst.FULFILLED.getId());
                if (fulfillmentDate == null) {
                    soItemFpo.setDateLastFulfillment(new Date());
                } else {
                    soItemFpo.setDateLastFulfillment(fulfillmentDate);
                }
                soItemFpo.setQtyFulfilled(soItemFpo.getQtyToFulfill());
                // The item must be saved before posting so the post item refers to a stored id.
                soItemFpo = getSoItemRepository().save(soItemFpo);
                // Create SO Posting record for Discount amount and tax
                PostSoFpo postSoFpo = getUnpostedPostSo(soItemFpo.getSoId(), shipId, receiptId);
                if (postSoFpo == null) {
                    postSoFpo = new PostSoFpo();
                    postSoFpo.setSoId(soItemFpo.getSoId());
                    postSoFpo.setStatusId(PostOrderStatusConst.FOR_INVOICE.getId());
                    postSoFpo.setPostDate(new Date());
                    postSoFpo = getPostSoRepository().save(postSoFpo);
                }
                PostSoItemFpo postSoItemFpo = new PostSoItemFpo();
                postSoItemFpo.setPostSOId(postSoFpo.getId());
                postSoItemFpo.setSoItemId(soItemFpo.getId());
                postSoItemFpo.setQty(soItemFpo.getQtyToFulfill());
                getPostSoItemRepository().save(postSoItemFpo);

                // Invoice totals are worked out after the new post item is saved, so it is
                // included, and the posting record is then saved again with them.
                logicAccounting.calculateInvoice(postSoFpo);
                getPostSoRepository().save(postSoFpo);
                return soItemFpo;
            }
        }
        return soItemFpo;
    }
}
